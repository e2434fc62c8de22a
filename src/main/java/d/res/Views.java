/*
 * Helpers for views and the soft keyboard: typed view lookup, a focus reset, spinner adapters
 * built from arrays or collections, and showing or hiding the input method. hideSoftInput first
 * tries the reflective close method and falls back to the window token of the given view only when
 * that fails. The collection adapter factory turns the collection into an array of the given class
 * and hands it to the array factory, which sets both the item layout and the dropdown layout.
 */
package d.res;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * View 相關工具。
 */

public final class Views {
    private Views() { }

    /**
     * 回到未聚焦狀態。
     */
    public static void clearFocus(@NonNull final View focus_) {
        // Making the view unfocusable first keeps clearFocus from handing focus straight back to
        // it; focusability is restored by a post that runs on a later pass of the view's message
        // queue.
        focus_.setFocusable(false);
        focus_.clearFocus();
        focus_.post(() -> focus_.setFocusable(true));
    }

    /**
     * 同 {@link Activity#findViewById(int)}。
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(@NonNull final Activity $, @IdRes int _res) {
        // T is inferred from the caller's target type, so a view of another class raises
        // ClassCastException at the caller's assignment; a missing id gives null.
        return $.findViewById(_res);
    }

    /**
     * 同 {@link Dialog#findViewById(int)}。
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(@NonNull final Dialog $, @IdRes int _res) {
        return $.findViewById(_res);
    }

    /**
     * 同 {@link View#findViewById(int)}。
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(@NonNull final View $, @IdRes int _res) {
        return $.findViewById(_res);
    }

    /**
     * 同 {@link Window#findViewById(int)}。
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(@NonNull final Window $, @IdRes int _res) {
        return $.findViewById(_res);
    }

    /**
     * 嘗試關閉軟鍵盤。
     *
     * @param $         {@link Context}
     * @param view_view 隨便哪個 {@link View}
     */
    public static void hideSoftInput(@Nullable final Context $, @Nullable final View view_view) {
        final InputMethodManager input_method_mgr;
        final IBinder token;

        // Without a context there is no InputMethodManager to reach, so nothing is done, not even
        // the reflective attempt.
        if ($ == null) {
            return;
        }

        /* 先以反射關閉，成功即止 */
        if (tryToFuckTheSoftKeyboard($)) {
            return;
        }

        // The view only supplies a window token, so any view attached to the same window works.
        if (view_view == null) {
            return;
        }

        input_method_mgr = (InputMethodManager) $.getSystemService(Context.INPUT_METHOD_SERVICE);
        token = view_view.getWindowToken();
        // Both calls use flags 0: the first asks the manager to hide input for that window, and
        // the second addresses the input method bound to the same token.
        input_method_mgr.hideSoftInputFromWindow(token, 0);
        input_method_mgr.hideSoftInputFromInputMethod(token, 0);
    }

    /**
     * @see #newSpinnerArrayAdapter(Context, Object[], int, int)
     */
    @NonNull
    public static <T> ArrayAdapter<T> newSimpleSpinnerArrayAdapter(@NonNull Context $, @NonNull T[] array) {
        return newSpinnerArrayAdapter(
                $, array,
                android.R.layout.simple_spinner_item,
                android.R.layout.simple_spinner_dropdown_item
        );
    }

    /**
     * @see #newSpinnerArrayAdapter(Context, Object[], int, int)
     */
    @NonNull
    public static <T> ArrayAdapter<T> newSimpleSpinnerArrayAdapter(
            @NonNull Context $,
            @NonNull Collection<T> array,
            @NonNull Class<T> type
    ) {
        return newSpinnerArrayAdapter(
                $, array,
                type,
                android.R.layout.simple_spinner_item,
                android.R.layout.simple_spinner_dropdown_item
        );
    }

    /**
     * @param $                    {@link Context}
     * @param array                對象列表
     * @param type                 類型
     * @param _item_type_layout_id 每項 已渲染成 {@link android.widget.TextView}
     * @param _dropdown_items_mix_ ^
     *
     * @return {@link ArrayAdapter}
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> ArrayAdapter<T> newSpinnerArrayAdapter(
            Context $,
            Collection<T> array,
            @NonNull Class<T> type,
            @LayoutRes int _item_type_layout_id,
            @LayoutRes int _dropdown_items_mix_
    ) {
        // Array.newInstance makes an array of the exact class type at the collection's size, so
        // toArray fills it in place; three strings with String.class give a String[3].
        return newSpinnerArrayAdapter(
                $,
                array.toArray((T[]) Array.newInstance(type, array.size())),
                _item_type_layout_id, _dropdown_items_mix_
        );
    }

    /**
     * @param $                    {@link Context}
     * @param array                對象列表
     * @param _item_type_layout_id 每項 已渲染成 {@link android.widget.TextView}
     * @param _dropdown_items_mix_ ^
     *
     * @return {@link ArrayAdapter}
     */
    @NonNull
    public static <T> ArrayAdapter<T> newSpinnerArrayAdapter(
            Context $,
            T[] array,
            @LayoutRes int _item_type_layout_id,
            @LayoutRes int _dropdown_items_mix_
    ) {
        // ArrayAdapter wraps the array in a fixed-size list backed by it, so the adapter's add and
        // remove throw UnsupportedOperationException.
        final ArrayAdapter<T> a = new ArrayAdapter<>($, _item_type_layout_id, array);
        a.setDropDownViewResource(_dropdown_items_mix_);
        return a;
    }

    /**
     * 顯示軟鍵盤。
     *
     * @param $         {@link Context}
     * @param view_view 隨便哪個 {@link View}
     */
    public static void showSoftInput(@Nullable final Context $, @Nullable final View view_view) {
        // If either argument is null, no request is made.
        if ($ == null || view_view == null) {
            return;
        }
        ((InputMethodManager) $.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view_view, 0);
    }

    /**
     * 以反射呼叫 {@code InputMethodManager.closeCurrentInput()} 關閉軟鍵盤。
     *
     * @return {@code true} : 成功關閉軟鍵盤。
     */
    public static boolean tryToFuckTheSoftKeyboard(@NonNull Context $) {
        try {
            InputMethodManager input_method_mgr = (InputMethodManager) $.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Class.getDeclaredMethod is itself fetched and invoked reflectively on the manager's
            // runtime class to obtain closeCurrentInput, which is then made accessible and called
            // with no arguments.
            @SuppressWarnings("JavaReflectionMemberAccess")
            Method get_declared_method = Class.class
                    .getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            get_declared_method.setAccessible(true);
            Method close_method = (Method)
                    get_declared_method
                            .invoke(input_method_mgr.getClass(), "closeCurrentInput", (Object) null)
                    ;
            close_method.setAccessible(true);
            close_method.invoke(input_method_mgr);
            Log.i(D.TAG, "Fucked the fucking fuck virtual keyboard");
            return true;
        } catch (Throwable e) {
            // Any failure, from a missing method to an invocation error, is logged and reported as
            // false so that hideSoftInput can fall back to the window token.
            Log.e(D.TAG, e.getMessage(), e);
            return false;
        }
    }

    }
