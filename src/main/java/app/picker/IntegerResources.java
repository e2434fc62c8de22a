/*
 * Exposes integer resource IDs from R.integer as public constants with the same names, so other
 * code can refer to them through this class.
 */
package app.picker;

public final class IntegerResources {
    /**
     * Each value is an ID to resolve with Resources.getInteger, not the configured number.
     */
    public static final int abc_config_activityDefaultDur = R.integer.abc_config_activityDefaultDur;
    public static final int abc_config_activityShortDur = R.integer.abc_config_activityShortDur;
    public static final int cancel_button_image_alpha = R.integer.cancel_button_image_alpha;
    public static final int config_tooltipAnimTime = R.integer.config_tooltipAnimTime;
    public static final int res_f869b0ab__menu_order__max = R.integer.res_f869b0ab__menu_order__max;
    public static final int status_bar_notification_info_maxnum = R.integer.status_bar_notification_info_maxnum;
    public static final int fad7_f5f48ccd__fragment__cppn__default_page_size = R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size;
    public static final int fad7_f5f48ccd__fragment__wide_recycler_view__columns = R.integer.fad7_f5f48ccd__fragment__wide_recycler_view__columns;
}
