/*
 * Static shortcuts that create ContentProviderOperation builders for assert-query, delete, insert
 * and update operations, optionally preset with values and a selection, plus a helper that gathers
 * finished operations into an ArrayList for a batch. The shorter overloads delegate to longer ones
 * and pass null for whatever they omit.
 */
package d.sp.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

/**
 * <code>ContentProviderOperation.Builder</code> helper methods.
 */
@SuppressWarnings("WeakerAccess")
public final class CPOBuilder {



    private CPOBuilder() {
    }



    public static ContentProviderOperation.Builder newAssertQuery(Uri uri) {
        return ContentProviderOperation.newAssertQuery(uri);
    }

    public static ContentProviderOperation.Builder newAssertQuery(Uri uri, ContentValues values) {
        return newAssertQuery(uri).withValues(values);
    }

    public static ContentProviderOperation.Builder newAssertQuery(Uri uri, String selection, ContentValues values) {
        // Delegates with null selectionArgs, so no arguments are bound to placeholders in the
        // selection.
        return newAssertQuery(uri, selection, null, values);
    }

    public static ContentProviderOperation.Builder newAssertQuery(Uri uri, String selection) {
        // The cast to String[] selects the (Uri, String, String[]) overload. A bare null would
        // also fit the (Uri, String, ContentValues) overload, and the ambiguous call would not
        // compile.
        return newAssertQuery(uri, selection, (String[])null);
    }

    public static ContentProviderOperation.Builder newAssertQuery(Uri uri, String selection, String[] selectionArgs) {
        return newAssertQuery(uri).withSelection(selection, selectionArgs);
    }

    public static ContentProviderOperation.Builder newAssertQuery(Uri uri, String selection, String[] selectionArgs, ContentValues values) {
        // Values are set first and the selection second on the same builder. Each with-call
        // returns that builder, so the result carries both.
        return newAssertQuery(uri, values).withSelection(selection, selectionArgs);
    }

    public static ContentProviderOperation.Builder newDelete(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }

    public static ContentProviderOperation.Builder newDelete(Uri uri, String selection) {
        // Passes null selectionArgs, so the selection must not rely on bound placeholders.
        return newDelete(uri, selection, null);
    }

    public static ContentProviderOperation.Builder newDelete(Uri uri, String selection, String[] selectionArgs) {
        return newDelete(uri).withSelection(selection, selectionArgs);
    }

    public static ContentProviderOperation.Builder newInsert(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    public static ContentProviderOperation.Builder newInsert(Uri uri, ContentValues values) {
        return newInsert(uri).withValues(values);
    }

    public static ContentProviderOperation.Builder newUpdate(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    public static ContentProviderOperation.Builder newUpdate(Uri uri, ContentValues values) {
        return newUpdate(uri).withValues(values);
    }

    public static ContentProviderOperation.Builder newUpdate(Uri uri, String selection, ContentValues values) {
        return newUpdate(uri, selection, null, values);
    }

    public static ContentProviderOperation.Builder newUpdate(Uri uri, String selection) {
        // The same cast as in newAssertQuery picks the String[] overload over the ContentValues
        // one.
        return newUpdate(uri, selection, (String[])null);
    }

    public static ContentProviderOperation.Builder newUpdate(Uri uri, String selection, String[] selectionArgs) {
        return newUpdate(uri).withSelection(selection, selectionArgs);
    }

    public static ContentProviderOperation.Builder newUpdate(Uri uri, String selection, String[] selectionArgs, ContentValues values) {
        return newUpdate(uri, values).withSelection(selection, selectionArgs);
    }

    public static ArrayList<ContentProviderOperation> newOperations(ContentProviderOperation... operations) {
        ArrayList<ContentProviderOperation> list = new ArrayList<>();
        // Null or empty input gives an empty list rather than null, so the result can always be
        // handed to a batch call.
        if ((operations != null) && (operations.length > 0)) {
            Collections.addAll(list, operations);
        }
        return list;
    }


}
