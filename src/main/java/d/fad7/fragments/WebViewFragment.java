/*
 * Shows a WebView with a slim progress bar and loads a target from the fragment arguments: a Uri,
 * an http or https string, or inline HTML. Builder-style setters store the target, command URIs,
 * background colour and progress-bar flag in the arguments. onCreateView finds the views,
 * onViewCreated installs the client subclasses and may restyle the bar, and onActivityCreated
 * loads the target. When a link is followed, listed command URIs are reported as
 * MSG_COMMAND_URI_CLICKED messages. mailto, tel and web-style links go to other apps, and any
 * other link loads in place.
 */
package d.fad7.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import d.fad7.D;
import d.fad7.Fad7;
import d.fad7.R;
import d.res.Ru;
import d.res.Views;
import d.res.intents.EmailBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class WebViewFragment extends Fad7 {
    /**
     * Key under which the clicked command Uri is placed in the message data.
     */
    public static final String EXTRA_COMMAND_URI = "WebViewFragment.COMMAND_URI";
    /**
     * ArrayList of Uri held in the arguments and matched against each navigated link.
     */
    public static final String EXTRA_COMMAND_URIS = "WebViewFragment.COMMAND_URIS";
    /**
     * When true, the progress bar keeps its layout drawable instead of the accent-coloured layers.
     */
    public static final String EXTRA_KEEP_PROGRESS_BAR_AS_IS = "WebViewFragment.KEEP_PROGRESS_BAR_AS_IS";
    public static final boolean EXTRA_KEEP_PROGRESS_BAR_AS_IS_DEFAULT = false;
    public static final String EXTRA_TARGET = "WebViewFragment.TARGET";
    /**
     * Applied only when present, so leaving it unset keeps the WebView's own background.
     */
    public static final String EXTRA_WEB_VIEW_BACKGROUND_COLOR = "WebViewFragment.WEB_VIEW_BACKGROUND_COLOR";

    private static final String ID = "WebViewFragment";

    private static final String METHOD_ON_PAUSE = "onPause";

    private static final String METHOD_ON_RESUME = "onResume";

    /**
     * The "what" code of the message sent when a command Uri is clicked.
     */
    public static final int MSG_COMMAND_URI_CLICKED = 99;

    public static final int MSG_FIRST_USER = 100;

    private static Method findEmptyArgumentsMethodAndMakeItAccessible(Class<?> clazz, String methodName) {
        try {
            Method method = clazz.getMethod(methodName);
            if (method != null)
                method.setAccessible(true);
            return method;
        } catch (Throwable e) {
            Log.e("FAD7::0.22.1+d", e.getMessage(), e);
            return null;
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public <T extends WebViewFragment> T addCommandUris(Collection<Uri> commandUris) {
        if (commandUris == null)
            //noinspection unchecked
            return (T) this;
        ArrayList<Uri> collection = getArguments().getParcelableArrayList(EXTRA_COMMAND_URIS);
        if (collection == null)
            collection = new ArrayList<>();
        collection.addAll(commandUris);
        return setCommandUris(collection);
    }

    public @LayoutRes int getLayoutResourceId() {
        return R.layout.fad7_f5f48ccd__fragment__web_view;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Theme accent colour, or transparent when the attribute does not resolve.
     */
    public @ColorInt int getProgressBarProgressColor() {
        return Ru.getAttrColor(getContext(), androidx.appcompat.R.attr.colorAccent, Color.TRANSPARENT);
    }

    public WebView getWebView() {
        return webView;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Object target = getArguments().get(EXTRA_TARGET);
        if (target instanceof Uri)
            webView.loadUrl(target.toString());
        else if (target instanceof CharSequence) {
            String html = target.toString();
            if (html.matches("^https?://.+$"))
                webView.loadUrl(html);
            else
                webView.loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
        } else
            throw new IllegalArgumentException("Unknown target type: " + String.valueOf((target == null) ? null : target.getClass()));
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // In dialog mode with a failed inflater check, no view is built and the WebView field
        // stays unset.
        if (getShowsDialog() && !Fad7.isUsedForAlertDialog(inflater))
            return null;
        View rootView = inflater.inflate(getLayoutResourceId(), container, false);
        webView = Views.findById(rootView, R.id.fad7_f5f48ccd__web);
        progressBar = Views.findById(rootView, R.id.fad7_f5f48ccd__progress_bar);
        return rootView;
    }

    /**
     * Forwards the pause so the WebView can pause work such as animations while hidden.
     */
    @Override public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The clients are installed here, which is before onActivityCreated loads the target, so
        // the first page already updates the bar.
        webView.setWebChromeClient(new WebChromeClientEx());
        webView.setWebViewClient(new WebViewClientEx());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        if (getArguments().containsKey(EXTRA_WEB_VIEW_BACKGROUND_COLOR))
            webView.setBackgroundColor(getArguments().getInt(EXTRA_WEB_VIEW_BACKGROUND_COLOR, Color.TRANSPARENT));
        // Builds background, secondary and primary layers with the ids ProgressBar looks up.
        // ProgressBar sets the level of each ClipDrawable, and the clip is drawn from the start
        // edge. For progress 40 of max 100, the left 40% shows in the accent colour while the
        // other layers stay transparent.
        if (!getArguments().getBoolean(EXTRA_KEEP_PROGRESS_BAR_AS_IS, EXTRA_KEEP_PROGRESS_BAR_AS_IS_DEFAULT)) {
            ColorDrawable progressBarBackgroundDrawable = new ColorDrawable(Color.TRANSPARENT);
            ColorDrawable progressBarSecondaryProgressDrawable = new ColorDrawable(Color.TRANSPARENT);
            ColorDrawable progressBarPrimaryProgressDrawable = new ColorDrawable(getProgressBarProgressColor());
            Drawable drawables[] = {progressBarBackgroundDrawable,
                            new ClipDrawable(progressBarSecondaryProgressDrawable, Gravity.START, ClipDrawable.HORIZONTAL | ClipDrawable.VERTICAL),
                            new ClipDrawable(progressBarPrimaryProgressDrawable, Gravity.START, ClipDrawable.HORIZONTAL | ClipDrawable.VERTICAL)};
            LayerDrawable progressBarDrawable = new LayerDrawable(drawables);
            progressBarDrawable.setId(0, android.R.id.background);
            progressBarDrawable.setId(1, android.R.id.secondaryProgress);
            progressBarDrawable.setId(2, android.R.id.progress);
            progressBar.setProgressDrawable(progressBarDrawable);
        }
    }

    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public <T extends WebViewFragment> T setCommandUris(Collection<Uri> commandUris) {
        // An ArrayList is stored as given, and other collections are copied into a new one. A null
        // stores a null value, which shouldOverrideUrlLoading tolerates.
        ArrayList<Uri> collection = (commandUris == null) ? null
                        : ((commandUris instanceof ArrayList) ? (ArrayList<Uri>) commandUris : new ArrayList<>(commandUris));
        getArguments().putParcelableArrayList(EXTRA_COMMAND_URIS, collection);
        return (T) this;
    }

    public <T extends WebViewFragment> T setTarget(CharSequence target) {
        // Both setTarget overloads share one key, so the last call wins, and onActivityCreated
        // chooses the load path by the stored type.
        getArguments().putCharSequence(EXTRA_TARGET, target);
        //noinspection unchecked
        return (T) this;
    }

    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public <T extends WebViewFragment> T setTarget(Uri target) {
        getArguments().putParcelable(EXTRA_TARGET, target);
        return (T) this;
    }

    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public <T extends WebViewFragment> T setWebViewBackgroundColor(@ColorInt int color) {
        getArguments().putInt(EXTRA_WEB_VIEW_BACKGROUND_COLOR, color);
        return (T) this;
    }

    public <T extends WebViewFragment> T setWebViewBackgroundTransparent() {
        return setWebViewBackgroundColor(Color.TRANSPARENT);
    }

    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public class WebChromeClientEx extends WebChromeClient {
        // Mirrors the page's progress, from 0 to 100, on the bar.
        @Override public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
        }
    }

    @SuppressWarnings("unchecked")
    public class WebViewClientEx extends WebViewClient {
        final String ID = "WebViewClientEx";

        public boolean handleEmailUris(@Nullable String url) {
            if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("mailto:") && Uri.parse(url).isOpaque()
                            && (url.length() > 7)) {
                new EmailBuilder(getContext()).addRecipients(url.substring(7, url.length())).start();
                return true;
            }
            return false;
        }

        /**
         * The scheme match ignores case. The link goes to an external ACTION_VIEW activity, and
         * true is returned even when no activity is found, so the WebView does not load it either.
         */
        public boolean handleNormalUrls(@Nullable String url) {
            if (TextUtils.isEmpty(url) || !url.matches("(?si)^(https?|ftp|smb)://.+$"))
                return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.e("FAD7::0.22.1+d", e.getMessage(), e);
            }
            return true;
        }

        /**
         * The "tel:" prefix is case-sensitive. ACTION_DIAL opens the dialer with the number filled
         * in but does not place the call.
         */
        public boolean handlePhoneNumberUris(String url) {
            if (TextUtils.isEmpty(url) || !url.startsWith("tel:"))
                return false;
            try {
                startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.e("FAD7::0.22.1+d", e.getMessage(), e);
            }
            return true;
        }

        @Override public void onPageFinished(WebView view, String url) {
            if (D.DEBUG)
                Log.d("FAD7::0.22.1+d", "WebViewClientEx#onPageFinished() >> " + url);
            progressBar.setVisibility(View.GONE);
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (D.DEBUG)
                Log.d("FAD7::0.22.1+d", "WebViewClientEx#onPageFinished() >> " + url);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (getArguments().containsKey(EXTRA_COMMAND_URIS)) {
                final ArrayList<Uri> commandUris = getArguments().getParcelableArrayList(EXTRA_COMMAND_URIS);
                final Uri uri = Uri.parse(url);
                if ((commandUris != null) && commandUris.contains(uri)) {
                    final Message message = Message.obtain(null, MSG_COMMAND_URI_CLICKED);
                    message.getData().putParcelable(EXTRA_COMMAND_URI, uri);
                    sendMsg(message);
                    return true;
                }
            }
            return handleEmailUris(url) || handlePhoneNumberUris(url) || handleNormalUrls(url);
        }
    }

    private Method onPauseMethod;

    private Method onResumeMethod;

    private WebView webView;

    private ProgressBar progressBar;

    @SuppressWarnings("UnusedReturnValue")
    public <T extends WebViewFragment> T addCommandUris(Uri... commandUris) {
        if (commandUris == null)
            //noinspection unchecked
            return (T) this;
        ArrayList<Uri> collection = new ArrayList<>();
        Collections.addAll(collection, commandUris);
        return addCommandUris(collection);
    }

    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public <T extends WebViewFragment> T setCommandUris(Uri... commandUris) {
        ArrayList<Uri> collection = (commandUris == null) ? null : new ArrayList<>();
        if (commandUris != null)
            Collections.addAll(collection, commandUris);
        return setCommandUris(collection);
    }
}
