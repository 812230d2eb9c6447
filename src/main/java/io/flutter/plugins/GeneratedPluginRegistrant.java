package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/** The app's generated plugin registrant: adds the plugins that come as Flutter packages. */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.galrenix.onekey_login.OnekeyLoginPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin onekey_login, com.galrenix.onekey_login.OnekeyLoginPlugin", e);
        }
    }
}
