/*
 * Opens the status dialog by tapping a list row and reads players, capacity, the online and
 * offline icons and the full marker once loading ends. The status service is reached through the
 * http.proxyPort setting. One test points that setting at a local server that answers 503 and
 * drops the client's pooled connections on the way in and out. The add button writes the chosen
 * server to the game's external_servers.txt, with or without storage permissions granted first. A
 * last test checks JSONMinify on a status-like body.
 */
package com.telrono.serverlistformcpe;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telrono.serverlistformcpe.utils.JSONMinify;
import com.telrono.serverlistformcpe.utils.MCPEExternalServers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerStatusTest extends AppTest {

    /**
     * Both storage permissions that the add action checks. One test grants them up front, the
     * other only after the request.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void onlineServersShowPlayersAndFullOnes() throws Exception {
        MainActivity activity = startMain();

        // Row 1 is Alpha, row 2 Bravo and row 5 Delta. Alpha reports 5 of 20 players.
        View dialog = openStatus(activity, 1);
        assertEquals("5 / 20 online full:false", status(dialog));
        // Leaves the first dialog through its positive button before the next row is tapped.
        activity.serverDialog.getActionButton(DialogAction.POSITIVE).performClick();

        dialog = openStatus(activity, 2);
        // Bravo is at 10 of 10, so the full marker shows.
        assertEquals("10 / 10 online full:true", status(dialog));
    }

    @Test
    public void silentServerEndsOffline() throws Exception {
        MainActivity activity = startMain();

        // Delta gets no counts, so both fields stay "-" and the offline icon shows.
        View dialog = openStatus(activity, 5);
        assertEquals("- / - offline full:false", status(dialog));
    }

    @Test
    public void failingStatusServiceEndsOffline() throws Exception {
        // a status service that answers 503, reached through the proxy setting
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 sends the 503 with no body, for every request.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            }
        });
        failing.start();
        // Keeps the old port so the finally block can restore it and later tests reach the usual
        // status service.
        String statusPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
        try {
            MainActivity activity = startMain();
            // Pooled connections would still lead to the old port. Dropping them makes the status
            // request go to the failing server.
            dropStatusConnections();

            View dialog = openStatus(activity, 1);
            assertEquals("- / - offline full:false", status(dialog));
        } finally {
            System.setProperty("http.proxyPort", statusPort);
            failing.stop(0);
            // Drops the connections to the failing server as well, so they don't carry into later
            // tests.
            dropStatusConnections();
        }
    }

    @Test
    public void addWritesTheServerOnTopOfTheGameFile() throws Exception {
        // With storage granted before start, add writes at once without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        File file = gameFile();
        // Two existing entries, numbered 1 and 2, in number:name:host:port form.
        Files.write(file.toPath(), "1:Old:example.org:19132\n2:Older:example.org:19133\n".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = startMain();

        openStatus(activity, 1);
        // The negative button is the add-to-game action.
        activity.serverDialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // The snackbar naming the server shows once the write is done.
        waitUntil(snackbarShown(activity));

        // The new entry goes on top and takes number 3 after 1 and 2. The old lines follow
        // unchanged.
        assertEquals("3:Alpha Survival:127.0.0.1:19132\n1:Old:example.org:19132\n2:Older:example.org:19133\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void addAsksForPermissionsFirst() throws Exception {
        File file = gameFile();
        MainActivity activity = startMain();

        openStatus(activity, 5);
        activity.serverDialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // Without permissions nothing is written yet.
        assertFalse(file.exists());

        // the rationale, then the system request
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_permission_denied), shadowOf(rationale).getMessage().toString());
        // Confirming the rationale leads to the system request, which only runs once the main
        // looper is idled.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records the request code of the last permission request.
        assertEquals(activity.RC_ALL_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Robolectric does not deliver the answer itself, so the test calls the callback with both
        // permissions granted.
        activity.onRequestPermissionsResult(activity.RC_ALL_PERMISSIONS, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitUntil(snackbarShown(activity));
        // In a file that did not exist, the entry is numbered 1.
        assertEquals("1:Delta Offline:127.0.0.1:19135\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void statusBodiesLoseWhitespaceAndCommentsOutsideStringsOnly() {
        // The "//" and the escaped quotes inside the string are kept. The block comment, the line
        // comment and the whitespace around them are dropped.
        assertEquals("{\"version\":\"1.1 beta // \\\"x\\\"\",\"status\":true}",
                JSONMinify.minify("{ \"version\" : \"1.1 beta // \\\"x\\\"\", /* note */\n \"status\": true // end\n}"));
    }

    /**
     * Kept connections would still lead to the status service that the proxy setting named before.
     */
    private static void dropStatusConnections() throws Exception {
        // Reads the private OkHttp client of the shared MCPEExternalServers instance by
        // reflection.
        Field client = MCPEExternalServers.class.getDeclaredField("client");
        client.setAccessible(true);
        ((OkHttpClient) client.get(MCPEExternalServers.getInstance(RuntimeEnvironment.getApplication()))).connectionPool().evictAll();
    }

    private static File gameFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe");
        // mkdirs returns false when the folder already exists, so the folder must be absent when
        // the test begins.
        assertTrue(dir.mkdirs());
        return new File(dir, "external_servers.txt");
    }

    /**
     * Taps the list row and waits for the status dialog to leave its loading state.
     */
    private static View openStatus(MainActivity activity, int position) throws Exception {
        activity.serverList.performItemClick(null, position, 0);
        // the dialog's show listener resets it and asks for the status
        shadowOf(Looper.getMainLooper()).idle();
        // The custom view is taken after the show listener has reset it.
        final View dialog = activity.serverDialog.getCustomView();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The status container becomes visible once loading ends, whether the server
                // proves online or offline.
                return dialog.findViewById(R.id.server_status_container).getVisibility() == View.VISIBLE;
            }
        });
        return dialog;
    }

    private static String status(View dialog) {
        // Gives players / max, then "online" only if the online icon shows and the offline one
        // does not, then the full marker, e.g. "5 / 20 online full:false".
        return texts(dialog.findViewById(R.id.server_status_players_online)) + " / "
                + texts(dialog.findViewById(R.id.server_status_max_players))
                + (visible(dialog, R.id.server_status_icon_online) && !visible(dialog, R.id.server_status_icon_offline)
                ? " online" : " offline")
                + " full:" + visible(dialog, R.id.server_status_is_full);
    }

    private static boolean visible(View dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Callable<Boolean> snackbarShown(final MainActivity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Searches the texts under the container for the added-server message formatted
                // with the chosen server's name.
                return texts(activity.findViewById(R.id.container)).contains(
                        activity.getString(R.string.server_snackbar_added, activity.choosenServer.getEllipsizedName()));
            }
        };
    }
}
