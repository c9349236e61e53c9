/* Stand-in for the VPN SDK, which no reachable registry serves (see README). */
package com.anchorfree.hydrasdk.compat;

import com.anchorfree.hydrasdk.api.data.ServerCredentials;

public final class CredentialsCompat {
    private CredentialsCompat() {
    }

    public static String getServerCountry(ServerCredentials credentials) {
        return credentials.getCountry();
    }

    public static String getServerIp(ServerCredentials credentials) {
        return credentials.getIp();
    }
}
