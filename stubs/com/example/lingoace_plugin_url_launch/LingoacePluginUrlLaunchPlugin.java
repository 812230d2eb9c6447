// Stand-in for the app maker's URL-launch plugin (not served): a singleton plugin that hands the
// link the app was opened with to Dart, invokeMethod "onMessageOpenedApp" on its channel.
package com.example.lingoace_plugin_url_launch;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class LingoacePluginUrlLaunchPlugin implements FlutterPlugin {
    private static final LingoacePluginUrlLaunchPlugin instance = new LingoacePluginUrlLaunchPlugin();
    private MethodChannel channel;

    public static LingoacePluginUrlLaunchPlugin getInstance() {
        return instance;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "lingoace_plugin_url_launch");
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel = null;
    }

    /** The message ("url", and "callbackUrl" for a push) goes to Dart once the engine is attached. */
    public void onMessageOpenedApp(Map<String, Object> message) {
        if (channel != null) {
            channel.invokeMethod("onMessageOpenedApp", message);
        }
    }
}
