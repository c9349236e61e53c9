/* Stand-in for the VPN SDK, which no reachable registry serves (see README). */
package com.anchorfree.hydrasdk.exceptions;

public class HydraException extends Exception {
    public HydraException(String message) {
        super(message);
    }
}
