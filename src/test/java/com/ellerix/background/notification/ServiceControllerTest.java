package com.ellerix.background.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ellerix.app.CordovaHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServiceControllerTest {
    private PushHost push;

    @Before
    public void setUp() {
        push = new PushHost();
    }

    @After
    public void tearDown() {
        push.stop();
    }

    /**
     * Waits up to 10 s for the next result. A status other than OK fails with the message shown.
     * The message must be a JSON object.
     */
    private JSONObject ok(CordovaHost.Call call) throws Exception {
        PluginResult result = call.next(10000);
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private PluginResult error(CordovaHost.Call call) throws Exception {
        PluginResult result = call.next(10000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result;
    }

    private String storedAccountInfo() {
        return PreferenceManager.getDefaultSharedPreferences(push.app).getString("accountInfo", null);
    }

    private List<Intent> badges() {
        return broadcasts("android.intent.action.BADGE_COUNT_UPDATE");
    }

    private List<Intent> broadcasts(String action) {
        // A copy, as the service adds broadcasts from its socket thread.
        return new ArrayList<>(shadowOf(push.app).getBroadcastIntents()).stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) push.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void loginOnEverySignatureTypeGivesTheConnectionToken() throws Exception {
        for (String type : new String[]{"TAC", "WeChat", "ITS", "TCore"}) {
            // TAC uses the host from setUp, which tearDown stops. Each other type gets its own
            // host and server, so no login sees service state left by the one before.
            PushHost typeHost = "TAC".equals(type) ? push : new PushHost();
            // Registered before login so the connection-ready result is already awaited when the
            // socket comes up.
            CordovaHost.Call ready = typeHost.host.exec("ServiceController", "registerConnectionReady");
            JSONObject login = ok(typeHost.login(typeHost.loginInfo(type)));
            assertEquals(type, 0, login.getInt("Code"));
            assertFalse(login.getString("Token").isEmpty());
            JSONObject connection = ok(ready);
            assertEquals(typeHost.server.wsUrl(), connection.getString("host"));
            assertEquals(login.getString("Token"), connection.getString("token"));
            if (typeHost != push) typeHost.stop();
        }
    }

    @Test
    public void refusedAndUnknownLoginsAnswerTheirCode() throws Exception {
        CordovaHost.Call disconnected = push.host.exec("ServiceController", "registerDisconnected");
        // The server does not know this user, so the login fails with -200 and the disconnected
        // callback reports the same code.
        JSONObject refused = new JSONObject(error(push.login(push.loginInfo("TAC", "EX", "PUSH", "mallory"))).getMessage());
        assertEquals(-200, refused.getInt("Code"));
        assertEquals(-200, ok(disconnected).getInt("Code"));

        // A type that is not one of the four answers -1000.
        PushHost other = new PushHost();
        JSONObject info = other.loginInfo("TAC");
        info.getJSONObject("Signature").put("type", "Fax");
        assertEquals(-1000, new JSONObject(error(other.login(info)).getMessage()).getInt("Code"));
        other.stop();
    }

    @Test
    public void loginsThatCannotStartAnswerAnError() throws Exception {
        // An empty argument is not JSON, so exec answers JSON_EXCEPTION. deliverStart still waits
        // for any start that was asked for, so it does not reach the next login.
        CordovaHost.Call notJson = push.host.exec("ServiceController", "login", "");
        push.deliverStart();
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), notJson.next(10000).getStatus());

        JSONObject noCompany = push.loginInfo("TAC");
        noCompany.remove("Company");
        assertEquals(-1000, new JSONObject(error(push.login(noCompany)).getMessage()).getInt("Code"));

        // Port 0 takes a free port. A token endpoint answering 204 with no body (length -1) fails
        // the login with -1000, like a missing Company.
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", exchange -> exchange.sendResponseHeaders(204, -1));
        noContent.start();
        JSONObject info = push.loginInfo("TAC").put("TokenUrl", "http://127.0.0.1:" + noContent.getAddress().getPort() + "/api");
        assertEquals(-1000, new JSONObject(error(push.login(info)).getMessage()).getInt("Code"));
        noContent.stop(0);
    }

    @Test
    public void loginWhileTheServiceRunsRestartsIt() throws Exception {
        ok(push.login(push.loginInfo("TAC")));
        // Reports the service as running, so the second login must first stop it and close its
        // connection before it answers.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(push.app, DCoreService.class);
        shadowOf((ActivityManager) push.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        CordovaHost.Call again = push.login(push.loginInfo("TAC"));
        assertTrue(CordovaHost.waitFor(() -> push.server.openConnections() == 0, 5000));
        assertEquals(DCoreService.class.getName(), shadowOf(push.app).getNextStoppedService().getComponent().getClassName());
        // Advances the main looper by 3 s so work it holds with a delay runs before the second
        // login's answer is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ok(again);
    }

    @Test
    public void loginKeepsItsSignatureDataOutOfTheLogs() throws Exception {
        push.host.exec("ServiceController", "setLoggerServer", push.server.loggerUrl()).next(5000);
        CordovaHost.Call updated = push.host.exec("ServiceController", "registerSignatureUpdated");
        JSONObject info = push.loginInfo("TCore");
        // Neither a value put into Args nor the signature the service reports may appear in logcat
        // or in the lines sent to the logger server.
        info.getJSONObject("Signature").getJSONObject("Args").put("pin", "pin-4711");
        ok(push.login(info));
        String signature = updated.next(5000).getStrMessage();
        // The subscription reaching the logger shows the login's logging is done before the logs
        // are searched.
        assertTrue(CordovaHost.waitFor(() -> push.server.loggerLines().stream().anyMatch(l -> l.get("message").contains("\"sub\"")), 5000));
        String logs = ShadowLog.getLogs().stream().map(l -> l.msg).collect(Collectors.joining("\n")) + push.server.loggerLines();
        assertFalse(logs.contains("pin-4711"));
        assertFalse(logs.contains(signature));
    }

    @Test
    public void tcoreLoginStoresTheSignatureItReports() throws Exception {
        CordovaHost.Call updated = push.host.exec("ServiceController", "registerSignatureUpdated");
        ok(push.login(push.loginInfo("TCore")));
        String signature = updated.next(5000).getStrMessage();
        assertFalse(signature.isEmpty());
        // The signature reported through registerSignatureUpdated is the one stored in accountInfo
        // under Signature.Args.sig.
        assertEquals(signature, new JSONObject(storedAccountInfo()).getJSONObject("Signature").getJSONObject("Args").getString("sig"));
    }

    @Test
    public void logoutClosesTheConnectionAndForgetsTheAccount() throws Exception {
        ok(push.login(push.loginInfo("ITS")));
        assertNotNull(storedAccountInfo());
        JSONObject logout = ok(push.host.exec("ServiceController", "logout"));
        assertEquals("Logout success", logout.getString("Message"));
        // Logout answers at once. The unsub and logout frames, the closed connection and the
        // cleared account are polled because they may come after.
        assertTrue(CordovaHost.waitFor(() -> {
            String sent = String.join("\n", push.server.received());
            return sent.contains("\"unsub\"") && sent.contains("\"logout\"") && push.server.openConnections() == 0 && storedAccountInfo() == null;
        }, 5000));
    }

    @Test
    public void pushedItemsBecomeNotificationsAndBadges() throws Exception {
        // Pushed before login, so the server holds it, and it must arrive as the first
        // notification once logged in.
        push.server.push(PushHost.APP, "alice", "lost while away", "{\"id\":1}");
        CordovaHost.Call clicked = push.host.exec("ServiceController", "registerClickNotification");
        ok(push.login(push.loginInfo("WeChat")));
        assertTrue(CordovaHost.waitFor(() -> notifications().size() == 1, 5000));

        push.awaitSubscribed();
        push.server.push(PushHost.APP, "alice", "Price reached", "{\"id\":2}");
        // undelivered reaching 0 shows both items were acknowledged to the server.
        assertTrue(CordovaHost.waitFor(() -> notifications().size() == 2 && push.server.undelivered(PushHost.APP, "alice") == 0, 5000));
        // A push with no text and no data still sends a badge broadcast but posts no notification:
        // badges reach 3 while notifications stay at 2.
        push.server.push(PushHost.APP, "alice", null, null);
        assertTrue(CordovaHost.waitFor(() -> badges().size() == 3, 5000));
        assertEquals(2, notifications().size());
        assertTrue(CordovaHost.waitFor(() -> push.server.undelivered(PushHost.APP, "alice") == 0, 5000));

        Notification last = notifications().stream().filter(n -> "Price reached".equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        assertEquals("Ellerix", last.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(last.getSmallIcon());
        assertEquals(1, badges().get(2).getIntExtra("badge_count", -1));

        // Hands the notification's content intent to the controller as a tap would. The click
        // callback gets that item's data, {"id":2}.
        push.host.controller.newIntent(shadowOf(last.contentIntent).getSavedIntent());
        assertEquals(2, ok(clicked).getInt("id"));
    }

    @Test
    public void setBadgeBroadcastsAndZeroClearsNotifications() throws Exception {
        ok(push.login(push.loginInfo("TAC")));
        push.awaitSubscribed();
        push.server.push(PushHost.APP, "alice", "hello", "{}");
        assertTrue(CordovaHost.waitFor(() -> notifications().size() == 1 && badges().size() == 1, 5000));

        // A numeric setBadge broadcasts the count and keeps notifications. Zero clears them. A
        // string, even "3", is refused.
        assertEquals(PluginResult.Status.OK.ordinal(), push.host.exec("ServiceController", "setBadge", 4).next(5000).getStatus());
        assertEquals(4, badges().get(badges().size() - 1).getIntExtra("badge_count", -1));
        assertEquals(1, notifications().size());
        push.host.exec("ServiceController", "setBadge", 0).next(5000);
        assertEquals(0, notifications().size());
        assertEquals("Arguments is invalid", error(push.host.exec("ServiceController", "setBadge", "3")).getStrMessage());
    }

    @Test
    public void simpleActionsAnswerAtOnce() throws Exception {
        Settings.Secure.putString(push.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // getDeviceId answers Settings.Secure.ANDROID_ID.
        assertEquals("a1b2c3", push.host.exec("ServiceController", "getDeviceId").next(5000).getStrMessage());
        // isConnected answers the text "false" before login and "true" after it.
        assertEquals("false", push.host.exec("ServiceController", "isConnected").next(5000).getMessage());
        ok(push.login(push.loginInfo("TAC")));
        assertEquals("true", push.host.exec("ServiceController", "isConnected").next(5000).getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), push.host.exec("ServiceController", "isSupportTokenLogin").next(5000).getStatus());
        assertEquals("Invalid command", error(push.host.exec("ServiceController", "fly")).getStrMessage());
    }

    @Test
    public void loggerSendsLinesWithProjectAndAccount() throws Exception {
        ok(push.login(push.loginInfo("TCore")));
        // Spaces, "&" and "+" check that the project name reaches the preferences and the logger
        // lines unchanged.
        push.host.exec("ServiceController", "setProject", "proj & co+1").next(5000);
        push.host.exec("ServiceController", "setLoggerServer", push.server.loggerUrl()).next(5000);
        // Setting the logger server sends a "startReceiver" broadcast.
        assertFalse(broadcasts("startReceiver").isEmpty());
        assertEquals("proj & co+1", PreferenceManager.getDefaultSharedPreferences(push.app).getString("project", null));

        push.awaitSubscribed();
        push.server.push(PushHost.APP, "alice", "logged", null);
        assertTrue(CordovaHost.waitFor(() -> push.server.loggerLines().stream()
                .anyMatch(l -> "proj & co+1".equals(l.get("project")) && "alice".equals(l.get("account")) && l.get("message").contains("logged")), 5000));
    }
}
