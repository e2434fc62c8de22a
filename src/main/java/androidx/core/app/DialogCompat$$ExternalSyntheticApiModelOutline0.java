/*
 * Gathers one-line static delegates so calling code can reach newer platform and library methods
 * through a single class. No state is kept, and each method hands its arguments straight to the
 * object or static method it wraps. Order matters only where the wrapped API needs it. A
 * StaticLayout.Builder is obtained, configured through the setters and then built. A JobWorkItem
 * is dequeued, its Intent read and the item completed. A TextClassificationManager is fetched as a
 * system service and cast before its classifier is read, with the no-op classifier as a fallback.
 */
package androidx.core.app;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.transition.Transition;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ThemedSpinnerAdapter;

import androidx.appcompat.widget.ActivityChooserView;
import androidx.appcompat.widget.ButtonBarLayout;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.List;

// Static wrappers that each forward a single call to a framework or library API.
public final class DialogCompat$$ExternalSyntheticApiModelOutline0 {
    /**
     * The framework throws SecurityException when the op is denied. Callers that must not throw
     * use noteProxyOpNoThrow instead.
     */
    public static int noteProxyOp(AppOpsManager appOpsManager, String str, String str2) {
        return appOpsManager.noteProxyOp(str, str2);
    }

    public static int getLockscreenVisibility(NotificationChannel notificationChannel) {
        return notificationChannel.getLockscreenVisibility();
    }

    /**
     * Returns the scheduler's result code, which is either RESULT_SUCCESS or RESULT_FAILURE, so
     * callers can tell whether the work item was accepted.
     */
    public static int enqueue(JobScheduler jobScheduler, JobInfo jobInfo, JobWorkItem jobWorkItem) {
        return jobScheduler.enqueue(jobInfo, jobWorkItem);
    }

    /**
     * Reads the field directly. Together with the right, top and bottom getters below, it lets a
     * caller take apart the Insets returned by getOpticalInsets one edge at a time.
     */
    public static int getInsetsLeft(Insets insets) {
        return insets.left;
    }

    /**
     * The int is a vertical offset from the anchor. The boolean says whether bottom screen
     * decorations are ignored when the space below the anchor is measured.
     */
    public static int getMaxAvailableHeight(PopupWindow popupWindow, View view, int i, boolean z) {
        return popupWindow.getMaxAvailableHeight(view, i, z);
    }

    public static int getAutoSizeStepGranularity(TextView textView) {
        return textView.getAutoSizeStepGranularity();
    }

    public static ActivityOptions makeBasic() {
        return ActivityOptions.makeBasic();
    }

    /**
     * Returns the same options object so calls can be chained. getLaunchBounds reads back the
     * rectangle stored here.
     */
    public static ActivityOptions setLaunchBounds(ActivityOptions activityOptions, Rect rect) {
        return activityOptions.setLaunchBounds(rect);
    }

    public static ActivityOptions makeClipRevealAnimation(View view, int i, int i2, int i3, int i4) {
        return ActivityOptions.makeClipRevealAnimation(view, i, i2, i3, i4);
    }

    /**
     * The arguments are the channel id, user-visible name and importance, and the id must be
     * unique within the app. Building the object does not register it, so the setters below take
     * effect only once the channel is handed to the NotificationManager.
     */
    public static NotificationChannel newNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * Returns null when no pending work is left. Callers loop until null, reading each item
     * through getIntent and then passing it to completeWork.
     */
    public static JobWorkItem dequeueWork(JobParameters jobParameters) {
        return jobParameters.dequeueWork();
    }

    public static JobWorkItem newJobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    public static Intent getIntent(JobWorkItem jobWorkItem) {
        return jobWorkItem.getIntent();
    }

    /**
     * Resolves against the context's theme and throws Resources.NotFoundException if the id does
     * not exist.
     */
    public static ColorStateList getColorStateList(Context context, int i) {
        return context.getColorStateList(i);
    }

    public static Resources.Theme getDropDownViewTheme(ThemedSpinnerAdapter themedSpinnerAdapter) {
        return themedSpinnerAdapter.getDropDownViewTheme();
    }

    public static Insets getOpticalInsets(Drawable drawable) {
        return drawable.getOpticalInsets();
    }

    public static Rect getLaunchBounds(ActivityOptions activityOptions) {
        return activityOptions.getLaunchBounds();
    }

    /**
     * The int is a weight from 1 to 1000. For example, create(family, 700, false) gives an upright
     * bold face.
     */
    public static Typeface createTypeface(Typeface typeface, int i, boolean z) {
        return Typeface.create(typeface, i, z);
    }

    public static AudioAttributes getAudioAttributes(NotificationChannel notificationChannel) {
        return notificationChannel.getAudioAttributes();
    }

    public static Uri getReferrer(Activity activity) {
        return activity.getReferrer();
    }

    public static Uri getSound(NotificationChannel notificationChannel) {
        return notificationChannel.getSound();
    }

    /**
     * Messages posted to the returned Handler are not held back by synchronization barriers.
     */
    public static Handler createAsyncHandler(Looper looper) {
        return Handler.createAsync(looper);
    }

    /**
     * Takes comma-separated tags. For example, "en-US,fr" yields a two-entry list with en-US
     * first.
     */
    public static LocaleList forLanguageTags(String str) {
        return LocaleList.forLanguageTags(str);
    }

    /**
     * Takes the additive spacing first and the multiplier second. For example, add 4 with mult 1.0
     * puts 4 extra pixels on each line.
     */
    public static StaticLayout.Builder setLineSpacing(StaticLayout.Builder builder, float f, float f2) {
        return builder.setLineSpacing(f, f2);
    }

    public static StaticLayout.Builder setBreakStrategy(StaticLayout.Builder builder, int i) {
        return builder.setBreakStrategy(i);
    }

    public static StaticLayout.Builder setAlignment(StaticLayout.Builder builder, Layout.Alignment alignment) {
        return builder.setAlignment(alignment);
    }

    public static StaticLayout.Builder setTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic textDirectionHeuristic) {
        return builder.setTextDirection(textDirectionHeuristic);
    }

    public static StaticLayout.Builder setIncludePad(StaticLayout.Builder builder, boolean z) {
        return builder.setIncludePad(z);
    }

    /**
     * The range is start-inclusive and end-exclusive, followed by the paint and the width in
     * pixels. For example, obtain(text, 0, text.length(), paint, 200) lays out all of the text in
     * 200 px.
     */
    public static StaticLayout.Builder obtainStaticLayoutBuilder(CharSequence charSequence, int i, int i2, TextPaint textPaint, int i3) {
        return StaticLayout.Builder.obtain(charSequence, i, i2, textPaint, i3);
    }

    /**
     * Call this last, after every setter. The builder must not be used again once the layout is
     * built.
     */
    public static StaticLayout build(StaticLayout.Builder builder) {
        return builder.build();
    }

    public static TextDirectionHeuristic getTextDirectionHeuristic(TextView textView) {
        return textView.getTextDirectionHeuristic();
    }

    public static ActionMode onWindowStartingActionMode(Window.Callback callback, ActionMode.Callback callback2, int i) {
        return callback.onWindowStartingActionMode(callback2, i);
    }

    /**
     * Unlike findViewById, this throws IllegalArgumentException instead of returning null when no
     * view has the id.
     */
    public static View activityRequireViewById(Activity activity, int i) {
        return activity.requireViewById(i);
    }

    public static View dialogRequireViewById(Dialog dialog, int i) {
        return dialog.requireViewById(i);
    }

    /**
     * Throws ClassCastException unless obj really is a TextClassificationManager. It pairs with
     * getSystemService called with textClassificationManagerClass().
     */
    public static TextClassificationManager asTextClassificationManager(Object obj) {
        return (TextClassificationManager) obj;
    }

    /**
     * Serves as the fallback classifier when no manager or classifier is available.
     */
    public static TextClassifier getNoOpTextClassifier() {
        return TextClassifier.NO_OP;
    }

    public static TextClassifier getTextClassifier(TextClassificationManager textClassificationManager) {
        return textClassificationManager.getTextClassifier();
    }

    /**
     * Guard with isThemedSpinnerAdapter first, because a plain adapter makes this cast throw.
     */
    public static ThemedSpinnerAdapter asThemedSpinnerAdapter(Object obj) {
        return (ThemedSpinnerAdapter) obj;
    }

    public static CharSequence getChannelName(NotificationChannel notificationChannel) {
        return notificationChannel.getName();
    }

    public static Class textClassificationManagerClass() {
        return TextClassificationManager.class;
    }

    /**
     * Returns null when the platform has no service of the requested class, so the result must be
     * checked before it is cast.
     */
    public static Object getSystemService(Context context, Class cls) {
        return context.getSystemService(cls);
    }

    public static String getChannelId(NotificationChannel notificationChannel) {
        return notificationChannel.getId();
    }

    /**
     * Returns null for permissions that have no matching app op. That null must be handled before
     * the value is passed to noteProxyOp.
     */
    public static String permissionToOp(String str) {
        return AppOpsManager.permissionToOp(str);
    }

    // Intentionally does nothing.
    public static void noOp() {
    }

    /**
     * The result comes back through the activity's permission-result callback with the same
     * request code, so the code must be distinct enough for callers to match it.
     */
    public static void requestPermissions(Activity activity, String[] strArr, int i) {
        activity.requestPermissions(strArr, i);
    }

    public static void requestUsageTimeReport(ActivityOptions activityOptions, PendingIntent pendingIntent) {
        activityOptions.requestUsageTimeReport(pendingIntent);
    }

    /**
     * The int is the alarm type and the long is the trigger time on that type's clock, in
     * milliseconds. This version fires at the exact time even during idle, while
     * setAndAllowWhileIdle lets the system batch the alarm.
     */
    public static void setExactAndAllowWhileIdle(AlarmManager alarmManager, int i, long j, PendingIntent pendingIntent) {
        alarmManager.setExactAndAllowWhileIdle(i, j, pendingIntent);
    }

    public static void setLightColor(NotificationChannel notificationChannel, int i) {
        notificationChannel.setLightColor(i);
    }

    /**
     * Sound and attributes are set together. getSound and getAudioAttributes read them back.
     */
    public static void setSound(NotificationChannel notificationChannel, Uri uri, AudioAttributes audioAttributes) {
        notificationChannel.setSound(uri, audioAttributes);
    }

    public static void setGroup(NotificationChannel notificationChannel, String str) {
        notificationChannel.setGroup(str);
    }

    /**
     * The parent channel id comes first and the conversation id second. getParentChannelId and
     * getConversationId return them in that order.
     */
    public static void setConversationId(NotificationChannel notificationChannel, String str, String str2) {
        notificationChannel.setConversationId(str, str2);
    }

    public static void setShowBadge(NotificationChannel notificationChannel, boolean z) {
        notificationChannel.setShowBadge(z);
    }

    /**
     * Durations alternate off and on, in milliseconds. For example, {0, 200, 100, 200} buzzes
     * twice with a 100 ms gap.
     */
    public static void setVibrationPattern(NotificationChannel notificationChannel, long[] jArr) {
        notificationChannel.setVibrationPattern(jArr);
    }

    /**
     * Tells the transition framework that the shared elements may now be captured.
     */
    public static void onSharedElementsReady(android.app.SharedElementCallback.OnSharedElementsReadyListener onSharedElementsReadyListener) {
        onSharedElementsReadyListener.onSharedElementsReady();
    }

    public static void completeWork(JobParameters jobParameters, JobWorkItem jobWorkItem) {
        jobParameters.completeWork(jobWorkItem);
    }

    public static void setTooltipText(View view, CharSequence charSequence) {
        view.setTooltipText(charSequence);
    }

    /**
     * The list is filled with keyboard shortcut groups for the given menu and device id.
     */
    public static void onProvideKeyboardShortcuts(Window.Callback callback, List list, Menu menu, int i) {
        callback.onProvideKeyboardShortcuts(list, menu, i);
    }

    public static void onPointerCaptureChanged(Window.Callback callback, boolean z) {
        callback.onPointerCaptureChanged(z);
    }

    public static void setEpicenterBounds(PopupWindow popupWindow, Rect rect) {
        popupWindow.setEpicenterBounds(rect);
    }

    public static void setExitTransition(PopupWindow popupWindow, Transition transition) {
        popupWindow.setExitTransition(transition);
    }

    public static void setIsClippedToScreen(PopupWindow popupWindow, boolean z) {
        popupWindow.setIsClippedToScreen(z);
    }

    /**
     * The arguments are min, max, step and unit. For example, 12, 24, 2 in sp gives the candidate
     * sizes 12, 14 and so on up to 24, seven in all. Invalid ranges throw
     * IllegalArgumentException.
     */
    public static void setAutoSizeTextTypeUniformWithConfiguration(TextView textView, int i, int i2, int i3, int i4) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(i, i2, i3, i4);
    }

    public static void setTextLocales(TextView textView, LocaleList localeList) {
        textView.setTextLocales(localeList);
    }

    /**
     * The array lists the allowed sizes and the int gives their unit.
     */
    public static void setAutoSizeTextTypeUniformWithPresetSizes(TextView textView, int[] iArr, int i) {
        textView.setAutoSizeTextTypeUniformWithPresetSizes(iArr, i);
    }

    public static void setDropDownViewTheme(ThemedSpinnerAdapter themedSpinnerAdapter, Resources.Theme theme) {
        themedSpinnerAdapter.setDropDownViewTheme(theme);
    }

    /**
     * Records where each attribute value came from so layout inspection can show it. The two ints
     * are the default style attribute and resource, and the same shape is repeated for
     * ButtonBarLayout and CoordinatorLayout below.
     */
    public static void saveActivityChooserViewAttributeData(ActivityChooserView activityChooserView, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        activityChooserView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static void saveButtonBarLayoutAttributeData(ButtonBarLayout buttonBarLayout, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        buttonBarLayout.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static void refreshAutoCompleteResults(SearchView.SearchAutoComplete searchAutoComplete) {
        searchAutoComplete.refreshAutoCompleteResults();
    }

    public static void saveCoordinatorLayoutAttributeData(CoordinatorLayout coordinatorLayout, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        coordinatorLayout.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    /**
     * Returns true when the user has denied the permission before without choosing never to be
     * asked again.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String str) {
        return activity.shouldShowRequestPermissionRationale(str);
    }

    public static boolean shouldVibrate(NotificationChannel notificationChannel) {
        return notificationChannel.shouldVibrate();
    }

    /**
     * The boolean result reports whether the drawable needs to be redrawn after its direction
     * changes.
     */
    public static boolean setLayoutDirection(Drawable drawable, int i) {
        return drawable.setLayoutDirection(i);
    }

    public static boolean onSearchRequested(Window.Callback callback, SearchEvent searchEvent) {
        return callback.onSearchRequested(searchEvent);
    }

    public static boolean isHorizontallyScrollable(TextView textView) {
        return textView.isHorizontallyScrollable();
    }

    /**
     * Returns false when the settings string cannot be parsed or applied, for example a malformed
     * value in place of "'wght' 700".
     */
    public static boolean setFontVariationSettings(TextView textView, String str) {
        return textView.setFontVariationSettings(str);
    }

    /**
     * A type check that lets callers use the casting and theme methods without risking
     * ClassCastException.
     */
    public static boolean isThemedSpinnerAdapter(Object obj) {
        return obj instanceof ThemedSpinnerAdapter;
    }

    public static long[] getVibrationPattern(NotificationChannel notificationChannel) {
        return notificationChannel.getVibrationPattern();
    }

    /**
     * Same as noteProxyOp, except a denied op returns MODE_ERRORED instead of throwing.
     */
    public static int noteProxyOpNoThrow(AppOpsManager appOpsManager, String str, String str2) {
        return appOpsManager.noteProxyOpNoThrow(str, str2);
    }

    public static int getImportance(NotificationChannel notificationChannel) {
        return notificationChannel.getImportance();
    }

    public static int getInsetsRight(Insets insets) {
        return insets.right;
    }

    public static int getBreakStrategy(TextView textView) {
        return textView.getBreakStrategy();
    }

    /**
     * Chains like the other builder setters and must be called before build.
     */
    public static StaticLayout.Builder setHyphenationFrequency(StaticLayout.Builder builder, int i) {
        return builder.setHyphenationFrequency(i);
    }

    public static String getParentChannelId(NotificationChannel notificationChannel) {
        return notificationChannel.getParentChannelId();
    }

    /**
     * The inexact counterpart of setExactAndAllowWhileIdle, and it takes the same arguments.
     */
    public static void setAndAllowWhileIdle(AlarmManager alarmManager, int i, long j, PendingIntent pendingIntent) {
        alarmManager.setAndAllowWhileIdle(i, j, pendingIntent);
    }

    public static void enableLights(NotificationChannel notificationChannel, boolean z) {
        notificationChannel.enableLights(z);
    }

    public static void setEnterTransition(PopupWindow popupWindow, Transition transition) {
        popupWindow.setEnterTransition(transition);
    }

    /**
     * When true, touches outside the popup are sent to it, so it can dismiss itself.
     */
    public static void setTouchModal(PopupWindow popupWindow, boolean z) {
        popupWindow.setTouchModal(z);
    }

    public static boolean canBypassDnd(NotificationChannel notificationChannel) {
        return notificationChannel.canBypassDnd();
    }

    public static int getInsetsTop(Insets insets) {
        return insets.top;
    }

    public static int getHyphenationFrequency(TextView textView) {
        return textView.getHyphenationFrequency();
    }

    public static StaticLayout.Builder setMaxLines(StaticLayout.Builder builder, int i) {
        return builder.setMaxLines(i);
    }

    public static String getConversationId(NotificationChannel notificationChannel) {
        return notificationChannel.getConversationId();
    }

    /**
     * Turning this off makes shouldVibrate return false whatever pattern has been stored.
     */
    public static void enableVibration(NotificationChannel notificationChannel, boolean z) {
        notificationChannel.enableVibration(z);
    }

    /**
     * Reports whether the user allows bubbles from this channel. That is a user setting, so there
     * is no setter here.
     */
    public static boolean canBubble(NotificationChannel notificationChannel) {
        return notificationChannel.canBubble();
    }

    public static int getInsetsBottom(Insets insets) {
        return insets.bottom;
    }

    public static String getDescription(NotificationChannel notificationChannel) {
        return notificationChannel.getDescription();
    }

    /**
     * Only meaningful for conversation channels set up through setConversationId.
     */
    public static boolean isImportantConversation(NotificationChannel notificationChannel) {
        return notificationChannel.isImportantConversation();
    }

    public static String getGroup(NotificationChannel notificationChannel) {
        return notificationChannel.getGroup();
    }

    public static boolean canShowBadge(NotificationChannel notificationChannel) {
        return notificationChannel.canShowBadge();
    }

    public static boolean shouldShowLights(NotificationChannel notificationChannel) {
        return notificationChannel.shouldShowLights();
    }
}
