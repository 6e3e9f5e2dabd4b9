package com.ellerix.trade;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.ellerix.app.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TradeApiControllerTest {
    /**
     * Ordinals, because PluginResult.getStatus() returns the status as an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal(), ERROR = PluginResult.Status.ERROR.ordinal();
    /**
     * All seven must be granted for hasPermission to succeed.
     */
    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION, ACCESS_WIFI_STATE,
            ACCESS_NETWORK_STATE, READ_PHONE_STATE, INTERNET, ACCESS_FINE_LOCATION};
    private CordovaHost host;

    @Before
    public void start() {
        host = new CordovaHost();
    }

    private PluginResult exec(String action, Object... args) throws Exception {
        return host.exec("TradeApiController", action, args).next(10000);
    }

    private JSONObject deviceInfo(String brokerMode, int status) throws Exception {
        PluginResult result = exec("getDeviceInfo", new JSONObject().put("brokerMode", brokerMode));
        assertEquals(result.getMessage(), status, result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.NO_WRAP));
    }

    @Test
    public void isSupportedTakesTheFourTradeSystemsInAnyCase() throws Exception {
        // Names match in any case. Another name, no argument, or a non-string argument fails.
        for (String trade : new String[] {"ctp", "UFX", "Apex", "ks"}) assertEquals(OK, exec("isSupported", trade).getStatus());
        assertEquals(ERROR, exec("isSupported", "XTP").getStatus());
        assertEquals(ERROR, exec("isSupported").getStatus());
        assertEquals(ERROR, exec("isSupported", 1).getStatus());
    }

    @Test
    public void hasPermissionTellsWhetherAllAreGranted() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE, INTERNET);
        // Three of the seven granted is not enough.
        assertEquals(ERROR, exec("hasPermission").getStatus());
        shadowOf(host.activity.getApplication()).grantPermissions(PERMISSIONS);
        assertEquals(OK, exec("hasPermission").getStatus());
    }

    @Test
    public void requestPermissionFailsOnADenialAndSucceedsWhenAllAreGranted() throws Exception {
        CordovaHost.Call call = host.exec("TradeApiController", "requestPermission");
        host.answerPermissions(ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE, INTERNET, ACCESS_FINE_LOCATION);
        assertEquals(ERROR, call.next(5000).getStatus());
        call = host.exec("TradeApiController", "requestPermission");
        host.answerPermissions(PERMISSIONS);
        assertEquals(OK, call.next(5000).getStatus());
    }

    @Test
    public void ctpGivesTheCollectedInfoEncoded() throws Exception {
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JSONObject info = deviceInfo("CTP", OK);
        String text = decode(info.getString("encodeInfo"));
        // For CTP, encodeInfo is base64 of key=value text, and length is the decoded text's
        // length.
        assertTrue(text, text.contains("androidId=a1b2c3") && text.contains("model=" + Build.MODEL));
        assertEquals(text.length(), info.getInt("length"));
    }

    @Test
    public void ksGivesTheSystemInfoEncryptedByKcy() throws Exception {
        JSONObject info = deviceInfo("ks", OK);
        String encodeInfo = info.getString("encodeInfo");
        // For ks, length counts the base64 string itself, unlike CTP.
        assertEquals(encodeInfo.length(), info.getInt("length"));
        assertFalse(decode(encodeInfo).startsWith("5@"));
    }

    @Test
    public void ufxGivesTheSystemInfoAndWhatItLacks() throws Exception {
        JSONObject info = deviceInfo("UFX", OK);
        assertTrue(decode(info.getString("systemInfo")).startsWith("model=" + Build.MODEL + ";"));
        // Without READ_PHONE_STATE, the last three places of completeIndex are 0, abnormalType
        // ends with imei,imsi,phone, and detailError names the permission.
        assertTrue(decode(info.getString("completeIndex")).endsWith("000"));
        assertTrue(info.getString("abnormalType").endsWith("imei,imsi,phone"));
        assertTrue(info.getString("detailError").contains("READ_PHONE_STATE"));
    }

    @Test
    public void apexGivesTheEncryptedFingerprint() throws Exception {
        // Clears the library's singleton so it is built again against this test's application.
        ReflectionHelpers.setStaticField(com.selmelin.deviceinfo.library.DeviceInfo.class, "instance", null);
        JSONObject info = deviceInfo("APEX", OK);
        assertEquals("3", info.getString("code"));
        assertTrue(decode(info.getString("version")).startsWith("2:"));
        // The decoded result is uppercase hex, two digits per byte.
        assertTrue(decode(info.getString("result")).matches("([0-9A-F]{2})+"));
    }

    @Test
    public void aMissingOrUnknownBrokerModeFails() throws Exception {
        // An object without brokerMode, no argument at all, and an unknown mode all fail. Only the
        // unknown mode answers the localized message.
        assertEquals("Get device information fail. BrokerMode is null",
                new JSONObject(exec("getDeviceInfo", new JSONObject()).getMessage()).getString("message"));
        assertEquals(ERROR, exec("getDeviceInfo").getStatus());
        assertEquals("取得裝置資訊失敗", deviceInfo("XTP", ERROR).getString("message"));
    }
}
