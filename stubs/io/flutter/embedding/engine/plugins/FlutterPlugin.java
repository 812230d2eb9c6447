// Stand-in for Flutter's FlutterPlugin (the host, not served).
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * This stub has only the one-argument lookup, unlike Flutter's FlutterAssets, which also
     * resolves names by package and by subpath.
     */
    interface FlutterAssets {
        String getAssetFilePathByName(String assetFileName);
    }

    class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        /** Flutter's assets lie in the APK's assets under flutter_assets/. */
        public FlutterAssets getFlutterAssets() {
            return name -> "flutter_assets/" + name;
        }
    }
}
