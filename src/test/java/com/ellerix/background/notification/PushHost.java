package com.ellerix.background.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.ellerix.app.CordovaHost;

import dcore.DCoreServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for DCoreService beside the Cordova host, against the D Core stand-in on
 * loopback, which knows company EX with product PUSH and the user alice.
 */
public class PushHost {
    public static final String APP = "app1";
    /**
     * The server knows only company EX, product PUSH and this one user, so loginInfo(type) logs
     * in, and any other company, product or user is refused.
     */
    public final DCoreServer server = new DCoreServer().company("EX", "PUSH").user("alice");
    public final Application app = RuntimeEnvironment.getApplication();
    public final CordovaHost host;
    final DCoreService service;

    public PushHost() {
        server.start();
        host = new CordovaHost();
        Intent intent = new Intent(host.activity, DCoreService.class);
        service = Robolectric.buildService(DCoreService.class, intent).create().get();
        // Robolectric's bindService for DCoreService returns this instance's binder, so the plugin
        // talks to the same service that deliverStart feeds, not a second one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(host.activity, DCoreService.class), service.onBind(intent));
    }

    /** Login info for a Signature type, with the user where that type keeps it. */
    JSONObject loginInfo(String type, String company, String product, String user) throws Exception {
        JSONObject args = new JSONObject();
        // Each Signature type keeps the user under its own key in Args. TCore keeps it as Account
        // on the signature itself. An unknown type gets empty Args.
        if ("TAC".equals(type)) args.put("uid", user);
        if ("WeChat".equals(type)) args.put("openid", user);
        if ("ITS".equals(type)) args.put("account", user);
        JSONObject signature = new JSONObject().put("type", type).put("Url", server.signatureUrl()).put("Args", args);
        if ("TCore".equals(type)) signature.put("Account", user);
        return new JSONObject().put("ServerAddress", server.wsUrl()).put("Company", company).put("Product", product)
                .put("AppId", APP).put("TokenUrl", server.tokenUrl()).put("Signature", signature);
    }

    public JSONObject loginInfo(String type) throws Exception {
        return loginInfo(type, "EX", "PUSH", "alice");
    }

    /** Sends login as cordova.js does and delivers the service start that the plugin asks for. */
    public CordovaHost.Call login(JSONObject loginInfo) throws Exception {
        CordovaHost.Call call = host.exec("ServiceController", "login", loginInfo.toString());
        deliverStart();
        return call;
    }

    /** Hands the next started intent to the service's onStartCommand, as Android does. */
    Intent deliverStart() throws InterruptedException {
        Intent intent;
        // Polls every 10 ms for up to 5 s because the plugin may ask for the start after exec
        // returns. It returns null if none came, and onStartCommand is then not called.
        long end = System.currentTimeMillis() + 5000;
        while ((intent = shadowOf(app).getNextStartedService()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Flags 0 and startId 1, as for a first plain start.
        if (intent != null) service.onStartCommand(intent, 0, 1);
        return intent;
    }

    /** Waits until the stand-in has the app's subscription, which follows a login. */
    public void awaitSubscribed() throws InterruptedException {
        // "\"unsub\"" does not contain "\"sub\"" because of the leading quote, so only a subscribe
        // frame counts here.
        if (!CordovaHost.waitFor(() -> server.received().stream().anyMatch(c -> c.contains("\"sub\"")), 5000)) {
            throw new AssertionError("no subscription");
        }
    }

    public void stop() {
        server.stop();
    }
}
