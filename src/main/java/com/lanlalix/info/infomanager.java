/*
 * Gathers device and network values into one "@"-separated text record, passes its bytes to the
 * native kcy library, and returns the bytes it writes as a String. The field getters catch their
 * own exceptions, so one failing source leaves an empty or default field instead of aborting the
 * whole record. Those that need a permission return "" without it, and most cut their value to a
 * fixed length. The static block loads the native libraries when the class is first used, before
 * LanlaLix_GetSystemInfo reaches its kcy calls. The getters are independent of one another and can
 * also be called alone.
 */
package com.lanlalix.info;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.lanlalix.kcylib.SWIGTYPE_p_int;
import com.lanlalix.kcylib.kcy;

import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Builds the LanlaLix device-info string from Android system values and encodes it through the
 * native kcy library.
 */
public class infomanager {
    static {
        // Both native libraries are loaded once, at class initialisation, before anything here
        // calls into kcy.
        try {
            System.loadLibrary("kcy");
            System.loadLibrary("kcy_wrap");
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * 取得設備資訊
     */
    public static String LanlaLix_GetSystemInfo(Context con) {
        // The record starts with the literal 5, followed by fourteen fields, each preceded by "@",
        // for fifteen fields in all.
        String inbuff = "";
        inbuff += 5;
        inbuff += "@";
        inbuff += getTime();
        inbuff += "@";
        inbuff += getIpAddress(con);
        inbuff += "@";
        inbuff += getLocation(con);
        inbuff += "@";
        inbuff += getVersion();
        inbuff += "@";
        // Only the device name has "@" replaced by "&at", so that value cannot add an extra field.
        inbuff += getDeviceName().replaceAll("@","&at");
        inbuff += "@";
        inbuff += getDeviceType();
        inbuff += "@";
        // The IMEI is read for slot 0 and then for slot 1, each into its own field.
        inbuff += getImei(con, 0);
        inbuff += "@";
        inbuff += getImei(con, 1);
        inbuff += "@";
        inbuff += getMeid(con);
        inbuff += "@";
        inbuff += getMacAddressFromIp(con);
        inbuff += "@";
        inbuff += getPhoneNumber(con);
        inbuff += "@";
        inbuff += getSerial(con);
        inbuff += "@";
        inbuff += getImsi(con);
        inbuff += "@";
        inbuff += getIccid(con);

        // getBytes uses the platform default charset. originlen is the character count, which
        // matches the byte count of source only while every character encodes to one byte.
        byte[] source = inbuff.getBytes();
        int originlen = inbuff.length();
        String TMPKEY = "1";
        byte[] xout = new byte[800];
        // outLen is a native int that starts at the buffer capacity 800. After the call it holds
        // the number of bytes written to xout, and xout is cut to that length.
        SWIGTYPE_p_int outLen = kcy.copy_intp(800);
        kcy.KCY_EncryptEncode2Comb(TMPKEY, source, originlen, xout, outLen);
        xout = Arrays.copyOf(xout, kcy.intp_value(outLen));
        // The output bytes are turned back into a String with the default charset.
        return new String(xout);
    }

    /**
     * 取得時間函數
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTime() {
        // Formats the current time in the device's default time zone as the 19-character pattern
        // yyyy-MM-dd HH:mm:ss, or returns "" if formatting throws.
        String time = "";
        try {
            long currentTime = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date(currentTime);
            time = formatter.format(date);
        } catch (Exception e) {}
        return time;
    }

    /**
     * 取得 IP 位址
     */
    public static String getIpAddress(Context con) {
        String IPAddress = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)(con. getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            IPAddress = "0.0.0.0";
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                // 手機網路類型：0
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    try {
                        // On mobile data every interface is scanned and the last non-loopback
                        // address seen wins. It may be IPv6, because no address family is
                        // filtered.
                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                            NetworkInterface intf = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddress = intf.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                                InetAddress inetAddress = enumIpAddress.nextElement();
                                if (!inetAddress.isLoopbackAddress()) {
                                    IPAddress = inetAddress.getHostAddress();
                                }
                            }
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }

                }else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddress = wifiInfo.getIpAddress();
                    // Wi-Fi reports the address as an int, which intIP2StringIP turns into dotted
                    // text.
                    IPAddress = intIP2StringIP(ipAddress);

                }else if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    IPAddress = getLocalIp();
                }

            }
            if(IPAddress == null) {
                IPAddress = "0.0.0.0";
            }
            // 39 characters is the longest full IPv6 text form: eight groups of four hex digits
            // joined by seven colons.
            if(IPAddress.length() > 39) {
                IPAddress = IPAddress.substring(0, 39);
            }
        } catch (Exception e) {
            IPAddress = "";
        }
        return IPAddress;
    }

    /**
     * The low byte prints first, so 0x0100A8C0 gives 192.168.0.1.
     */
    private static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

    private static String getLocalIp() {
        String IPAddress = "0.0.0.0";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = intf.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return IPAddress;
    }

    public static String getMacAddressFromIp(Context context) {
        String mac_s= "";
        // On API level Q and above the method returns "" without any lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return mac_s;
        }
        try {
            byte[] mac;
            // The interface is found from the address that getIpAddress reports. If no interface
            // owns that address, or it has no hardware address, the exception is swallowed and ""
            // results.
            NetworkInterface ne=NetworkInterface.getByInetAddress(InetAddress.getByName(getIpAddress(context) ));
            mac=ne.getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for(byte aByte : mac){
                // Each byte becomes two upper-case hex digits, for example 0x0A becomes "0A", so a
                // six-byte address gives 12 characters.
                sb.append(String.format("%02X", aByte));
            }
            mac_s = sb.toString();
        }
        catch (Exception e) {
        }
        if(mac_s == null) {
            mac_s = "";
        }
        if(mac_s.length() > 12) {
            mac_s = mac_s.substring(0, 12);
        }

        return mac_s;
    }

    /**
     * 取得位置
     */
    public static String getLocation(Context con){
        // Returns "" when neither location permission is held, no provider is enabled, or no last
        // known fix exists; no new fix is requested.
        String location = null;
        try {
            LocationManager manager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);

            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // Coarse accuracy and low power only guide the choice among enabled providers; the
            // second argument limits the choice to enabled ones.
            String provider = manager.getBestProvider(criteria, true);
            if (ActivityCompat.checkSelfPermission(con, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(con, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            Location lastKnown = null;
            if(provider != null) {
                lastKnown = manager.getLastKnownLocation(provider);
            }
            // For example, latitude -33.8688 and longitude 151.2093 give "S33.869,E151.209", with
            // each value rounded to three decimals.
            if (lastKnown != null) {
                location = lastKnown.getLatitude() + "," + lastKnown.getLongitude();
                double lat = lastKnown.getLatitude();
                double lng = lastKnown.getLongitude();
                BigDecimal latDecimal = new BigDecimal(lat);
                BigDecimal lngDecimal = new BigDecimal(lng);
                // Exactly 0 counts as south or west, because only values strictly greater than
                // zero get N or E.
                // The letter gives the sign, so the value is written without it, and always with a
                // decimal point, as the comma separates latitude from longitude.
                if(latDecimal.compareTo(BigDecimal.ZERO) > 0) {
                    location = "N" + String.format(Locale.US, "%.3f", lat);
                }else {
                    location = "S" + String.format(Locale.US, "%.3f", Math.abs(lat));
                }
                if(lngDecimal.compareTo(BigDecimal.ZERO) > 0) {
                    location = location + "," + "E" + String.format(Locale.US, "%.3f", lng);
                }else {
                    location = location + "," + "W" + String.format(Locale.US, "%.3f", Math.abs(lng));
                }
            }
        } catch (Exception e) { }
        if(location == null) {
            location = "";
        }
        // The longest formatted value, such as "S90.000,W180.000", is 16 characters, so the
        // 17-character cap leaves any formatted pair whole.
        if(location.length() > 17) {
            location = location.substring(0, 17);
        }
        return location;
    }

    /**
     *取得電話號碼
     */
    public static String getPhoneNumber(Context context) {
        String phone = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Either READ_PHONE_NUMBERS or READ_PHONE_STATE is enough to read the number.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            phone = tm.getLine1Number();
            if(phone == null) {
                phone = "";
            }
            int len = phone.length();
            // Numbers over 11 characters are shortened. Exactly 14 characters starting with "+86"
            // drop that prefix, so "+8613800000000" becomes "13800000000". Any other, such as
            // "+886900000000", keeps its first 11 characters, "+8869000000".
            if(len > 11){
                if(14==len && phone.substring(0,3).equals("+86")) {
                    phone = phone.substring(3,14);
                }else {
                    phone = phone.substring(0,11);
                }
            }

        } catch (Exception e) { }
        return phone;
    }

    /**
     * 取得 Imei
     */
    public static String getImei(Context context, int slotIndex) {
        String imei = null;
        try {
            // API level Q and above return "" before the permission is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return "";
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            // From O the slot-specific getImei is used, and from M getDeviceId(slot). Below M only
            // one id is read: slot 1 returns "" and any other slot reads it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei(slotIndex);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                imei = telephonyManager.getDeviceId(slotIndex);
            } else {
                // Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                if (slotIndex != 1)
                    imei = telephonyManager.getDeviceId();
                else
                    return "";
            }
            if(imei == null) {
                imei = "";
            }
            // IMEI values are capped at 15 characters.
            if(imei.length()>15) {
                imei = imei.substring(0,15);
            }
        } catch (Exception e) {
            imei = "";
        }
        return imei;
    }

    /**
     * 取得Iccid
     */
    @SuppressLint("HardwareIds")
    public static String getIccid(Context context){
        String sim = "";
        try{
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM serial needs READ_PHONE_STATE; it is capped at 20 characters, and a null
            // value gives "".
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            sim = telephonyManager.getSimSerialNumber();
            if(sim == null) {
                sim = "";
            }
            if(sim.length()>20) {
                sim = sim.substring(0,20);
            }
        } catch (Exception e) { }
        return sim;
    }

    /**
     * 取得IMSI
     */
    @SuppressLint("HardwareIds")
    public static String getImsi(Context context) {
        String sub = "";
        try{
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The subscriber id needs READ_PHONE_STATE; it is capped at 15 characters, and a null
            // value gives "".
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            sub = telephonyManager.getSubscriberId();
            if(sub == null) {
                sub = "";
            }
            if(sub.length()>15) {
                sub = sub.substring(0, 15);
            }
        } catch (Exception e) { }
        return sub;
    }

    /**
     * 取得MEID
     */
    @SuppressLint("ObsoleteSdkInt")
    public static String getMeid(Context context) {
        String meid = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            // From O the MEID of slot 0 is read, and before that the general device id. The result
            // is capped at 14 characters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                meid = telephonyManager.getMeid(0);
            else
                meid = telephonyManager.getDeviceId();
            if(meid == null) {
                meid = "";
            }
            if(meid.length() > 14) {
                meid = meid.substring(0,14);
            }
        } catch (Exception e) {
        }
        return meid;
    }

    /**
     * 取得版本
     */
    @SuppressLint("ObsoleteSdkInt")
    public static String getVersion() {
        String version = "";
        try {
            // The API level as text, so level 29 gives "29"; the 5-character cap leaves such
            // values whole.
            version = String.valueOf(Build.VERSION.SDK_INT);
            if(version.length() > 5) {
                version = version.substring(0,5);
            }
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * 取得序號
     */
    @SuppressLint({"ObsoleteSdkInt", "MissingPermission", "HardwareIds"})
    public static String getSerial(Context context) {
        String serial = "";
        try {
            // From O the serial needs READ_PHONE_STATE and comes from Build.getSerial(); earlier
            // levels read Build.SERIAL without a check. The value is capped at 12 characters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
                serial = Build.getSerial();
            }else {
                serial = Build.SERIAL;
            }
            if(serial == null) {
                serial = "";
            }
            if(serial.length() > 12) {
                serial = serial.substring(0,12);
            }
        } catch (Exception e) {}
        return serial;
    }

    /**
     * 取得設備名稱
     */
    public static String getDeviceName() {
        String name = "";
        try {
            // Build.DEVICE is capped at 9 characters, so the "@" replacement in
            // LanlaLix_GetSystemInfo applies only to this shortened prefix.
            name= Build.DEVICE;
            if(name == null) {
                name = "";
            }
            if(name.length() > 9) {
                name = name.substring(0,9);
            }
        } catch (Exception e) { }
        return name;
    }

    /**
     * 取得設備種類
     */
    public static String getDeviceType() {
        String type = "";
        try {
            // Build.TYPE is capped at 12 characters, and a null value gives "".
            type = Build.TYPE;
            if(type == null) {
                type = "";
            }
            if(type.length() > 12) {
                type = type.substring(0, 12);
            }
        } catch (Exception e) {
        }
        return type;
    }
}
