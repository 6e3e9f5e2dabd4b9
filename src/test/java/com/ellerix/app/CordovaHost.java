package com.ellerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part under Robolectric: starts MainActivity as Android would and sends calls to a
 * feature as cordova.js does, through the plugin that Cordova's PluginManager made.
 */
public class CordovaHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView appView;

    public CordovaHost() {
        // setup() runs create, start, resume and visible, so onCreate has already loaded
        // config.xml and the plugins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        try {
            // appView is protected in CordovaActivity, so it is read by reflection. If the field
            // is renamed, this ends in IllegalStateException.
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            appView = (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public CordovaPlugin plugin(String feature) {
        // getPlugin returns null for a feature not in config.xml, and exec then throws
        // NullPointerException.
        return appView.getPluginManager().getPlugin(feature);
    }

    /** cordova.exec(ok, fail, feature, action, args): returns the call, whose results can be awaited. */
    public Call exec(String feature, String action, Object... args) throws Exception {
        // nanoTime keeps callback ids apart when the same action is called twice.
        Call call = new Call(feature + action + System.nanoTime(), appView);
        // args become the JSON array that cordova.js would send. handled keeps what execute
        // returned.
        call.handled = plugin(feature).execute(action, new JSONArray(args), call);
        return call;
    }

    /** Answers the activity's pending permission request as the system does, after granting these. */
    public void answerPermissions(String... granted) {
        shadowOf(activity.getApplication()).grantPermissions(granted);
        // Robolectric records requestPermissions as an activity started for result. This takes the
        // next one recorded and throws NullPointerException if none is pending.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Each result reflects the grant above, so any name not granted is answered as denied.
        for (int i = 0; i < names.length; i++) results[i] = activity.checkSelfPermission(names[i]);
        // Delivered as the result of that request, so the activity handles it as the answer to its
        // own request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Runs what other threads posted to the main looper until the condition holds. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Returns false on timeout rather than throwing, so callers that ignore the result
            // carry on.
            if (System.currentTimeMillis() > end) return false;
            // Idling runs posted work on this thread, and the sleep gives other threads time to
            // post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** A callback context that keeps each result Cordova would deliver to JavaScript. */
    public static class Call extends CallbackContext {
        private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        public boolean handled;

        Call(String callbackId, CordovaWebView webView) {
            super(callbackId, webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // The check comes before super: the final result is kept, but a result after a call
            // has finished is not.
            if (!isFinished()) results.add(pluginResult);
            super.sendPluginResult(pluginResult);
        }

        /** The next result other than a kept NO_RESULT, idling the main looper while waiting. */
        public PluginResult next(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                // Polls in 20 ms steps so the main looper can be idled between them.
                PluginResult result = results.poll(20, TimeUnit.MILLISECONDS);
                // A kept NO_RESULT only marks the call as pending. It is dropped and waiting goes
                // on.
                if (result != null && result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) return result;
                // Idles only when nothing came, so results already queued are taken first.
                if (result == null) shadowOf(Looper.getMainLooper()).idle();
            }
            return null;
        }
    }
}
