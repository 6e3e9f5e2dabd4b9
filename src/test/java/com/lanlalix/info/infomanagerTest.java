package com.lanlalix.info;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.net.InetAddress;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class infomanagerTest {
    @Test
    public void readsTheSystemFieldsAndEncryptsThemThroughKcy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_COARSE_LOCATION);
        // The active network is wifi, so the IP address is read from WifiInfo.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(25.0330);
        location.setLongitude(121.5654);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // The phone number comes back without its "+86" prefix: "+8613800138000" gives
        // "13800138000".
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+8613800138000");
        // The IMSI is cut to 15 digits: "4600012345678901" gives "460001234567890".
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("4600012345678901");

        assertEquals("192.0.2.7", infomanager.getIpAddress(app));
        // Three decimals with hemisphere letters: 25.0330 gives N25.033 and 121.5654 gives
        // E121.565.
        assertEquals("N25.033,E121.565", infomanager.getLocation(app));
        assertEquals("13800138000", infomanager.getPhoneNumber(app));
        assertEquals("460001234567890", infomanager.getImsi(app));
        // With no IMEI or ICCID set, both come back as empty strings.
        assertEquals("", infomanager.getImei(app, 0));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), infomanager.getVersion());
        assertEquals("", infomanager.getIccid(app));

        String info = infomanager.LanlaLix_GetSystemInfo(app);
        byte[] encrypted = Base64.decode(info, Base64.NO_WRAP);
        // The encrypted bytes must be more than 20 and must not start with "5@".
        assertTrue(encrypted.length > 20 && !new String(encrypted).startsWith("5@"));
    }

    @Test
    public void getLocationWritesTheHemisphereLettersWithoutSignsInAnyLocale() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        // Negative values give S and W with no minus sign: -33.8688 gives S33.869.
        location.setLatitude(-33.8688);
        location.setLongitude(-151.2093);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        assertEquals("S33.869,W151.209", infomanager.getLocation(app));
        Locale before = Locale.getDefault();
        try {
            // A German default would write decimal commas. The output must keep dots, so the only
            // comma is the one between the two parts. finally restores the default for later
            // tests.
            Locale.setDefault(Locale.GERMANY);
            location.setLatitude(25.0330);
            location.setLongitude(121.5654);
            shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
            assertEquals("N25.033,E121.565", infomanager.getLocation(app));
        } finally {
            Locale.setDefault(before);
        }
    }
}
