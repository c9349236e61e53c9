/*
 * Drives one VPN screen: a connect button, a list of regions, status texts and a running
 * connection timer, all on top of the Hydra SDK. A tap or a region pick goes through
 * vpnCheckState, which asks the SDK for the tunnel state. When the tunnel is connected, it offers
 * a disconnect dialog. Otherwise it shows the connecting look and, if a network exists, goes on
 * through checkInternet, loginToVpn, loadServers, connectToBestServer and startVpn. A picked
 * region is kept in selectedCountry with connectAfterStop set, so stopVpn can reconnect to it once
 * the old tunnel is down. SDK callbacks share the view state, isConnecting and the timer fields,
 * and every tap or pick also schedules ads four seconds later.
 */
package com.obviro.vpn.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.anchorfree.hydrasdk.HydraSdk;
import com.anchorfree.hydrasdk.SessionConfig;
import com.anchorfree.hydrasdk.SessionInfo;
import com.anchorfree.hydrasdk.api.AuthMethod;
import com.anchorfree.hydrasdk.api.data.Country;
import com.anchorfree.hydrasdk.api.data.ServerCredentials;
import com.anchorfree.hydrasdk.api.response.User;
import com.anchorfree.hydrasdk.callbacks.Callback;
import com.anchorfree.hydrasdk.callbacks.CompletableCallback;
import com.anchorfree.hydrasdk.compat.CredentialsCompat;
import com.anchorfree.hydrasdk.exceptions.HydraException;
import com.anchorfree.hydrasdk.vpnservice.VPNState;
import com.facebook.ads.InterstitialAd;
import com.obviro.vpn.R;
import com.obviro.vpn.adapter.RegionFreeListAdapter;
import com.obviro.vpn.utils.MyApplication;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class VpnMainActivity extends AppCompatActivity implements RegionFreeListAdapter.RegionListAdapterInterface {
    private static final String TAG = "Permission Callback";
    private String connectionId = "";
    private LinearLayout connectBtnLinear;
    private ImageView imgStatus, imgCountry;
    private TextView txtStatus, txtCountry, txtIpAddress, txtConnectionTimer;
    /**
     * True from the moment a connect attempt begins until startVpn succeeds or showConnectFailed
     * runs; getCurrentServer also clears it when it finds a live session.
     */
    private boolean isConnecting = false;
    private Timer connectionTimer;
    /**
     * Seconds counted by the timer task; startConnectionTimer sets it back to 0 each time it
     * creates a new Timer.
     */
    private long connectionTime;
    private ProgressBar progConnecting, progressBarRegion;
    private AlertDialog disconnectDialog;
    /**
     * Country code of the last region picked, kept so the reconnect in stopVpn can use it after
     * the dialog has been confirmed.
     */
    private String selectedCountry = "";
    RecyclerView recyclerView;
    private RegionFreeListAdapter.RegionListAdapterInterface regionListAdapterInterface;
    private RegionFreeListAdapter regionAdapter;
    public List<Country> paidCountries, freeCountries;
    /**
     * Set by a region pick and read in stopVpn's completion to decide whether to connect again
     * right after disconnecting.
     */
    boolean connectAfterStop = false;
    private AlertDialog alertDialog;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_main);
        // defineIds both binds the views and starts the SDK requests (current session, country
        // list) whose callbacks write to those views, so it runs right after setContentView.
        defineIds();
        createDisconnectDialog();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops its background thread from posting text updates to views of
        // an activity that is going away.
        if (connectionTimer != null) {
            connectionTimer.cancel();
        }
        super.onDestroy();
    }

    private void defineIds() {
        connectBtnLinear = findViewById(R.id.connectBtnLinear);
        imgStatus = findViewById(R.id.imgStatus);
        imgCountry = findViewById(R.id.imgFlag);
        txtStatus = findViewById(R.id.txtStatus);
        txtCountry = findViewById(R.id.txtCountry);
        txtIpAddress = findViewById(R.id.txtIpAddress);
        txtConnectionTimer = findViewById(R.id.txtConnectionTimer);
        progConnecting = findViewById(R.id.progConnecting);
        progressBarRegion = findViewById(R.id.regions_progress);
        recyclerView = findViewById(R.id.regions_recycler_view);

        setfbInter();

        //Recycler View For Shown the List of Regions
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The list stays empty here; loadCountries attaches the adapter once the SDK returns the
        // countries.
        recyclerView.setLayoutManager(linearLayoutManager);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectBtnLinear.setElevation(5f);
        }

        connectBtnLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdWithDelay();
                // A plain tap clears the flag so that a disconnect confirmed from the dialog does
                // not connect again, and the empty country makes connectToBestServer choose a
                // country itself.
                connectAfterStop = false;
                vpnCheckState("");

            }
        });

        txtIpAddress.setVisibility(View.GONE);
        txtConnectionTimer.setVisibility(View.GONE);
        // When already logged in, any tunnel that is up is picked up, so the screen shows it as
        // connected with its country, IP and a timer that starts again at zero.
        if (HydraSdk.isLoggedIn()) {
            getCurrentServer();
        }
        // The region list loads whether or not a login has happened yet.
        loadCountries();

    }

    /**
     * Any exception from the SDK check counts as not logged in and shows a toast asking the user
     * to wait.
     */
    protected boolean isLoggedIn() {
        try {
            return HydraSdk.isLoggedIn();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Please wait.. getting vpn servers.", Toast.LENGTH_LONG).show();
            return false;
        }
    }


    /**
     * Only checks that an active network record exists, not that it actually reaches the internet.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        //noinspection ConstantConditions
        return cm.getActiveNetworkInfo() != null;
    }

    //check that internet is available or not
    private void checkInternet(String country) {
        // With no active network this returns without a word, leaving whatever connecting look the
        // caller has already set.
        if (isNetworkConnected()) {
            // Host and carrier are written to the application before every login, so each connect
            // attempt starts with the same parameters.
            setLoginParams("https://backend.northghost.com", "YOUR_CARRIER_ID");
            loginToVpn(country);
        }
    }

    public void setLoginParams(String apiUrl, String carrierId) {
        MyApplication app = (MyApplication) getApplication();
        app.setNewHostAndCarrier(apiUrl, carrierId);
    }

    protected void loginToVpn(final String country) {
        showProgress();
        // An anonymous login runs before every connect. Success is checked again with isLoggedIn
        // before the server list is fetched, and a failed login ends the attempt through
        // showConnectFailed.
        HydraSdk.login(AuthMethod.anonymous(), new Callback<User>() {
            @Override
            public void success(User user) {
                if (isLoggedIn()) {
                    loadServers(country);
                }
            }

            @Override
            public void failure(HydraException error) {
                showConnectFailed();
            }
        });
    }

    /**
     * Resets the screen to the disconnected look once the tunnel is down. When connectAfterStop is
     * set, a country was picked while connected, so this goes on to connect to selectedCountry.
     */
    public void stopVpn() {
        // The same progress bar is shown while stopping; both the complete and the error callbacks
        // hide it again.
        showProgress();
        HydraSdk.stopVPN("m_ui", new CompletableCallback() {
            @Override
            public void complete() {
                hideProgress();
                Toast.makeText(VpnMainActivity.this, "VPN is disconnected.", Toast.LENGTH_LONG).show();
                imgStatus.setImageResource(R.drawable.icn_connection);
                imgStatus.setVisibility(View.VISIBLE);
                imgCountry.setImageResource(R.drawable.default_flag);
                txtStatus.setText("Connect Again");
                txtCountry.setText("Connect to Vpn");
                txtIpAddress.setVisibility(View.GONE);
                txtConnectionTimer.setVisibility(View.GONE);
                // Cancelling and nulling the timer freezes the text and lets the next
                // startConnectionTimer build a fresh Timer.
                if (connectionTimer != null) {
                    connectionTimer.cancel();
                    connectionTimer = null;
                }
                // connectAfterStop is set in onCountrySelected and cleared by a plain tap and in
                // startVpn's success, so this reconnect runs once per country pick.
                if (connectAfterStop) {
                    // The reconnect puts up the same connecting look that vpnCheckState shows
                    // before it calls checkInternet.
                    progConnecting.setVisibility(View.VISIBLE);
                    imgStatus.setVisibility(View.GONE);
                    txtStatus.setText("Connecting...");
                    isConnecting = true;
                    checkInternet(selectedCountry);
                }


            }

            @Override
            public void error(HydraException error) {
                hideProgress();
            }
        });
    }

    public void showProgress() {
        progConnecting.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progConnecting.setVisibility(View.GONE);
    }

    /**
     * Ends a connect attempt that failed: the progress goes and the button offers to connect again.
     */
    private void showConnectFailed() {
        Toast.makeText(VpnMainActivity.this, "Something Went Wrong!!!", Toast.LENGTH_SHORT).show();
        hideProgress();
        imgStatus.setVisibility(View.VISIBLE);
        txtStatus.setText("Connect Again");
        isConnecting = false;
    }

    public void startVpn(final String country) {
        // The session asks for the chosen country as its virtual location, with the same "m_ui"
        // reason that stopVpn passes.
        HydraSdk.startVPN(
                new SessionConfig.Builder()
                        .withVirtualLocation(country)
                        .withReason("m_ui")
                        .build(),

                new Callback<ServerCredentials>() {
                    @Override
                    public void success(@NonNull ServerCredentials credentials) {
                        hideProgress();
                        // Clearing connectAfterStop here keeps a later disconnect from
                        // reconnecting to an old pick.
                        connectAfterStop = false;
                        isConnecting = false;
                        txtCountry.setVisibility(View.VISIBLE);
                        txtIpAddress.setVisibility(View.VISIBLE);
                        // The country code from the credentials drives both name and flag: for
                        // "us", getCountryName gives the display name of region US, and the flag
                        // comes from flags/US.png.
                        String countryName = getCountryName(credentials.getCountry());
                        imgCountry.setImageDrawable(getDrawableFromAssets(credentials.getCountry().toUpperCase(Locale.ROOT)));
                        txtCountry.setText("" + countryName);
                        txtIpAddress.setText("Ip Address : "+credentials.getIp());
                        imgStatus.setImageResource(R.drawable.icn_connection);
                        imgStatus.setVisibility(View.VISIBLE);
                        progConnecting.setVisibility(View.GONE);
                        txtStatus.setText("Connected");
                        txtConnectionTimer.setVisibility(View.VISIBLE);
                        // The connected time always starts from 00:00:00 on a fresh connection.
                        startConnectionTimer();
                    }

                    @Override
                    public void failure(@NonNull HydraException error) {
                        showConnectFailed();
                    }
                }
        );
    }

    /**
     * Loads flags/<CODE>.png from the app assets, upper-casing the code, so "de" becomes
     * flags/DE.png. A null name or an asset that cannot be opened falls back to the default_flag
     * drawable, and the stream is closed in a finally block once it has been decoded.
     */
    private Drawable getDrawableFromAssets(String iconFileName) {
        try {
            // get input stream
            if (iconFileName != null) {
                InputStream ims = getAssets().open("flags/" + iconFileName.toUpperCase(Locale.ROOT) + ".png");
                // load image as Drawable
                try {
                    return Drawable.createFromStream(ims, null);
                } finally {
                    ims.close();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return getResources().getDrawable(R.drawable.default_flag);
    }

    private String getCountryName(String countryCode) {
        // A Locale built with an empty language and only a region gives the country name in the
        // device's default language, for example "FR" becomes France in English; the code must not
        // be null.
        return new Locale("", countryCode.toUpperCase(Locale.ROOT)).getDisplayCountry();
    }

    /**
     * The dialog is built once in onCreate and reused. Its positive button dismisses it and starts
     * stopVpn, while Cancel only dismisses it.
     */
    private void createDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        builder.setMessage("VPN will get disconnected. Would you like to disconnect VPN?");
        builder.setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopVpn();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        disconnectDialog = builder.create();
    }

    private void showDisconnectAlertDialog() {
        // The isShowing check keeps repeated taps from stacking a second show call on the same
        // dialog.
        if (disconnectDialog != null && !disconnectDialog.isShowing()) {
            disconnectDialog.show();
        }
    }

    /**
     * Only a CONNECTED state leads to the session lookup; any other state, and a failure from
     * either call, leaves the disconnected layout as it is.
     */
    protected void getCurrentServer() {
        HydraSdk.getVpnState(new Callback<VPNState>() {
            @Override
            public void success(@NonNull VPNState vpnState) {
                if (vpnState == VPNState.CONNECTED) {
                    HydraSdk.getSessionInfo(new Callback<SessionInfo>() {
                        @Override
                        public void success(@NonNull SessionInfo sessionInfo) {
                             isConnecting = false;
                            txtCountry.setVisibility(View.VISIBLE);
                            txtIpAddress.setVisibility(View.VISIBLE);
                            // The server country and IP come from the session credentials through
                            // CredentialsCompat, and the same flag and name lookups are used as in
                            // startVpn.
                            String countryName = getCountryName(CredentialsCompat.getServerCountry(sessionInfo.getCredentials()));
                            imgCountry.setImageDrawable(getDrawableFromAssets(CredentialsCompat.getServerCountry(sessionInfo.getCredentials()).toUpperCase(Locale.ROOT)));
                            txtCountry.setText("" + countryName);
                            txtIpAddress.setText("Ip Address : "+CredentialsCompat.getServerIp(sessionInfo.getCredentials()));
                            imgStatus.setImageResource(R.drawable.icn_connection);
                            imgStatus.setVisibility(View.VISIBLE);
                            progConnecting.setVisibility(View.GONE);
                            txtStatus.setText("Connected");
                            txtConnectionTimer.setVisibility(View.VISIBLE);
                            startConnectionTimer();
                        }

                        @Override
                        public void failure(@NonNull HydraException error) {

                        }
                    });
                }
            }

            @Override
            public void failure(@NonNull HydraException error) {

            }
        });
    }

    /**
     * The state answer is handled inside runOnUiThread because both branches change views.
     */
    public void vpnCheckState(final String country) {
        showProgress();
        HydraSdk.getVpnState(new Callback<VPNState>() {
            @Override
            public void success(@NonNull final VPNState state) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            hideProgress();
                            // The state is matched by name without regard to case; every state
                            // other than CONNECTED starts a new connect attempt with the given
                            // country.
                            if (state.name().equalsIgnoreCase("CONNECTED")) {
                                showDisconnectAlertDialog();
                            } else {
                                progConnecting.setVisibility(View.VISIBLE);
                                imgStatus.setVisibility(View.GONE);
                                txtStatus.setText("Connecting...");
                                isConnecting = true;
                                checkInternet(country);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void failure(@NonNull HydraException error) {
                hideProgress();
            }
        });
    }

    /**
     * Any running timer is cancelled first, so only one tick task is ever counting, and the count
     * starts again from zero.
     */
    private void startConnectionTimer() {
        if (connectionTimer == null) {
            connectionTimer = new Timer();
            connectionTime = 0;
        } else {
            connectionTimer.cancel();
            connectionTimer = new Timer();
            connectionTime = 0;
        }

        // With no delay and a 1000 ms period, the first tick fires at once, so the text shows
        // 00:00:01 straight away.
        connectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. For 3725 seconds the fields are hours 1, minutes 62 -
                // 60 = 2 and seconds 3725 - 62*60 = 5, which shows as 01:02:05. Hours do not wrap,
                // so 90000 seconds reads 25:00:00.
                connectionTime = connectionTime + 1;
                final long hours = TimeUnit.SECONDS.toHours(connectionTime);
                final long seconds = TimeUnit.SECONDS.toSeconds(connectionTime) - TimeUnit.SECONDS.toMinutes(connectionTime) * 60;
                final long minutes = TimeUnit.SECONDS.toMinutes(connectionTime) - (TimeUnit.SECONDS.toHours(connectionTime) * 60);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtConnectionTimer.setText(String.format("%1$02d", hours) + ":"
                                + String.format("%1$02d", minutes) + ":" + String.format("%1$02d", seconds));
                    }
                });

            }
        }, 0, 1000);
    }

    /**
     * Picks the entry with the most servers, skipping entries whose country is null. A strict
     * comparison keeps the earliest entry on ties, so server counts [3, 7, 7] give index 1. If no
     * entry has more than zero servers, index stays 0 and the first entry is used.
     */
    private void connectToBestServer(List<Country> countries, String country) {
        if (countries != null && countries.size() != 0) {
            int index = 0;
            int bestServer = 0;
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).getCountry() != null) {
                    if (bestServer < countries.get(i).getServers()) {
                        bestServer = countries.get(i).getServers();
                        index = i;
                    }
                }
            }
            // An empty or null country (the fastest-server row with no regions) means automatic
            // choice. A non-empty one is passed through as is, whether or not it appears in the list.
            if (TextUtils.isEmpty(country)) {
                startVpn(countries.get(index).getCountry());
            } else {
                startVpn(country);
            }

        } else {
            // A null or empty list has no server to connect to, so the attempt fails.
            showConnectFailed();
        }
    }

    /**
     * The country list is fetched fresh for every connect attempt and stored in paidCountries
     * before a country is chosen; an SDK failure ends the attempt.
     */
    private void loadServers(final String country) {
        HydraSdk.countries(new Callback<List<Country>>() {
            @Override
            public void success(final List<Country> countries) {
                paidCountries = countries;
                    connectToBestServer(paidCountries, country);

            }

            @Override
            public void failure(@NonNull HydraException error) {
                showConnectFailed();
            }
        });
    }

    private void loadCountries() {
        progressBarRegion.setVisibility(View.VISIBLE);
        // The region list is fetched once per activity creation; on failure the region progress
        // bar simply stays shown.
        HydraSdk.countries(new Callback<List<Country>>() {
            @Override
            public void success(List<Country> countries) {
                progressBarRegion.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // The activity is passed both as context and as the listener, so a tap on a row
                // comes back through onCountrySelected.
                regionAdapter = new RegionFreeListAdapter(VpnMainActivity.this, VpnMainActivity.this, countries);
                regionAdapter.setRegions(countries);
                recyclerView.setAdapter(regionAdapter);
            }

            @Override
            public void failure(@NonNull HydraException error) {

            }
        });
    }

    @Override
    public void onCountrySelected(Country country) {
        try {
            showAdWithDelay();
            selectedCountry = country.getCountry();
            vpnCheckState(selectedCountry);
            connectAfterStop = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The interstitial is created and loads in the background once per activity creation;
     * showAdWithDelay only shows it after loading has finished.
     */
    private void setfbInter() {
        // Instantiate an InterstitialAd object.
        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial_placement));
        interstitialAd.loadAd();
    }

    /**
     * Each call posts its own runnable on a main-thread Handler, so several taps queue several
     * delayed ad attempts. The StartApp ad is requested every time, and the interstitial is shown
     * only when it is loaded, not invalidated and isRunning is true.
     */
    private void showAdWithDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                StartAppAd.showAd(getApplicationContext()); // show the ad
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    if (interstitialAd.isAdInvalidated()) {
                        return;
                    }
                    if (isRunning(VpnMainActivity.this)) {
                        // Show the ad
                        interstitialAd.show();
                    }
                }

            }
        }, 4000);
    }

    /**
     * Returns true at the first running task whose base activity belongs to this package,
     * comparing package names without regard to case; with no such task it returns false.
     */
    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }

}
