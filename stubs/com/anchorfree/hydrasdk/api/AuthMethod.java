/* Stand-in for the VPN SDK, which no reachable registry serves (see README). */
package com.anchorfree.hydrasdk.api;

public class AuthMethod {
    private AuthMethod() {
    }

    public static AuthMethod anonymous() {
        return new AuthMethod();
    }
}
