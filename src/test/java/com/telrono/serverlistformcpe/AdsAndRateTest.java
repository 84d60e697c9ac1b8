/*
 * Checks the list's ad rows, the pacing of interstitials by CounterPopup, and when the rate dialog
 * appears. Interstitials are counted as entries logged under the "Tapdaq" tag. Rate dialogs are
 * counted as shown alert dialogs that are not progress dialogs.
 */
package com.telrono.serverlistformcpe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.telrono.serverlistformcpe.ads.CounterPopup;
import com.telrono.serverlistformcpe.views.AdsLinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsAndRateTest extends AppTest {

    @Test
    public void adRowsStandBetweenServersAndRowsOpenTheirServer() throws Exception {
        MainActivity activity = startMain();
        ViewGroup list = activity.serverList;

        // Positions 0 and 4 are ad rows, and servers fill the three places between them.
        for (int position : new int[]{0, 4}) {
            ViewGroup adRow = (ViewGroup) activity.serverList.getAdapter().getView(position, null, list);
            assertTrue(adRow instanceof AdsLinearLayout);
            shadowOf(Looper.getMainLooper()).idle();
            // no ad network: the native ad and its banner fallback both answer no fill
            assertEquals(0, adRow.getChildCount());
        }

        // Position 5 is the first row after the second ad row, which holds the fourth server.
        activity.serverList.performItemClick(null, 5, 0);
        assertEquals("Delta Offline", activity.choosenServer.getEllipsizedName());
        assertTrue(activity.serverDialog.isShowing());
    }

    @Test
    public void interstitialsFollowTheSequence() throws Exception {
        MainActivity activity = startMain();
        CounterPopup popup = CounterPopup.getInstance(activity);
        // The shared instance keeps its count and index between tests, so a null state resets both
        // first.
        popup.initPopup(null);
        popup.setSequence(Arrays.asList("2", "3"));
        // Earlier log entries are cleared so interstitials() counts only what follows.
        ShadowLog.clear();

        // With sequence 2, 3 the first action brings the count to 1, short of 2.
        popup.countingAndShowing();
        assertEquals(0, interstitials());
        // The count reaches 2, so one is shown, the count restarts and the entry becomes 3.
        popup.countingAndShowing();
        assertEquals(1, interstitials());
        popup.counting();
        // Count 2 is still short of 3, so nothing is shown.
        popup.countingAndShowing();
        assertEquals(1, interstitials());
        // Count 3 meets the entry and shows the second one.
        popup.countingAndShowing();
        assertEquals(2, interstitials());
        // the last entry repeats
        popup.counting();
        popup.counting();
        popup.countingAndShowing();
        assertEquals(3, interstitials());
    }

    @Test
    public void rateDialogShowsOnTheThirdOpen() throws Exception {
        // This first start is open one, so the loop brings the total to one below rate_min_opens.
        // If that value is 3, the loop runs once and the final start is the third.
        int opens = Integer.parseInt(startMain().getString(R.string.rate_min_opens));
        for (int open = 2; open < opens; open++) {
            startMain();
        }
        assertEquals(0, rateDialogs());
        startMain();
        assertEquals(1, rateDialogs());
    }

    private static int interstitials() {
        return ShadowLog.getLogsForTag("Tapdaq").size();
    }

    private static int rateDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is excluded to keep the list's loading
            // dialog out of the count.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                count++;
            }
        }
        return count;
    }
}
