package d.sp;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;

import java.util.ArrayList;

import unnamed.ExceptionThrowers;

/**
 * Base class for a read-only provider.
 */
public abstract class ReadOnlyProvider extends SimpleProvider {
    /**
     * Initializes a new instance of that class.
     */
    public ReadOnlyProvider() {}

    /** {@inheritDoc} */
    @Override
    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        if (!shouldThrowExceptionForModifierMethods()) {
            return null;
        }
        
        ExceptionThrowers.throwUnsupported();
        return null;
    }

    /** {@inheritDoc} */
    @TargetApi(8)
    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values) {
        if (!shouldThrowExceptionForModifierMethods()) {
            return 0;
        }
        
        ExceptionThrowers.throwUnsupported();
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public final int delete(Uri uri, String selection,
                            String[] selectionArgs) {
        if (!shouldThrowExceptionForModifierMethods()) {
            return 0;
        }

        ExceptionThrowers.throwUnsupported();
        return 0;
    }

    /** {@inheritDoc} */
    @TargetApi(8)
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        if (!shouldThrowExceptionForModifierMethods()) {
            return null;
        }

        ExceptionThrowers.throwUnsupported();
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
        super.onCreate();
        
        return true;
    }
    
    /**
     * Checks if an ContentProviders modifier method (like {@link #insert(Uri, ContentValues)})
     * should throw an exception or not.
     * 
     * This method returns (false) by default. Overwrite it for custom settings!
     * 
     * @return Should an exception be thrown when a modifier method is invoked.
     */
    public boolean shouldThrowExceptionForModifierMethods() {
        return false;
    }

    /** {@inheritDoc} */
    @TargetApi(8)
    @Override
    public final int update(Uri uri,
                            ContentValues values, String selection, String[] selectionArgs) {
        if (!shouldThrowExceptionForModifierMethods()) {
            return 0;
        }

        ExceptionThrowers.throwUnsupported();
        return 0;
    }
}
