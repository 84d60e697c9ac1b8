// Plain stand-in of the Tapdaq ad SDK (see Tapdaq): its events, each doing nothing unless overridden.
package com.tapdaq.sdk;

public class TapdaqCallbacks {
    public void didInitialise() { }

    public void didFailToLoadInterstitial() { }
}
