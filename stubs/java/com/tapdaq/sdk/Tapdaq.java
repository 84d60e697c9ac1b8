// Plain stand-in of the Tapdaq ad SDK, which is not served. It initialises at once; there is no ad
// network here, so every interstitial asked for fails to load, which the callbacks hear of.
package com.tapdaq.sdk;

import android.app.Activity;
import android.util.Log;

public class Tapdaq {

    private static final Tapdaq INSTANCE = new Tapdaq();
    private TapdaqCallbacks callbacks = new TapdaqCallbacks();

    public static Tapdaq tapdaq() {
        return INSTANCE;
    }

    public Tapdaq initializeWithConfiguration() {
        return this;
    }

    public void initialize(String appId, String clientKey, Activity activity, TapdaqCallbacks callbacks) {
        this.callbacks = callbacks;
        callbacks.didInitialise();
    }

    public void showInterstitial(Activity activity) {
        Log.d("Tapdaq", "interstitial requested");
        callbacks.didFailToLoadInterstitial();
    }
}
