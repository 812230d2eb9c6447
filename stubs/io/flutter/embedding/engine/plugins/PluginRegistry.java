// Stand-in for Flutter's engine PluginRegistry (the host, not served).
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
