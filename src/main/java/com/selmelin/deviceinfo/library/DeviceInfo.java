/*
 * Collects hardware, telephony, network and location identifiers from an Android device and joins
 * them into one '@'-separated fingerprint. It passes that fingerprint to the native b call and
 * wraps the outcome in a DeviceResult with a status code. getInfo drives the whole path. Each
 * getter checks its own permission and returns null or an empty string when it cannot read a
 * value. buildFingerprint cuts every field to a fixed width and sets the shared incomplete flag,
 * which getInfo reads right afterwards to pick the code. The MAC lookup uses the IP found first,
 * and checkPermissions with onRequestPermissionsResult handle runtime permissions through a weakly
 * held Activity.
 */
package com.selmelin.deviceinfo.library;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * A process-wide singleton that reads everything through the application context, so it can
 * outlive the Activity that first created it.
 */
public class DeviceInfo {
    private static volatile DeviceInfo instance = null;
    private static String TAG = "DeviceInfo";
    /**
     * Fixed at 9999 in the constructor, and onRequestPermissionsResult ignores any callback
     * carrying another code, so the host Activity must pass results through with the code
     * unchanged.
     */
    private final int requestCode;
    private final Context context;
    /**
     * The Activity that permission requests need, held weakly so that the singleton does not keep
     * it after it is destroyed.
     */
    private final WeakReference<Activity> activity;
    private final TelephonyManager telephonyManager;
    private final LocationManager locationManager;
    /**
     * Holds the native methods: b turns the fingerprint into the result string, and a supplies the
     * version string stored in DeviceResult.
     */
    private final a crypto;

    /**
     * checkPermissions checks these in order, and requestPermissions asks for all three as one
     * batch. READ_PHONE_STATE gates IMEI, MEID, IMSI, ICCID, phone number and, from API 26, the
     * serial; either location entry is enough for getLocation.
     */
    private final String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Set by buildFingerprint and read by getInfo straight after it, so it only describes the most
     * recent fingerprint; true means at least one checked field was empty.
     */
    private boolean incomplete;

    private DeviceInfo(Context context) {
        this.requestCode = 9999;
        // Only the application context is kept strongly, so system services and permission checks
        // never go through the Activity.
        this.context = context.getApplicationContext();
        // A non-Activity context leaves the reference holding null, and requestPermissions then
        // asks for nothing.
        this.activity = new WeakReference<>(context instanceof Activity ? (Activity) context : null);
        this.crypto = new a();
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Double-checked locking relies on the volatile field. Only the first caller's Context is
     * used, through its application context (and weakly, if it is an Activity, for permission
     * requests), and later contexts are ignored.
     */
    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                // Checked again under the lock because another thread may have built the instance
                // between the first check and taking the lock.
                if (instance == null) {
                    instance = new DeviceInfo(context);
                }
            }
        }
        return instance;
    }

    /**
     * The slot index is 0 or 1. Returns null without READ_PHONE_STATE. Before M there is no per-slot
     * call, so slot 1 yields null and slot 0 uses the single device id.
     */
    private String getImei(int slotIndex) {
        String imei = null;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return imei;
        }
        // API 26 and up call getImei, while API 23 to 25 use the per-slot getDeviceId.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imei = telephonyManager.getImei(slotIndex);
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            imei = telephonyManager.getDeviceId(slotIndex);
        } else {
            if (slotIndex == 1) return null;
            imei = telephonyManager.getDeviceId();
        }
        return imei;
    }

    /**
     * Needs READ_PHONE_STATE and returns null without it. Below API 26 it falls back to
     * getDeviceId. A null MEID becomes "".
     */
    private String getMeid() {
        String meid = null;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            meid = telephonyManager.getMeid();
        } else {
            // Below API 26 getDeviceId stands in for the MEID, so there it can equal the slot-0
            // value from getImei.
            meid = telephonyManager.getDeviceId();
        }
        if (meid == null) {
            meid = "";
        }
        return meid;
    }

    /**
     * From API 26 Build.getSerial needs READ_PHONE_STATE, and null is returned without it; older
     * levels read the Build.SERIAL field with no check.
     */
    private String getSerial() {
        String serial = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            serial = android.os.Build.getSerial();
        } else {
            serial = android.os.Build.SERIAL;
        }
        return serial;
    }

    private String getBuildType() {
        return android.os.Build.TYPE;
    }

    /**
     * Returns Build.DEVICE, the device code name, not Build.MODEL.
     */
    private String getDeviceModel() {
        return android.os.Build.DEVICE;
    }

    private String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Returns the IMSI from the telephony manager, or null without READ_PHONE_STATE.
     */
    private String getSubscriberId() {
        String subscriberId = null;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return subscriberId;
        }
        subscriberId = telephonyManager.getSubscriberId();
        return subscriberId;
    }

    /**
     * Returns the SIM serial (ICCID), or null without READ_PHONE_STATE.
     */
    private String getSimSerial() {
        String simSerial = null;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return simSerial;
        }
        simSerial = telephonyManager.getSimSerialNumber();
        return simSerial;
    }

    private String getPhoneNumber() {
        // Unlike the other telephony getters this starts from an empty string, so a missing
        // permission yields "" rather than null.
        String phoneNumber = "";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return phoneNumber;
        }
        phoneNumber = telephonyManager.getLine1Number();
        // Spaces are removed and only the last 11 characters kept, e.g. "+1 555 010 2345" becomes
        // "+15550102345", then "15550102345".
        if (!TextUtils.isEmpty(phoneNumber)) phoneNumber = StringUtils.right(phoneNumber.replaceAll(" ", ""), 11);
        return phoneNumber;
    }

    //IP地址
    private String getIpAddress() {
        // Stays null when no network is connected, when the network is neither mobile nor Wi-Fi,
        // or when no IPv4 address is found.
        String ipAddress = null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                try {
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface intf = en.nextElement();
                        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            // On mobile data the first non-loopback IPv4 address on any interface
                            // wins, so with several interfaces up the enumeration order decides.
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // Wi-Fi reports the address as an int, which intToIp turns into dotted form.
                return intToIp(wifiInfo.getIpAddress());
            }
        }
        return ipAddress;
    }

    /**
     * The int stores the first octet in its lowest byte, so bytes are read low to high; e.g.
     * 0x0101A8C0 gives 192.168.1.1. The last mask is needed because >> keeps the sign, so a top
     * byte of 200 would otherwise print as -56.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    /**
     * The host is the IP from getIpAddress and may be null. Falls through progressively more
     * indirect sources by API level, and each stage runs only while the result is still empty.
     */
    private String getMacAddress(String host) {
        String macAddress = getMacByHost(host);

        if (!TextUtils.isEmpty(macAddress)) return macAddress;

        // Below API 23 WifiManager is asked directly. API 23 reads the sysfs file. From API 24 the
        // file, then every interface, then busybox ifconfig are tried in turn.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            macAddress = getWifiMac();
        } else if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            macAddress = getWlanMacFromFile();
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            macAddress = getWlanMacFromFile();
            if (!TextUtils.isEmpty(macAddress)) return macAddress;
            macAddress = getMacFromInterfaces();
            if (!TextUtils.isEmpty(macAddress)) return macAddress;
            macAddress = getMacFromIfconfig();
        }
        return macAddress;
    }

    /**
     * Returns the MAC of the interface that holds host. Failing that, it returns the MAC of the
     * first interface whose name starts with "wlan" and has a hardware address. Any exception,
     * including a host that matches no interface, ends in null.
     */
    private String getMacByHost(String host) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(host));
            byte[] macBytes = networkInterface.getHardwareAddress();
            if (macBytes != null) return formatMac(macBytes);
            //兼容未通过NetworkInterface获取MAC的情况
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface ni = enumeration.nextElement();
                macBytes = ni.getHardwareAddress();
                if (ni.getName().toLowerCase().startsWith("wlan") && macBytes != null) {
                    return formatMac(macBytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 字节数组转为 "XX:XX:..." 形式的 MAC 字符串
    private String formatMac(byte[] macBytes) {
        // Null or empty input gives null, which getMacFromInterfaces takes as a sign to keep
        // searching.
        if (macBytes == null || macBytes.length == 0) return null;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < macBytes.length; i++) {
            // Each byte becomes two uppercase hex digits plus a colon; %02X treats a negative byte
            // as unsigned, so (byte) 0xAB prints "AB".
            buf.append(String.format("%02X:", macBytes[i]));
        }
        if (buf.length() > 0) {
            // Drops the trailing colon, so six bytes give 17 characters such as
            // "00:1A:2B:3C:4D:5E".
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

    private String getWifiMac() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    private String getWlanMacFromFile() {
        String macAddress = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String wifiMac = getWifiMacFromManager();
            if (!TextUtils.isEmpty(wifiMac)) return wifiMac;
        }
        Process process = null;
        try {
            // Runs cat on the wlan0 sysfs address file and keeps only the first output line,
            // trimmed; any failure leaves macAddress empty.
            String cmd = "cat /sys/class/net/wlan0/address";

            process = Runtime.getRuntime().exec(cmd);
            InputStreamReader is = new InputStreamReader(process.getInputStream());
            LineNumberReader isr = new LineNumberReader(is);
            String line = "";
            while (line != null) {
                line = isr.readLine();
                if (line != null) {
                    macAddress = line.trim();
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            // Destroying the process also closes its output stream, which the readers wrap.
            if (process != null) process.destroy();
        }
        // If wlan0 gave nothing, eth0's address file is read, uppercased and cut to 17 characters,
        // the length of a colon-separated six-byte MAC. A shorter or missing file throws, and the
        // empty string is kept.
        if (macAddress == null || "".equals(macAddress)) {
            try {
                macAddress = readFile("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
            } catch (Exception e) {
            }
        }
        return macAddress;
    }

    /**
     * Reads the whole file into one string through readAll and then closes the reader.
     */
    private String readFile(String fileName) throws IOException {
        FileReader reader = new FileReader(fileName);
        String text = readAll(reader);
        reader.close();
        return text;
    }

    /**
     * Reads in 4096-character chunks until read returns -1. Appending only the count just read
     * keeps leftover characters from a longer earlier chunk out of the text.
     */
    private String readAll(Reader reader) throws IOException {
        StringBuilder buf = new StringBuilder();
        char[] chars = new char[4096];
        while (true) {
            int read = reader.read(chars);
            if (read < 0) {
                return buf.toString();
            }
            buf.append(chars, 0, read);
        }
    }

    /**
     * ACCESS_WIFI_STATE is an install-time permission, which is why it is absent from the runtime
     * permissions array.
     */
    private boolean hasWifiPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获取手机MAC
     */
    private String getWifiMacFromManager() {
        // A missing ACCESS_WIFI_STATE or any exception gives an empty string rather than null,
        // which getWlanMacFromFile treats as a cue to try the file.
        if (hasWifiPermission(context)) {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try {
                return wifiMan.getConnectionInfo().getMacAddress();
            } catch (Exception ex) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Takes the first interface in enumeration order that has a hardware address, whatever its
     * name, and returns null when none has one or enumeration fails.
     */
    private String getMacFromInterfaces() {
        Enumeration<NetworkInterface> nis = null;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        String macAddress = null;
        if (nis == null) return macAddress;
        for (; nis.hasMoreElements(); ) {
            NetworkInterface ni = nis.nextElement();
            try {
                // The assignment inside the test keeps the formatted value, and a null from
                // formatMac moves on to the next interface.
                if ((macAddress = formatMac(ni.getHardwareAddress())) != null) break;
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return macAddress;
    }

    /**
     * Takes the text after "HWaddr", without the spaces around it.
     */
    private String getMacFromIfconfig() {
        String macSerial = runCommand("busybox ifconfig", "HWaddr");
        if (macSerial == null) return null;
        // The contains check matters for text that runCommand returns after an exception, which
        // need not hold the marker; such text passes through unchanged.
        if (macSerial.length() > 0 && macSerial.contains("HWaddr")) {
            // HWaddr is six characters, so the offset skips the marker; e.g. "wlan0 Link
            // encap:Ethernet  HWaddr 00:1A:2B:3C:4D:5E" yields "00:1A:2B:3C:4D:5E".
            macSerial = macSerial.substring(macSerial.indexOf("HWaddr") + 6).trim();
        }
        return macSerial;
    }

    /**
     * Returns the first output line containing marker. When no line matches, line is null at loop
     * exit, so the result is null. After an exception, the concatenated lines read so far are
     * returned.
     */
    private String runCommand(String command, String marker) {
        String str = "", line = "";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);

            while ((line = input.readLine()) != null) {
                if (line.contains(marker)) {
                    return line;
                }
                // Lines without the marker are appended with no separator, and this text is only
                // used on the exception path.
                str += line;
            }
        } catch (Exception ex) {
            line = str;
            ex.printStackTrace();
        } finally {
            // Destroying the process also closes its output stream, which the readers wrap.
            if (process != null) process.destroy();
        }
        return line;
    }

    /**
     * Needs either location permission. Returns the first non-null last-known fix among enabled
     * providers, formatted with three decimals and a decimal point. "N"/"E" are fixed prefixes
     * applied whatever the sign, e.g. "N31.230,E121.473".
     */
    private String getLocation() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // getProviders(true) lists only enabled providers, and their order decides whose
        // last-known fix is used; no age or accuracy filter is applied.
        List<String> providers = locationManager.getProviders(true);
        if (providers != null) {
            for (int i = 0, l = providers.size(); i < l; i++) {
                Location location = locationManager.getLastKnownLocation(providers.get(i));
                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    return String.format(Locale.US, "N%.3f,E%.3f", latitude, longitude);
                }
            }
        }
        return null;
    }

    /**
     * Produces 13 fields in fixed order, each cut to a maximum width, and join turns null or empty
     * fields into empty strings, so the result always holds 12 '@' separators.
     */
    private String buildFingerprint(String ip,
                                    String location,
                                    String osVersion,
                                    String deviceModel,
                                    String buildType,
                                    String imei1,
                                    String imei2,
                                    String meid,
                                    String mac,
                                    String mobile,
                                    String serial,
                                    String subscriberId,
                                    String simSerial) {

        // Reset first because the field lives on the singleton and would otherwise keep a previous
        // call's value.
        incomplete = false;

        String[] items = new String[13];
        /*IP*/
        if (TextUtils.isEmpty(ip)) incomplete = true;
        items[0] = StringUtils.left(ip, 39);
        /*位置*/
        if (TextUtils.isEmpty(location)) incomplete = true;
        items[1] = StringUtils.left(location, 17);
        /*系统版本*/
        if (TextUtils.isEmpty(osVersion)) incomplete = true;
        items[2] = StringUtils.left(osVersion, 5);
        /*设备型号*/
        if (TextUtils.isEmpty(deviceModel)) incomplete = true;
        items[3] = StringUtils.left(deviceModel, 9);
        /*Build类型*/
        if (TextUtils.isEmpty(buildType)) incomplete = true;
        items[4] = StringUtils.left(buildType, 12);
        /*IMEI1*/
        if (TextUtils.isEmpty(imei1) && TextUtils.isEmpty(imei2)) incomplete = true;
        // When slot 1 returns the same value as slot 0, the second IMEI field is left empty
        // instead of repeating it.
        String secondImei = TextUtils.equals(imei1, imei2) ? null : imei2;
        items[5] = StringUtils.left(imei1, 15);
        /*IMEI2*/
        items[6] = StringUtils.left(StringUtils.defaultIfEmpty(secondImei, ""), 15);
        /*MEID*/
        items[7] = StringUtils.left(meid, 14);
        /*MAC*/
        if (TextUtils.isEmpty(mac)) incomplete = true;
        // Colons and dashes are stripped before the 12-character cut, so "00:1A:2B:3C:4D:5E"
        // becomes "001A2B3C4D5E".
        items[8] = StringUtils.left(mac != null ? mac.replaceAll(":", "").replaceAll("-", "") : mac, 12);
        /*手机号*/
        items[9] = StringUtils.left(StringUtils.defaultIfEmpty(mobile, ""), 11);
        /*手机序列号*/
        if (TextUtils.isEmpty(serial)) incomplete = true;
        items[10] = StringUtils.left(serial, 12);
        /*IMSI*/
        if (TextUtils.isEmpty(subscriberId)) incomplete = true;
        items[11] = StringUtils.left(subscriberId, 15);
        /*ICCID*/
        if (TextUtils.isEmpty(simSerial)) incomplete = true;
        items[12] = StringUtils.left(simSerial, 20);

        return StringUtils.join("@", items);
    }


    /**
     * Below M, permissions are granted at install time. Otherwise it stops at the first missing
     * permission and triggers a request, which only happens when the first context was an Activity
     * that is still there.
     */
    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean result = true;
        for (int i = 0; i < permissions.length; i++) {
            int checkPermissionResult = ContextCompat.checkSelfPermission(context, permissions[i]);
            if (checkPermissionResult == PackageManager.PERMISSION_GRANTED) {
                result = true;
            } else {
                result = false;
            }
            if (!result) {
                break;
            }
        }
        if (!result) {
            // Returns false right after asking. The answer arrives later through
            // onRequestPermissionsResult, which the host Activity must forward.
            requestPermissions();
            return false;
        }
        return true;
    }

    /**
     * Asks for the whole permissions array with the fixed request code; with no live Activity
     * nothing is asked, and checkPermissions still reports false.
     */
    private void requestPermissions() {
        Activity activity = this.activity.get();
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Returns false for a foreign request code, and for the empty results of an interrupted
     * request. A denial re-requests all permissions again while one of them may still be granted,
     * so repeated denials keep prompting until the user chooses "never ask again".
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            // An empty grantResults array leaves result false from the start.
            boolean result = grantResults.length > 0;
            // Below M only the array being non-empty matters; from M on, any single denial makes
            // the whole result false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (int i = 0; i < grantResults.length; i++) {
                    result = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    if (!result) {
                        break;
                    }
                }
            }
            if (!result) {
                // Only a permission that shows a rationale may still be granted; one denied with
                // "never ask again" would be denied again at once, over and over.
                Activity activity = this.activity.get();
                for (String permission : permissions) {
                    if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        requestPermissions();
                        break;
                    }
                }
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 已废弃，空实现
     */
    @Deprecated
    public void startLocation() {

    }

    /**
     * 已废弃，空实现
     */
    @Deprecated
    public void reStartLocation() {

    }

    /**
     * 获取信息
     *
     * @param loginId        ANDROID平台用不到
     * @param authnServiceId ANDROID平台用不到
     */
    public DeviceResult getInfo(int loginId, int authnServiceId) {

        /*IP*/
        String ipAddress = getIpAddress();
        /*位置*/
        String location = getLocation();
        /*系统版本*/
        String osVersion = getOsVersion();
        /*设备型号*/
        String deviceModel = getDeviceModel();
        /*Build类型*/
        String buildType = getBuildType();
        /*IMEI1*/
        String imei1 = getImei(0);
        /*IMEI2*/
        String imei2 = getImei(1);
        /*MEID*/
        String meid = getMeid();
        /*MAC*/
        String mac = getMacAddress(ipAddress);
        /*手机号*/
        String phoneNumber = getPhoneNumber();
        /*手机序列号*/
        String serial = getSerial();
        /*IMSI*/
        String subscriberId = getSubscriberId();
        /*ICCID*/
        String simSerial = getSimSerial();

        // getMacAddress must run after getIpAddress because it looks up the interface by that
        // IP.
        String fingerprint = buildFingerprint(ipAddress, location, osVersion, deviceModel, buildType, imei1, imei2, meid, mac, phoneNumber, serial, subscriberId, simSerial);

        // The native b call turns the '@'-joined fingerprint into the result string, and an empty
        // or null return is treated as failure.
        String result = crypto.b(fingerprint);

        if (TextUtils.isEmpty(result)) {
            // Code 2 with an empty result marks failure, and a(false) supplies the version string
            // for this case.
            return new DeviceResult("", 2, crypto.a(false));
        } else {
            // Code 3 means a result was produced but some field that buildFingerprint checks was
            // empty, and 0 means all were present; incomplete is read here, after buildFingerprint
            // has set it.
            return new DeviceResult(result, incomplete ? 3 : 0, crypto.a(true));
        }
    }
}
