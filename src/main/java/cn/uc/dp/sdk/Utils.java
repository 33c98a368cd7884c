/*
 * Static helpers that read device, network and file state and turn it into plain strings: hex and
 * MAC formatting, network type labels, an installed-app list, phone identifiers, an IP address and
 * a carrier label. The methods keep no state and do not depend on each other, except that
 * getNetworkType calls isFastMobileNetwork for mobile links. Most lookups catch failures and
 * answer an empty string rather than throwing. getUTF8Bytes answers null instead, and
 * loadFileAsString lets IOException through.
 */
package cn.uc.dp.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Utility static functions.
 */
public class Utils {
    /**
     * Label getNetworkType returns when no network is connected or the link is neither Wi-Fi nor
     * mobile, so callers must test for an empty string.
     */
    public static final String NETWORKTYPE_INVALID = "";

    /**
     * Chosen for a mobile link whenever a default proxy host is set.
     */
    public static final String NETWORKTYPE_WAP = "WAP";

    public static final String NETWORKTYPE_2G = "2G";

    /**
     * Chosen for every mobile type isFastMobileNetwork accepts, which includes LTE as well as the
     * 3G families.
     */
    public static final String NETWORKTYPE_3G = "3G";

    public static final String NETWORKTYPE_WIFI = "WIFI";

    /**
     * Convert byte array to hex string
     *
     * @param bytes A byte array
     * @return A hex expression of the byte array
     */
    public static String bytesToHex(final byte[] bytes) {
        // Each byte becomes exactly two upper-case hex digits, so the result is twice the array
        // length and an empty array gives an empty string.
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes 255 and
            // prints FF rather than a negative number.
            final int val = bytes[i] & 0xff;
            // Integer.toHexString drops leading zeros, so values below 16 are padded: byte 10
            // gives "0A", not "A".
            if (val < 0x10)
                builder.append("0");
            builder.append(Integer.toHexString(val).toUpperCase());
        }

        return builder.toString();
    }

    /**
     * True only when the platform reports an active network and marks it available; with no active
     * network the answer is false.
     */
    public static boolean checkNetWorkStatus(Context context) {
        boolean result;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();
        if (netinfo != null && netinfo.isAvailable()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 得到安装apps列表
     */
    public static String getAppList(Context context) {

        // Flag 0 asks only for basic package data; each label is loaded through the package
        // manager in the loop.
        List<PackageInfo> pInfo = context.getPackageManager()
                .getInstalledPackages(0);
        StringBuilder sb = new StringBuilder();
        // Suppresses the separator before the first entry, so "|" appears only between entries.
        boolean first = true;
        for (PackageInfo package_ : pInfo) {
            // Packages with the system flag are skipped, so only user-installed apps are listed.
            if ((package_.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                if (first) {
                    first = false;
                } else {
                    sb.append("|");
                }
                // Each entry is label_package_version, e.g. "Notes_com.example.notes_1.2"; a null
                // versionName is appended as the text "null".
                sb.append(
                        package_.applicationInfo.loadLabel(
                                context.getPackageManager()).toString())
                        .append("_").append(package_.packageName).append("_")
                        .append(package_.versionName);
            }

        }
        return sb.toString();
    }

    /// 获取设备识别码
    public static String getDeviceId(Context context) {

        // Starts empty, so a denied permission on Android 6 and later gives an empty result
        // without calling the telephony service.
        String value = "";
        try {
            // From Android 6 the permission is checked at run time first; earlier releases grant
            // it at install, so the id is read directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    value = telephonyManager.getDeviceId();
                }
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                value = telephonyManager.getDeviceId();
            }
        } catch (SecurityException e) {
            // Android 10 and later refuse it to apps that are not privileged, even with the permission
        }

        // A null id is turned into an empty string, so this method never returns null.
        return value == null ? "" : value;
    }

    /**
     * Reads the same TelephonyManager.getDeviceId value through the same permission steps as
     * getDeviceId, and also maps null to an empty string.
     */
    public static String getIMEI(Context context) {
        String value = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    value = mTelephonyManager.getDeviceId();
                }
            } else {
                TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                value = mTelephonyManager.getDeviceId();
            }
        } catch (SecurityException e) {
            // Android 10 and later refuse it to apps that are not privileged, even with the permission
        }
        return value == null ? "" : value;
    }


    /**
     * 获取 IMSI号，设备已插入sim卡时才有个IMSI号
     */
    public static String getIMSI(Context context) {

        // Follows the permission steps of getDeviceId but reads the subscriber id; a null id
        // becomes an empty string.
        String value = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    value = mTelephonyManager.getSubscriberId();
                }
            } else {
                TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                value = mTelephonyManager.getSubscriberId();
            }
        } catch (SecurityException e) {
            // Android 10 and later refuse it to apps that are not privileged, even with the permission
        }
        return value == null ? "" : value;
    }

    /**
     * Get IP address from first non-localhost interface
     *
     * @param useIPv4 true=return ipv4, false=return ipv6
     * @return address or empty string
     */
    public static String getIPAddress(boolean useIPv4) {
        String sAddr = "";

        try {
            // Interfaces and their addresses are walked in the order the platform lists them. The
            // first non-loopback address of the wanted family is returned at once; if none
            // matches, or enumeration throws, the empty sAddr is returned.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String hostAddress = addr.getHostAddress();
                        // The family is judged from the text: IPv6 host strings contain ':' and
                        // dotted IPv4 strings never do.
                        boolean isIPv4 = hostAddress.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) {
                                return hostAddress;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = hostAddress.indexOf('%'); // drop ip6 zone suffix
                                if (delim < 0) {
                                    return hostAddress.toUpperCase();
                                } else {
                                    // For example, "fe80::1%wlan0" becomes "FE80::1".
                                    return hostAddress.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return sAddr;
    }

    /// 获取运营商
    public static String getIsp(Context context) {
        // Starts empty, so a denied permission on Android 6 and later leads to the empty result.
        String operator = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                operator = telephonyManager.getSimOperator();
            }
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = telephonyManager.getSimOperator();
        }
        // getSimOperator gives the SIM's MCC+MNC digits. Three codes share one carrier label, and
        // two other codes each map to their own label; any other code gives an empty string.
        if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
            return "中国移动";
        } else if (operator.equals("46001")) {
            return "中国联通";
        } else if (operator.equals("46003")) {
            return "中国电信";
        } else {
            return "";
        }
    }

    /**
     * A null interfaceName accepts the first interface that has a hardware address; otherwise the
     * name must match, ignoring case. Interfaces without a hardware address are skipped.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) continue;
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                // Drops the trailing colon, so "02:AB:" becomes "02:AB"; a zero-length hardware
                // address yields an empty string.
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        } // for now eat exceptions
        // Reached when no interface matches or enumeration throws.
        return "";


    }

    /**
     * 网络类型
     *
     * @return 网络类型字符串
     */
    public static String getNetworkType(Context context) {
        String netType = NETWORKTYPE_INVALID;
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        // A missing or not-yet-connected network returns the empty label before the type name is
        // examined.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return netType;
        }
        // Only the type names WIFI and MOBILE are mapped; any other type, such as ETHERNET, keeps
        // the empty label.
        String nType = networkInfo.getTypeName();
        if (nType.equalsIgnoreCase("WIFI")) {
            netType = NETWORKTYPE_WIFI;
        } else if (nType.equalsIgnoreCase("MOBILE")) {
            // A non-empty default proxy host marks the mobile link as WAP regardless of speed;
            // otherwise speed decides between 3G and 2G.
            String proxyHost = Proxy.getDefaultHost();
            netType = TextUtils.isEmpty(proxyHost)
                    ? (isFastMobileNetwork(context) ? NETWORKTYPE_3G
                    : NETWORKTYPE_2G)
                    : NETWORKTYPE_WAP;
        }
        return netType;
    }

    /**
     * Returns null rather than throwing when encoding fails; a null str also ends here, because
     * its NullPointerException is caught too.
     */
    public static byte[] getUTF8Bytes(final String str) {
        byte[] result = null;
        try {
            result = str.getBytes("UTF-8");
        } catch (Exception ex) {
            // ignore
        }
        return result;
    }

    /**
     * 判断是否是快速的移动网络
     */
    private static boolean isFastMobileNetwork(final Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        int networkType;
        try {
            networkType = telephonyManager.getNetworkType();
        } catch (SecurityException e) {
            // Android 11 and later refuse it without the phone-state permission
            return false;
        }
        // Fast covers the EVDO, HSDPA/HSUPA/HSPA/HSPA+, UMTS, LTE and eHRPD types; slow covers
        // GPRS, EDGE, CDMA, 1xRTT and iDEN. Any unlisted code falls to default as slow, so a type
        // such as 5G NR is labelled 2G by getNetworkType.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return false;
        }
    }

    /**
     * Load UTF8withBOM or any ansi text file.
     */
    public static String loadFileAsString(String filename) throws IOException {
        final int BUFLEN = 1024;
        BufferedInputStream is;
        is = new BufferedInputStream(new FileInputStream(filename), BUFLEN);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFLEN);
            byte[] bytes = new byte[BUFLEN];
            boolean isUTF8 = false;
            int read, count = 0;
            // Reads in 1024-byte chunks into a growable buffer. count only records whether a chunk
            // was already read, so the BOM test runs on the first chunk alone.
            while ((read = is.read(bytes)) != -1) {
                // Only a leading EF BB BF sequence switches decoding to UTF-8; a file without it
                // is decoded with the platform default charset.
                if (count == 0 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB
                        && bytes[2] == (byte) 0xBF) {
                    isUTF8 = true;
                    baos.write(bytes, 3, read - 3); // drop UTF8 bom marker
                } else {
                    baos.write(bytes, 0, read);
                }
                count += read;
            }
            return isUTF8 ? new String(baos.toByteArray(), "UTF-8") : new String(baos.toByteArray());
        } finally {
            // The stream is closed on every path, and an exception from close is ignored so that
            // it does not replace the returned text or the read's IOException.
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
    }
}
