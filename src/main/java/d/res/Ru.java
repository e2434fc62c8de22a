/*
 * Static helpers around Android resources. They convert dip and sp values to pixels, copy or read
 * raw resources into files, byte arrays or strings, and build file and android.resource URIs. They
 * also resolve theme attributes to colors, drawables and resource ids, and compare pairs of
 * resources by value. Context overloads pass through to the Resources overloads and then to the
 * DisplayMetrics overloads, so each conversion or lookup is done in one place. No state is held:
 * every method works only on the Context, Resources or TypedArray passed in.
 */
package d.res;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import androidx.annotation.AnyRes;
import androidx.annotation.AttrRes;
import androidx.annotation.BoolRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * /res 亂八事。
 */

public final class Ru {
    /**
     * 資源 File 之前綴分隔符號：URI
     */
    public final static char URI_PATH_SEPARATOR = '/';

    /**
     * 資源 File 之前綴分隔符號：Asset
     */
    public final static char ASSET_PATH_SEPARATOR = '/';

    /**
     * 資源 File 之前綴：App 資產
     */
    public final static String ANDROID_ASSET = "android_asset";

    /**
     * Type directory names as they appear under res and in the type part of full resource names
     * such as those returned by getResourceName.
     */
    public final static String DIR_ANIM = "anim";

    public final static String DIR_ANIMATOR = "animator";

    public final static String DIR_COLOR = "color";

    public final static String DIR_DRAWABLE = "drawable";

    public final static String DIR_INTERPOLATOR = "interpolator";

    public final static String DIR_LAYOUT = "layout";

    public final static String DIR_MENU = "menu";

    public final static String DIR_MIPMAP = "mipmap";

    public final static String DIR_RAW = "raw";

    public final static String DIR_TRANSITION = "transition";

    public final static String DIR_VALUES = "values";

            public final static String DIR_XML = "xml";

    private Ru() { }

    /**
     * dip 換算成像素。
     */
    public static float applyDimensionDip(final Context $, final float v) {
        // Goes through the Resources overload to the DisplayMetrics one, so the conversion uses
        // the display metrics of this context's resources.
        return applyDimensionDip($.getResources(), v);
    }

    /**
     * sp 換算成像素。
     */
    public static float applyDimensionSp(final Context $, final float v) {
        return applyDimensionSp($.getResources(), v);
    }

    /**
     * 複製 Raw ~ File。
     */
    public static void copyRawResToFile(@NonNull final Context $,
                                        @RawRes final int res_raw, @NonNull final File out_file
    ) throws IOException {
        // The output stream is opened inside the input block, so it is closed first, and the raw
        // stream is still closed if creating the file fails; an existing file at out_file is
        // overwritten from its start.
        try (final InputStream in_r = new BufferedInputStream($.getResources().openRawResource(res_raw))) {
            try (final OutputStream out_w = new BufferedOutputStream(new FileOutputStream(out_file))) {
                IO.copy(in_r, out_w, null);
            }
        }
    }

    /**
     * 將 HTML 字串資源轉成 {@link Spanned}。
     */
    @RequiresApi(Build.VERSION_CODES.N)
    public static Spanned fromHtml(@NonNull final Context $, @StringRes final int s) throws Resources.NotFoundException {
        return fromHtml($.getString(s));
    }

    /**
     * 取得 Asset 之 URI。
     *
     * @param $ {@link Context}
     * @param A {@link android.content.res.AssetManager} Path
     */
    @NonNull
    public static Uri getAssetUri(@NonNull final Context $, @NonNull final String A) {
        return Uri.parse(ContentResolver.SCHEME_FILE
                + "://"
                + ASSET_PATH_SEPARATOR + ANDROID_ASSET + ASSET_PATH_SEPARATOR
                + A
        );
    }

    /**
     * @param attr    屬性
     * @param _color_ 無屬性
     */
    public static int getAttrColor(@NonNull final Context $, @AttrRes final int attr, @ColorInt final int _color_)
            throws Resources.NotFoundException {
        final int interim_res_id;
        // resolveResourceId returns 0 both when the theme lacks the attribute and when the
        // attribute resolves to a value with no resource id, and both cases give _color_.
        if ((interim_res_id = resolveResourceId($, attr)) == 0) {
            return _color_;
        } else {
            return getColor($, interim_res_id);
        }
    }

    /**
     * @param attr           屬性
     * @param _drawable_res_ 無屬性
     *
     * @return {@link Drawable}，無資源時為 {@code null}。
     */
    @Nullable
    public static Drawable getAttrDrawable(@NonNull final Context $, @AttrRes final int attr,
                                           @DrawableRes final int _drawable_res_
    ) throws Resources.NotFoundException {
        final int interim_res_id;
        // The fallback id is used only when the theme lacks the attribute; with a fallback of 0
        // the result is null rather than a lookup of id 0.
        if ((interim_res_id = resolveResourceId($, attr, _drawable_res_)) == 0) {
            return null;
        } else {
            return getDrawable($, interim_res_id);
        }
    }

    /**
     * 需 API 23+。
     */
    @ColorInt
    public static int getColor(@NonNull final Context $, @ColorRes final int _res_id
    ) throws Resources.NotFoundException {
        // Context.getColor resolves against the context's theme and throws
        // Resources.NotFoundException for an unknown id.
        return $.getColor(_res_id);
    }

    /**
     * 需 API 21+。
     */
    @NonNull
    public static Drawable getDrawable(@NonNull final Context $, @DrawableRes final int _res_id
    ) throws Resources.NotFoundException {
        return $.getDrawable(_res_id);
    }

    /**
     * Get float value from the resource.
     */
    public static float getFloat(@NonNull final Context $, @AnyRes final int _res_id
    ) throws ClassCastException {
        final TypedValue outValue = new TypedValue();

        // resolveRefs is true, so a float resource that points at another resource is followed to
        // its final value before the type check.
        $.getResources().getValue(_res_id, outValue, true);

        if (outValue.type == TypedValue.TYPE_FLOAT) {
            return outValue.getFloat();
        } else {
            // The message prints the id as eight hex digits; integer, dimension and string values
            // all end up here even when they could be read as numbers.
            throw new ClassCastException(
                    String.format("Resource ID 0x%08x is not a float", _res_id));
        }
    }

    @NonNull
    public static Uri getResIdUri(@NonNull final Context $, final int res) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority($.getPackageName())
                .appendPath(Integer.toString(res))
                .build();
    }

    @NonNull
    public static Uri getResNameUri(@NonNull final Context $, final int res) {
        return Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://"
                        + $.getResources().getResourceName(res).replace(':', URI_PATH_SEPARATOR));
    }

    /**
     * @param $             {@link Context}
     * @param permissions_n 權限
     */
    public static boolean has_all_permissions(@NonNull final Context $, @NonNull final String... permissions_n) {
        final String package_name;
        final PackageManager package_manager;

        package_name = $.getPackageName();
        package_manager = $.getPackageManager();

        // Stops at the first permission not granted; an empty argument list skips the loop and
        // returns true.
        for (String permission_m : permissions_n) {
            if (package_manager.checkPermission(permission_m, package_name) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean rawHasData(@NonNull final Context $, @RawRes final int res_raw
    ) {
        // Same as rawHasSomeData with a threshold of one byte, so an empty raw file gives false.
        return rawHasSomeData($, res_raw, 1);
    }

    /**
     * 自查此 Raw ~ Resource 真內容量。
     * <p>
     * 比如，在 Raw 中放一個空檔案，此函數返回 {@code false}。
     */
    public static boolean rawHasSomeData(@NonNull final Context $, @RawRes final int res_raw,
                                         final int i
    ) {
        try (final InputStream in_r = new BufferedInputStream($.getResources().openRawResource(res_raw))) {
            // Reads in chunks of up to 512 bytes and keeps a running total r, stopping as soon as
            // r reaches i instead of reading the whole resource.
            final byte[] chk = new byte[512];

            for (int size_r_, r = 0; ; ) {
                if ((size_r_ = in_r.read(chk)) < 0) {
                    // At end of stream the total decides: with i = 1000 and a 700-byte file, reads
                    // of 512 and 188 bytes are followed by -1, and 700 >= 1000 is false.
                    return r >= i;
                }

                // With i <= 0 the answer is true after the first read returns data, and an empty
                // file also gives true at end of stream.
                if ((r += size_r_) >= i) {
                    return true;
                }
            }
        } catch (Throwable te) {
            // Any failure, including an id that is not a raw resource, is logged and reported as
            // false instead of being thrown.
            Log.e(D.TAG, te.getMessage(), te);
        }
        return false;
    }

    public static byte[] read_raw_res(@NonNull final Context $, @RawRes int raw_res) throws IOException {
        try (final InputStream res_in_r = new BufferedInputStream($.getResources().openRawResource(raw_res))) {
            // The whole resource is buffered in memory, so its size sets the size of the returned
            // array.
            try (final ByteArrayOutputStream out_w = new ByteArrayOutputStream()) {
                IO.copy(res_in_r, out_w, null);
                return out_w.toByteArray();
            }
        }
    }

    @NonNull
    public static String read_raw_res_to_str(@NonNull final Context $, @RawRes int raw_res) throws IOException {
        // Decodes with the platform default charset, since no charset is given.
        return new String(read_raw_res($, raw_res));
    }

    /**
     * 解析顏色；值為主題屬性時，從主題取其值。
     */
    @ColorInt
    public static int resolveColor(@NonNull final Context $, @NonNull final TypedArray values,
                                   final int _res_id, @ColorInt final int _color_
    ) throws Resources.NotFoundException {
        final TypedValue tv;

        // peekValue returns null when the index has no value in the TypedArray, so an absent
        // attribute gives _color_.
        if ((tv = values.peekValue(_res_id)) == null) {
            return _color_;
        }

        if (tv.type != TypedValue.TYPE_ATTRIBUTE) {
            // Literal colors and color resource references are handled by TypedArray.getColor with
            // the same default.
            return values.getColor(_res_id, _color_);
        } else {
            final TypedValue tv_ref;

            tv_ref = new TypedValue();
            // For a theme attribute reference, tv.data holds the attribute id; the theme resolves
            // it while following references, and the resulting data word is returned as the color.
            if ($.getTheme().resolveAttribute(tv.data, tv_ref, true)) {
                return tv_ref.data;
            }
        }

        // Reached only when the referenced attribute is not set in the current theme.
        return _color_;
    }

    /**
     * @param $             {@link Context}
     * @param _attr_res_id  AttrRes!
     * @param _res_2_d_res_ 無屬性時之預設值
     *
     * @return 屬性所指之資源 ID，或 `_res_2_d_res_`。
     */
    @AnyRes
    public static int resolveResourceId(@NonNull final Context $, @AttrRes final int _attr_res_id,
                                        @AnyRes final int _res_2_d_res_
    ) throws Resources.NotFoundException {
        final TypedValue resource_value = new TypedValue();

        if ($.getTheme().resolveAttribute(_attr_res_id, resource_value, true)) {
            // resourceId is read after references are followed, so it names the final resource,
            // and it is 0 when the attribute holds a literal value.
            return resource_value.resourceId;
        }

        return _res_2_d_res_;
    }

    /**
     * 兩個 {@link Boolean} 資源是否相等？
     *
     * @param $            {@link Resources}
     * @param res_boolean_ / 2
     */
    public static boolean sameBool(@NonNull final Resources $, @BoolRes int res_boolean_,
                                   @BoolRes int _res_boolean_
    ) throws Resources.NotFoundException {
        // An id that does not exist throws Resources.NotFoundException before any comparison is
        // made.
        return $.getBoolean(res_boolean_) == $.getBoolean(_res_boolean_);
    }

    /**
     * 兩個 {@link Integer} 資源是否相等？
     *
     * @param $         {@link Resources}
     * @param res_int_  / 2
     */
    public static boolean sameInt(@NonNull final Resources $, @IntegerRes int res_int_,
                                  @IntegerRes int _res_int_
    ) throws Resources.NotFoundException {
        return $.getInteger(res_int_) == $.getInteger(_res_int_);
    }

    /**
     * 兩個資源是否指向同一資源 ID？
     */
    public static boolean sameRes(@NonNull final Context $, final int res, final int _res
    ) {
        final Resources resources = $.getResources();
        TypedValue tp_0, tp_1;

        tp_0 = new TypedValue();
        // Both values are resolved through references, so two different ids that alias the same
        // target compare equal.
        resources.getValue(res, tp_0, true);
        tp_1 = new TypedValue();
        resources.getValue(_res, tp_1, true);

        return tp_0.resourceId == tp_1.resourceId;
    }

    /**
     * 兩個 {@link String} 是否全等？
     *
     * @param $              {@link Resources}
     * @param res_string_ / 2
     */
    public static boolean sameString(@NonNull final Resources $, @StringRes int res_string_, @StringRes int _res_string_
    ) throws Resources.NotFoundException {
        // TextUtils.equals treats two nulls as equal and otherwise compares contents, so two ids
        // with identical text count as equal.
        return TextUtils.equals(
                $.getString(res_string_),
                $.getString(_res_string_)
        );
    }

    /**
     * dip 換算成像素。
     */
    public static float applyDimensionDip(final Resources $, final float v) {
        return applyDimensionDip($.getDisplayMetrics(), v);
    }

    /**
     * sp 換算成像素。
     */
    public static float applyDimensionSp(final Resources $, final float v) {
        return applyDimensionSp($.getDisplayMetrics(), v);
    }

    /**
     * 將 HTML 字串轉成 {@link Spanned}。
     */
    public static Spanned fromHtml(final String s) {
        // Legacy mode separates block-level elements with blank lines; the two-argument
        // Html.fromHtml requires API 24.
        return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * dip 換算成像素。
     */
    public static float applyDimensionDip(@NonNull final DisplayMetrics $, float val) {
        // Multiplies by DisplayMetrics.density: with density 2.0, 8 dip becomes 16 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, $);
    }

    /**
     * sp 換算成像素。
     */
    public static float applyDimensionSp(@NonNull final DisplayMetrics $, float val) {
        // Scales by the font-size setting held in the display metrics, so the result changes with
        // the user's text size.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, val, $);
    }

    /**
     * 需 API 24+。
     *
     * @param $          {@link Context}
     * @param _res_html_ HTML 字串資源
     * @param _objects_  格式參數
     *
     * @return 一個漂亮的 {@link Spanned}
     */
    @RequiresApi(Build.VERSION_CODES.N)
    public static Spanned fromHtml(@NonNull final Context $, @StringRes final int _res_html_,
                                   @Nullable final Object... _objects_
    ) throws Resources.NotFoundException {
        // Format arguments are applied by getString before parsing, so any markup characters in
        // the arguments are parsed as HTML too.
        return fromHtml($.getString(_res_html_, _objects_));
    }

    /**
     * @return {@link Drawable}，無資源時為 {@code null}。
     */
    @Nullable
    public static Drawable getAttrDrawable(@NonNull final Context $, @AttrRes final int attr
    ) throws Resources.NotFoundException {
        // Passing 0 as the fallback makes a missing attribute give null.
        return getAttrDrawable($, attr, 0);
    }

    /**
     * 兩個 {@link String} 資源是否相等？
     *
     * @param $              {@link Context}
     * @param res_string_ / 2
     */
    public static boolean sameString(@NonNull final Context $, @StringRes int res_string_, @StringRes int _res_string_
    ) throws Resources.NotFoundException {
        return sameString($.getResources(), res_string_, _res_string_);
    }

    /**
     * 兩個 {@link Boolean} 資源是否相等？
     *
     * @param $            {@link Context}
     * @param res_boolean_ / 2
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean sameBool(@NonNull final Context $, @BoolRes int res_boolean_,
                                   @BoolRes int _res_boolean_
    ) throws Resources.NotFoundException {
        return sameBool($.getResources(), res_boolean_, _res_boolean_);
    }

    /**
     * 兩個 {@link Integer} 資源是否相等？
     *
     * @param $         {@link Context}
     * @param res_int_ / 2
     */
    public static boolean sameInt(@NonNull final Context $, @IntegerRes int res_int_,
                                  @IntegerRes int _res_int_
    ) throws Resources.NotFoundException {
        return sameInt($.getResources(), res_int_, _res_int_);
    }

    /**
     * @param $          {@link Context}
     * @param _attr_res_ AttrRes!
     *
     * @return 屬性所指之資源 ID，或 0。
     */
    @AnyRes
    public static int resolveResourceId(@NonNull final Context $, @AttrRes final int _attr_res_
    ) throws Resources.NotFoundException {
        // With 0 as the fallback, callers cannot tell a missing attribute apart from one that
        // resolves to no resource id.
        return resolveResourceId($, _attr_res_, 0);
    }
}
