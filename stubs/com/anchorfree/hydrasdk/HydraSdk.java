/* Stand-in for the VPN SDK, which no reachable registry serves (see README). */
package com.anchorfree.hydrasdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anchorfree.hydrasdk.api.AuthMethod;
import com.anchorfree.hydrasdk.api.data.Country;
import com.anchorfree.hydrasdk.api.data.ServerCredentials;
import com.anchorfree.hydrasdk.api.response.User;
import com.anchorfree.hydrasdk.callbacks.Callback;
import com.anchorfree.hydrasdk.callbacks.CompletableCallback;
import com.anchorfree.hydrasdk.exceptions.HydraException;
import com.anchorfree.hydrasdk.vpnservice.VPNState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the session and the VPN state in memory for the process. Its servers come from the system
 * property hydra.servers, comma-separated country=ip entries (de=127.0.0.2,us=127.0.0.3); with none
 * set the backend is unreachable. Every answer is posted to the main thread, never given inside
 * the call.
 */
public final class HydraSdk {
    private static String carrierId;
    private static boolean loggedIn;
    private static ServerCredentials credentials;

    private HydraSdk() {
    }

    /**
     * Keeps only the carrier id and ignores the context and host URL, whereas the real SDK sends
     * its API requests to that host.
     */
    public static void init(Context context, String hostUrl, String carrierId) {
        HydraSdk.carrierId = carrierId;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void login(AuthMethod authMethod, final Callback<User> callback) {
        if (carrierId == null || carrierId.isEmpty()) {
            fail(callback, "No carrier id: the SDK is not initialised");
        } else if (servers().isEmpty()) {
            fail(callback, "Backend unreachable");
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    loggedIn = true;
                    callback.success(new User());
                }
            });
        }
    }

    public static void countries(final Callback<List<Country>> callback) {
        Map<String, List<String>> servers = servers();
        if (servers.isEmpty()) {
            fail(callback, "Backend unreachable");
            return;
        }
        final List<Country> countries = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : servers.entrySet()) {
            countries.add(new Country(entry.getKey(), entry.getValue().size()));
        }
        succeed(callback, countries);
    }

    public static void startVPN(SessionConfig config, final Callback<ServerCredentials> callback) {
        for (Map.Entry<String, List<String>> entry : servers().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(config.virtualLocation)) {
                final ServerCredentials server = new ServerCredentials(entry.getKey(), entry.getValue().get(0));
                post(new Runnable() {
                    @Override
                    public void run() {
                        credentials = server;
                        callback.success(server);
                    }
                });
                return;
            }
        }
        fail(callback, "No server in " + config.virtualLocation);
    }

    public static void stopVPN(String reason, final CompletableCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                credentials = null;
                callback.complete();
            }
        });
    }

    public static void getVpnState(final Callback<VPNState> callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.success(credentials != null ? VPNState.CONNECTED : VPNState.IDLE);
            }
        });
    }

    public static void getSessionInfo(final Callback<SessionInfo> callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.success(new SessionInfo(credentials));
            }
        });
    }

    /**
     * Servers come from the hydra.servers system property, parsed afresh on each call where the
     * real SDK asks its backend; entries not of the form country=ip are skipped.
     */
    private static Map<String, List<String>> servers() {
        Map<String, List<String>> servers = new LinkedHashMap<>();
        for (String entry : System.getProperty("hydra.servers", "").split(",")) {
            String[] countryIp = entry.trim().split("=");
            if (countryIp.length == 2) {
                String country = countryIp[0].trim();
                if (!servers.containsKey(country)) {
                    servers.put(country, new ArrayList<String>());
                }
                servers.get(country).add(countryIp[1].trim());
            }
        }
        return servers;
    }

    private static <T> void succeed(final Callback<T> callback, final T value) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.success(value);
            }
        });
    }

    private static void fail(final Callback<?> callback, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.failure(new HydraException(message));
            }
        });
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
