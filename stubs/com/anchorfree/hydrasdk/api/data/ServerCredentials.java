/* Stand-in for the VPN SDK, which no reachable registry serves (see README). */
package com.anchorfree.hydrasdk.api.data;

public class ServerCredentials {
    private final String country;
    private final String ip;

    public ServerCredentials(String country, String ip) {
        this.country = country;
        this.ip = ip;
    }

    public String getCountry() {
        return country;
    }

    public String getIp() {
        return ip;
    }
}
