/*
 * Hosts the Flutter UI, registers native plugins on its engine, and forwards launch links to the
 * URL-launch plugin singleton. A cold start schedules handleRoute, which uses push extras on the
 * intent if present and otherwise falls back to the intent's data URI. A warm start through
 * onNewIntent routes the URI at once, unless the delayed routing is still pending, which
 * routePending tracks. Permission results switch room video or audio on and then let the room
 * client finish joining. The logger is flushed at pause, stop and destroy.
 */
package com.fenlarix.tigoenglish.parent;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zalnotra.room.RoomClient;
import com.example.lingoace_plugin_url_launch.LingoacePluginUrlLaunchPlugin;
import com.fenlarix.tigoenglish.parent.plugin.BackToDesktopPlugin;
import com.fenlarix.tigoenglish.parent.plugin.DeviceInfoPlugin;
import com.fenlarix.tigoenglish.parent.plugin.FilePickerPlugin;
import com.fenlarix.tigoenglish.parent.plugin.TalkCloudPlugin;
import com.fenlarix.tigoenglish.parent.plugin.XLogPlugin;
import com.fenlarix.tigoenglish.parent.util.XLogger;
import com.talkcloud.room.TKRoomManager;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterFragmentActivity {

    /**
     * Extras key carrying the push target URL, checked first by handleRoute.
     */
    private static final String NOTIFICATION_KEY = "intentUrl";
    /**
     * Extras key whose value is sent as callbackUrl; a missing key yields null in the message.
     */
    private static final String NOTIFICATION_CALLBACK_KEY = "callbackUrl";
    private static final String PAGE_COIN = "coin";
    private static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";
    /**
     * True from the moment onCreate schedules handleRoute until handleRoute starts. While it is
     * set, onNewIntent only stores the intent.
     */
    private boolean routePending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routing runs 3000 ms later on the main thread and reads getIntent() at that moment; a URI
        // delivered through onNewIntent within the delay is left to it. A recreated activity has
        // routed its intent already.
        if (savedInstanceState == null) {
            routePending = true;
            new Handler().postDelayed(this::handleRoute, 3000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushed here and again at stop and destroy, so log lines buffered while the activity was
        // visible are written even if a later step never runs.
        XLogger.flush();
    }

    @Override
    protected void onStop() {
        super.onStop();
        XLogger.flush();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XLogger.flush();
    }

    /**
     * 暖启动
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() in schemaJumpLogic, or in a still-pending
        // handleRoute, reads this new URI rather than the launch intent.
        setIntent(intent);
        // Skipping here prevents routing twice: the pending handleRoute will read the intent just
        // stored.
        if (!routePending) {
            schemaJumpLogic();
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // TalkCloudPlugin and DeviceInfoPlugin receive this activity. The URL-launch plugin is the
        // shared instance that handleRoute and schemaJumpLogic later send messages to.
        flutterEngine.getPlugins().add(new TalkCloudPlugin(this));
        flutterEngine.getPlugins().add(new DeviceInfoPlugin(this));
        flutterEngine.getPlugins().add(new BackToDesktopPlugin());
        flutterEngine.getPlugins().add(LingoacePluginUrlLaunchPlugin.getInstance());
        flutterEngine.getPlugins().add(new FilePickerPlugin());
        flutterEngine.getPlugins().add(new XLogPlugin());
    }

    /**
     * 启动时的路由
     */
    private void handleRoute() {
        // Cleared before anything else, so any intent arriving after this point is routed directly
        // by onNewIntent.
        routePending = false;
        Bundle bundle = getIntent().getExtras();
        // 推送跳转
        if (bundle != null && bundle.containsKey(NOTIFICATION_KEY)) {
            String url = bundle.getString(NOTIFICATION_KEY);
            Map<String, Object> message = new HashMap<>();
            message.put("url", url);
            message.put("callbackUrl", bundle.getString(NOTIFICATION_CALLBACK_KEY));
            LingoacePluginUrlLaunchPlugin.getInstance().onMessageOpenedApp(message);
        } else {
            schemaJumpLogic();
        }
    }

    /**
     * 将 Intent 中的 Uri 交给 Flutter 端处理
     */
    private void schemaJumpLogic() {
        Intent intent = getIntent();
        // Sends nothing unless the intent exists and its data URI is non-null with a non-empty
        // string form.
        if (intent != null && intent.getData() != null && !TextUtils.isEmpty(intent.getData().toString())) {
            Uri data = intent.getData();
            Map<String, Object> map = new HashMap<>();
            map.put("url", data.toString());
            LingoacePluginUrlLaunchPlugin.getInstance().onMessageOpenedApp(map);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grants switch video or audio on; a denial leaves the current flag unchanged. The join
        // check after the loop runs for every requestCode, even with an empty array.
        for (int i = 0; i < permissions.length; i++) {
            // permissions[i] and grantResults[i] describe the same request, so one index walks
            // both arrays.
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    TKRoomManager.getInstance().getMySelf().setHasVideo(true);
                }
            } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    TKRoomManager.getInstance().getMySelf().setHasAudio(true);
                }
            }
        }
        // Called after the flags are updated, so the room client sees every grant from this
        // result.
        RoomClient.getInstance().checkPermissionsFinishJoinRoom(this);
    }
}
