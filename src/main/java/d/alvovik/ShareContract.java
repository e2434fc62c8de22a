package d.alvovik;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import d.sp.SimpleProvider;

/**
 * Contract for offering resources.
 *
 * Available parts of URIs:
 * <ul>
 * <li>content://{authority}/{path:"assets"}/{res asset}?{PARAM_COMPRESSED:boolean}</li>
 * <li>content://{authority}/{path:"assets"}/{res asset}?{PARAM_COMPRESSED:boolean}&{PARAM_MIME:string:optional}</li>
 * <li>content://{authority}/{path:"id"}/{res ID:integer}?{PARAM_COMPRESSED:boolean}</li>
 * <li>content://{authority}/{path:"id"}/{res ID:integer}?{PARAM_COMPRESSED:boolean}&{PARAM_MIME:string:optional}</li>
 * <li>content://{authority}/{path:"name"}/{res name:string}?{PARAM_RES_ASSET:string or PARAM_RES_ID:integer}&{PARAM_COMPRESSED:boolean}</li>
 * <li>content://{authority}/{path:"name"}/{res name:string}?{PARAM_RES_ASSET:string or PARAM_RES_ID:integer}&{PARAM_COMPRESSED:boolean}&{PARAM_MIME:string:optional}</li>
 * </ul>
 */
public class ShareContract {
  /**
   * Whether the resource is compressed.
   */
  public static final String PARAM_COMPRESSED = "compressed";
  /**
   * The mime type of the resource.
   */
  public static final String PARAM_MIME = "mime";

  public static final String PARAM_PASSPORT = "passport";

  /**
   * Resource's relative path to the assets directory.
   */
  public static final String PARAM_RES_ASSET = "res_asset";

  /**
   * Resource's android ID.
   */
  public static final String PARAM_RES_ID = "res_id";

  public static final String PARAM_USE_SOCKET = "use_socket";

  private ShareContract() {
  }

  /**
   * Generate asset content URI by the specified asset paths.
   */
  public static final Uri genContentAssetUri(Context context, Class<? extends ContentProvider> providerClass, String resAsset, boolean compressed) {
    // A null mime adds no mime parameter. The overloads without a provider class use
    // ShareProvider.
    return genContentAssetUri(context, providerClass, resAsset, compressed, null);
  }
  /**
   * Generate asset content URI by the specified asset paths.
   */
  public static final Uri genContentAssetUri(Context context, String resAsset, boolean compressed, String mime) {
    return genContentAssetUri(context, ShareProvider.class, resAsset, compressed, mime);
  }
  /**
   * Generate asset content URI by the specified asset paths.
   */
  public static final Uri genContentAssetUri(Context context, String resAsset, boolean compressed) {
    return genContentAssetUri(context, resAsset, compressed, null);
  }
  /**
   * Generate asset content URI by the specified asset paths.
   */
  public static final Uri genContentAssetUri(Context context, Class<? extends ContentProvider> providerClass, String resAsset, boolean compressed, String mime) {
    Uri.Builder builder = genContentAssetUriBase(context, providerClass)
        .buildUpon()
        .appendPath(resAsset)
        .appendQueryParameter(PARAM_COMPRESSED, Boolean.toString(compressed));
    // TextUtils.isEmpty treats both null and "" as no mime. PARAM_MIME is always the last
    // parameter, after PARAM_COMPRESSED.
    if (!TextUtils.isEmpty(mime)) {
      builder = builder.appendQueryParameter(PARAM_MIME, mime);
    }
    return builder.build();
  }

  /**
   * Generate asset content URI base by the specified context.
   */
  public static final Uri genContentAssetUriBase(Context context, Class<? extends ContentProvider> providerClass) {
    // The authority comes from SimpleProvider.getAuthorities for the given provider class. The
    // literal "assets" equals PATH_ASSETS, and changing one does not change the other.
    return new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(SimpleProvider.getAuthorities(context, providerClass))
        .appendPath("assets")
        .build();
  }
  /**
   * Generate asset content URI base by the specified context.
   */
  public static final Uri genContentAssetUriBase(Context context) {
    return genContentAssetUriBase(context, ShareProvider.class);
  }

  /**
   * Generate id content URI by the specified ID.
   */
  public static final Uri genContentIdUri(Context context, Class<? extends ContentProvider> providerClass, int resId, boolean compressed) {
    return genContentIdUri(context, providerClass, resId, compressed, null);
  }
  /**
   * Generate id content URI by the specified ID.
   */
  public static final Uri genContentIdUri(Context context, int resId, boolean compressed, String mime) {
    return genContentIdUri(context, ShareProvider.class, resId, compressed, mime);
  }
  /**
   * Generate id content URI by the specified ID.
   */
  public static final Uri genContentIdUri(Context context, Class<? extends ContentProvider> providerClass, int resId, boolean compressed, String mime) {
    // The id is written in decimal, so 2131296262 gives .../id/2131296262?compressed=true.
    // Negative ids keep their sign, so -5 gives "-5".
    Uri.Builder builder = genContentIdUriBase(context, providerClass)
        .buildUpon()
        .appendPath(Integer.toString(resId))
        .appendQueryParameter(PARAM_COMPRESSED, Boolean.toString(compressed));
    if (!TextUtils.isEmpty(mime)) {
      builder = builder.appendQueryParameter(PARAM_MIME, mime);
    }
    return builder.build();
  }
  /**
   * Generate id content URI by the specified ID.
   */
  public static final Uri genContentIdUri(Context context, int resId, boolean compressed) {
    return genContentIdUri(context, resId, compressed, null);
  }

  /**
   * Generate id content URI base by the specified context.
   */
  public static final Uri genContentIdUriBase(Context context, Class<? extends ContentProvider> providerClass) {
    return new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(SimpleProvider.getAuthorities(context, providerClass))
        .appendPath(PATH_ID)
        .build();
  }
  /**
   * Generate id content URI base by the specified context.
   */
  public static final Uri genContentIdUriBase(Context context) {
    return genContentIdUriBase(context, ShareProvider.class);
  }

  /**
   * Generate name content URI by the specified name.
   */
  public static final Uri genContentNameUri(Context context, Class<? extends ContentProvider> providerClass, int resId, boolean compressed, String resName, String mime) {
    // resName is only the last path segment. The resource itself is named by the PARAM_RES_ID
    // query value.
    Uri.Builder builder = genContentNameUriBase(context, providerClass)
        .buildUpon()
        .appendPath(resName)
        .appendQueryParameter(PARAM_RES_ID, Integer.toString(resId))
        .appendQueryParameter(PARAM_COMPRESSED, Boolean.toString(compressed));
    if (!TextUtils.isEmpty(mime)) {
      builder = builder.appendQueryParameter(PARAM_MIME, mime);
    }
    return builder.build();
  }
  /**
   * Generate name content URI by the specified name.
   */
  public static final Uri genContentNameUri(Context context, int resId, boolean compressed, String resName) {
    return genContentNameUri(context, resId, compressed, resName, null);
  }
  /**
   * Generate name content URI by the specified name.
   */
  public static final Uri genContentNameUri(Context context, int resId, boolean compressed, String resName, String mime) {
    return genContentNameUri(context, ShareProvider.class, resId, compressed, resName, mime);
  }

  /**
   * Generate name content URI by the specified name.
   */
  public static final Uri genContentNameUri(Context context, Class<? extends ContentProvider> providerClass, int resId, boolean compressed, String resName) {
    return genContentNameUri(context, providerClass, resId, compressed, resName, null);
  }
  /**
   * Generate name content URI by the specified name.
   */
  public static final Uri genContentNameUri(Context context, Class<? extends ContentProvider> providerClass, String resAsset, boolean compressed, String resName) {
    return genContentNameUri(context, providerClass, resAsset, compressed, resName, null);
  }
  /**
   * Generate name content URI by the specified name.
   */
  public static final Uri genContentNameUri(Context context, String resAsset, boolean compressed, String resName) {
    return genContentNameUri(context, resAsset, compressed, resName, null);
  }
  /**
   * Generate name content URI by the specified name.
   */
  public static final Uri genContentNameUri(Context context, String resAsset, boolean compressed, String resName, String mime) {
    return genContentNameUri(context, ShareProvider.class, resAsset, compressed, resName, mime);
  }

  /**
   * Generate name content URI by the specified name.
   */
  public static final Uri genContentNameUri(Context context, Class<? extends ContentProvider> providerClass, String resAsset, boolean compressed, String resName, String mime) {
    // Here the resource is named by the PARAM_RES_ASSET query value, so slashes in resAsset stay
    // inside that value. Passing null as the second argument picks this overload, because an int
    // cannot be null.
    Uri.Builder builder = genContentNameUriBase(context, providerClass)
        .buildUpon()
        .appendPath(resName)
        .appendQueryParameter(PARAM_RES_ASSET, resAsset)
        .appendQueryParameter(PARAM_COMPRESSED, Boolean.toString(compressed));
    if (!TextUtils.isEmpty(mime)) {
      builder = builder.appendQueryParameter(PARAM_MIME, mime);
    }
    return builder.build();
  }

  /**
   * Generate name content URI base by the specified context.
   */
  public static final Uri genContentNameUriBase(Context context, Class<? extends ContentProvider> providerClass) {
    return new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(SimpleProvider.getAuthorities(context, providerClass))
        .appendPath(PATH_NAME)
        .build();
  }
  /**
   * Generate name content URI base by the specified context.
   */
  public static final Uri genContentNameUriBase(Context context) {
    return genContentNameUriBase(context, ShareProvider.class);
  }

  /**
   * Get ContentProvider's advertised content item type.
   */
  public static String getContentItemType(Context context) {
    // Android's single-row MIME form. Package "a.b" gives "vnd.android.cursor.item/vnd.a.b".
    return "vnd.android.cursor.item/vnd." + context.getPackageName();
  }

  /**
   * Get ContentProvider's advertised content type.
   */
  public static String getContentType(Context context) {
    // Android's multi-row MIME form. Package "a.b" gives "vnd.android.cursor.dir/vnd.a.b".
    return "vnd.android.cursor.dir/vnd." + context.getPackageName();
  }

  /**
   * These first path segments name the three URI forms listed in the class comment.
   */
  public static final String PATH_ASSETS = "assets";

  public static final String PATH_ID = "id";

  public static final String PATH_NAME = "name";
}
