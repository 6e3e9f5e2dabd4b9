/*
 * A Cordova plugin that asks for a fixed set of runtime permissions and reports device identifiers
 * to JavaScript. execute sends "requestPermission" to permissionCheck, which requests the
 * permissions under a random code and files the callback in a map. onRequestPermissionResult later
 * finds that callback by code and answers OK or ERROR. "getDeviceInfo" gathers the local IP,
 * serial number, MAC address and phone number into one JSON object. Each getter falls back to
 * another source when its first source gives nothing.
 */
package com.ellerix.device.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class DeviceInfo extends CordovaPlugin {

    private final String TAG = "DeviceInfo";
    /**
     * Maps a request code, as a decimal string, to the JS callback still waiting on it. Entries
     * are never removed, and a repeated code replaces the older callback.
     */
    private HashMap<String, CallbackContext> reqPermissionMap = new HashMap<>();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            switch (action) {
                case "requestPermission":
                    // A NO_RESULT with keepCallback set keeps the JS callback open, so the later
                    // permission result can still be delivered through it.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT) {{
                        setKeepCallback(true);
                    }});
                    permissionCheck(callbackContext);
                    break;
                case "getDeviceInfo":
                    getDeviceInfo(callbackContext);
                    break;
                default:
                    return false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ex.getMessage()));
        }
        return true;
    }

    private void permissionCheck(CallbackContext callbackContext) {
        // The code lies in 0–99, for example 0.537 × 100 gives 53.
        int reqCode = (int) (Math.random() * 100);
        ArrayList<String> permissionArray = new ArrayList<String>() {{
            add(WRITE_EXTERNAL_STORAGE);
            add(ACCESS_COARSE_LOCATION);
            add(ACCESS_WIFI_STATE);
            add(ACCESS_NETWORK_STATE);
            add(READ_PHONE_STATE);
            add(INTERNET);
            add(ACCESS_FINE_LOCATION);
        }};
        // Copies the list into the String[] that requestPermissions takes.
        String[] permissions = new String[permissionArray.size()];
        for (int idx=0; idx<permissionArray.size(); idx++) {
            permissions[idx] = permissionArray.get(idx);
        }
        cordova.requestPermissions(this, reqCode, permissions);
        // The callback is looked up by request code when the result arrives
        String keyVal = String.valueOf(reqCode);
        reqPermissionMap.put(keyVal, callbackContext);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each name the system answered for is logged, whether granted or not.
        for (String permission : permissions) {
            Log.i(TAG, permission);
        }
        String keyVal = String.valueOf(requestCode);
        // A code with no stored callback came from another requester and is ignored.
        if (!reqPermissionMap.containsKey(keyVal)) {
            Log.i(TAG, "Skip request");
            return;
        }
        CallbackContext callbackContext = reqPermissionMap.get(keyVal);
        // The first denied permission ends the check with an ERROR naming it; OK is sent only when
        // some are answered and none is denied. The map entry is left in place either way.
        for (int idx=0; idx<grantResults.length; idx++) {
            if (grantResults[idx] == PackageManager.PERMISSION_DENIED) {
                int finalI = idx;
                // The JSON body names the permission at the same index as the denied result.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {{
                    try {
                        put("message", "Cannot get permission: " + permissions[finalI]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }}));
                return;
            }
        }
        // An interrupted request gives empty results, which grant nothing.
        callbackContext.sendPluginResult(new PluginResult(grantResults.length > 0 ? PluginResult.Status.OK : PluginResult.Status.ERROR));
    }

    private void getDeviceInfo(CallbackContext callbackContext) {
        // Each field is put in its own try, so a JSONException on one still lets the others
        // through. In Android's org.json, putting null removes the key, so a null phone number
        // leaves "PhoneNumber" out.
        String localIP = getIPAddress();
        Log.i(TAG, "Local IP = " + localIP);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LocalIP", localIP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String serialNumber = getSerialNumber();
        Log.i(TAG, "SerialNumber = " + serialNumber);
        try {
            jsonObject.put("SerialNumber", serialNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String macAddress = getMacAddress();
        Log.i(TAG, "MacAddress = " + macAddress);
        try {
            jsonObject.put("MacAddress", macAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String phoneNumber = getPhoneNumber();
        Log.i(TAG, "PhoneNumber = " + phoneNumber);
        try {
            jsonObject.put("PhoneNumber", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonObject));
    }

    private String getMacAddress() {
        // WifiManager is tried first. A null MAC, or the fixed 02:00:00:00:00:00 that newer
        // Android returns, counts as unavailable, and the interface scan runs instead.
        WifiManager wifiManager = (WifiManager ) cordova.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            if (wifiinfo != null) {
                String macAddress = wifiinfo.getMacAddress();
                if (macAddress != null && !macAddress.equals("02:00:00:00:00:00")) {
                    return macAddress;
                }
            }
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0, in any case, is used; the first match ends the
                // method.
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    // wlan0 exists but reports no hardware address, so an empty string is returned
                    // instead of the placeholder.
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, so 0x0A, 0x1B gives
                    // "0A:1B:", and the step below trims it to "0A:1B".
                    mac.append(String.format("%02X:",b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached when no wlan0 interface exists or the scan throws.
        return "02:00:00:00:00:00";
    }

    @SuppressLint("HardwareIds")
    private String getPhoneNumber() {
        // Returns null only when all three permissions are missing; any one of them lets the
        // lookup go ahead.
        if (ActivityCompat.checkSelfPermission(cordova.getContext(), READ_SMS) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(cordova.getContext(), READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(cordova.getContext(), READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) cordova.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            // The number can be null or empty when the SIM doesn't store one.
            return telephonyManager.getLine1Number();
        }
        return null;
    }

    @SuppressLint("HardwareIds")
    private String getSerialNumber() {
        String sn = Build.SERIAL;
        // ANDROID_ID is used when Build.SERIAL is null or, as from Android 8 on, the "unknown"
        // placeholder.
        if (sn != null && !sn.equals(Build.UNKNOWN)) {
            return sn;
        }
        // ANDROID_ID is a per-device hex string from secure settings.
        return Settings.Secure.getString(cordova.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getIPAddress() {
        // Stays null if the interface list can't be read; the scan loop below checks for this.
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        String ip = null;
        // The Wi-Fi address comes first; an address of 0 means no Wi-Fi connection, so the interface
        // scan below runs then, or when there is no WifiManager.
        WifiManager wifiManager = (WifiManager) cordova.getActivity().getApplicationContext ().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getIpAddress() != 0) {
                // formatIpAddress turns the int from WifiInfo into dotted-quad text.
                ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            }
        }
        if ( ip != null ) {
            return ip;
        }
        // Returns the first non-loopback address in enumeration order, which may be IPv4 or IPv6.
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (!address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        // Still null here when neither Wi-Fi nor any interface gave a non-loopback address.
        return ip;
    }
}
