/*
 * Exposes a Cordova plugin that lets the web layer check trade-system codes, test or request a
 * fixed set of Android permissions, and fetch device information for one trade system. execute
 * dispatches each action. Permission and device-info requests first send a kept-open NO_RESULT, so
 * the same JavaScript callback can take the later answer from onRequestPermissionResult or from
 * AsyncGetInfoTask. Waiting permission callbacks are held in reqPermissionMap, keyed by request
 * code. isUFXInit records, per plugin instance, that the UFX helper is initialised. Each
 * device-info branch builds its own JSON shape, and a generic error follows whenever no branch has
 * already answered the callback.
 */
package com.ellerix.trade;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.selmelin.deviceinfo.library.DeviceInfo;
import com.selmelin.deviceinfo.library.DeviceResult;
import com.wellebex.base.HsSysInfoUtils;
import com.lanlalix.info.infomanager;
import com.sfit.ctp.info.DeviceInfoManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api controller for the trade plugin
 */
public class TradeApiController extends CordovaPlugin {
    private final String TAG = TradeApiController.class.getSimpleName();
    /**
     * List of Permission
     */
    private final String[] permissionList = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Map to handle permissions request
     */
    private HashMap<String, CallbackContext> reqPermissionMap = new HashMap<>();
    /**
     * Flag check UFX SDK is initial
     * UFX SDK need initial for get device information
     */
    private boolean isUFXInit = false;

    /**
     * Method handles plugin actions
     * @param action method name
     * @param jsonArgs parameters
     * @param callbackContext callback of the result
     * @return false if the action is unknown or its arguments are invalid
     */
    @Override
    public boolean execute(String action, JSONArray jsonArgs, CallbackContext callbackContext) {
        // Any exception below, such as a JSONException from reading arguments, is caught and
        // reported as JSON_EXCEPTION with its message. execute then still returns true.
        try {
            switch (action) {
                case "isSupported":
                    // The first argument must be a String. A missing or differently typed argument
                    // sends ERROR with no payload and returns false.
                    if (jsonArgs == null || jsonArgs.length() == 0 || !(jsonArgs.get(0) instanceof String)) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                        return false;
                    }
                    // The answer is OK or ERROR with no payload, so the caller learns whether a
                    // code is supported only from which callback fires.
                    if (!callbackContext.isFinished()) {
                        if (isSupported(jsonArgs.getString(0))) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                        } else {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                        }
                    }
                    break;
                case "hasPermission":
                    hasPermission(callbackContext);
                    break;
                case "requestPermission":
                    // A NO_RESULT with keepCallback holds the callback open, so the OK or ERROR
                    // sent later from onRequestPermissionResult still reaches it.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT) {
                        {
                            setKeepCallback(true);
                        }
                    });
                    permissionCheck(callbackContext);
                    break;
                case "getDeviceInfo":
                    // The argument must be an object such as {"brokerMode": "ctp"} whose
                    // brokerMode is a String. Anything else gets an error object carrying a
                    // "message" key.
                    if (jsonArgs == null || jsonArgs.length() == 0 || !(jsonArgs.get(0) instanceof JSONObject) || !jsonArgs.getJSONObject(0).has("brokerMode") || !(jsonArgs.getJSONObject(0).get("brokerMode") instanceof String)) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {
                            {
                                try {
                                    put("message", "Get device information fail. BrokerMode is null");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }));
                        return false;
                    }
                    // Kept open because the device information arrives from a background task
                    // after execute has returned.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT) {
                        {
                            setKeepCallback(true);
                        }
                    });
                    getDeviceInfo(jsonArgs.getJSONObject(0).getString("brokerMode"), callbackContext);
                    break;
                default:
                    // Unknown actions return false without sending any result.
                    return false;
            }
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
        // Reached for every handled action, including after an exception was reported above.
        return true;
    }

    /**
     * Check trade system is supported
     * @param trade trade system code
     * @return true if trade system is supported
     */
    private boolean isSupported(String trade) {
        // A null code counts as unsupported.
        if (trade == null) {
            return false;
        }
        boolean isSupported = false;
        // Case is ignored, so "ufx" becomes "UFX" and matches.
        trade = trade.toUpperCase();
        // Only these four codes give true; any other string falls through the switch and leaves
        // false.
        switch (trade) {
            case "CTP":
            case "UFX":
            case "APEX":
            case "KS":
                isSupported = true;
        }
        return isSupported;
    }

    /**
     * Sends ERROR as soon as one listed permission is missing. That result finishes the callback,
     * so the isFinished check then skips the OK. OK goes out only when every permission in
     * permissionList is held.
     */
    private void hasPermission(CallbackContext callbackContext) {
        for (String permission : permissionList) {
            if (!cordova.hasPermission(permission)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                break;
            }
        }
        if (!callbackContext.isFinished()) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
    }

    /**
     * Request permissions
     */
    private void permissionCheck(CallbackContext callbackContext) {
        // Math.random() is below 1, so the request code runs from 0 to 99. Its string form is the
        // key under which onRequestPermissionResult finds the waiting callback.
        int requestCode = (int) (Math.random() * 100);
        cordova.requestPermissions(this, requestCode, permissionList);
        String code = String.valueOf(requestCode);
        reqPermissionMap.put(code, callbackContext);
    }


    /**
     * Results for request codes that have no entry in reqPermissionMap are ignored.
     */
    @Override
    public void onRequestPermissionResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
        String code = String.valueOf(requestCode);
        // The callback stored by permissionCheck is looked up through the same string form of the
        // code.
        if (reqPermissionMap.containsKey(code)) {
            CallbackContext callbackContext = reqPermissionMap.get(code);
            // A single denied permission makes the whole request fail. An empty grantResults array,
            // from an interrupted request, grants nothing and fails too.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                    return;
                }
            }
            callbackContext.sendPluginResult(new PluginResult(grantResults.length > 0 ? PluginResult.Status.OK : PluginResult.Status.ERROR));
        }
    }

    /**
     * Get device information
     */
    private void getDeviceInfo(final String brokerMode, final CallbackContext callbackContext) {
        try {
            // execute has already checked brokerMode as a String; this guard answers a null with
            // an error object carrying a message.
            if (brokerMode == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {
                    {
                        try {
                            put("message", "Get device information fail. BrokerMode is null.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "Execute asynchronous task with error", e);
                        }
                    }
                }));
                return;
            }

            // Upper-casing lets the task compare against "CTP", "KS", "UFX" and "APEX" whatever
            // case the caller used. Any other code matches no branch and ends in the generic
            // error.
            String trade = brokerMode.toUpperCase();
            // The lookup runs off the calling thread and the task sends its own result, so this
            // method returns at once.
            new AsyncGetInfoTask(callbackContext).execute(trade);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while starting the task is reported with its message under "exception",
            // next to "message".
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {
                {
                    try {
                        put("message", "Get device information fail.");
                        put("exception", e.getMessage());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "Execute asynchronous task with error", ex);
                    }
                }
            }));
        }
    }

    /**
     * Async task handles get device information
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncGetInfoTask extends AsyncTask<String, Void, Void> {
        /**
         * The callback this task answers; resolve and reject skip it when it is null or already
         * finished.
         */
        CallbackContext callbackContext;

        AsyncGetInfoTask(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        /**
         * Runs the one branch that matches the trade code and sends OK with that branch's data on
         * success. It then calls reject at the end, which reaches the caller only when no branch
         * resolved.
         */
        @Override
        protected Void doInBackground(String... trades) {
            // A missing trade code is answered with an error message.
            if (trades == null || trades.length == 0) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {
                    {
                        try {
                            put("message", "無法識別交易系統，交易系統代號為 null");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
            }

            String trade = trades != null ? trades[0] : null;
            String exception = null;
            if ("CTP".equals(trade)) {
                String encodeInfo = null;
                int length = -1;
                try {
                    // The CTP helper returns raw bytes. They are Base64-encoded without line
                    // breaks, and "length" reports the raw byte count; for example, 300 bytes give
                    // a 400-character string.
                    byte[] info = DeviceInfoManager.getCollectInfo(cordova.getContext());
                    if (info != null) {
                        encodeInfo = new String(Base64.encode(info, Base64.NO_WRAP), StandardCharsets.UTF_8);
                        length = info.length;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Get device information fail", e);
                    exception = e.getMessage();
                }
                // length stays -1 when the helper returned null or threw. Nothing is resolved
                // then, and the reject below sends the error, with the caught exception message
                // when there is one.
                if (length != -1) {
                    final String finalEncodeInfo = encodeInfo;
                    final int finalLength = length;
                    resolve(new JSONObject() {
                        {
                            try {
                                put("encodeInfo", finalEncodeInfo);
                                put("length", finalLength);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if ("KS".equals(trade)) {
                // The LanlaLix string is passed through unchanged, and "length" counts its
                // characters. A null return would throw here and end the task without a result.
                final String encodeSystemInfo = infomanager.LanlaLix_GetSystemInfo(cordova.getContext());
                resolve(new JSONObject() {
                    {
                        try {
                            put("encodeInfo", encodeSystemInfo);
                            put("length", encodeSystemInfo.length());
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else if ("UFX".equals(trade)) {
                // The UFX helper is initialised once per plugin instance, before its first read;
                // later tasks on the same plugin reuse it.
                if (!isUFXInit) {
                    HsSysInfoUtils.getInstance().init(cordova.getContext());
                    isUFXInit = true;
                }
                try {
                    // systemInfo and completeIndex are sent as Base64 of their UTF-8 bytes, while
                    // abnormalType and detailError are passed on as returned.
                    final String systemInfo = new String(Base64.encode(HsSysInfoUtils.getInstance().getSysInfo()
                                    .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                            StandardCharsets.UTF_8);
                    final String completeIndex = new String(Base64.encode(HsSysInfoUtils.getInstance()
                                    .getSysInfoCompletion().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                            StandardCharsets.UTF_8);
                    final String abnormalType = HsSysInfoUtils.getInstance().getAbnormalType();
                    final String detailError = HsSysInfoUtils.getInstance().getDetailError();
                    // UFX resolves with four keys, unlike the encodeInfo and length pair that CTP
                    // and KS send.
                    resolve(new JSONObject() {
                        {
                            try {
                                put("systemInfo", systemInfo);
                                put("completeIndex", completeIndex);
                                put("abnormalType", abnormalType);
                                put("detailError", detailError);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure in any UFX call skips resolve and leaves its message for the
                    // reject below.
                    Log.e(TAG, "Get device information fail", e);
                    exception = e.getMessage();
                }
            } else if ("APEX".equals(trade)) {
                // The result text and RSA version are sent as Base64 of their UTF-8 bytes, and the
                // numeric code as a decimal string, so 0 becomes "0".
                DeviceResult deviceResult = DeviceInfo.getInstance(cordova.getContext()).getInfo(0, 0);
                final String result = new String(Base64.encode(deviceResult.getResult().getBytes
                        (StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);
                final String version = new String(Base64.encode(deviceResult.getRsaVersion().getBytes
                        (StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);
                final String code = String.valueOf(deviceResult.getCode());
                resolve(new JSONObject() {
                    {
                        try {
                            put("code", code);
                            put("version", version);
                            put("result", result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // When a branch has already resolved, reject finds the callback finished and sends
            // nothing.
            final String errorMessage = exception;
            reject(new JSONObject() {
                {
                    try {
                        put("message", "取得裝置資訊失敗");
                        if (errorMessage != null) {
                            put("exception", errorMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return null;
        }

        /**
         * Resolve callback to the result data
         */
        private void resolve(JSONObject data) {
            // A missing callback is only logged, and nothing is sent.
            if (this.callbackContext == null) {
                Log.i(TAG, "Callback is null");
                return;
            }
            // A finished callback is not written again, so the first result sent stays the one the
            // caller receives.
            if (this.callbackContext.isFinished()) return;
            this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
        }

        /**
         * Reject callback to the error data
         */
        private void reject(JSONObject error) {
            if (this.callbackContext == null) {
                Log.i(TAG, "Callback is null");
                return;
            }
            if (this.callbackContext.isFinished()) return;
            this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, error));
        }
    }
}
