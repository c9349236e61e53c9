/* Stand-in for the VPN SDK, which no reachable registry serves (see README). */
package com.anchorfree.hydrasdk;

public class SessionConfig {
    final String virtualLocation;

    SessionConfig(String virtualLocation) {
        this.virtualLocation = virtualLocation;
    }

    public static class Builder {
        private String virtualLocation;

        public Builder withVirtualLocation(String virtualLocation) {
            this.virtualLocation = virtualLocation;
            return this;
        }

        /**
         * Drops the reason, which the real builder stores in the config.
         */
        public Builder withReason(String reason) {
            return this;
        }

        public SessionConfig build() {
            return new SessionConfig(virtualLocation);
        }
    }
}
