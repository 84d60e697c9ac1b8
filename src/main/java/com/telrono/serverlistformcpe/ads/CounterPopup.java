package com.telrono.serverlistformcpe.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tapdaq.sdk.Tapdaq;

import java.util.ArrayList;
import java.util.List;

/**
 * Paces interstitials: counts user actions and shows one each time the count reaches the current
 * entry of the sequence, then moves on to the next entry; the last entry repeats.
 */
public class CounterPopup {

    private Context ctx;
    private List<String> sequence = new ArrayList<>();
    private int sequenceIndex;
    private int count;

    private CounterPopup() { }

    public static CounterPopup getInstance(Context ctx) {
        // Like MCPEExternalServers, the shared instance keeps whichever Context came last.
        InstanceHolder.instance.ctx = ctx;
        return InstanceHolder.instance;
    }

    /**
     * A fresh start (no saved state) starts a fresh count.
     */
    public void initPopup(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            count = 0;
            sequenceIndex = 0;
        }
    }

    public void setSequence(List<String> sequence) {
        this.sequence = sequence;
    }

    public void counting() {
        count++;
    }

    public void countingAndShowing() {
        counting();
        if (sequence.isEmpty() || count < Integer.parseInt(sequence.get(sequenceIndex))) {
            return;
        }
        count = 0;
        sequenceIndex = Math.min(sequenceIndex + 1, sequence.size() - 1);
        Tapdaq.tapdaq().showInterstitial((Activity) ctx);
    }

    private static class InstanceHolder {
        public static CounterPopup instance = new CounterPopup();
    }
}
