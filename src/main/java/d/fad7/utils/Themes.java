package d.fad7.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.R;
import androidx.appcompat.widget.Toolbar;

import d.res.Views;

import unnamed.StringHelpers;
import unnamed.ThrowHelper;

/**
 * Static helpers that style an AppCompat Toolbar from the current theme's action bar attributes.
 */
public final class Themes
{
    private Themes()
    {
    }

    /**
     * apply attributes (defined in ActionBar styleable of given (theme) context) to toolbar
     * @param ctx theme context to read the action bar style from
     * @param toolbar toolbar to style
     * @return toolbar, for convenience
     */
    public static Toolbar applyActionBarTheme(@NonNull Context ctx, @NonNull Toolbar toolbar) {
        // With no attribute set passed, values come only from the style that the theme's
        // actionBarStyle points to.
        @SuppressLint("RestrictedApi")
        TypedArray tArray = ctx.obtainStyledAttributes(null, R.styleable.ActionBar,
                R.attr.actionBarStyle, 0);
        try {
            // A resource id of 0 means the style does not set the attribute, so the toolbar keeps
            // its own value.
            int i = tArray.getResourceId(R.styleable.ActionBar_background, 0);
            if (i != 0) {
                toolbar.setBackgroundResource(i);
            }
            i = tArray.getResourceId(R.styleable.ActionBar_titleTextStyle, 0);
            if (i != 0) {
                toolbar.setTitleTextAppearance(ctx, i);
            }
            i = tArray.getResourceId(R.styleable.ActionBar_subtitleTextStyle, 0);
            if (i != 0) {
                toolbar.setSubtitleTextAppearance(ctx, i);
            }
            i = tArray.getResourceId(R.styleable.ActionBar_popupTheme, 0);
            if (i != 0) {
                toolbar.setPopupTheme(i);
            }
        }  finally {
            // Recycled in finally so the array is released even if one of the setters throws.
            tArray.recycle();
        }
        return toolbar;
    }

    /**
     * Load toolbar from layout (identified by layoutResID), under given (theme) context. The method obtains the action bar theme of the context, then applies {@link Toolbar} style (defined in attribute actionBarStyle) after loading the toolbar.
     * @param ctx A theme context that contains the toolbar style
     * @param layoutResID layout containing the toolbar
     * @param toolbarResID id of the toolbar inside the layout
     * @param applyTheme whether to apply the action bar theme and style
     * @return an array with 2 element 0 - contains inflated view 1 - contains toolbar view; null if the toolbar is not found
     */
    public static View[] inflateToolbar(@NonNull final Context ctx, @LayoutRes int layoutResID, @IdRes int toolbarResID, boolean applyTheme) {
        Context themeCtx = ctx;
        if(applyTheme) {
            TypedArray tArray = ctx.obtainStyledAttributes(null, R.styleable.AppCompatTheme,
                    R.attr.theme, 0);
            try {
                int i = tArray.getResourceId(R.styleable.AppCompatTheme_actionBarTheme, 0);
                if (i != 0) {
                    // Inflation uses the theme's actionBarTheme overlay when one is set; otherwise
                    // ctx is used as is.
                    themeCtx = new ContextThemeWrapper(themeCtx, i);
                }
            } finally {
                tArray.recycle();
            }
        }
        // No root is passed, so the inflated view has no parent and its root layout attributes are
        // not applied.
        final View inflated = LayoutInflater.from(themeCtx).inflate(layoutResID, null);
        @SuppressLint("ResourceType")
        final Toolbar toolbar = Views.findById(inflated, toolbarResID);
        if(toolbar != null) {
            if(applyTheme) {
                // Styled with the wrapped context so the action bar style is resolved under the
                // overlay as well.
                applyActionBarTheme(themeCtx, toolbar);
            }
        } else {
            // When the lookup finds nothing, an IllegalArgument error naming the id is raised;
            // getResourceName itself throws if the id is unknown. null is returned only if that
            // call comes back.
            ThrowHelper.throwIllegalArgument(StringHelpers.concatStrings("Cannot find '", themeCtx.getResources().getResourceName(toolbarResID), "' from your toolbar layout"));
            return null;
        }

        return new View[]{inflated, toolbar};
    }
}
