package d.alvovik.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

    public static final String MIME_TYPE_UNKNOWN = "*/*";

    public static final String PREFIX_MIME_TYPE_AUDIO = "audio/";

    public static final String PREFIX_MIME_TYPE_IMAGE = "image/";

    public static final String PREFIX_MIME_TYPE_VIDEO = "video/";

    private static final String CLASSNAME = "d.alvovik.utils.MimeTypes";

    /**
     * Shared by all callers for the life of the process, and nothing here removes entries. A
     * mapping put once overrides Android's table for that extension in every later get.
     */
    private static final Map<String, String> MAP = new HashMap<String, String>();

    private MimeTypes() {}

    /**
     * Uses only the file name, not its path, so "/a/B.PNG" resolves through the extension "png".
     */
    public static String get(File file) {
        final String name = file.getName();
        return get(MimeTypeMap.getFileExtensionFromUrl(name.toLowerCase()));
    }

    public static String get(String ext) {
        String mimetype = null;
        // An empty stored type counts as missing. For example, put("mp4", "") makes get("mp4")
        // fall through to MimeTypeMap.
        if (!TextUtils.isEmpty((mimetype = MAP.get(ext)))) {
            return mimetype;
        } else if (!TextUtils.isEmpty((mimetype = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext)))) {
            return mimetype;
        } else {
            // Reached when neither table knows the extension, including the empty extension that a
            // name without a dot gives.
            return MIME_TYPE_UNKNOWN;
        }
    }

    public static String get(Uri uri) {
        final String uriStr = uri.toString();
        return getUri(uriStr);
    }

    public static String get(URL url) {
        final String urlStr = url.toString();
        return getUri(urlStr);
    }

    public static String getUri(String uri) {
        return get(MimeTypeMap.getFileExtensionFromUrl(uri.toLowerCase()));
    }

    public static String put(File file, String mimetype) {
        final String name = file.getName();
        return putUri(name, mimetype);
    }

    public static String put(String ext, String mimetype) {
        // A null or empty extension stores nothing and returns null. Otherwise the result is the
        // previous mapping for that extension, or null if there was none.
        if (!TextUtils.isEmpty(ext)) {
            return MAP.put(ext, mimetype);
        }
        return null;
    }

    public static String put(Uri uri, String mimetype) {
        final String uriStr = uri.toString();
        return putUri(uriStr, mimetype);
    }

    public static String put(URL url, String mimetype) {
        final String urlStr = url.toString();
        return putUri(urlStr, mimetype);
    }

    public static String putUri(String uri, String mimetype) {
        return put(MimeTypeMap.getFileExtensionFromUrl(uri.toLowerCase()),
                mimetype);
    }

}
