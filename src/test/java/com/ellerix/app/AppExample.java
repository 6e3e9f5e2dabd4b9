package com.ellerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ellerix.background.notification.PushHost;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app at work: the D Core stand-in on loopback, MainActivity with its plugins, and the calls
 * cordova.js would send. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private static String show(PluginResult result) {
        // StatusMessages is indexed by the status ordinal that getStatus returns.
        return result == null ? "no answer" : PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage();
    }

    @Test
    public void run() throws Exception {
        PushHost push = new PushHost();
        System.out.println("D Core stand-in at " + push.server.wsUrl());

        JSONObject loginInfo = push.loginInfo("TCore");
        System.out.println("ServiceController login " + loginInfo);
        // Waits up to 10 seconds for the first result that isn't NO_RESULT. "no answer" means none
        // came.
        System.out.println("  -> " + show(push.login(loginInfo).next(10000)));

        push.awaitSubscribed();
        push.server.push(PushHost.APP, "alice", "Price reached 100.5", "{\"symbol\":\"EX01\"}");
        NotificationManager manager = (NotificationManager) push.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 5 seconds, idling the main looper between checks. The result is ignored,
        // so after a timeout the loop below prints nothing.
        CordovaHost.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 5000);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        for (Notification notification : notifications) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getString(Notification.EXTRA_TEXT));
        }

        JSONObject args = new JSONObject().put("brokerMode", "CTP");
        System.out.println("TradeApiController getDeviceInfo " + args);
        System.out.println("  -> " + show(push.host.exec("TradeApiController", "getDeviceInfo", args).next(10000)));
        push.stop();
    }
}
