/*
 * Gives one shared instance that reads and extends the external_servers.txt list under external
 * storage and fetches server status over HTTP. getExternalServers reads the whole file and stores
 * its line count in fileLines; addExternalServer calls it first, then rewrites the file with a
 * numbered new entry on top of the old text. loadServerStatus queues a GET with short timeouts,
 * passes the body through JSONMinify.minify, parses it into ServerStatus with Gson and hands the
 * result, or null on failure, to an MCPEServersCallback. The file methods do their disk I/O on the
 * calling thread.
 */
package com.telrono.serverlistformcpe.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.telrono.serverlistformcpe.models.Server;
import com.telrono.serverlistformcpe.models.ServerStatus;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MCPEExternalServers {

    /**
     * Base client; loadServerStatus derives a short-timeout client from it with newBuilder, which
     * shares this client's connection pool and dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();
    private Context ctx;
    /**
     * Line count from the latest getExternalServers call, 0 when the file is absent;
     * addExternalServer reads it to number a new entry.
     */
    private int fileLines;

    private MCPEExternalServers() { }

    /**
     * The holder class is initialised on first access, so the instance is created lazily and only
     * once; every call overwrites ctx with the latest caller's context.
     */
    public static MCPEExternalServers getInstance(Context ctx) {

        InstanceHolder.instance.ctx = ctx;
        return InstanceHolder.instance;

    }

    public void addExternalServer(Server server) {
        // Read first: this captures the old text, which the truncating write below would otherwise
        // destroy, and refreshes fileLines.
        String content = getExternalServers();
        // A new entry is numbered one past the current line count: a three-line file gives
        // fileLines 3, so the new line starts with 4. A missing or empty file gives 1, and so does
        // a file holding one blank line, whose content "\n" has length 1.
        int entryNumber = content.length() > 1 ? fileLines : 0;
        String contentToAdd = ++entryNumber + ":" + server.getEllipsizedName() + ":" + server.getFullAddress();
        String nextLine = "\n";

        try {
            // Opening without the append flag truncates the file; if the directory does not exist,
            // the constructor throws FileNotFoundException, which the catch below prints, and
            // nothing is written.
            FileOutputStream fOut = new FileOutputStream(
                    new File(
                            Environment.getExternalStorageDirectory(),
                            "games/com.mojang/minecraftpe/external_servers.txt"));

            try {
                fOut.write(contentToAdd.getBytes());
                fOut.write(nextLine.getBytes());
                // The old content goes after the new line, so the newest entry comes first; each
                // old line already ends in a newline.
                fOut.write(content.getBytes());
            } finally {
                fOut.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the file text with every line, including the last, ending in '\n', and sets
     * fileLines to the number of lines read. A missing file gives an empty string and 0; a read
     * error partway through returns what was read before it, with the matching count.
     */
    public String getExternalServers() {

        File file = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/external_servers.txt");

        int numberOfLines = 0;

        String result;
        if(file.exists()) {
            //Read text from file
            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                    numberOfLines++;
                }
                br.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            fileLines = numberOfLines;
            result = text.toString();
        } else {
            fileLines = numberOfLines;
            result = "";
        }

        return result;
    }

    /**
     * Asynchronous: the callback runs on OkHttp's worker thread and gets null on network failure,
     * a non-success status or an unparsable body.
     */
    public void loadServerStatus(String fullAddress, final MCPEServersCallback callback) throws Exception {

        // With isRetry true, the else branch below builds the request.
        boolean isRetry = true;

        final Request request;
        if (!isRetry) {
            request = new Request.Builder()
                    .url("https://mcapi.ca/query/" + fullAddress + "/mcpe")
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
        } else {
            request = new Request.Builder()
                    .url("http://server-status.example/" + fullAddress)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
        }
        // The connect timeout is 500 ms and the read and write timeouts are 2 s, so an unreachable
        // server reaches onFailure, and a null result, quickly.
        OkHttpClient overrideClient = client.newBuilder()
                .connectTimeout(500, TimeUnit.MILLISECONDS)
                .readTimeout(2000, TimeUnit.MILLISECONDS)
                .writeTimeout(2000, TimeUnit.MILLISECONDS)
                .build();
        overrideClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onMCPEServerStatusLoaded(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody;
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }

                    // string() reads the whole body into memory and closes it.
                    responseBody = response.body().string();
                } catch (IOException e) {
                    // A non-success status or a failed read counts as a network failure.
                    response.close();
                    callback.onMCPEServerStatusLoaded(null);
                    return;
                }
                responseBody = JSONMinify.minify(responseBody);
                try {
                    ServerStatus serverStatus = new Gson().fromJson(responseBody, ServerStatus.class);
                    callback.onMCPEServerStatusLoaded(serverStatus);
                } catch (Exception e) {
                    // Reached on a parse error and also on any exception thrown by the callback
                    // itself; in that second case the callback is invoked again, this time with
                    // null.
                    Crashlytics.log(Log.DEBUG, "ServersForMCPE", "Server Status Request: " + request.url());
                    Crashlytics.log(Log.DEBUG, "ServersForMCPE", "Server Status Response: " + responseBody);
                    Crashlytics.logException(e);

                    callback.onMCPEServerStatusLoaded(null);
                }
            }
        });
    }

    private static class InstanceHolder {
        public static MCPEExternalServers instance = new MCPEExternalServers();
    }
}
