/* Stand-in for the VPN SDK, which no reachable registry serves (see README). */
package com.anchorfree.hydrasdk;

import com.anchorfree.hydrasdk.api.data.ServerCredentials;

public class SessionInfo {
    private final ServerCredentials credentials;

    SessionInfo(ServerCredentials credentials) {
        this.credentials = credentials;
    }

    public ServerCredentials getCredentials() {
        return credentials;
    }
}
