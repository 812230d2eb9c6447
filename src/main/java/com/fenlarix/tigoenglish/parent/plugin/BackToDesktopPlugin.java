/*
 * Lets Dart send the app to the background over a method channel. The answer comes from whichever
 * activity the plugin holds when the call arrives, and the activity-lifecycle callbacks set and
 * clear that activity.
 */
package com.fenlarix.tigoenglish.parent.plugin;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * "backToDesktop" on "backToDesktop/plugin" moves the app's task to the back, as the home key
 * does, and answers whether it moved.
 */
public class BackToDesktopPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Set on attach and reattach, and cleared on both kinds of detach. While it is null, calls
     * answer false instead of failing.
     */
    private Activity activity;

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("backToDesktop".equals(call.method)) {
            // moveTaskToBack(true) moves the whole task even when this activity is not its root.
            // Its boolean is the answer, which is false when the task did not move or no activity
            // is attached.
            result.success(activity != null && activity.moveTaskToBack(true));
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // One channel is registered per engine, and Dart must use this same channel name to reach
        // it.
        new MethodChannel(binding.getBinaryMessenger(), "backToDesktop/plugin").setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Cleared during a configuration change so no call reaches the activity being recreated;
        // reattach supplies the new one.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }
}
