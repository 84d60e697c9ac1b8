// Plain stand-in of the Appodeal ad SDK, which is not served. There is no ad network here, so every
// ad asked for answers no fill through the callbacks the app registers.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class Appodeal {

    public static final int BANNER_VIEW = 64;
    public static final int NATIVE = 512;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean nativeRequested;
    private static BannerCallbacks bannerCallbacks;

    public static void initialize(Activity activity, String appKey, int adTypes) { }

    public static void cache(Activity activity, int adTypes, int count) {
        if ((adTypes & NATIVE) != 0) {
            nativeRequested = true;
        }
    }

    /**
     * The native ads asked for by cache fail to load: the new callbacks hear of it.
     */
    public static void setNativeCallbacks(final NativeCallbacks callbacks) {
        if (nativeRequested) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onNativeFailedToLoad();
                }
            });
        }
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
    }

    /**
     * A banner fails to load; the banner callbacks set by then hear of it.
     */
    public static void show(Activity activity, int adTypes) {
        if ((adTypes & BANNER_VIEW) != 0) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (bannerCallbacks != null) {
                        bannerCallbacks.onBannerFailedToLoad();
                    }
                }
            });
        }
    }

    public static View getBannerView(Activity activity) {
        return new FrameLayout(activity);
    }
}
