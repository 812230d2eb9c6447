// Stand-in for Flutter's BinaryMessenger (the host, not served): messages are Java objects passed
// in process, with no codec in between.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means no handler took the message. */
        void reply(Object reply);
    }

    /** Sends a message from native code to the Dart side. */
    void send(String channel, Object message, BinaryReply callback);

    /** Registers the native handler that receives the Dart side's messages on a channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
