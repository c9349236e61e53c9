/* Stand-in for the VPN SDK, which no reachable registry serves (see README). */
package com.anchorfree.hydrasdk.vpnservice;

public enum VPNState {
    IDLE,
    CONNECTED
}
