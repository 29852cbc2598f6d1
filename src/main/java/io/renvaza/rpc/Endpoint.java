/*
 * Holds the state shared by the client and server ends. This covers the Handler on which session
 * events and request work run, a maximum frame length defaulting to 1024 * 1024, and message
 * handlers keyed by type. Adding a handler whose type is already registered replaces the earlier
 * one.
 */
package io.renvaza.rpc;

import io.renvaza.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class Endpoint {

    private Handler mHandler;

    public final Handler getHandler() {
        return mHandler;
    }

    /* package */
    final void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    private int mMaxFrameLength = 1024 * 1024;

    public final int getMaxFrameLength() {
        return mMaxFrameLength;
    }

    public final void setMaxFrameLength(int maxFrameLength) {
        this.mMaxFrameLength = maxFrameLength;
    }

    private final Map<Object, MessageHandler> mMessageHandlers = new HashMap<>();

    public final MessageHandler getMessageHandler(Object type) {
        return mMessageHandlers.get(type);
    }

    public final void addMessageHandler(MessageHandler handler) {
        mMessageHandlers.put(handler.getMessageType(), handler);
    }

}
