/*
 * Data holder that Gson fills from a status response: player counts, version, status flag and
 * error text.
 */
package com.telrono.serverlistformcpe.models;

public class ServerStatus {

    public Players players;
    public String version;
    public boolean status;
    public String error;

    public static class Players {
        public int max, online;
    }

}
