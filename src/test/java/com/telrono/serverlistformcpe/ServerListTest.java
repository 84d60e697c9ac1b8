/*
 * Loads the main list from the backend's four seeded servers and checks the rows as drawn. Every
 * fourth position starting at 0 is an empty ad row. Extra servers posted through the backend push
 * the list past one page and are deleted afterwards. The filter test chooses entries in the
 * country, tag and version dialogs and reapplies the query. The tag adapter is checked on its own.
 */
package com.telrono.serverlistformcpe;

import android.widget.ListAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.telrono.serverlistformcpe.models.Server;
import com.telrono.serverlistformcpe.views.adapters.TagAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServerListTest extends AppTest {

    @Test
    public void listsServersInRankOrderWithAdRows() throws Exception {
        MainActivity activity = startMain();

        // The empty strings are the ad rows. Bravo's name is cut to 27 characters followed by
        // "..." by getEllipsizedName.
        assertEquals(Arrays.asList(
                "",
                "Alpha Survival | 127.0.0.1:19132 | 1.1 | Germany | 99.5% | PvP | Survival",
                "Bravo Creative Build World ... | 127.0.0.1:19133 | 1.0 | France | 97.2% | Creative | Registration",
                "Charlie Minigames | 127.0.0.1:19134 | 1.1 | Germany | 88.0% | Minigames | PvP",
                "",
                "Delta Offline | 127.0.0.1:19135 | 0.17 | United States | 42.0% | Survival"),
                rowTexts(activity));
        // the crash log hears of each load
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ServersForMCPE")) {
            // The |= keeps the flag true once any entry matches.
            logged |= item.msg.equals("NumberOfItems: 4");
        }
        assertTrue(logged);
    }

    @Test
    public void morePagesEndInTheLoadMoreRow() throws Exception {
        List<String> added = new ArrayList<>();
        try {
            // Ranks 10 to 16 place the seven extras after the four seeded servers.
            for (int i = 0; i < 7; i++) {
                added.add(new JSONObject(backend("POST", "classes/Server",
                        "{\"name\":\"Extra " + i + "\",\"rank\":" + (10 + i) + "}")).getString("objectId"));
            }
            MainActivity activity = startMain();

            List<String> rows = rowTexts(activity);
            // 11 servers: a page of 10, ad rows at 0, 4, 8 and 12, then the load-more row
            assertEquals(15, rows.size());
            // Row 13 holds the tenth server, Extra 5, after the seeded four and Extra 0 to 4.
            // Having only a name, it shows that name and 0.0% for the missing uptime.
            assertEquals("Extra 5 | 0.0%", rows.get(13));
            // a row that showed a server with an address, reused for one without
            ListAdapter adapter = activity.serverList.getAdapter();
            // Getting the same text as from a fresh view shows that no address, version or country
            // carries over.
            assertEquals("Extra 5 | 0.0%", texts(adapter.getView(13, adapter.getView(1, null, activity.serverList), activity.serverList)));
            assertEquals(activity.getString(R.string.server_load_more), rows.get(14));
        } finally {
            // Runs even when an assertion fails, so later tests see only the seeded servers.
            for (String id : added) {
                backend("DELETE", "classes/Server/" + id, null);
            }
        }
    }

    @Test
    public void filterKeepsOnlyServersMatchingEveryChoice() throws Exception {
        final MainActivity activity = startMain();

        // The three choice dialogs are set only some time after the tap, so the test polls until
        // all are present.
        activity.fab.performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.countryDialog != null && activity.tagDialog != null && activity.versionDialog != null;
            }
        });
        // Country and version lists begin with an "All" entry. Tags have none, and choosing no
        // tags plays that role.
        assertEquals(Arrays.asList("All countries", "France", "Germany", "United States"), items(activity.countryDialog));
        assertEquals(Arrays.asList("Creative", "Minigames", "PvP", "Registration", "Survival"), items(activity.tagDialog));
        assertEquals(Arrays.asList("All versions", "0.17", "1.0", "1.1"), items(activity.versionDialog));

        // Germany, PvP and Survival, 1.1: Charlie lacks Survival, so only Alpha is left
        choose(activity.countryDialog, 2);
        // Tag indices 2 and 4 are PvP and Survival. Country index 2 is Germany, and version index
        // 3 is 1.1.
        choose(activity.tagDialog, 2, 4);
        choose(activity.versionDialog, 3);
        apply(activity);
        assertEquals(Arrays.asList("Alpha Survival"), serverNames(activity));

        // the default entries and no tags add no constraint
        choose(activity.countryDialog, 0);
        choose(activity.tagDialog);
        choose(activity.versionDialog, 0);
        apply(activity);
        // All four seeded servers come back.
        assertEquals(4, serverNames(activity).size());
    }

    @Test
    public void tagRowsShowTheirNames() throws Exception {
        MainActivity activity = startMain();
        final TagAdapter tags = new TagAdapter(activity);
        tags.loadObjects();
        // Tags arrive some time after loadObjects, so the wait ends once at least one is present.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tags.getCount() > 0;
            }
        });

        // Creative is the first tag, as in the filter's tag list.
        assertEquals("Creative", texts(tags.getView(0, null, activity.serverList)));
    }

    private static List<String> items(MaterialDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : dialog.getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    /**
     * Shows the dialog, sets the given indices as selected and confirms with the positive button,
     * as a user would. A single-choice dialog needs at least one index.
     */
    private static void choose(MaterialDialog dialog, Integer... indices) {
        dialog.show();
        // Only multi-choice dialogs report selected indices, so this picks how the selection is
        // set.
        if (dialog.getSelectedIndices() != null) {
            dialog.setSelectedIndices(indices);
        } else {
            dialog.setSelectedIndex(indices[0]);
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static void apply(MainActivity activity) throws Exception {
        // Applying the filter reloads the list behind the progress dialog, which waitForList waits
        // out.
        activity.filterDialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForList(activity);
    }

    private static List<String> serverNames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.serverList.getAdapter().getCount(); i++) {
            // Positions 0, 4, 8 and so on are ad rows, so only the others are read as servers.
            if (i % 4 != 0) {
                names.add(((Server) activity.serverList.getAdapter().getItem(i)).getEllipsizedName());
            }
        }
        return names;
    }
}
