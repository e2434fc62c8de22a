/*
 * Shared constants for fragments: a subtitle argument key and message codes.
 */
package app.fragments;

public interface BaseFragment {
    String EXTRA_SUBTITLE = BaseFragment.class.getName() + ".SUBTITLE";
    int MSG_SUBTITLE_CHANGED = 0;
    int MSG_FIRST_USER = 99;
}
