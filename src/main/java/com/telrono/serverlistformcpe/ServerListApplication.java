package com.telrono.serverlistformcpe;

import android.app.Application;

import com.telrono.serverlistformcpe.models.Server;
import com.parse.Parse;
import com.parse.ParseObject;

/**
 * Starts Parse before any activity: registers the Server subclass and points the SDK at the
 * backend named in the string resources.
 */
public class ServerListApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ParseObject.registerSubclass(Server.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
