// Plain stand-in of the Appodeal ad SDK (see Appodeal): the view that shows a native ad.
package com.appodeal.ads.native_ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.appodeal.ads.NativeAd;

public class NativeAdViewNewsFeed extends FrameLayout {

    public NativeAdViewNewsFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad ever loads here, so there is nothing to show.
     */
    public void setNativeAd(NativeAd nativeAd) { }
}
