package app.utils;

/**
 * Zip entry filtering while signing.
 */
public final class JS {
    private JS() {
    }

    public interface IZipEntryFilter {
        /**
         * Thrown by a filter to abort writing the zip.
         */
        class ZipAbortException extends Exception {
            public ZipAbortException() {
                super();
            }
        }
    }
}
