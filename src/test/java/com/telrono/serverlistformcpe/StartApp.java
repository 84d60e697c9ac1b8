/*
 * Runs the app's launcher activity under Robolectric and prints its toolbar title and the text of
 * each list row.
 */
package com.telrono.serverlistformcpe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches the launcher activity and prints the first screen.
 */
public class StartApp extends AppTest {

    @Test
    public void firstScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent's component, but the cast requires it to be
        // MainActivity; setup() creates, starts and resumes it.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        waitForList(activity);
        System.out.println("== " + activity.toolbar.getTitle());
        for (String row : rowTexts(activity)) {
            // An empty row text is printed as [ad].
            System.out.println(row.isEmpty() ? "[ad]" : row);
        }
    }
}
