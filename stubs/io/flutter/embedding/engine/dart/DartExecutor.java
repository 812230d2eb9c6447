// Stand-in for Flutter's DartExecutor (the host, not served): the in-process messenger between
// the plugins and the Dart side. No Dart runs here: whoever plays the Dart side (a launcher, a
// test) receives what native code sends through setDartSide and calls the plugins through
// dispatchFromDart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {

    public interface DartSide {
        void onMessage(String channel, Object message, BinaryReply reply);
    }

    private static DartSide dartSide;
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

    /** The Dart side of every engine. */
    public static void setDartSide(DartSide side) {
        dartSide = side;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : ignored -> { };
        if (dartSide != null) {
            dartSide.onMessage(channel, message, reply);
        } else {
            reply.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from the Dart side; a channel with no handler answers null (not implemented). */
    public void dispatchFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
