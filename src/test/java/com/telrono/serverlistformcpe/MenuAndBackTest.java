/*
 * Drives the main screen's options menu and back button, reading what would be started from the
 * activity's Robolectric shadow. Help starts HelpActivity. More apps opens the store link when an
 * app resolves it and the web page otherwise. Feedback and share start choosers that wrap the real
 * intents. Back must be pressed twice to leave.
 */
package com.telrono.serverlistformcpe;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuAndBackTest extends AppTest {

    @Test
    public void helpOpensTheHelpScreen() throws Exception {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreAppsOpensTheStoreOrElseTheWebPage() throws Exception {
        MainActivity activity = startMain();
        String store = "market://search?q=pub:Telrono";
        String web = "https://play.google.com/store/apps/developer?id=Telrono";
        // At first only a browser resolves the web page. With checkActivities(true), starting an
        // intent that nothing resolves fails, so the store link cannot open yet.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view(web), app("browser"));
        shadowOf(activity.getApplication()).checkActivities(true);

        shadowOf(activity).clickMenuItem(R.id.action_more_apps);
        // With no store app, the menu item falls back to the web page.
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

        // Once an app resolves the store link, the same menu item opens the store instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view(store), app("store"));
        shadowOf(activity).clickMenuItem(R.id.action_more_apps);
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackAndShareOpenChoosers() throws Exception {
        MainActivity activity = startMain();

        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        // The started intent is a chooser, and the intent it offers sits in EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // In a mailto URI the scheme-specific part is the address.
        assertEquals(activity.getString(R.string.email_feedback_account), mail.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.email_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.app_url), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void secondBackWithinTwoSecondsLeaves() throws Exception {
        MainActivity activity = startMain();

        // The first back only shows the exit toast and keeps the activity running.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.toast_confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A second back straight after the first finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * An ACTION_VIEW intent for the uri, so a registered resolve entry answers the same intent the
     * menu item starts.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Builds a resolve entry for a made-up app, giving the package manager shadow an activity to
     * answer the intent with.
     */
    private static ResolveInfo app(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = name;
        return info;
    }
}
