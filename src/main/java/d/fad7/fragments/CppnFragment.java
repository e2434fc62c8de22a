/*
 * Shows paging controls for a content query: it counts the matching rows of a URI, turns that
 * count into a page count, and lets the user move between pages. The count URI, selection and page
 * size are read from the arguments Bundle in onCreate, so they must be set through the chained
 * setters before the fragment is created. The current page, old page and page count also live in
 * that Bundle and are shared by the cursor handler, the click listeners and updateControls. Every
 * page move goes through updatePages, which passes the new and old page to sendMsg as
 * MSG_PAGE_CHANGED.
 */
package d.fad7.fragments;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import app.arch.AcuVm;
import d.fad7.Fad7;
import d.fad7.R;
import d.res.Ru;
import d.res.Views;

import java.util.MissingResourceException;

import unnamed.StringHelpers;

public class CppnFragment extends Fad7 {
    static private final String CLASSNAME = "d.fad7.fragments.CppnFragment";
    static public final int MSG_PAGE_CHANGED = 0;
    static public final int MSG_FIRST_USER = 99;
    static public final String EXTRA_COUNT_URI = StringHelpers.concatStrings(CLASSNAME, ".COUNT_URI");
    static public final String EXTRA_PAGE = StringHelpers.concatStrings(CLASSNAME, ".PAGE");
    static public final String EXTRA_OLD_PAGE = StringHelpers.concatStrings(CLASSNAME, ".OLD_PAGE");
    static public final String EXTRA_QUERY_SELECTION = StringHelpers.concatStrings(CLASSNAME, ".QUERY_SELECTION");
    static public final String EXTRA_PAGE_COUNT = StringHelpers.concatStrings(CLASSNAME, ".PAGE_COUNT");
    static public final String EXTRA_PAGE_SIZE = StringHelpers.concatStrings(CLASSNAME, ".PAGE_SIZE");
    static public final String SQLITE_CMD_COUNT_ALL_ROWS = "COUNT(*)";

    private CounterModel counterModel;

    private ImageView imagePreviousPage;
    private ImageView imageNextPage;
    private TextView textInfo;

    /**
     * ViewModel obtained per fragment in onCreate; its cursor carries the count query and survives
     * configuration changes.
     */
    public static final class CounterModel extends AcuVm {
        @SuppressWarnings("Convert2Diamond")
        public CounterModel(@NonNull Application application) {
            super(application);
        }
    }

    public CppnFragment() {
        super();
    }

    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            // A click steps back one page only when the current page is above 0; the default -1
            // (no page yet) leaves it unchanged.
            if (id == R.id.fad7_f5f48ccd__image__previous_page) {
                final int oldPage = getArguments().getInt(EXTRA_PAGE, -1);
                if (oldPage > 0) {
                    updatePages(oldPage - 1, oldPage);
                    updateControls();
                }
            } else if (id == R.id.fad7_f5f48ccd__image__next_page) {
                final int pageCount = getArguments().getInt(EXTRA_PAGE_COUNT, 0);
                final int oldPage = getArguments().getInt(EXTRA_PAGE, -1);
                // With 5 pages and current page 4, 4 < 4 fails, so the last page cannot step
                // further.
                if ((pageCount > 0) && (oldPage < pageCount - 1)) {
                    updatePages(oldPage + 1, oldPage);
                    updateControls();
                }
            }
        }
    };
    private final View.OnLongClickListener commandViewsOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final int id = view.getId();
            if (id == R.id.fad7_f5f48ccd__image__previous_page) {
                final int oldPage = getArguments().getInt(EXTRA_PAGE, -1);
                if (oldPage > 0) {
                    updatePages(0, oldPage);
                    updateControls();
                }
                // Returning true consumes the long click, so the short-click handler does not also
                // run.
                return true;
            }
            if (id == R.id.fad7_f5f48ccd__image__next_page) {
                final int pageCount = getArguments().getInt(EXTRA_PAGE_COUNT, 0);
                final int oldPage = getArguments().getInt(EXTRA_PAGE, -1);
                if ((pageCount != 0) && (oldPage < pageCount - 1)) {
                    updatePages(pageCount - 1, oldPage);
                    updateControls();
                }
                return true;
            }
            // Other views are not handled, letting the default long-click behaviour continue.
            return false;
        }
    };
    /**
     * Static bridge that the cursor observer in onCreate calls to route each new cursor into the
     * fragment.
     */
    public static void onCursorChanged(CppnFragment fragment, Cursor cs) {
        fragment.handleCursor(cs);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int style = Ru.resolveResourceId(getContext(), R.attr.fad7_f5f48ccd__fragment__cppn__resources);
        // A zero style id means the theme does not define the attribute, which the layout needs,
        // so creation fails early.
        if (style == 0) {
            throw new MissingResourceException("Missing 'fad7_f5f48ccd__fragment__cppn__resources' in your theme", "R.attr", "fad7_f5f48ccd__fragment__cppn__resources");
        }
        // Applied with force true before inflation so the layout's themed attributes resolve from
        // this style.
        getContext().getTheme().applyStyle(style, true);
        counterModel = ViewModelProviders.of(this).get(CounterModel.class);
        // Only COUNT(*) is projected, so the first column of the first row is the row count read
        // in changeCursorCount; the observer is tied to this fragment's lifecycle.
        counterModel.cursor.setParams(
                /*uri*/
                getArguments().<Uri>getParcelable(EXTRA_COUNT_URI),
                /*projection*/
                new String[]{SQLITE_CMD_COUNT_ALL_ROWS},
                /*selection*/
                getArguments().getString(EXTRA_QUERY_SELECTION),
                /*selectionArgs*/
                null,
                /*sortOrder*/
                null
        ).observe(this, cs -> onCursorChanged(this, cs));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fad7_f5f48ccd__fragment__cppn, container, false);
        imagePreviousPage = Views.findById(v, R.id.fad7_f5f48ccd__image__previous_page);
        imageNextPage = Views.findById(v, R.id.fad7_f5f48ccd__image__next_page);
        textInfo = Views.findById(v, R.id.fad7_f5f48ccd__text__info);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root also gets the click listener, which acts only on the two page-button ids.
        view.setOnClickListener(commandViewsOnClickListener);
        final View[] commandViews = new View[]{
                imagePreviousPage,
                imageNextPage,
        };
        for (final View commandView : commandViews) {
            // Buttons start disabled until a count arrives and updateControls enables them as the
            // page allows.
            commandView.setEnabled(false);
            commandView.setOnClickListener(commandViewsOnClickListener);
            commandView.setOnLongClickListener(commandViewsOnLongClickListener);
        }
    }

    /**
     * Writes into the existing arguments Bundle, so one must already be set; the unchecked cast
     * returns the caller's subclass type for chaining.
     */
    @SuppressWarnings("unchecked")
    public <T extends CppnFragment> T setCountUri(Uri uri) {
        getArguments().putParcelable(EXTRA_COUNT_URI, uri);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends CppnFragment> T setQuerySelection(String selection) {
        getArguments().putString(EXTRA_QUERY_SELECTION, selection);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends CppnFragment> T setPageSize(int size) {
        getArguments().putInt(EXTRA_PAGE_SIZE, size);
        return (T) this;
    }
    /**
     * Example: 23 rows with page size 10 give ceil(2.3) = 3 pages; an old page of -1 becomes 0, an
     * old page of 5 is clamped to 2, and 0 rows give page -1. A null or empty cursor counts as 0
     * rows, and Math.max(1, ppc) keeps a zero or negative page size from dividing by zero.
     */
    private synchronized void changeCursorCount(Cursor cs) {
        int sz = 0;
        int newPage = -1;
        if ((cs != null) &&
                (cs.moveToFirst())) {
            sz = cs.getInt(0);
        }
        int ppc = getArguments().getInt(EXTRA_PAGE_SIZE, getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size));
        sz = (int) Math.ceil((float) sz / Math.max(1, ppc));
        getArguments().putInt(EXTRA_PAGE_COUNT, sz);
        final int oldPage = getArguments().getInt(EXTRA_PAGE, -1);
        newPage = sz == 0 ? -1 : (oldPage == -1 ? 0 : (oldPage >= sz ? sz - 1 : oldPage));
        // The page message is sent only when the clamped page differs, but the controls are
        // refreshed on every count.
        if (newPage != oldPage) {
            updatePages(newPage, oldPage);
        }
        updateControls();
    }

    private void handleCursor(Cursor cs) {
        changeCursorCount(cs);
    }

    /**
     * Null checks cover a count arriving before the view is created or after it is destroyed.
     */
    private void updateControls() {
        final int curPage = getArguments().getInt(EXTRA_PAGE, -1);
        final int pageCount = getArguments().getInt(EXTRA_PAGE_COUNT, 0);
        View root = getView();
        if (pageCount > 0) {
            if (root != null) {
                root.setVisibility(View.VISIBLE);
            }
            if (textInfo != null) {
                // The text shows pages 1-based, so page 0 of 3 reads as 1 of 3.
                textInfo.setText(getString(R.string.fad7_f5f48ccd__ptext__x_of_y, curPage + 1, pageCount));
            }
            if (imagePreviousPage != null) {
                imagePreviousPage.setEnabled(curPage > 0);
            }
            if (imageNextPage != null) {
                imageNextPage.setEnabled(curPage < pageCount - 1);
            }
        } else {
            if (root != null) {
                // INVISIBLE hides the controls but keeps their space in the layout.
                root.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updatePages(int to, int from) {
        Bundle extras = getArguments();
        // Both pages are stored before the message, so a receiver reading the arguments sees the
        // new state.
        extras.putInt(EXTRA_OLD_PAGE, from);
        extras.putInt(EXTRA_PAGE, to);
        sendMsg(MSG_PAGE_CHANGED, to, from);
    }
}
