// Small replacement of the FiveStarsDialog library, which is not served. It counts the app's opens
// and on the n-th shows the rating dialog; enough stars open the store page, fewer a feedback mail.
package angtrim.com.fivestarslibrary;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class FiveStarsDialog implements DialogInterface.OnClickListener {

    private static final String PREFS = "five_stars_dialog";
    private static final String KEY_OPENS = "opens";
    private static final String KEY_DONE = "done";

    private final Context context;
    private final String supportEmail;
    private final SharedPreferences prefs;
    private String rateText;
    private String title;
    private boolean forceMode;
    private int upperBound = 4;
    private RatingBar ratingBar;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * In force mode the dialog shows on every call of showAfter.
     */
    public FiveStarsDialog setForceMode(boolean forceMode) {
        this.forceMode = forceMode;
        return this;
    }

    /**
     * The least number of stars that counts as a good rating.
     */
    public FiveStarsDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    /**
     * Counts one open of the app and shows the dialog from the n-th open on, until it is answered.
     */
    public void showAfter(int numberOfOpens) {
        int opens = prefs.getInt(KEY_OPENS, 0) + 1;
        prefs.edit().putInt(KEY_OPENS, opens).apply();
        if (forceMode || (opens >= numberOfOpens && !prefs.getBoolean(KEY_DONE, false))) {
            show();
        }
    }

    private void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(rateText);
        layout.addView(text);
        ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(ratingBar, params);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("OK", this)
                .setNegativeButton("Not now", null)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        prefs.edit().putBoolean(KEY_DONE, true).apply();
        if (ratingBar.getRating() >= upperBound) {
            String id = context.getPackageName();
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            }
        } else {
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportEmail, null));
            context.startActivity(Intent.createChooser(mail, title));
        }
    }
}
