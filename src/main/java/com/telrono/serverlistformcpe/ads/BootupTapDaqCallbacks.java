package com.telrono.serverlistformcpe.ads;

import android.app.Activity;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqCallbacks;

/**
 * Tapdaq callbacks given at start: shows the boot interstitial once Tapdaq is ready.
 */
public class BootupTapDaqCallbacks extends TapdaqCallbacks {

    private final Activity activity;

    public BootupTapDaqCallbacks(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void didInitialise() {
        Tapdaq.tapdaq().showInterstitial(activity);
    }
}
