// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads); the real SDK is not served here.
// Written from this project's callers, with only the members they call.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class MediaView extends FrameLayout {

    public MediaView(final Context context) {
        super(context);
    }

    public MediaView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
