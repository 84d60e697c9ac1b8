// Plain stand-in of the Appodeal ad SDK (see Appodeal): a loaded native ad.
package com.appodeal.ads;

public interface NativeAd {
    String getAdProvider();
}
