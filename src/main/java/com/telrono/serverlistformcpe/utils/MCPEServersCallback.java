/*
 * Single-method callback that receives a parsed ServerStatus, or null when loading fails.
 */
package com.telrono.serverlistformcpe.utils;

import com.telrono.serverlistformcpe.models.ServerStatus;

public interface MCPEServersCallback {

    public void onMCPEServerStatusLoaded(ServerStatus serverStatus);

}
