package d.sp;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A {@link SimpleProvider} that runs one operation at a time: each query, insert, update, delete,
 * bulk insert or batch holds the provider's lock until it ends.
 */
public abstract class SynchronizedProvider extends SimpleProvider {

    private final Object lock = new Object();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        synchronized (lock) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (lock) {
            return super.insert(uri, values);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        synchronized (lock) {
            return super.bulkInsert(uri, values);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        synchronized (lock) {
            return super.update(uri, values, selection, selectionArgs);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        synchronized (lock) {
            return super.delete(uri, selection, selectionArgs);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        synchronized (lock) {
            return super.applyBatch(operations);
        }
    }
}
