package app.utils;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.R;

/**
 * Theme model.
 */
public final class Theme {

    /**
     * @see #THEMES
     */
    public static final int AUTO = 0, NIGHT = 1, DAY = 2, BATTERY = 3, SYSTEM = 4;

    @SuppressWarnings("FieldCanBeLocal")
    private static final String CLASSNAME = Theme.class.getName();

    /**
     * Available themes.
     */
    @SuppressWarnings("unused")
    public static final Theme[] THEMES = {
            new Theme(AUTO, R.string.auto),
            new Theme(NIGHT, R.string.night),
            new Theme(DAY, R.string.day),
            new Theme(BATTERY, R.string.text__battery_saver),
            new Theme(SYSTEM, R.string.system)};

    /**
     * Theme's ID.
     */
    public final int id;

    /**
     * Theme's title, in string resource ID.
     */
    @StringRes
    public final int resTitle;

    /**
     * Initializes an instance of {@link Theme}.
     *
     * @param id       theme's ID
     * @param resTitle theme's title, in string resource ID
     */
    private Theme(int id, @StringRes int resTitle) {
        // Both fields are final, so an instance never changes after construction.
        this.id = id;
        this.resTitle = resTitle;
    }

    /**
     * Creates a {@link Theme} from the specified ID.
     *
     * @param id theme's ID
     * @return {@link Theme} or {@code null} if there is no theme for that ID
     */
    @Nullable
    public static Theme fromId(int id) {
        // Linear scan over THEMES. An ID with no entry, such as 5, yields null.
        for (Theme theme : THEMES) {
            if (theme.id == id)
                return theme;
        }
        return null;
    }

    /**
     * Themes are identified by ID, not by object reference.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public boolean equals(Object o) {
        // Equality uses the ID only, so two instances with the same ID are equal even if their
        // titles differ.
        return o instanceof Theme && id == ((Theme) o).id;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public int hashCode() {
        // Returns the ID so equal themes always share a hash code, as equals requires.
        return id;
    }
}
