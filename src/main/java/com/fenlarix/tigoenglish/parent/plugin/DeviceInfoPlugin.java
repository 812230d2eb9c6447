/*
 * Answers Flutter calls on the "deviceInfo/plugin" channel with facts about the device: network
 * type, form factor, SIM operator name, time-zone ID, whether a given package is installed, and a
 * device identifier. Each handled method replies with a map holding the single key "res", filled
 * from NetworkUtils, PhoneUtils, PlatformUtil or TimeZone. The Activity given to the constructor
 * is the context handed to PlatformUtil and PhoneUtils. onAttachedToEngine registers a fresh
 * instance that shares that Activity, not this object.
 */
package com.fenlarix.tigoenglish.parent.plugin;

import android.app.Activity;
import android.text.TextUtils;

import com.fenlarix.tigoenglish.parent.util.NetworkUtils;
import com.fenlarix.tigoenglish.parent.util.PhoneUtils;
import com.fenlarix.tigoenglish.parent.util.PlatformUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class DeviceInfoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private Activity activity;

    public DeviceInfoPlugin(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only isClientInstalled reads these arguments; the other methods ignore them.
        Map<Object, Object> args = call.arguments();

        if (TextUtils.equals(call.method, "networkType")) {
            // Stays "UNKNOW" for any NetworkType the switch below does not list.
            String networkType = "UNKNOW";

            NetworkUtils.NetworkType type = NetworkUtils.getNetworkType();

            switch (type) {
                case NETWORK_2G:
                    networkType = "WWAN2G";
                    break;
                case NETWORK_3G:
                    networkType = "WWAN3G";
                    break;
                case NETWORK_4G:
                    networkType = "WWAN4G";
                    break;
                case NETWORK_5G:
                    networkType = "WWAN5G";
                    break;
                case NETWORK_WIFI:
                    networkType = "WIFI";
                    break;
            }

            HashMap<String, Object> res = new HashMap<>();
            res.put("res", networkType);
            result.success(res);
        } else if (TextUtils.equals(call.method, "deviceModel")) {
            String deviceModel;

            // The tablet check comes first, so a large-screen device with a phone radio is
            // reported as "Android Pad". "Android Phone" needs a phone type other than
            // PHONE_TYPE_NONE.
            if (PhoneUtils.isTablet()) {
                deviceModel = "Android Pad";
            } else if (PhoneUtils.isPhone()) {
                deviceModel = "Android Phone";
            } else {
                deviceModel = "Android Other";
            }
                HashMap<String, Object> res = new HashMap<>();
                res.put("res", deviceModel);
                result.success(res);
        } else if (TextUtils.equals(call.method, "telecomOperators")) {

            HashMap<String, Object> res = new HashMap<>();
            res.put("res", PhoneUtils.getSimOperatorName());
            result.success(res);

        } else if (TextUtils.equals(call.method, "timeZoneName")) {

            TimeZone timeZone = TimeZone.getDefault();
            String timeZoneId = timeZone.getID();

            HashMap<String, Object> res = new HashMap<>();
            res.put("res", timeZoneId);
            result.success(res);

        } else if (TextUtils.equals(call.method, "isClientInstalled")) {


            // String.valueOf turns a missing key into the text "null", which is then looked up as
            // a package name.
            String packageName = String.valueOf(args.get("packageName"));

            boolean installed = PlatformUtil.isClientInstalled(activity, packageName);

            HashMap<String, Object> res = new HashMap<>();
            res.put("res", installed);
            result.success(res);

        } else if (TextUtils.equals(call.method, "deviceId")) {
            // This is ANDROID_ID when it is usable; otherwise it is a UUID stored by PhoneUtils.
            String deviceId = PhoneUtils.getDeviceId(activity);

            HashMap<String, Object> res = new HashMap<>();
            res.put("res", deviceId);
            result.success(res);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The handler is a new DeviceInfoPlugin built with the same Activity, so the only state it
        // shares with this instance is that Activity.
        new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "deviceInfo/plugin")
                .setMethodCallHandler(new DeviceInfoPlugin(activity));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }
}
