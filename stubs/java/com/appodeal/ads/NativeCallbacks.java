// Plain stand-in of the Appodeal ad SDK (see Appodeal): native ad events.
package com.appodeal.ads;

import java.util.List;

public interface NativeCallbacks {
    void onNativeLoaded(List<NativeAd> nativeAds);

    void onNativeFailedToLoad();

    void onNativeShown(NativeAd nativeAd);

    void onNativeClicked(NativeAd nativeAd);
}
