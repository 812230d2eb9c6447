/*
 * Lets Flutter write debug entries into the native XLogger file log over the "xlog/plugin"
 * channel. Only "logRecord" is handled: its tag and message arguments go to XLogger.d, and the
 * call answers true.
 */
package com.fenlarix.tigoenglish.parent.plugin;

import android.text.TextUtils;

import com.fenlarix.tigoenglish.parent.util.XLogger;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class XLogPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        Map<String, Object> args = call.arguments();
        try {
            if (TextUtils.equals("logRecord", method)) {
                String tag = (String) args.get("tag");
                String message = (String) args.get("message");
                // A null tag becomes "Flutter" and a null message becomes an empty string. If
                // XLogger is not initialized, nothing is written, but the reply is still true.
                XLogger.d(tag == null ? "Flutter" : tag,message == null ? "": message);
                result.success(true);
            }
        }catch (Exception e) {
            // Reached when an argument is not a String or the arguments are absent; the exception
            // message is returned under the error code "EXCEPTION".
            result.error("EXCEPTION", e.getMessage(), null);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "xlog/plugin").setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

    }
}
