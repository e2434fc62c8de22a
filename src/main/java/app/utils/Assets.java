package app.utils;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.R;

/**
 * Assets' information and constants.
 */
public final class Assets
{
    public static final String PATH_WWW = "www";

    public static final String ANDROID_ASSET = "android_asset";
    public static final String HTML_PAGE__ABOUT = "about.html";

    //
    // Constants
    //
    public static final String URL_PRIVACY_POLICIES =
            "https://apps-maker.example/policies/privacy.html";

    private Assets()
    {
    }

    /**
     * Build web asset URI: "file:///android_asset/www/{language folder}/{@code uri}".
     *
     * @param uri a URI-encoded path relative to the language folder
     * @return a full URI
     */
    @NonNull
    public static Uri buildW3AssetUri(@NonNull final Context context, @NonNull final String uri)
    {
        final String full_uri = "file:///" + ANDROID_ASSET +
                "/" +
                PATH_WWW +
                "/" +
                context.getString(R.string.assets__www__language_folder)
                + "/" + uri;
        return Uri.parse(full_uri);
    }
}
