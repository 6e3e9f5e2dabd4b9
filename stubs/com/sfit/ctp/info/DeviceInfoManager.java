// Stand-in for the CTP device information collection SDK (com.sfit.ctp.info), written from TradeApiController's call.
package com.sfit.ctp.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;

/**
 * Collects the device information the CTP SDK reports: one "key=value" line a field, UTF-8.
 */
public class DeviceInfoManager {
    public static byte[] getCollectInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        String info = "package=" + context.getPackageName()
                + "\nandroidId=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "\nmanufacturer=" + Build.MANUFACTURER
                + "\nmodel=" + Build.MODEL
                + "\nos=Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
                + "\nscreen=" + metrics.widthPixels + "x" + metrics.heightPixels
                + "\nnetwork=" + (network != null && network.isConnected() ? network.getTypeName() : "none");
        return info.getBytes(StandardCharsets.UTF_8);
    }
}
