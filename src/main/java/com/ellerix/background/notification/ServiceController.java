/*
 * Bridges Cordova JavaScript calls to a bound background service, DCoreService. execute runs each
 * action on Cordova's thread pool and answers through the callback context it was given. A login
 * stores the JSON parameters, restarts and binds the service, and once a binder is held
 * onServiceReady adds the device id, pushes project and logger server, and posts the login call to
 * a Handler. Answers for login, logout, connection-ready and disconnect are kept open with
 * NO_RESULT and sent later by the service listener, which clears each of those callbacks after its
 * answer. dcoreService is the shared state: it is set in onServiceConnected and nulled by
 * unBindService, and the action handlers skip the service while it is null.
 */
package com.ellerix.background.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceController extends CordovaPlugin {
    private final String TAG = "ServiceController";
    /**
     * Raw JSON text from the last login action; onServiceReady parses it on every call, so a
     * restart that reuses a held binder sends the same parameters again.
     */
    private String loginInfo = null;
    /**
     * Binder proxy for the service; set in onServiceConnected, nulled by unBindService, and tested
     * for null by the action and lifecycle handlers before they call through it.
     */
    private IDCoreServiceInterface dcoreService = null;
    /**
     * Pending login answer; set by the login action and cleared just before the listener or
     * answerLoginError answers it, so it is answered at most once.
     */
    private CallbackContext loginCallback = null;
    private CallbackContext clickNotificationCallback = null;
    private CallbackContext signatureUpdatedCallback = null;
    /**
     * Connection-ready and disconnect callbacks are cleared after their first answer, so
     * JavaScript must register again to hear the next such event.
     */
    private CallbackContext connectionReadyCallback = null;
    private CallbackContext disconnectCallback = null;
    /**
     * Project and logger server are remembered so values given before a binder exists are applied
     * later in onServiceReady.
     */
    private String project;
    private String loggerServer;
    /**
     * Login posted to the handler but not yet run; onServiceReady removes it before posting a new
     * one.
     */
    private Runnable loginRunnable = null;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the plugin; the service login call runs there, not on the thread pool.
     */
    private Handler handler = new Handler();
    /**
     * Pending logout answer; answered by onConnectionClose, by the next startService, or with an
     * error inside logout.
     */
    private CallbackContext logoutCallback;

    @Override
    @SuppressLint("ApplySharedPref")
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

        // execute returns true at once for every action, even unknown ones, and the real answer is
        // sent from the pooled thread.
        cordova.getThreadPool().execute(
                () -> {
                    try {
                        switch (action) {
                            case "login": {
                                String params = args.getString(0);
                                this.loginCallback = callbackContext;
                                PluginResult result = this.login(params);
                                // NO_RESULT with keepCallback leaves the JavaScript callback open
                                // so the listener can answer it later; login always returns
                                // NO_RESULT, so this branch is always taken.
                                if (result.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) {
                                    result.setKeepCallback(true);
                                }
                                callbackContext.sendPluginResult(result);
                                break;
                            }
                            case "logout": {
                                this.logoutCallback = callbackContext;
                                PluginResult result = this.logout();
                                // logout also always returns NO_RESULT, so the callback stays open
                                // unless logout already answered it with an error.
                                if (result.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) {
                                    result.setKeepCallback(true);
                                }
                                callbackContext.sendPluginResult(result);
                                break;
                            }
                            // Registration actions only store the callback and keep it open; a
                            // second registration replaces the first, and the earlier callback
                            // gets no further answers from this class.
                            case "registerClickNotification": {
                                this.clickNotificationCallback = callbackContext;
                                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                                result.setKeepCallback(true);
                                this.clickNotificationCallback.sendPluginResult(result);
                                break;
                            }
                            case "registerSignatureUpdated": {
                                this.signatureUpdatedCallback = callbackContext;
                                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                                result.setKeepCallback(true);
                                this.signatureUpdatedCallback.sendPluginResult(result);
                                break;
                            }
                            case "registerConnectionReady": {
                                this.connectionReadyCallback = callbackContext;
                                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                                result.setKeepCallback(true);
                                this.connectionReadyCallback.sendPluginResult(result);
                                break;
                            }
                            case "registerDisconnected": {
                                this.disconnectCallback = callbackContext;
                                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                                result.setKeepCallback(true);
                                this.disconnectCallback.sendPluginResult(result);
                                break;
                            }
                            case "getDeviceId": {
                                String deviceId = this.getDeviceId();
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, deviceId));
                                break;
                            }
                            // Reports false both when no binder is held and when the remote call
                            // throws.
                            case "isConnected": {
                                boolean isConnected = this.isConnected();
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isConnected));
                                break;
                            }
                            case "setProject": {
                                this.project = args.getString(0);
                                // Without a binder the project is only kept in the field for
                                // onServiceReady; with one it is also stored under "project" in
                                // the default SharedPreferences, commit writing synchronously
                                // before the service is told.
                                if (this.dcoreService != null && this.project != null) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity()).edit();
                                    editor.putString("project", this.project);
                                    editor.commit();
                                    this.dcoreService.setProject(this.project);
                                }
                                // The reply carries the connection state, not whether the project
                                // was applied.
                                boolean isConnected = this.isConnected();
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isConnected));
                                break;
                            }
                            case "setLoggerServer": {
                                this.loggerServer = args.getString(0);
                                // Like setProject, but the logger server is not persisted.
                                if (this.dcoreService != null && this.loggerServer != null) {
                                    this.dcoreService.setLoggerServer(this.loggerServer);
                                }
                                boolean isConnected = this.isConnected();
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isConnected));
                                break;
                            }
                            case "setBadge": {
                                // -1 marks "not given": [5] sets 5, while ["5"] or [] stay -1 and
                                // get the error, and an explicit -1 is rejected the same way.
                                int badge = -1;
                                if (args.length() > 0 && args.get(0) instanceof Integer) {
                                    badge = args.getInt(0);
                                }
                                if (badge != -1) {
                                    this.setBadge(badge);
                                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                                } else {
                                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Arguments is invalid"));
                                }
                                break;
                            }
                            case "isSupportTokenLogin": {
                                // Always answers OK with no payload.
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                                break;
                            }
                            default:
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid command"));
                        }
                    } catch (Exception e) {
                        // Any exception, including a JSONException from reading args, is answered
                        // with status JSON_EXCEPTION and its message, so a bad argument still ends
                        // the call.
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
                    }
                });
        return true;
    }

    /**
     * Broadcasts the badge count together with this app's package name and launcher activity
     * class; if no launcher activity of this package is found, nothing is broadcast and no
     * notification is cancelled.
     */
    private void setBadge(int badge) {
        Context context = cordova.getActivity();
        String className = getLauncherClassName(context);
        if (className == null) {
            return;
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badge);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", className);

        // A count of 0 also cancels every notification this app has shown, before the broadcast
        // goes out.
        if (badge == 0) {
            NotificationManager notificationManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            } else {
                Log.e(TAG, "Cannot find notify manager.");
            }
        }
        context.sendBroadcast(intent);
    }

    /**
     * Lists activities answering ACTION_MAIN with CATEGORY_LAUNCHER across installed packages and
     * returns the class name of the first one whose package equals this app's, compared ignoring
     * case; null when none matches.
     */
    private String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Only stores the parameters and restarts the service; the kept callback is answered later by
     * the listener or by answerLoginError.
     */
    private PluginResult login(String params) {
        loginInfo = params;
        Log.i(TAG, "Save login parameter");
        // Logs only the length, e.g. "Save login parameter: 42 chars", never the content; null
        // logs 0.
        Log.d(TAG, "Save login parameter: " + (params != null ? params.length() : 0) + " chars");
        this.startService();
        return new PluginResult(PluginResult.Status.NO_RESULT);
    }

    private PluginResult logout() {
        Log.i(TAG, "Call service logout");
        // Nothing is sent while no binder is held. When the service is not connected, the logout
        // callback stays pending until a connection close or the next startService.
        if (dcoreService != null) {
            try {
                dcoreService.logout();
            } catch (RemoteException e) {
                e.printStackTrace();
                // logoutCallback was set by execute before logout ran; it is answered with the
                // error and cleared, so a later connection close does not answer it again.
                logoutCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                logoutCallback = null;
            }
        }

        return new PluginResult(PluginResult.Status.NO_RESULT);
    }

    private boolean isConnected() {
        try {
            // Short-circuit keeps the remote call from running when no binder is held.
            boolean isConnected = (dcoreService != null && dcoreService.isConnected());
            Log.d(TAG, "mService is connected: " + isConnected);
            return isConnected;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "cordova plugin is destroyed");
        // Unbinds before the super call, then broadcasts the "DCoreServiceDestroyed" action
        // through the activity.
        unBindService();
        super.onDestroy();
        Intent in = new Intent();
        in.setAction("DCoreServiceDestroyed");
        this.sendBroadcast(in);
    }

    private void sendBroadcast(Intent intent) {
        this.cordova.getActivity().sendBroadcast(intent);
    }

    /**
     * Reports whether a running service has DCoreService's class name.
     * A missing manager or service list counts as not running.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) this.cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        boolean result = true;
        List<ActivityManager.RunningServiceInfo> services = null;

        // With a null manager services stays null and the method returns false.
        if (manager != null) {
            try {
                // Integer.MAX_VALUE asks for the list without a practical cap.
                services = manager.getRunningServices(Integer.MAX_VALUE);
            } catch (NullPointerException e) {
                e.printStackTrace();
                return false;
            }
        }
        if (services == null) {
            return false;
        } else {
            result = false;
            for (ActivityManager.RunningServiceInfo service : services) {
                // A match is by fully qualified class name against each running entry; the first
                // match ends the search.
                if (DCoreService.class.getName().equals(service.service.getClassName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Restarts DCoreService and obtains a binder; the login itself is sent later by
     * onServiceReady.
     */
    @SuppressLint("ApplySharedPref")
    private void startService() {

        // A pending logout is answered as successful and cleared before the restart.
        if (logoutCallback != null) {
            logoutCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject() {{
                try {
                    put("Message", "Logout success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }}));
            logoutCallback = null;
        }

        final Activity activity = this.cordova.getActivity();
        Intent intent = new Intent(activity, DCoreService.class);
        // setPackage keeps the intent explicit to this app's own package.
        intent.setPackage(activity.getPackageName());

        // The service's start intent carries type=manualLogin.
        intent.putExtra("type", "manualLogin");

        // A running service is unbound and stopped before a new start; unBindService nulls
        // dcoreService, so the bind branch below is then taken.
        if (isServiceRunning()) {
            Log.i(TAG, "Service is running");
            unBindService();
            activity.stopService(intent);
        } else {
            Log.i(TAG, "Service isn't running");
        }
        Log.i(TAG, "Start new service");
        activity.startService(intent);

        try {
            Log.i(TAG, "Bind service");
            // onServiceReady is called directly only while a binder is still held, which after the
            // branch above means the service was not reported running; otherwise bindService with
            // BIND_AUTO_CREATE leads to onServiceConnected, which calls onServiceReady.
            if (dcoreService == null) {
                Log.i(TAG, "Original service doesn't exist");
                activity.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
            } else {
                Log.i(TAG, "Original service is exist");
                this.onServiceReady();
            }
        } catch (Exception e) {
            // A failure here is only logged; the login callback stays pending.
            Log.e(TAG, e.getMessage());
        }
    }

    private void unBindService() {
        Log.i(TAG, "Unbind service");

        // Only a held binder is released; the next start binds again.
        if (dcoreService != null) {
            this.cordova.getActivity().unbindService(serviceConn);
            dcoreService = null;
        }
    }

    @SuppressLint("HardwareIds")
    private String getDeviceId() {
        ContentResolver cr = this.cordova.getActivity().getContentResolver();
        return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    }

    private void onServiceReady() {
        try {
            // The result is unused; a RemoteException from this call goes to the catch and answers
            // the login with an error before anything else is sent.
            this.dcoreService.isConnected();

            // loginInfo must be JSON object text, otherwise a JSONException ends here; e.g.
            // {"k":1} becomes {"k":1,"DeviceToken":<ANDROID_ID>}.
            JSONObject loginParams = new JSONObject(this.loginInfo);
            loginParams.put("DeviceToken", this.getDeviceId());

            // Values set while no binder existed are applied here, before the login call.
            if (this.project != null) {
                this.dcoreService.setProject(this.project);
            }

            if (this.loggerServer != null) {
                this.dcoreService.setLoggerServer(this.loggerServer);
            }

            // Removing the earlier runnable means two logins in quick succession post only one
            // service login, carrying the newer parameters.
            handler.removeCallbacks(loginRunnable);
            loginRunnable = () -> {
                try {
                    Log.i(TAG, "Start to login");
                    // dcoreService is read when the runnable runs on the handler's thread, not
                    // when it is posted.
                    dcoreService.login(loginParams.toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    answerLoginError(e);
                }
                // Marks that no login is waiting any more.
                loginRunnable = null;
            };

            handler.post(loginRunnable);
        } catch (JSONException | RemoteException e) {
            e.printStackTrace();
            answerLoginError(e);
        }
    }

    /**
     * Answers the kept login callback when the login cannot be sent to the service.
     */
    private void answerLoginError(Exception e) {
        // The callback is cleared before sending, so a later listener event finds nothing to
        // answer.
        if (loginCallback != null) {
            CallbackContext callback = loginCallback;
            loginCallback = null;
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        // Without a binder pause and resume are not forwarded, and nothing is stored to replay
        // them after binding.
        if (dcoreService != null) {
            try {
                dcoreService.setForegroundStatus(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        if (dcoreService != null) {
            try {
                dcoreService.setForegroundStatus(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents with a "param" extra holding JSON object text reach the click callback;
        // text that fails to parse is printed and dropped.
        if (this.clickNotificationCallback != null) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("param")) {
                try {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject(extras.getString("param")));
                    this.clickNotificationCallback.sendPluginResult(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * onServiceConnected stores the binder, installs the listener, then calls onServiceReady to
     * send the login.
     */
    private ServiceConnection serviceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service is connected");
            dcoreService = IDCoreServiceInterface.Stub.asInterface(service);

            try {
                // If setListener throws, the error is only printed and onServiceReady still runs.
                dcoreService.setListener(new IDCoreListener.Stub() {
                    @Override
                    public void updateSignature(final String signature) {
                        Log.i(TAG, "Signature updated");
                        // The signature callback is not cleared, unlike the connection-ready and
                        // disconnect callbacks.
                        if (signatureUpdatedCallback != null) {
                            signatureUpdatedCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, signature));
                        }
                    }

                    @Override
                    public void onLoginSuccess(final int code, final String message, final String host, final String token) {
                        Log.i(TAG, "Service connection is login success: " + message);

                        // The login callback is one-shot: it is cleared before it is answered, so a
                        // login that the answer starts keeps its own callback.
                        if (loginCallback != null) {
                            CallbackContext callback = loginCallback;
                            loginCallback = null;
                            // Each put sits in its own try so a failure on one key does not drop
                            // the others.
                            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject() {{
                                try {
                                    put("Code", code);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    put("Message", message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    put("Token", token);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }}));
                        }

                        // Connection-ready is one-shot: answered with host and token, then
                        // cleared.
                        if (connectionReadyCallback != null) {
                            connectionReadyCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject() {{
                                try {
                                    // host and token share one try, so a failure on host also
                                    // skips token.
                                    put("host", host);
                                    put("token", token);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }}));
                            connectionReadyCallback = null;
                        }
                    }

                    @Override
                    public void onLoginFail(final int code, final String message) {
                        Log.i(TAG, "Service connection is login fail: " + message);
                        // A failed login answers the login callback with ERROR and also reports a
                        // disconnect with the same code and message.
                        if (loginCallback != null) {
                            CallbackContext callback = loginCallback;
                            loginCallback = null;
                            callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {{
                                try {
                                    put("Code", code);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    put("Message", message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }}));
                        }

                        if (disconnectCallback != null) {
                            disconnectCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject() {{
                                try {
                                    put("Code", code);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    put("Message", message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }}));
                            disconnectCallback = null;
                        }
                    }

                    @Override
                    public void onConnectionClose(final int code, final String message) {
                        Log.i(TAG, "Service connection is closed: " + message);
                        // A closed connection answers whichever of login, disconnect and logout
                        // are pending, login as ERROR and the other two as OK, and clears each.
                        if (loginCallback != null) {
                            CallbackContext callback = loginCallback;
                            loginCallback = null;
                            callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {{
                                try {
                                    put("Code", code);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    put("Message", message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }}));
                        }

                        if (disconnectCallback != null) {
                            disconnectCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject() {{
                                try {
                                    put("Code", code);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    put("Message", message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }}));
                            disconnectCallback = null;
                        }

                        if (logoutCallback != null) {
                            logoutCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject() {{
                                try {
                                    put("Message", "Logout success");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }}));
                            logoutCallback = null;
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs the process id; dcoreService keeps its value here.
            Log.d(TAG, String.format("PID=%d, Service disconnected.", android.os.Process.myPid()));
        }

    };
}
