/*
 * Holds stateless static helpers that mostly forward to one Android framework method, constructor,
 * constant or cast. They cover shortcuts, remote actions, remote input results, blend modes,
 * resources, package and permission info, cursors and services. No method keeps or shares state,
 * so calls can come in any order. The caller holds the framework object and passes it as the first
 * argument. Arguments and results pass through unchanged, so ranges, null handling and exceptions
 * are those of the wrapped framework call, except that a null receiver fails here with
 * NullPointerException.
 */
package androidx.core.app;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.LocusId;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.SigningInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.drawable.Icon;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.telephony.SubscriptionManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Final with only static members and no fields, so nothing needs an instance and no call can
 * affect another through shared state.
 */
public final class Person$$ExternalSyntheticApiModelOutline9 {
    /**
     * Empty body: a call runs no code, returns nothing and changes no state.
     */
    public static void doNothing() {
    }

    /**
     * Reads back the integer that setResultsSource stored on the same intent, so the two together
     * carry the source of remote input results on an Intent.
     */
    public static int getRemoteInputResultsSource(Intent intent) {
        return android.app.RemoteInput.getResultsSource(intent);
    }

    /**
     * The raw List holds framework ShortcutInfo objects, so callers cast each element, for example
     * with castToShortcutInfo, before using the ShortcutInfo getters below.
     */
    public static List getDynamicShortcuts(ShortcutManager shortcutManager) {
        return shortcutManager.getDynamicShortcuts();
    }

    public static long getLastChangedTimestamp(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getLastChangedTimestamp();
    }

    /**
     * Turns a built ShortcutInfo into an Intent. Its ShortcutInfo usually comes from
     * buildShortcutInfo after the builder setters have run.
     */
    public static Intent createShortcutResultIntent(ShortcutManager shortcutManager, ShortcutInfo shortcutInfo) {
        return shortcutManager.createShortcutResultIntent(shortcutInfo);
    }

    public static List getPinnedShortcuts(ShortcutManager shortcutManager) {
        return shortcutManager.getPinnedShortcuts();
    }

    public static CharSequence getLongLabel(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getLongLabel();
    }

    public static void pushDynamicShortcut(ShortcutManager shortcutManager, ShortcutInfo shortcutInfo) {
        shortcutManager.pushDynamicShortcut(shortcutInfo);
    }

    /**
     * The list is passed straight through, so its element type and any check for empty or unknown
     * entries are left to ShortcutManager.
     */
    public static void removeDynamicShortcuts(ShortcutManager shortcutManager, List list) {
        shortcutManager.removeDynamicShortcuts(list);
    }

    public static boolean updateShortcuts(ShortcutManager shortcutManager, List list) {
        return shortcutManager.updateShortcuts(list);
    }

    public static boolean isPinned(ShortcutInfo shortcutInfo) {
        return shortcutInfo.isPinned();
    }

    public static String getPersonUri(android.app.Person person) {
        return person.getUri();
    }

    public static Set getCategories(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getCategories();
    }

    public static String getId(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getId();
    }

    public static String getPackage(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getPackage();
    }

    /**
     * A plain Java cast: null comes back as null, and any object that is not a ShortcutManager
     * throws ClassCastException here rather than inside framework code.
     */
    public static ShortcutManager castToShortcutManager(Object obj) {
        return (ShortcutManager) obj;
    }

    /**
     * The int is a flag mask handed to getShortcuts unchanged; this method neither checks nor
     * combines the bits.
     */
    public static List getShortcuts(ShortcutManager shortcutManager, int i) {
        return shortcutManager.getShortcuts(i);
    }

    /**
     * Takes the list to disable and the message to show for it together, so both reach
     * ShortcutManager in one call.
     */
    public static void disableShortcuts(ShortcutManager shortcutManager, List list, CharSequence charSequence) {
        shortcutManager.disableShortcuts(list, charSequence);
    }

    public static void enableShortcuts(ShortcutManager shortcutManager, List list) {
        shortcutManager.enableShortcuts(list);
    }

    public static int getMaxShortcutCountPerActivity(ShortcutManager shortcutManager) {
        return shortcutManager.getMaxShortcutCountPerActivity();
    }

    public static int getIconMaxWidth(ShortcutManager shortcutManager) {
        return shortcutManager.getIconMaxWidth();
    }

    /**
     * Same cast rule as castToShortcutManager: null passes through, and a wrong type throws
     * ClassCastException.
     */
    public static ShortcutInfo castToShortcutInfo(Object obj) {
        return (ShortcutInfo) obj;
    }

    public static Icon getIcon(RemoteAction remoteAction) {
        return remoteAction.getIcon();
    }

    public static CharSequence getTitle(RemoteAction remoteAction) {
        return remoteAction.getTitle();
    }

    public static boolean isEnabled(RemoteAction remoteAction) {
        return remoteAction.isEnabled();
    }

    public static PendingIntent getActionIntent(RemoteAction remoteAction) {
        return remoteAction.getActionIntent();
    }

    public static CharSequence getContentDescription(RemoteAction remoteAction) {
        return remoteAction.getContentDescription();
    }

    public static boolean shouldShowIcon(RemoteAction remoteAction) {
        return remoteAction.shouldShowIcon();
    }

    /**
     * Each BlendMode getter in this class returns a shared framework enum constant. Calling one
     * allocates nothing, and repeated calls give the identical object.
     */
    public static BlendMode getSrcInBlendMode() {
        return BlendMode.SRC_IN;
    }

    /**
     * The theme is passed along so themed attributes in the color state list resolve against it.
     * An unknown resource id makes Resources throw NotFoundException.
     */
    public static ColorStateList getColorStateListResource(Resources resources, int i, Resources.Theme theme) {
        return resources.getColorStateList(i, theme);
    }

    public static int getRank(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getRank();
    }

    public static BlendMode getDstOverBlendMode() {
        return BlendMode.DST_OVER;
    }

    public static boolean isDynamic(ShortcutInfo shortcutInfo) {
        return shortcutInfo.isDynamic();
    }

    public static int getProtectionFlags(PermissionInfo permissionInfo) {
        return permissionInfo.getProtectionFlags();
    }

    public static BlendMode getSrcOverBlendMode() {
        return BlendMode.SRC_OVER;
    }

    public static int getDisabledReason(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getDisabledReason();
    }

    /**
     * Returns the class literal itself. No ShortcutManager instance is needed and none is created.
     */
    public static Class getShortcutManagerClass() {
        return ShortcutManager.class;
    }

    /**
     * Only sets a flag on the given cursor and returns nothing. Its effect shows only when that
     * cursor later fills its window.
     */
    public static void setFillWindowForwardOnly(SQLiteCursor sQLiteCursor, boolean z) {
        sQLiteCursor.setFillWindowForwardOnly(z);
    }

    public static void setShouldShowIcon(RemoteAction remoteAction, boolean z) {
        remoteAction.setShouldShowIcon(z);
    }

    /**
     * The long value packs the major version into the high 32 bits and versionCode into the low
     * 32. For example, major 1 with code 5 gives 4294967296 + 5 = 4294967301.
     */
    public static long getLongVersionCode(PackageInfo packageInfo) {
        return packageInfo.getLongVersionCode();
    }

    public static boolean requestPinShortcut(ShortcutManager shortcutManager, ShortcutInfo shortcutInfo, IntentSender intentSender) {
        return shortcutManager.requestPinShortcut(shortcutInfo, intentSender);
    }

    public static ShortcutInfo.Builder setRank(ShortcutInfo.Builder builder, int i) {
        return builder.setRank(i);
    }

    /**
     * The long is the window size in bytes, so a 2 MB window is passed as 2097152. The string
     * becomes the window's name.
     */
    public static CursorWindow newCursorWindow(String str, long j) {
        return new CursorWindow(str, j);
    }

    public static BlendMode getDstAtopBlendMode() {
        return BlendMode.DST_ATOP;
    }

    /**
     * The int is a flags value for Service.stopForeground and is forwarded without change.
     */
    public static void stopForeground(Service service, int i) {
        service.stopForeground(i);
    }

    /**
     * The string picks which result key to read from the intent. The returned map is whatever
     * RemoteInput stored for that key.
     */
    public static Map getDataResultsFromIntent(Intent intent, String str) {
        return android.app.RemoteInput.getDataResultsFromIntent(intent, str);
    }

    public static CharSequence getShortLabel(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getShortLabel();
    }

    public static ShortcutInfo.Builder setDisabledMessage(ShortcutInfo.Builder builder, CharSequence charSequence) {
        return builder.setDisabledMessage(charSequence);
    }

    public static void removeAllDynamicShortcuts(ShortcutManager shortcutManager) {
        shortcutManager.removeAllDynamicShortcuts();
    }

    /**
     * Reads the public signingInfo field directly instead of calling a method, so it returns
     * whatever value the PackageInfo holds.
     */
    public static SigningInfo getSigningInfo(PackageInfo packageInfo) {
        return packageInfo.signingInfo;
    }

    public static BlendMode getLuminosityBlendMode() {
        return BlendMode.LUMINOSITY;
    }

    public static float getFloatResource(Resources resources, int i) {
        return resources.getFloat(i);
    }

    public static boolean isRateLimitingActive(ShortcutManager shortcutManager) {
        return shortcutManager.isRateLimitingActive();
    }

    public static UserHandle getUserHandle(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getUserHandle();
    }

    /**
     * Forwards to setEditChoicesBeforeSending, so the int reaches that builder method even though
     * this method's name is shorter.
     */
    public static android.app.RemoteInput.Builder setEditChoices(android.app.RemoteInput.Builder builder, int i) {
        return builder.setEditChoicesBeforeSending(i);
    }

    public static BlendMode getDstBlendMode() {
        return BlendMode.DST;
    }

    public static boolean setDynamicShortcuts(ShortcutManager shortcutManager, List list) {
        return shortcutManager.setDynamicShortcuts(list);
    }

    public static int getIconMaxHeight(ShortcutManager shortcutManager) {
        return shortcutManager.getIconMaxHeight();
    }

    public static boolean isCached(ShortcutInfo shortcutInfo) {
        return shortcutInfo.isCached();
    }

    public static void removeLongLivedShortcuts(ShortcutManager shortcutManager, List list) {
        shortcutManager.removeLongLivedShortcuts(list);
    }

    /**
     * Argument order is icon, title, content description, then intent. The two CharSequence
     * parameters share a type, so swapping them compiles but swaps the title and the description.
     */
    public static RemoteAction createRemoteAction(Icon icon, CharSequence charSequence, CharSequence charSequence2, PendingIntent pendingIntent) {
        return new RemoteAction(icon, charSequence, charSequence2, pendingIntent);
    }

    /**
     * Empty body, like doNothing: no code runs and no state changes.
     */
    public static void doNothing2() {
    }

    public static ShortcutInfo.Builder setLongLabel(ShortcutInfo.Builder builder, CharSequence charSequence) {
        return builder.setLongLabel(charSequence);
    }

    public static Class getSubscriptionManagerClass() {
        return SubscriptionManager.class;
    }

    /**
     * The string names a data type and the boolean allows or disallows it on this builder. The
     * same builder is returned so calls can chain.
     */
    public static android.app.RemoteInput.Builder setAllowDataType(android.app.RemoteInput.Builder builder, String str, boolean z) {
        return builder.setAllowDataType(str, z);
    }

    /**
     * Starts the usual build path: create the builder with a context and shortcut id, chain the
     * set* helpers, call buildShortcutInfo, then hand the result to a ShortcutManager helper.
     * Setters must run before build to take effect.
     */
    public static ShortcutInfo.Builder newShortcutInfoBuilder(Context context, String str) {
        return new ShortcutInfo.Builder(context, str);
    }

    public static boolean addDynamicShortcuts(ShortcutManager shortcutManager, List list) {
        return shortcutManager.addDynamicShortcuts(list);
    }

    public static void reportShortcutUsed(ShortcutManager shortcutManager, String str) {
        shortcutManager.reportShortcutUsed(str);
    }

    public static Set getAllowedDataTypes(android.app.RemoteInput remoteInput) {
        return remoteInput.getAllowedDataTypes();
    }

    public static BlendMode getColorBlendMode() {
        return BlendMode.COLOR;
    }

    public static void setEnabled(RemoteAction remoteAction, boolean z) {
        remoteAction.setEnabled(z);
    }

    public static boolean isRequestPinShortcutSupported(ShortcutManager shortcutManager) {
        return shortcutManager.isRequestPinShortcutSupported();
    }

    /**
     * Acts on the given theme in place and returns nothing, so the caller keeps using the same
     * Theme object afterwards.
     */
    public static void rebaseTheme(Resources.Theme theme) {
        theme.rebase();
    }

    public static boolean isImmutable(ShortcutInfo shortcutInfo) {
        return shortcutInfo.isImmutable();
    }

    /**
     * Wraps ShortcutInfo.isEnabled, while the isEnabled helper above takes a RemoteAction instead.
     */
    public static boolean isShortcutEnabled(ShortcutInfo shortcutInfo) {
        return shortcutInfo.isEnabled();
    }

    public static boolean isDeclaredInManifest(ShortcutInfo shortcutInfo) {
        return shortcutInfo.isDeclaredInManifest();
    }

    public static ShortcutInfo.Builder setCategories(ShortcutInfo.Builder builder, Set set) {
        return builder.setCategories(set);
    }

    /**
     * Ends a builder chain. Setters applied to the builder after this call do not change the
     * ShortcutInfo already returned.
     */
    public static ShortcutInfo buildShortcutInfo(ShortcutInfo.Builder builder) {
        return builder.build();
    }

    public static int getProtection(PermissionInfo permissionInfo) {
        return permissionInfo.getProtection();
    }

    /**
     * Writes the value that getRemoteInputResultsSource later reads from the same intent.
     */
    public static void setResultsSource(Intent intent, int i) {
        android.app.RemoteInput.setResultsSource(intent, i);
    }

    /**
     * Hands the array to the builder as is, so later changes the caller makes to the array are not
     * guarded against here.
     */
    public static ShortcutInfo.Builder setPersons(ShortcutInfo.Builder builder, android.app.Person[] personArr) {
        return builder.setPersons(personArr);
    }

    public static ShortcutInfo.Builder setActivity(ShortcutInfo.Builder builder, ComponentName componentName) {
        return builder.setActivity(componentName);
    }

    public static ComponentName getActivity(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getActivity();
    }

    public static ShortcutInfo.Builder setLocusId(ShortcutInfo.Builder builder, LocusId locusId) {
        return builder.setLocusId(locusId);
    }

    public static LocusId getLocusId(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getLocusId();
    }

    public static boolean hasKeyFieldsOnly(ShortcutInfo shortcutInfo) {
        return shortcutInfo.hasKeyFieldsOnly();
    }

    public static Intent[] getIntents(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getIntents();
    }

    public static ShortcutInfo.Builder setIcon(ShortcutInfo.Builder builder, Icon icon) {
        return builder.setIcon(icon);
    }

    public static ShortcutInfo.Builder setExtras(ShortcutInfo.Builder builder, PersistableBundle persistableBundle) {
        return builder.setExtras(persistableBundle);
    }

    public static PersistableBundle getExtras(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getExtras();
    }

    /**
     * Stores the map's results on the intent under the given RemoteInput; getDataResultsFromIntent
     * is the matching reader.
     */
    public static void addDataResultToIntent(android.app.RemoteInput remoteInput, Intent intent, Map map) {
        android.app.RemoteInput.addDataResultToIntent(remoteInput, intent, map);
    }

    public static ShortcutInfo.Builder setShortLabel(ShortcutInfo.Builder builder, CharSequence charSequence) {
        return builder.setShortLabel(charSequence);
    }

    public static ShortcutInfo.Builder setIntents(ShortcutInfo.Builder builder, Intent[] intentArr) {
        return builder.setIntents(intentArr);
    }

    public static CharSequence getDisabledMessage(ShortcutInfo shortcutInfo) {
        return shortcutInfo.getDisabledMessage();
    }

    public static List getManifestShortcuts(ShortcutManager shortcutManager) {
        return shortcutManager.getManifestShortcuts();
    }

    /**
     * Returns a packed ARGB int. Opaque red, 0xFFFF0000, comes back as -65536 because Java ints
     * are signed.
     */
    public static int getColorResource(Resources resources, int i, Resources.Theme theme) {
        return resources.getColor(i, theme);
    }

    public static ShortcutInfo.Builder setLongLived(ShortcutInfo.Builder builder, boolean z) {
        return builder.setLongLived(z);
    }

    public static BlendMode getClearBlendMode() {
        return BlendMode.CLEAR;
    }

    /**
     * The int is an ARGB color used with the given mode. Paired with getSrcInBlendMode it keeps
     * the destination's alpha and takes the color from the int.
     */
    public static BlendModeColorFilter newBlendModeColorFilter(int i, BlendMode blendMode) {
        return new BlendModeColorFilter(i, blendMode);
    }

    public static BlendMode getDstInBlendMode() {
        return BlendMode.DST_IN;
    }
}
