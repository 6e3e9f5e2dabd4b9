package com.ellerix.background.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ellerix.app.CordovaHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DCoreServiceTest {
    /**
     * Made fresh before each test and stopped after it.
     */
    private PushHost push;

    @Before
    public void setUp() {
        push = new PushHost();
    }

    @After
    public void tearDown() {
        push.stop();
    }

    private void login(String type) throws Exception {
        PluginResult result = push.login(push.loginInfo(type)).next(10000);
        // When the login isn't OK, the assertion shows the result message as its failure text.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    private long logins() {
        // Counts one login attempt for each received frame that contains acstk.login.
        return push.server.received().stream().filter(c -> c.contains("acstk.login")).count();
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs what falls due, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A bound client's listener that keeps each call as text. */
    private static class Listener extends IDCoreListener.Stub {
        final List<String> calls = new ArrayList<>();

        public synchronized void updateSignature(String signature) { calls.add("signature " + signature); }

        public synchronized void onLoginSuccess(int code, String message, String name, String id) { calls.add("success " + code); }

        public synchronized void onLoginFail(int errno, String msg) { calls.add("fail " + errno); }

        public synchronized void onConnectionClose(int errno, String msg) { calls.add("close " + errno); }

        synchronized boolean heard(String call) { return calls.contains(call); }
    }

    @Test
    public void droppedConnectionLogsInAgainAfterThreeSeconds() throws Exception {
        CordovaHost.Call disconnected = push.host.exec("ServiceController", "registerDisconnected");
        login("TAC");
        push.server.drop();
        // A dropped connection is reported to registerDisconnected with Code -1000.
        assertEquals(-1000, new JSONObject(disconnected.next(5000).getMessage()).getInt("Code"));
        // Gives other threads real time to handle the drop before looper time is advanced.
        Thread.sleep(300);
        // 2.9 s of looper time is still under the 3 s delay, so no second login is expected yet.
        idleFor(2900);
        assertEquals(1, logins());
        // Another 0.2 s takes the clock past 3 s, so the retry is due.
        idleFor(200);
        assertTrue(CordovaHost.waitFor(() -> push.service.isConnectionConnected() && logins() == 2, 5000));
    }

    @Test
    public void logoutWhileALoginIsPendingStaysLoggedOut() throws Exception {
        CordovaHost.Call disconnected = push.host.exec("ServiceController", "registerDisconnected");
        login("TAC");
        push.server.drop();
        disconnected.next(5000);
        Thread.sleep(300);
        // This logout comes while the 3 s retry is still pending.
        push.host.exec("ServiceController", "logout");
        // Waiting for accountInfo to clear ensures the logout has run before the clock passes the
        // retry delay.
        assertTrue(CordovaHost.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(push.app).getString("accountInfo", null) == null, 5000));
        // 3.1 s is past the retry delay, so a count still at 1 shows the pending retry did not log
        // in.
        idleFor(3100);
        Thread.sleep(1000);
        assertEquals(1, logins());
    }

    @Test
    public void destroyedServiceClosesItsConnection() throws Exception {
        login("TAC");
        push.service.onDestroy();
        assertTrue(CordovaHost.waitFor(() -> push.server.openConnections() == 0 && !push.service.isConnectionConnected(), 5000));
        Thread.sleep(300);
        // After onDestroy, passing the 3 s retry delay must not bring a new login.
        idleFor(3100);
        Thread.sleep(1000);
        assertEquals(1, logins());
    }

    @Test
    public void refusedLoginCodesStopTheReconnect() throws Exception {
        // Each row holds three loginInfo arguments and the refusal Code the login must return.
        String[][] refusals = {{"EX", "PUSH", "mallory", "-200"}, {"XX", "PUSH", "alice", "-610"}, {"EX", "PULL", "alice", "-630"}};
        for (String[] refusal : refusals) {
            // A separate host for each row, so each login count starts at zero.
            PushHost host = new PushHost();
            PluginResult result = host.login(host.loginInfo("ITS", refusal[0], refusal[1], refusal[2])).next(10000);
            assertEquals(Integer.parseInt(refusal[3]), new JSONObject(result.getMessage()).getInt("Code"));
            assertTrue(CordovaHost.waitFor(() -> host.server.openConnections() == 0, 5000));
            Thread.sleep(300);
            // 4 s of looper time, past the 3 s retry delay used for a dropped connection.
            idleFor(4000);
            Thread.sleep(1000);
            assertEquals(1, host.server.received().stream().filter(c -> c.contains("acstk.login")).count());
            host.stop();
        }
    }

    @Test
    public void startWithoutManualLoginUsesTheStoredAccount() throws Exception {
        Listener listener = new Listener();
        IDCoreServiceInterface.Stub.asInterface(push.service.onBind(null)).setListener(listener);
        // With no stored account, the listener must already have heard -1000 when this call
        // returns.
        push.service.onStartCommand(null, 0, 1);
        assertTrue(listener.heard("fail -1000"));

        login("WeChat");
        // A second service instance acts as a restart and must log in from what the first login
        // stored.
        DCoreService restarted = Robolectric.buildService(DCoreService.class).create().get();
        IDCoreServiceInterface.Stub.asInterface(restarted.onBind(null)).setListener(listener);
        restarted.onStartCommand(null, 0, 1);
        assertTrue(CordovaHost.waitFor(() -> restarted.isConnectionConnected() && listener.heard("success 0"), 5000));
        // Two logins in total: the manual one and the one made from storage.
        assertEquals(2, logins());
    }

    @Test
    public void pingsFollowPingTimeOrHalfTheIdleTimeout() throws Exception {
        // With a 700 ms ping time, there is no ping at 650 ms and one after 750 ms.
        push.server.setPingTime(700);
        login("TAC");
        idleFor(650);
        Thread.sleep(300);
        assertEquals(0, push.server.pings());
        idleFor(100);
        assertTrue(CordovaHost.waitFor(() -> push.server.pings() >= 1, 5000));

        PushHost idle = new PushHost();
        // With no ping time and a 2000 ms idle timeout, pings come at half of it (1000 ms), so
        // none at 950 ms and one by 1050 ms.
        idle.server.setIdleTimeout(2000);
        PluginResult result = idle.login(idle.loginInfo("TAC")).next(10000);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        idleFor(950);
        Thread.sleep(300);
        assertEquals(0, idle.server.pings());
        idleFor(100);
        assertTrue(CordovaHost.waitFor(() -> idle.server.pings() >= 1, 5000));
        idle.stop();
    }

    @Test
    public void alarmAfterLoginStartsTheService() throws Exception {
        login("TCore");
        AlarmManager alarmManager = (AlarmManager) push.app.getSystemService(Context.ALARM_SERVICE);
        // Login must have set the alarm by the time it returns.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // Robolectric records the plugin's bindService as a start too.
        while (shadowOf(push.app).getNextStartedService() != null) Thread.yield();
        // With the recorded starts drained above, the next started service is the one this alarm
        // starts.
        new AlarmReceiver().onReceive(push.app, fired);
        Intent started = shadowOf(push.app).getNextStartedService();
        assertEquals(DCoreService.class.getName(), started.getComponent().getClassName());
        assertNull(started.getStringExtra("type"));
    }
}
