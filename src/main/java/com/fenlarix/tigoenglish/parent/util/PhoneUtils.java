/*
 * Static helpers that describe the device: its screen-size class, whether it has a phone radio,
 * the SIM operator name and a lasting device identifier. isPhone and getSimOperatorName reach
 * TelephonyManager through MyApplication's context, while getDeviceId uses the context passed in.
 * getDeviceId prefers the system ANDROID_ID and otherwise falls back to a UUID kept in the
 * "datatracker" SharedPreferences.
 */
package com.fenlarix.tigoenglish.parent.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fenlarix.tigoenglish.parent.MyApplication;

import java.util.UUID;

public class PhoneUtils {
    public static boolean isTablet() {
        // Masks out the screen-size bits of the system configuration. LARGE and XLARGE count as
        // tablet; SMALL and NORMAL do not.
        return (Resources.getSystem().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 设备是否为手机
     */
    public static boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) MyApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * 获取电信运营商
     */
    public static String getSimOperatorName() {
        TelephonyManager manager = (TelephonyManager) MyApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimOperatorName();
    }

    public static String getDeviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // 忽略空值及固定的无效 ANDROID_ID
            if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
                return androidId;
            }
        } catch (Exception e) {
        }
        // Reached when ANDROID_ID is empty, matches the rejected value, or could not be read.
        return getDeviceIdFromPrefs(context);
    }

    private static String getDeviceIdFromPrefs(Context context) {
        String deviceId = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "datatracker", Context.MODE_PRIVATE);
            deviceId = prefs.getString("deviceId", null);
            // On the first call a UUID is generated and saved with apply(), so later calls return
            // the same value for as long as the app's data is kept.
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("deviceId", deviceId).apply();
            }
            return deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only reached if preferences throw; each such call then returns a different random UUID.
        return UUID.randomUUID().toString();
    }

}
