/*
 * Drives the VPN main screen through Robolectric against HydraSdk, whose servers come from the
 * hydra.servers system property, checking the region list, connecting, failure toasts, the
 * disconnect dialog, the connection timer and ad timing. setUp sets the property and tearDown
 * clears it, and a few tests change it mid-test to drop a country or make the backend unreachable.
 * HydraSdk posts every answer to the main looper, so each click is followed by idle() so that
 * those answers and the screen updates they trigger run before anything is asserted.
 */
package com.obviro.vpn.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.anchorfree.hydrasdk.HydraSdk;
import com.anchorfree.hydrasdk.api.data.Country;
import com.anchorfree.hydrasdk.callbacks.CompletableCallback;
import com.anchorfree.hydrasdk.exceptions.HydraException;
import com.obviro.vpn.R;
import com.obviro.vpn.adapter.RegionFreeListAdapter;
import com.obviro.vpn.utils.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VpnMainActivityTest {

    @Before
    public void setUp() {
        System.setProperty("hydra.servers", "de=127.0.0.2,us=127.0.0.3,us=127.0.0.4");
    }

    @After
    public void tearDown() {
        // HydraSdk keeps the connection in static fields, so without this stop a test that
        // connected would hand its tunnel to the next test; idle() runs the posted stop before the
        // property is cleared.
        HydraSdk.stopVPN("test", new CompletableCallback() {
            @Override
            public void complete() {
            }

            @Override
            public void error(HydraException error) {
            }
        });
        idle();
        System.clearProperty("hydra.servers");
    }

    /**
     * With de and us configured, the adapter is expected to hold 3 items: the fastest-server row
     * with its network icon hidden, then Germany and the United States in the property's order,
     * each with a flag.
     */
    @Test
    public void startShowsFastestServerRowThenEachCountry() {
        VpnMainActivity activity = launch();
        assertTrue(activity.getApplication() instanceof MyApplication);
        assertEquals(View.GONE, activity.findViewById(R.id.regions_progress).getVisibility());

        RecyclerView list = activity.findViewById(R.id.regions_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Select the fastest server", rowText(list, 0));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.imgNetwork).getVisibility());
        assertEquals("Germany", rowText(list, 1));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imgNetwork).getVisibility());
        assertNotNull(((ImageView) row(list, 1).findViewById(R.id.imgFlag)).getDrawable());
        assertEquals("United States", rowText(list, 2));
    }

    /**
     * With de at one server and us at two, the plain connect button is expected to choose the
     * United States and show its first address.
     */
    @Test
    public void connectGoesToCountryWithMostServers() {
        VpnMainActivity activity = launch();
        activity.findViewById(R.id.connectBtnLinear).performClick();
        idle();

        assertConnected(activity, "United States", "127.0.0.3");
    }

    /**
     * Shrinking the list to us after launch makes the Germany row ask for a location with no
     * server; clearing it makes the button meet an unreachable backend. Both must end in the same
     * toast and reset status.
     */
    @Test
    public void connectFailsWhenBackendIsUnreachable() {
        VpnMainActivity activity = launch();
        System.setProperty("hydra.servers", "us=127.0.0.3");
        row(activity.<RecyclerView>findViewById(R.id.regions_recycler_view), 1).performClick();
        idle();
        assertConnectFailed(activity);

        System.clearProperty("hydra.servers");
        activity.findViewById(R.id.connectBtnLinear).performClick();
        idle();
        assertConnectFailed(activity);
    }

    @Test
    public void connectWithoutNetworkStaysConnecting() {
        VpnMainActivity activity = launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.connectBtnLinear).performClick();
        idle();

        assertEquals("Connecting...", text(activity, R.id.txtStatus));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progConnecting).getVisibility());
    }

    /**
     * Builds the controller directly so the activity can be destroyed mid-test; the last wait
     * passes only if the text stays 00:00:02 for the whole polling window, so destroying the
     * activity must stop the count.
     */
    @Test
    public void timerCountsUpEachSecond() throws InterruptedException {
        ActivityController<VpnMainActivity> controller = Robolectric.buildActivity(VpnMainActivity.class).setup();
        idle();
        VpnMainActivity activity = controller.get();
        activity.findViewById(R.id.connectBtnLinear).performClick();
        idle();

        assertEquals("00:00:01", awaitTimerTextOtherThan(activity, ""));
        assertEquals("00:00:02", awaitTimerTextOtherThan(activity, "00:00:01"));
        controller.destroy();
        assertEquals("00:00:02", awaitTimerTextOtherThan(activity, "00:00:02"));
    }

    /**
     * While connected, a tap on the button or on a region must raise a dialog; the negative button
     * keeps the United States connection and only the positive button disconnects and resets the
     * labels.
     */
    @Test
    public void disconnectAsksFirstAndCancelKeepsTunnel() {
        VpnMainActivity activity = launch();
        activity.findViewById(R.id.connectBtnLinear).performClick();
        idle();

        activity.findViewById(R.id.connectBtnLinear).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        row(activity.<RecyclerView>findViewById(R.id.regions_recycler_view), 1).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertConnected(activity, "United States", "127.0.0.3");

        activity.findViewById(R.id.connectBtnLinear).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("VPN is disconnected.", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect Again", text(activity, R.id.txtStatus));
        assertEquals("Connect to Vpn", text(activity, R.id.txtCountry));
        assertEquals(View.GONE, activity.findViewById(R.id.txtIpAddress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtConnectionTimer).getVisibility());
    }

    /**
     * Once the adapter's regions are emptied, the fastest row must still pick the United States,
     * so that choice is expected not to depend on the adapter's list.
     */
    @Test
    public void pickingRegionConnectsToItAndWhileConnectedAsksFirst() {
        VpnMainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.regions_recycler_view);
        row(list, 1).performClick();
        idle();
        assertConnected(activity, "Germany", "127.0.0.2");

        row(list, 0).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertConnected(activity, "United States", "127.0.0.3");

        ((RegionFreeListAdapter) list.getAdapter()).setRegions(Collections.<Country>emptyList());
        row(list, 0).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertConnected(activity, "United States", "127.0.0.3");
    }

    /**
     * The second activity must pick up the first one's connection, since HydraSdk's state is
     * static.
     */
    @Test
    public void launchWhileConnectedRestoresConnectedState() {
        launch().findViewById(R.id.connectBtnLinear).performClick();
        idle();

        assertConnected(launch(), "United States", "127.0.0.3");
    }

    /**
     * ShadowLog counts are cumulative: the first tap gives one StartApp log after 4 s and no
     * interstitial; once a task based on this screen exists, the second tap's log arrives at
     * exactly 4 s, not at 3.9 s, with an info-level interstitial log.
     */
    @Test
    public void adsShowFourSecondsAfterTapAndInterstitialOnlyWhileTaskRuns() {
        VpnMainActivity activity = launch();
        activity.findViewById(R.id.connectBtnLinear).performClick();
        idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, ShadowLog.getLogsForTag("StartAppAd").size());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(activity, VpnMainActivity.class);
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        activity.findViewById(R.id.connectBtnLinear).performClick();
        idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(1, ShadowLog.getLogsForTag("StartAppAd").size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, ShadowLog.getLogsForTag("StartAppAd").size());
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("InterstitialAd").get(0).type);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").get(0).msg.contains("YOUR_PLACEMENT_ID"));
    }

    /**
     * The idle() lets HydraSdk's posted answers to startup calls, such as the country list, arrive
     * before the screen is inspected.
     */
    private static VpnMainActivity launch() {
        VpnMainActivity activity = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs only tasks already due on the paused main looper; delayed ones need idleFor to advance
     * the clock.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static String text(VpnMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Forces a layout at 480 by 800 so the holder exists and reflects current adapter data, for
     * instance after setRegions; without a laid-out holder this would fail on null.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.txtCountryName)).getText().toString();
    }

    /**
     * The showing check stops an earlier, dismissed dialog from passing for a new one.
     */
    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void assertConnected(VpnMainActivity activity, String country, String ip) {
        assertEquals("Connected", text(activity, R.id.txtStatus));
        assertEquals(country, text(activity, R.id.txtCountry));
        assertEquals("Ip Address : " + ip, text(activity, R.id.txtIpAddress));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtConnectionTimer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progConnecting).getVisibility());
    }

    private static void assertConnectFailed(VpnMainActivity activity) {
        assertEquals("Something Went Wrong!!!", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect Again", text(activity, R.id.txtStatus));
        assertEquals(View.GONE, activity.findViewById(R.id.progConnecting).getVisibility());
    }

    /**
     * Polls at most 60 times with 50 ms real sleeps, about three seconds, and returns the text
     * even if it never changed, leaving the verdict to the caller.
     */
    private static String awaitTimerTextOtherThan(VpnMainActivity activity, String previous)
            throws InterruptedException {
        for (int i = 0; i < 60 && text(activity, R.id.txtConnectionTimer).equals(previous); i++) {
            Thread.sleep(50);
            idle();
        }
        return text(activity, R.id.txtConnectionTimer);
    }
}
