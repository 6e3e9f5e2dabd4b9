// Stand-in for the UFX system information SDK (com.wellebex.base), written from TradeApiController's calls.
package com.wellebex.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

/**
 * Collects the system information from the context given to init. getSysInfo reads the fields
 * afresh; the other getters tell about that last reading.
 */
public class HsSysInfoUtils {
    private static final String[] FIELDS = {"model", "os", "androidId", "network", "imei", "imsi", "phone"};
    private static HsSysInfoUtils instance;
    private Context context;
    private String completion = "";
    private String abnormalType = "";
    private String detailError = "";

    public static synchronized HsSysInfoUtils getInstance() {
        if (instance == null) {
            instance = new HsSysInfoUtils();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * "name=value" for each field, joined by ';'; a field that could not be read is left empty.
     */
    public synchronized String getSysInfo() {
        StringBuilder info = new StringBuilder(), index = new StringBuilder();
        StringBuilder missing = new StringBuilder(), errors = new StringBuilder();
        for (String field : FIELDS) {
            String value = null, error;
            try {
                value = read(field);
                error = value == null || value.isEmpty() ? "not available" : null;
            } catch (Exception e) {
                error = e.toString();
            }
            info.append(info.length() > 0 ? ";" : "").append(field).append('=').append(error == null ? value : "");
            index.append(error == null ? '1' : '0');
            if (error != null) {
                missing.append(missing.length() > 0 ? "," : "").append(field);
                errors.append(errors.length() > 0 ? "; " : "").append(field).append(": ").append(error);
            }
        }
        completion = index.toString();
        abnormalType = missing.toString();
        detailError = errors.toString();
        return info.toString();
    }

    /** One digit for each field of the last reading, in order: 1 read, 0 not. */
    public synchronized String getSysInfoCompletion() {
        return completion;
    }

    /** The fields the last reading could not read, joined by ','; empty when it read them all. */
    public synchronized String getAbnormalType() {
        return abnormalType;
    }

    /** Why each of those fields could not be read. */
    public synchronized String getDetailError() {
        return detailError;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String read(String field) {
        if (context == null) {
            throw new IllegalStateException("init was not called");
        }
        switch (field) {
            case "model":
                return Build.MODEL;
            case "os":
                return "Android " + Build.VERSION.RELEASE;
            case "androidId":
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            case "network":
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                return network != null && network.isConnected() ? network.getTypeName() : null;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("READ_PHONE_STATE not granted");
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (field.equals("imei")) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
        }
        return field.equals("imsi") ? tm.getSubscriberId() : tm.getLine1Number();
    }
}
