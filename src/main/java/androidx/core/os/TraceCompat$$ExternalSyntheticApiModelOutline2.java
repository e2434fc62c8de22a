/*
 * Static forwarders that call Android platform members (tracing, view focus and autofill, display
 * cutouts, drag and drop, menu items, pointer icons, HTML conversion, precomputed text, locales,
 * user state) by taking the receiver as the first argument and returning the platform's result
 * unchanged. No field or shared state exists, so calls are independent, except that the
 * precomputed-text helpers chain a parameters builder, built parameters and a created text in that
 * order. Every method adds nothing of its own: a null receiver throws NullPointerException and
 * platform exceptions pass straight through. A caller must guard each call by the running platform
 * version, since a missing platform member fails at run time.
 */
package androidx.core.os;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.icu.util.ULocale;
import android.os.LocaleList;
import android.os.Trace;
import android.os.UserManager;
import android.telephony.mbms.ServiceInfo;
import android.text.Html;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.util.Linkify;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.PointerIcon;
import android.view.View;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class TraceCompat$$ExternalSyntheticApiModelOutline2 {
    public static boolean isUserUnlocked(UserManager userManager) {
        return userManager.isUserUnlocked();
    }

    /**
     * The value is recorded under counterName in the system trace, so reusing a name overwrites
     * that counter's plotted value instead of adding a new track.
     */
    public static void setCounter(String counterName, long counterValue) {
        Trace.setCounter(counterName, counterValue);
    }

    /**
     * Closes a section only when both methodName and cookie match a prior begin call, since the
     * cookie tells apart overlapping sections sharing one name.
     */
    public static void endAsyncSection(String methodName, int cookie) {
        Trace.endAsyncSection(methodName, cookie);
    }

    /**
     * Rewrites the TextView's text with link spans for each match of pattern; schemes are tried as
     * URL prefixes and defaultScheme fills in when the match has none.
     */
    public static void addLinks(TextView textView, Pattern pattern, String defaultScheme, String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        Linkify.addLinks(textView, pattern, defaultScheme, schemes, matchFilter, transformFilter);
    }

    public static boolean isKeyboardNavigationCluster(View view) {
        return view.isKeyboardNavigationCluster();
    }

    public static void setAutofillHints(View view, String[] autofillHints) {
        view.setAutofillHints(autofillHints);
    }

    /**
     * Range and type follow the platform's span query: only spans of the given class that overlap
     * start to end come back.
     */
    public static Object[] getSpans(PrecomputedText precomputedText, int start, int end, Class type) {
        return precomputedText.getSpans(start, end, type);
    }

    public static int getNextClusterForwardId(View view) {
        return view.getNextClusterForwardId();
    }

    public static void setFocusedByDefault(View view, boolean isFocusedByDefault) {
        view.setFocusedByDefault(isFocusedByDefault);
    }

    public static boolean isFocusedByDefault(View view) {
        return view.isFocusedByDefault();
    }

    public static void setScreenReaderFocusable(View view, boolean screenReaderFocusable) {
        view.setScreenReaderFocusable(screenReaderFocusable);
    }

    /**
     * Together with getParagraphStart and getParagraphCount this lets a caller walk paragraphs,
     * for example index 0 to count minus one, reading each start-end range.
     */
    public static int getParagraphEnd(PrecomputedText precomputedText, int paraIndex) {
        return precomputedText.getParagraphEnd(paraIndex);
    }

    public static void setSpan(PrecomputedText precomputedText, Object what, int start, int end, int flags) {
        precomputedText.setSpan(what, start, end, flags);
    }

    public static void removeSpan(PrecomputedText precomputedText, Object what) {
        precomputedText.removeSpan(what);
    }

    public static int getParagraphStart(PrecomputedText precomputedText, int paraIndex) {
        return precomputedText.getParagraphStart(paraIndex);
    }

    public static int getParagraphCount(PrecomputedText precomputedText) {
        return precomputedText.getParagraphCount();
    }

    /**
     * The four safe-inset getters report the cutout's safe area in pixels from each screen edge,
     * so content laid out inside those margins avoids the cutout.
     */
    public static int getSafeInsetLeft(DisplayCutout displayCutout) {
        return displayCutout.getSafeInsetLeft();
    }

    public static int getSafeInsetTop(DisplayCutout displayCutout) {
        return displayCutout.getSafeInsetTop();
    }

    public static int getSafeInsetRight(DisplayCutout displayCutout) {
        return displayCutout.getSafeInsetRight();
    }

    public static int getSafeInsetBottom(DisplayCutout displayCutout) {
        return displayCutout.getSafeInsetBottom();
    }

    public static boolean isScreenReaderFocusable(View view) {
        return view.isScreenReaderFocusable();
    }

    /**
     * The body is empty, so a call has no effect and returns at once.
     */
    public static void doNothing() {
    }

    /**
     * Of the three cutout constructors, this one takes a separate bounding rectangle per edge, the
     * one below adds waterfall insets for curved edges, and newDisplayCutoutFromRects takes a rect
     * of safe insets plus a list of bounding rects.
     */
    public static DisplayCutout newDisplayCutout(Insets safeInsets, Rect boundLeft, Rect boundTop, Rect boundRight, Rect boundBottom) {
        return new DisplayCutout(safeInsets, boundLeft, boundTop, boundRight, boundBottom);
    }

    /**
     * Only the bits set in mask change; for example with top (0x1) and bottom (0x2) both on,
     * indicators 0 with mask 0x1 leaves 0x2, whereas the one-argument setScrollIndicators below
     * replaces the whole value.
     */
    public static void setScrollIndicators(View view, int indicators, int mask) {
        view.setScrollIndicators(indicators, mask);
    }

    public static DisplayCutout newDisplayCutoutWithInsets(Insets safeInsets, Rect boundLeft, Rect boundTop, Rect boundRight, Rect boundBottom, Insets waterfallInsets) {
        return new DisplayCutout(safeInsets, boundLeft, boundTop, boundRight, boundBottom, waterfallInsets);
    }

    public static List getBoundingRects(DisplayCutout displayCutout) {
        return displayCutout.getBoundingRects();
    }

    /**
     * Same matching as addLinks above but applied to a Spannable; the result is true only when at
     * least one link span was added.
     */
    public static boolean addLinksToSpannable(Spannable spannable, Pattern pattern, String defaultScheme, String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        return Linkify.addLinks(spannable, pattern, defaultScheme, schemes, matchFilter, transformFilter);
    }

    /**
     * Pairs with dispatchStartTemporaryDetach; the start call has to come first so the view sees a
     * matched begin and end of its temporary detach.
     */
    public static void dispatchFinishTemporaryDetach(View view) {
        view.dispatchFinishTemporaryDetach();
    }

    /**
     * Appends cluster roots found in the view's hierarchy to the caller's collection instead of
     * returning a new one, so the collection must accept additions.
     */
    public static void addKeyboardNavigationClusters(View view, Collection views, int direction) {
        view.addKeyboardNavigationClusters(views, direction);
    }

    public static boolean isImportantForAutofill(View view) {
        return view.isImportantForAutofill();
    }

    /**
     * Returns the next keyboard navigation cluster after currentCluster in the given direction, or
     * null when the search finds none.
     */
    public static View keyboardNavigationClusterSearch(View view, View currentCluster, int direction) {
        return view.keyboardNavigationClusterSearch(currentCluster, direction);
    }

    public static CharSequence getAccessibilityPaneTitle(View view) {
        return view.getAccessibilityPaneTitle();
    }

    public static void setImportantForAutofill(View view, int mode) {
        view.setImportantForAutofill(mode);
    }

    /**
     * Unlike a plain lookup, the platform call throws IllegalArgumentException when no view has
     * the id, so the result is never null.
     */
    public static View requireViewById(View view, int id) {
        return view.requireViewById(id);
    }

    public static CharSequence getStateDescription(View view) {
        return view.getStateDescription();
    }

    public static List getSystemGestureExclusionRects(View view) {
        return view.getSystemGestureExclusionRects();
    }

    public static boolean hasExplicitFocusable(View view) {
        return view.hasExplicitFocusable();
    }

    public static boolean restoreDefaultFocus(View view) {
        return view.restoreDefaultFocus();
    }

    public static View.AccessibilityDelegate getAccessibilityDelegate(View view) {
        return view.getAccessibilityDelegate();
    }

    /**
     * Unlike newDisplayCutout above, safe insets come as a Rect and bounding areas as one list
     * rather than per edge.
     */
    public static DisplayCutout newDisplayCutoutFromRects(Rect safeInsets, List boundingRects) {
        return new DisplayCutout(safeInsets, boundingRects);
    }

    public static void cancelDragAndDrop(View view) {
        view.cancelDragAndDrop();
    }

    public static int getScrollIndicators(View view) {
        return view.getScrollIndicators();
    }

    public static void setScrollIndicators(View view, int indicators) {
        view.setScrollIndicators(indicators);
    }

    public static void setStateDescription(View view, CharSequence stateDescription) {
        view.setStateDescription(stateDescription);
    }

    /**
     * Casting null yields null; any other type that is not a DisplayCutout throws
     * ClassCastException, and the same holds for the other cast helpers.
     */
    public static DisplayCutout castDisplayCutout(Object obj) {
        return (DisplayCutout) obj;
    }

    public static void setGroupDividerEnabled(Menu menu, boolean enabled) {
        menu.setGroupDividerEnabled(enabled);
    }

    public static CharSequence getTooltipText(MenuItem menuItem) {
        return menuItem.getTooltipText();
    }

    /**
     * The platform returns false when the drag could not start, so callers should branch on the
     * result rather than assume a drag is in progress.
     */
    public static boolean startDragAndDrop(View view, ClipData clipData, View.DragShadowBuilder dragShadowBuilder, Object localState, int flags) {
        return view.startDragAndDrop(clipData, dragShadowBuilder, localState, flags);
    }

    public static int getNumericModifiers(MenuItem menuItem) {
        return menuItem.getNumericModifiers();
    }

    public static int getAlphabeticModifiers(MenuItem menuItem) {
        return menuItem.getAlphabeticModifiers();
    }

    public static void setPointerIcon(View view, PointerIcon pointerIcon) {
        view.setPointerIcon(pointerIcon);
    }

    /**
     * The MenuItem setters here return the item they were given, so calls can be chained on one
     * receiver.
     */
    public static MenuItem setTooltipText(MenuItem menuItem, CharSequence tooltipText) {
        return menuItem.setTooltipText(tooltipText);
    }

    public static MenuItem setContentDescription(MenuItem menuItem, CharSequence contentDescription) {
        return menuItem.setContentDescription(contentDescription);
    }

    public static void updateDragShadow(View view, View.DragShadowBuilder dragShadowBuilder) {
        view.updateDragShadow(dragShadowBuilder);
    }

    public static void dispatchStartTemporaryDetach(View view) {
        view.dispatchStartTemporaryDetach();
    }

    public static void setKeyboardNavigationCluster(View view, boolean isCluster) {
        view.setKeyboardNavigationCluster(isCluster);
    }

    public static void setAccessibilityPaneTitle(View view, CharSequence paneTitle) {
        view.setAccessibilityPaneTitle(paneTitle);
    }

    public static ColorStateList getIconTintList(MenuItem menuItem) {
        return menuItem.getIconTintList();
    }

    /**
     * Physical width and, with getPhysicalHeight, height describe the display mode's resolution in
     * pixels.
     */
    public static int getPhysicalWidth(Display.Mode mode) {
        return mode.getPhysicalWidth();
    }

    /**
     * The returned permissions grant access to content URIs carried by the drag event; hand them
     * to release when done so access is dropped.
     */
    public static DragAndDropPermissions requestDragAndDropPermissions(Activity activity, DragEvent event) {
        return activity.requestDragAndDropPermissions(event);
    }

    public static DragAndDropPermissions castDragAndDropPermissions(Object obj) {
        return (DragAndDropPermissions) obj;
    }

    public static int getImportantForAutofill(View view) {
        return view.getImportantForAutofill();
    }

    public static void setNextClusterForwardId(View view, int nextClusterForwardId) {
        view.setNextClusterForwardId(nextClusterForwardId);
    }

    public static void setSystemGestureExclusionRects(View view, List rects) {
        view.setSystemGestureExclusionRects(rects);
    }

    public static String getFontVariationSettings(TextPaint textPaint) {
        return textPaint.getFontVariationSettings();
    }

    public static PointerIcon castPointerIcon(Object obj) {
        return (PointerIcon) obj;
    }

    public static Insets getWaterfallInsets(DisplayCutout displayCutout) {
        return displayCutout.getWaterfallInsets();
    }

    /**
     * Sets both shortcut characters and their modifier masks in one call, equal to calling
     * setNumericShortcut and setAlphabeticShortcut in turn.
     */
    public static MenuItem setShortcut(MenuItem menuItem, char numericChar, char alphaChar, int numericModifiers, int alphaModifiers) {
        return menuItem.setShortcut(numericChar, alphaChar, numericModifiers, alphaModifiers);
    }

    /**
     * The image getter resolves img sources and the tag handler sees unknown tags; the flags
     * select how block-level elements are separated.
     */
    public static Spanned fromHtmlWithHandlers(String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        return Html.fromHtml(source, flags, imageGetter, tagHandler);
    }

    /**
     * Returns false for null, because instanceof is false for a null reference.
     */
    public static boolean isPrecomputedText(Object obj) {
        return obj instanceof PrecomputedText;
    }

    public static LocaleList getTextLocales(TextPaint textPaint) {
        return textPaint.getTextLocales();
    }

    public static Set getNamedContentLocales(ServiceInfo serviceInfo) {
        return serviceInfo.getNamedContentLocales();
    }

    public static MenuItem setAlphabeticShortcut(MenuItem menuItem, char alphaChar, int alphaModifiers) {
        return menuItem.setAlphabeticShortcut(alphaChar, alphaModifiers);
    }

    public static MenuItem setNumericShortcut(MenuItem menuItem, char numericChar, int numericModifiers) {
        return menuItem.setNumericShortcut(numericChar, numericModifiers);
    }

    /**
     * Fills in missing script and region from likely-subtag data; for example a bare language "en"
     * becomes "en_Latn_US", after which getScript returns "Latn".
     */
    public static ULocale addLikelySubtags(ULocale uLocale) {
        return ULocale.addLikelySubtags(uLocale);
    }

    public static PrecomputedText castPrecomputedText(Object obj) {
        return (PrecomputedText) obj;
    }

    public static String getScript(ULocale uLocale) {
        return uLocale.getScript();
    }

    public static PrecomputedText.Params.Builder setTextDirection(PrecomputedText.Params.Builder builder, TextDirectionHeuristic textDirectionHeuristic) {
        return builder.setTextDirection(textDirectionHeuristic);
    }

    /**
     * Converts a java.util.Locale so ICU helpers such as addLikelySubtags and getScript can work
     * on it.
     */
    public static ULocale forLocale(Locale locale) {
        return ULocale.forLocale(locale);
    }

    /**
     * First step of the precomputed-text chain: create the builder from a paint, optionally adjust
     * break strategy, hyphenation frequency and text direction, then buildParams, then
     * createPrecomputedText.
     */
    public static PrecomputedText.Params.Builder newParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static PrecomputedText.Params buildParams(PrecomputedText.Params.Builder builder) {
        return builder.build();
    }

    /**
     * Measures the whole text up front with the given parameters; the cost grows with text length,
     * so this is the heavy step of the chain.
     */
    public static PrecomputedText createPrecomputedText(CharSequence charSequence, PrecomputedText.Params params) {
        return PrecomputedText.create(charSequence, params);
    }

    /**
     * The getters on Params read back the values fixed by the builder, letting a caller compare
     * two parameter sets field by field.
     */
    public static int getBreakStrategy(PrecomputedText.Params params) {
        return params.getBreakStrategy();
    }

    public static TextPaint getTextPaint(PrecomputedText.Params params) {
        return params.getTextPaint();
    }

    public static PrecomputedText.Params.Builder setBreakStrategy(PrecomputedText.Params.Builder builder, int strategy) {
        return builder.setBreakStrategy(strategy);
    }

    public static int getHyphenationFrequency(PrecomputedText.Params params) {
        return params.getHyphenationFrequency();
    }

    public static int getPhysicalHeight(Display.Mode mode) {
        return mode.getPhysicalHeight();
    }

    public static PrecomputedText.Params.Builder setHyphenationFrequency(PrecomputedText.Params.Builder builder, int frequency) {
        return builder.setHyphenationFrequency(frequency);
    }

    public static TextDirectionHeuristic getTextDirection(PrecomputedText.Params params) {
        return params.getTextDirection();
    }

    /**
     * After release the permissions granted by requestDragAndDropPermissions no longer apply to
     * the dragged content URIs.
     */
    public static void release(DragAndDropPermissions dragAndDropPermissions) {
        dragAndDropPermissions.release();
    }

    /**
     * Parses the HTML without image getter or tag handler, so images and unknown tags get no
     * custom handling.
     */
    public static Spanned fromHtml(String source, int flags) {
        return Html.fromHtml(source, flags);
    }

    /**
     * The option selects how paragraphs are written back out, so a fromHtml and toHtml round trip
     * may not reproduce the original markup.
     */
    public static String toHtml(Spanned spanned, int option) {
        return Html.toHtml(spanned, option);
    }

    /**
     * Looks up a built-in pointer shape by its type constant, whereas loadPointerIcon reads one
     * from a resource and createPointerIcon builds one from a bitmap.
     */
    public static PointerIcon getSystemPointerIcon(Context context, int type) {
        return PointerIcon.getSystemIcon(context, type);
    }

    public static CharSequence getContentDescription(MenuItem menuItem) {
        return menuItem.getContentDescription();
    }

    public static MenuItem setIconTintList(MenuItem menuItem, ColorStateList colorStateList) {
        return menuItem.setIconTintList(colorStateList);
    }

    public static MenuItem setIconTintMode(MenuItem menuItem, PorterDuff.Mode mode) {
        return menuItem.setIconTintMode(mode);
    }

    public static PointerIcon loadPointerIcon(Resources resources, int resourceId) {
        return PointerIcon.load(resources, resourceId);
    }

    /**
     * The hotspot is the point in bitmap pixels that marks the pointer's position, for example 0,
     * 0 for the top-left corner.
     */
    public static PointerIcon createPointerIcon(Bitmap bitmap, float hotSpotX, float hotSpotY) {
        return PointerIcon.create(bitmap, hotSpotX, hotSpotY);
    }

    public static PorterDuff.Mode getIconTintMode(MenuItem menuItem) {
        return menuItem.getIconTintMode();
    }

    /**
     * Looks up the service's display name for one locale; getNamedContentLocales lists the locales
     * that have such names.
     */
    public static CharSequence getNameForLocale(ServiceInfo serviceInfo, Locale locale) {
        return serviceInfo.getNameForLocale(locale);
    }
}
