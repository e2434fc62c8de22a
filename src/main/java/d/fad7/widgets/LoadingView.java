/*
 * A vertical panel, inflated from its own layout, that shows a progress bar, a text line or both
 * in place of a partner view. Each show method sets up the progress bar and text, hides the
 * partner and makes this panel visible; hide does the reverse. The partner is given as an XML
 * attribute, a view or an id; when only an id is known it is looked up lazily in this view's
 * parent on first use and then cached.
 */
package d.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;

import d.fad7.R;
import d.res.Views;

@Keep
public class LoadingView extends LinearLayout
{
    /**
     * Starts at -1, the value of View.NO_ID, and keeps it unless the partnerView attribute or a
     * setter changes it.
     */
    @IdRes
    private int partnerViewId;

    /**
     * Cached result of the lookup by partnerViewId; cleared when the id is replaced.
     */
    private View partnerView;

    private TextView textInfo;

    private ProgressBar progressBar;

    @Keep
    public LoadingView(Context context)
    {
        super(context);
        partnerViewId = -1;
        init(null);
    }

    @Keep
    public LoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        partnerViewId = -1;
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Keep
    public LoadingView(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);
        partnerViewId = -1;
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Keep
    public LoadingView(Context context, AttributeSet attrs, int defaultStyle, int defaultResource)
    {
        super(context, attrs, defaultStyle, defaultResource);
        partnerViewId = -1;
        init(attrs);
    }

    private final void init(AttributeSet attrs)
    {
        if(attrs != null)
        {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Fad7_f5f48ccd__widget__LoadingView);
            try
            {
                // A missing attribute keeps -1, so getPartnerView makes no lookup.
                partnerViewId = typedArray.getResourceId(R.styleable.Fad7_f5f48ccd__widget__LoadingView_fad7_f5f48ccd__partnerView, -1);
            }
            finally
            {
                typedArray.recycle();
            }
        }
        // A panel declared without an id gets this fixed id, so it always carries one.
        if(getId() == View.NO_ID)
        {
            setId(R.id.fad7_f5f48ccd__widget__loading_view);
        }

        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__padding_large);
        setPadding(padding, padding, padding, padding);
        // The layout is attached directly under this panel, so the progress bar and text view
        // found below are its children.
        LayoutInflater.from(getContext()).inflate(R.layout.fad7_f5f48ccd__widget__loading_view, this, true);

        progressBar = Views.findById(this, R.id.fad7_f5f48ccd__widget__loading_view__progress_bar);
        textInfo = Views.findById(this, R.id.fad7_f5f48ccd__widget__loading_view__text__info);
    }

    public View getPartnerView()
    {
        // Before the panel is attached, or if the parent is not a View, nothing is found; the null
        // is not cached, so the lookup is tried again on the next call.
        if(partnerView == null && partnerViewId != View.NO_ID)
        {
            ViewParent parent = getParent();
            if(parent instanceof View)
            {
                partnerView = Views.findById((View) parent, partnerViewId);
            }

        }

        return partnerView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getTextView() {
        return textInfo;
    }

    public void hide()
    {
        setVisibility(GONE);
        setPartnerViewVisibility(VISIBLE);
    }


    public void setPartnerView(View view)
    {
        partnerView = view;
        // A view without an id stores NO_ID, but it is still cached here and returned by
        // getPartnerView.
        if(view != null)
        {
            partnerViewId = view.getId();
        } else
        {
            partnerViewId = View.NO_ID;
        }
    }

    public void setPartnerView(@IdRes int viewId)
    {
        partnerViewId = viewId;
        // Dropping the cached view forces the next getPartnerView to look the new id up.
        partnerView = null;
    }

    public void setPartnerViewVisibility(int visibility)
    {
        View toVisibility = getPartnerView();
        // With no partner found, callers change only this panel's own visibility.
        if(toVisibility != null)
        {
            toVisibility.setVisibility(visibility);
        }
    }

    public void showProgressBar(int max, int progress)
    {
        textInfo.setVisibility(GONE);
        // Determinate mode with the given range; for example max 200 and progress 50 shows a
        // quarter-full bar.
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void showProgressBarAndTextView(int max, int progress, CharSequence text)
    {
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);
        textInfo.setText(text);
        textInfo.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Sets only the mode; max and progress keep whatever an earlier call gave them.
     */
    public void showProgressBar(boolean indeterminate)
    {
        textInfo.setVisibility(GONE);
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void showProgressBar()
    {
        showProgressBar(true);
    }

    public void showProgressBarAndTextView(CharSequence text)
    {
        showProgressBarAndTextView(true, text);
    }

    public void showProgressBarAndTextView(boolean indeterminate, CharSequence text)
    {
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(VISIBLE);
        textInfo.setText(text);
        textInfo.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void showProgressBarAndTextView(int max, int progress, @StringRes int resId)
    {
        // getText returns the resource as a CharSequence, so any styling it holds is kept.
        CharSequence targetText = getResources().getText(resId);
        showProgressBarAndTextView(max, progress, targetText);
    }

    public void showProgressBarAndTextView(@StringRes int resId)
    {
        CharSequence targetText = getResources().getText(resId);
        showProgressBarAndTextView(targetText);
    }

    /**
     * Leaves the text as it was, so this shows whatever text an earlier call set.
     */
    public void showTextView()
    {
        progressBar.setVisibility(GONE);
        textInfo.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void showTextView(CharSequence text)
    {
        textInfo.setText(text);
        showTextView();
    }

    public void showTextView(@StringRes int resId)
    {
        CharSequence targetText = getResources().getText(resId);
        showTextView(targetText);
    }
}
