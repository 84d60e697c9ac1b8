package com.telrono.serverlistformcpe.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.List;
import java.util.Locale;

/**
 * A row of the Parse class "Server".
 */
@ParseClassName("Server")
public class Server extends ParseObject {

    private static final int MAX_NAME_LENGTH = 30;

    /**
     * Names longer than MAX_NAME_LENGTH are cut and end in "...".
     */
    public String getEllipsizedName() {
        String name = getString("name");
        if (name != null && name.length() > MAX_NAME_LENGTH) {
            return name.substring(0, MAX_NAME_LENGTH - 3) + "...";
        }
        return name;
    }

    /**
     * "host:port", or null when the server has no address.
     */
    public String getFullAddress() {
        String address = getString("address");
        return address == null ? null : address + ":" + getInt("port");
    }

    public String getVersion() {
        return getString("mcpe_version");
    }

    public String getCountry() {
        return getString("country");
    }

    /**
     * The uptime is a percentage, shown with one decimal, e.g. "99.5%".
     */
    public String getFormattedUptime() {
        return String.format(Locale.US, "%.1f%%", getDouble("uptime"));
    }

    public List<String> getTags() {
        return getList("tags");
    }
}
