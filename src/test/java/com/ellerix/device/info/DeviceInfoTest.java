package com.ellerix.device.info;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ellerix.app.CordovaHost;

import java.net.InetAddress;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private CordovaHost host;

    @Before
    public void start() {
        host = new CordovaHost();
    }

    @Test
    public void requestPermissionNamesTheFirstDeniedOrSucceeds() throws Exception {
        CordovaHost.Call call = host.exec("DeviceInfo", "requestPermission");
        // Only the listed permissions are answered as granted. READ_PHONE_STATE is left out, so it
        // is the first denied and is named in the error.
        host.answerPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE, INTERNET, ACCESS_COARSE_LOCATION);
        PluginResult result = call.next(5000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Cannot get permission: " + READ_PHONE_STATE, new JSONObject(result.getMessage()).getString("message"));
        call = host.exec("DeviceInfo", "requestPermission");
        // The second request asks only for the two still missing. Granting them lets it succeed.
        host.answerPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
        assertEquals(PluginResult.Status.OK.ordinal(), call.next(5000).getStatus());
    }

    @Test
    public void getDeviceInfoGivesAddressesSerialAndPhoneNumber() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) host.activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(host.activity.getSystemService(TelephonyManager.class)).setLine1Number("0912345678");
        // Granted so the phone number can be read.
        shadowOf(host.activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        PluginResult result = host.exec("DeviceInfo", "getDeviceInfo").next(5000);
        JSONObject info = new JSONObject(result.getMessage());
        assertEquals("192.0.2.7", info.getString("LocalIP"));
        // The serial number is the "unknown" placeholder since Android 8, so ANDROID_ID stands in.
        assertEquals("a1b2c3", info.getString("SerialNumber"));
        assertEquals("0a:1b:2c:3d:4e:5f", info.getString("MacAddress"));
        assertEquals("0912345678", info.getString("PhoneNumber"));
        // sendSms is not an action of DeviceInfo, so exec reports it unhandled rather than
        // answering an error.
        assertFalse(host.exec("DeviceInfo", "sendSms").handled);
    }

    @Test
    public void getDeviceInfoOffWifiTakesTheAddressOfAnInterface() throws Exception {
        // Without wifi connection info, LocalIP is taken from a network interface and must not be
        // 0.0.0.0.
        JSONObject info = new JSONObject(host.exec("DeviceInfo", "getDeviceInfo").next(5000).getMessage());
        assertNotEquals("0.0.0.0", info.optString("LocalIP"));
    }
}
