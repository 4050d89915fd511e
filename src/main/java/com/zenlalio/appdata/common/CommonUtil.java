/*
 * Collects facts about the host app, device, network, locale and storage from Android system
 * services and the package manager. Readers that touch a guarded service catch any exception, log
 * it and return null, or -1 for the network type, so a missing permission never reaches the
 * caller. The device id is read from storage through FileUtil and, when absent, created once as a
 * random UUID and written back. The network readers all go through getActiveNetworkInfo.
 */
package com.zenlalio.appdata.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.Closeable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about the host app, the device, its network and locale. A fact the app is not allowed
 * to read, or that can't be had, gives null (-1 for the network type).
 */
public class CommonUtil {

    private static final String LOG_TAG = "CommonUtil";

    /**
     * Manifest meta-data names under the application element.
     */
    public static final String META_APP_KEY = "APPDATA_APPKEY";
    public static final String META_CHANNEL = "APPDATA_CHANNEL";

    /**
     * Varargs, so one finally block can close several streams; a failing close is swallowed and
     * the remaining closeables are still closed.
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // Nothing left to do with a stream that can't be closed.
                }
            }
        }
    }

    public static String getAppKey(Context context) {
        return getMetaData(context, META_APP_KEY);
    }

    public static String getChannel(Context context) {
        return getMetaData(context, META_CHANNEL);
    }

    /**
     * GET_META_DATA is needed or metaData comes back null. Any value type is turned into text,
     * e.g. an int 7 becomes "7", as the tests check; an unknown package or other failure is logged
     * and gives null.
     */
    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.get(name) == null) {
                return null;
            }
            // A number given in the manifest comes back as a number.
            return String.valueOf(info.metaData.get(name));
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "An error occured while reading meta-data " + name, e);
            return null;
        }
    }

    /**
     * The device id kept in storage; a new one is made and stored when none is there.
     */
    public static String getCuid(Context context) {
        // Empty or missing gives a new random UUID that is written back, so later calls return the
        // same id.
        String cuid = FileUtil.readCuidFromStorage(context);
        if (TextUtils.isEmpty(cuid)) {
            cuid = UUID.randomUUID().toString();
            FileUtil.writeCuidToStorage(context, cuid);
        }
        return cuid;
    }

    public static String getIMEI(Context context) {
        try {
            // Without the phone-state permission this throws a SecurityException, which is caught
            // and gives null.
            return getTelephonyManager(context).getDeviceId();
        } catch (Exception e) {
            LogUtil.w(LOG_TAG, "Device id is not allowed.", e);
            return null;
        }
    }

    public static String getSimOperatorName(Context context) {
        try {
            return getTelephonyManager(context).getSimOperatorName();
        } catch (Exception e) {
            LogUtil.w(LOG_TAG, "Sim operator is not allowed.", e);
            return null;
        }
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getMacAdress(Context context) {
        try {
            // Taken from the application context before asking for WIFI_SERVICE.
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return wm.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            LogUtil.w(LOG_TAG, "Mac address is not allowed.", e);
            return null;
        }
    }

    /**
     * Null when no network is active or its state may not be read.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
        } catch (Exception e) {
            LogUtil.w(LOG_TAG, "Network state is not allowed.", e);
            return null;
        }
    }

    /**
     * The active network's ConnectivityManager type, or -1 when there is none.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // The ConnectivityManager constant as it stands, e.g. TYPE_WIFI or TYPE_MOBILE; -1 only
        // when getActiveNetworkInfo gives null.
        return info == null ? -1 : info.getType();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * The generation of the active mobile network: 1 for 2G, 2 for 3G, 3 for 4G, 4 for 5G, and 0
     * when it is unknown.
     */
    public static int getNetworkClass(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            return 0;
        }
        // A subtype not listed, including NETWORK_TYPE_UNKNOWN, falls to default and gives 0.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with LTE and reported as 3.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 3;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * The active network's type name and subtype name, each "unknown" when it can't be had.
     */
    public static String[] getNetworkInfo(Context context) {
        // Each slot keeps "unknown" unless the network gives a non-empty name, so the array always
        // holds two non-null strings.
        String[] result = new String[] {"unknown", "unknown"};
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null) {
            if (!TextUtils.isEmpty(info.getTypeName())) {
                result[0] = info.getTypeName();
            }
            if (!TextUtils.isEmpty(info.getSubtypeName())) {
                result[1] = info.getSubtypeName();
            }
        }
        return result;
    }

    public static String getDeviceType(Context context) {
        // The mask keeps only the screen-size bits; LARGE and XLARGE give "tablet", while SMALL,
        // NORMAL and UNDEFINED give "phone".
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    public static String getOSType() {
        return "Android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * The ROM build.
     */
    public static String getCPBVersion() {
        return Build.DISPLAY;
    }

    public static String getCountry(Context context) {
        return getLocale(context).getCountry();
    }

    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    private static Locale getLocale(Context context) {
        // The first locale of the configuration's list; getLocales needs API level 24.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Hours from UTC, without daylight saving time.
     */
    public static int getTimezone(Context context) {
        // getRawOffset is in milliseconds and integer division truncates, e.g. +5:30 is 19800000
        // ms, which gives 5, and -3:30 gives -3.
        return TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
    }

    public static String getAppVersionName(Context context) {
        android.content.pm.PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        android.content.pm.PackageInfo info = getPackageInfo(context);
        // 0 when the package info can't be read.
        return info == null ? 0 : info.versionCode;
    }

    private static android.content.pm.PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "An error occured while reading package info.", e);
            return null;
        }
    }

    /**
     * Used bytes of the data partition.
     */
    public static long getUseStorage() {
        String data = Environment.getDataDirectory().getPath();
        // Both sizes come from FileUtil for the same data path, so their difference is the used
        // space.
        return FileUtil.getPartitionSize(data, FileUtil.PARTITION_TOTAL_SIZE)
                - FileUtil.getPartitionSize(data, FileUtil.PARTITION_FREE_SIZE);
    }

    /**
     * Seconds since the epoch.
     */
    public static long getUnixTimestamp() {
        // Integer division drops the milliseconds, e.g. 1500 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }
}
