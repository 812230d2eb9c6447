/*
 * Turns two Flutter calls into RoomClient SDK calls: one opens a live classroom with patrol
 * credentials, the other opens a recorded playback. Each helper builds a parameter map from fixed
 * values plus fields copied from the Flutter arguments, then passes it to RoomClient together with
 * the stored Activity. The Flutter reply is success(null), sent as soon as the helper returns.
 */
package com.fenlarix.tigoenglish.parent.plugin;

import android.app.Activity;
import android.widget.Toast;

import com.zalnotra.room.RoomClient;
import com.zalnotra.tools.FunctionSetManage;
import com.fenlarix.tigoenglish.parent.R;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridges "tkcloud.lorlavio.com/channel" to the RoomClient SDK. Methods other than the two handled
 * below get notImplemented.
 */
public class TalkCloudPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Because this field is static, constructing any new instance replaces the Activity that every
     * instance uses.
     */
    private static Activity mActivity;

    public TalkCloudPlugin(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Both helpers read keys from this map, and any key the caller leaves out puts null into
        // the SDK map.
        Map<String, Object> params = call.arguments();
        if (call.method.equals("patrolClassRoom")) {
            patrolClassRoom(params);
            result.success(null);
        } else if (call.method.equals("joinPlayBackRoom")) {
            jumpPlayBackRoom(params);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * 进入直播教室
     */
    private void patrolClassRoom(Map<String, Object> params) {

        // 提示正在进入
        Toast.makeText(mActivity, "正在载入直播画面，请稍候", Toast.LENGTH_LONG).show();
        //默认参数  host、端口、教室ID
        Map<String, Object> map = new HashMap<>();
        // Host and port 443 are fixed here. serial, nickname and userid come from the Flutter keys
        // tkClassId, username and userId.
        map.put("host", "global.talk-cloud.net");
        map.put("port", 443);
        map.put("serial", params.get("tkClassId"));
        map.put("clientType", 2);
        map.put("nickname", params.get("username"));
        map.put("userrole", 4);
        map.put("userid", params.get("userId"));
        map.put("password", "patrol");

        // norecord is passed through as received, including null when it is absent.
        map.put("norecord", params.get("norecord"));
        // 设置APP显示的名称
        FunctionSetManage.getInstance().setAppName(R.string.app_name);
        // 设置APP显示的logo图标
        FunctionSetManage.getInstance().setAppLogo(R.mipmap.ic_launcher);

        // The app name and logo are set on FunctionSetManage before joinRoom is called.
        RoomClient.getInstance().joinRoom(mActivity, map);
    }

    /**
     * 观看直播回放
     */
    private void jumpPlayBackRoom(Map<String, Object> params) {
        //参数配置
        Map<String, Object> map = new HashMap<>();
        // Playback reuses the same host. It takes path and recordTitle from the caller and sets no
        // port, role or password.
        map.put("host", "global.talk-cloud.net");
        map.put("path", params.get("path"));
        map.put("serial", params.get("tkClassId"));
        map.put("userid", params.get("userId"));
        map.put("recordtitle", params.get("recordTitle"));
        RoomClient.getInstance().joinPlayBackRoom(mActivity, map);
    }


    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Unlike DeviceInfoPlugin, this registers the current instance itself as the handler.
        new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "tkcloud.lorlavio.com/channel")
                .setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }
}
