package com.selmelin.deviceinfo.library;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;
import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheEarlierContext() {
        ReflectionHelpers.setStaticField(DeviceInfo.class, "instance", null);
    }

    @Test
    public void getInfoIsCompleteWhenEveryFieldIsAtHand() throws Exception {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.0330);
        location.setLongitude(121.5654);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setImei(0, "356938035643809");
        telephony.setSubscriberId("466920123456789");
        telephony.setSimSerialNumber("89886920000000000001");

        DeviceResult result = DeviceInfo.getInstance(app).getInfo(0, 0);
        assertEquals(0, result.getCode());
        assertTrue(result.getRsaVersion().startsWith("2:"));
        assertTrue(result.getResult().matches("([0-9A-F]{2})+"));
    }

    @Test
    public void getInfoTellsOfMissingFields() {
        DeviceResult result = DeviceInfo.getInstance(app).getInfo(0, 0);
        assertEquals(3, result.getCode());
        assertFalse(result.getResult().isEmpty());
    }

    @Test
    public void missingPermissionsAreAskedFromTheActivityUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo deviceInfo = DeviceInfo.getInstance(activity);
        assertFalse(deviceInfo.checkPermissions());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(9999, shadowOf(activity).getLastRequestedPermission().requestCode);
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        assertFalse(deviceInfo.onRequestPermissionsResult(1, asked, new int[] {granted, granted, granted}));
        assertFalse(deviceInfo.onRequestPermissionsResult(9999, asked, new int[] {granted, denied, granted}));
        assertTrue(deviceInfo.onRequestPermissionsResult(9999, asked, new int[] {granted, granted, granted}));
        shadowOf(activity.getApplication()).grantPermissions(asked);
        assertTrue(deviceInfo.checkPermissions());
    }

    @Test
    public void aPermissionDeniedForGoodIsNotAskedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo deviceInfo = DeviceInfo.getInstance(activity);
        deviceInfo.checkPermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, false);
        assertFalse(deviceInfo.onRequestPermissionsResult(9999, request.requestedPermissions, denied));
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        assertFalse(deviceInfo.onRequestPermissionsResult(9999, request.requestedPermissions, denied));
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aDestroyedActivityIsNotKept() throws Exception {
        WeakReference<Activity> destroyed = startAndDestroy();
        for (int i = 0; i < 50 && destroyed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(destroyed.get());
    }

    private WeakReference<Activity> startAndDestroy() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DeviceInfo.getInstance(controller.get()).checkPermissions();
        controller.pause().stop().destroy();
        return new WeakReference<>(controller.get());
    }
}
