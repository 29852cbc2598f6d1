/*
 * Defines the example's line-based wire format and the message types carried on it. initChannel
 * installs line framing, UTF-8 string codecs and the session. Encoder turns an ExampleMessage into
 * one tab-separated line, and Decoder splits a line back into the matching subclass for the
 * handlers built by handler. ExampleRequest also carries the client-side state of one call: a
 * Future for a blocking send or a listener for an asynchronous one, plus the timeout handler it is
 * given.
 */
package io.renvaza.rpc.example;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.renvaza.os.Future;
import io.renvaza.rpc.Client;
import io.renvaza.rpc.Endpoint;
import io.renvaza.rpc.Error;
import io.renvaza.rpc.Message;
import io.renvaza.rpc.MessageDecoder;
import io.renvaza.rpc.MessageEncoder;
import io.renvaza.rpc.MessageHandler;
import io.renvaza.rpc.Notification;
import io.renvaza.rpc.Request;
import io.renvaza.rpc.ResponseListener;
import io.renvaza.rpc.Result;
import io.renvaza.rpc.RpcException;
import io.renvaza.rpc.Session;
import io.renvaza.rpc.TooShortFrameException;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

/**
 * The example's messages and their wire form: one line each, "type TAB request id TAB code TAB
 * text". A notification has no request id, and only an error has a code other than 0.
 */
public final class ExampleProtocol {

    public static final String NOTIFICATION = "notification";
    public static final String REQUEST = "request";
    public static final String RESULT = "result";
    public static final String ERROR = "error";

    private ExampleProtocol() {
    }

    /**
     * Lines up to the endpoint's frame length limit, as strings, then the session under the name
     * "session".
     */
    static void initChannel(SocketChannel channel, Endpoint endpoint, Session session) {
        // Order matters: inbound bytes are cut into lines before being decoded to strings. The
        // encoder sits before the session, so the strings the session writes are turned into
        // bytes. The session gets a name so it can be looked up in the pipeline.
        channel.pipeline()
                .addLast(new LineBasedFrameDecoder(endpoint.getMaxFrameLength()))
                .addLast(new StringDecoder(StandardCharsets.UTF_8))
                .addLast(new StringEncoder(StandardCharsets.UTF_8))
                .addLast("session", session);
    }

    /**
     * A MessageHandler for messages of the given type.
     */
    public static <M extends Message> MessageHandler<String, M> handler(String type, BiConsumer<Session, M> handle) {
        // getMessageType reports the type string this handler is for; the message reaches handle
        // as M, which relies on the decoder building the class that matches that type.
        return new MessageHandler<>() {
            @Override
            public String getMessageType() {
                return type;
            }

            @Override
            public void handleMessage(Session session, M msg) {
                handle.accept(session, msg);
            }
        };
    }

    public abstract static class ExampleMessage implements Message {

        private final String mType;
        /**
         * Protected and mutable so ExampleRequest.setRequestId can fill it in after construction;
         * null means no id, which the encoder writes as an empty field.
         */
        protected Integer mRequestId;
        private final int mCode;
        private final String mText;

        ExampleMessage(String type, Integer requestId, int code, String text) {
            this.mType = type;
            this.mRequestId = requestId;
            this.mCode = code;
            this.mText = text;
        }

        @Override
        public Object getType() {
            return mType;
        }

        public Integer getRequestId() {
            return mRequestId;
        }

        public int getCode() {
            return mCode;
        }

        public String getText() {
            return mText;
        }

    }

    public static class ExampleNotification extends ExampleMessage implements Notification {

        public ExampleNotification(String text) {
            // A notification never carries a request id, and its code is 0.
            super(NOTIFICATION, null, 0, text);
        }

    }

    public static class ExampleResult extends ExampleMessage implements Result<Integer> {

        public ExampleResult(Integer requestId, String text) {
            super(RESULT, requestId, 0, text);
        }

    }

    public static class ExampleError extends ExampleMessage implements Error<Integer> {

        public ExampleError(Integer requestId, int code, String message) {
            // The error text is stored as the message text, so getMessage and getText return the
            // same string.
            super(ERROR, requestId, code, message);
        }

        @Override
        public String getMessage() {
            return getText();
        }

    }

    /**
     * Sent with send or sendAsync. A synchronous send blocks on the Future that startSending
     * makes; an asynchronous one has no Future and hands its outcome to the listener.
     */
    public static class ExampleRequest extends ExampleMessage
            implements Request<Integer, String, ExampleResult, ExampleError, Client> {

        private Runnable mTimeoutHandler;
        private ResponseListener<String> mListener;
        /**
         * Doubles as the mode flag: startSending creates it for a blocking send and sendAsync
         * clears it, so isAsync is true exactly when it is null.
         */
        private Future<Object> mResponse;

        public ExampleRequest(String text) {
            this(null, text);
        }

        ExampleRequest(Integer requestId, String text) {
            super(REQUEST, requestId, 0, text);
        }

        @Override
        public void setRequestId(Integer requestId) {
            mRequestId = requestId;
        }

        @Override
        public Runnable getTimeoutHandler() {
            return mTimeoutHandler;
        }

        @Override
        public void setTimeoutHandler(Runnable timeoutHandler) {
            mTimeoutHandler = timeoutHandler;
        }

        @Override
        public boolean canBeAsync() {
            // An asynchronous send needs a listener to deliver its outcome, so a request with none
            // reports that it cannot be async.
            return mListener != null;
        }

        @Override
        public boolean isAsync() {
            // Also true before any send, since mResponse starts out null.
            return mResponse == null;
        }

        @Override
        public String send(Client client) throws Throwable {
            return (String) client.send(this);
        }

        @Override
        public String send(Client client, int timeout) throws Throwable {
            return (String) client.send(this, timeout);
        }

        @Override
        public void startSending() {
            // A new Future for each send, so getResponse waits for the outcome of this send only.
            mResponse = new Future<>();
        }

        @Override
        public String getResponse() throws Throwable {
            // Waits with no time limit of its own; an outcome that is a Throwable, such as a
            // decoded error, is rethrown instead of returned.
            Object response = mResponse.get();
            if (response instanceof Throwable) {
                throw (Throwable) response;
            }
            return (String) response;
        }

        @Override
        public void setResponse(Object response) {
            mResponse.set(response);
        }

        @Override
        public void sendAsync(Client client) throws Throwable {
            // Clearing the Future puts the request in async mode before the client sees it, even
            // if it was sent synchronously earlier.
            mResponse = null;
            client.sendAsync(this);
        }

        @Override
        public void sendAsync(Client client, int timeout) throws Throwable {
            mResponse = null;
            client.sendAsync(this, timeout);
        }

        @Override
        public void postResponse(Object response) {
            // The outcome arrives as one Object: a Throwable goes to onFailure, and anything else
            // is cast to the result string.
            if (response instanceof Throwable) {
                mListener.onFailure((Throwable) response);
            } else {
                mListener.onResponse((String) response);
            }
        }

        @Override
        public void setResponseListener(ResponseListener<String> listener) {
            mListener = listener;
        }

        @Override
        public String decodeResult(ExampleResult raw) {
            return raw.getText();
        }

        @Override
        public Throwable decodeError(ExampleError raw) {
            // Example: code 400 with text "empty text" becomes the message "error 400: empty
            // text".
            return new RpcException("error " + raw.getCode() + ": " + raw.getMessage());
        }

    }

    public static class Encoder extends MessageEncoder {

        public Encoder(Endpoint endpoint) {
            super(endpoint);
        }

        @Override
        public Object encode(Message msg) {
            ExampleMessage m = (ExampleMessage) msg;
            // A null id becomes an empty field, so a notification with text hi encodes as
            // notification, an empty field, 0 and hi, joined by tabs.
            String requestId = (m.getRequestId() == null) ? "" : m.getRequestId().toString();
            // The text must not contain a newline, since the newline ends the frame; tabs in the
            // text do no harm, because the decoder keeps everything after the third tab as the
            // text.
            return m.getType() + "\t" + requestId + "\t" + m.getCode() + "\t" + m.getText() + "\n";
        }

    }

    /**
     * Throws on a line that lacks its fields, has a bad number or an unknown type.
     */
    public static class Decoder extends MessageDecoder {

        public Decoder(Endpoint endpoint) {
            super(endpoint);
        }

        @Override
        public Message decode(Object msg) throws Throwable {
            // The limit of 4 keeps any further tabs inside the text: request, 7, 0 and "a TAB b"
            // gives the text "a TAB b".
            String[] fields = ((String) msg).split("\t", 4);
            if (fields.length < 4) {
                // A line such as "too short" has no tab, so it splits into a single field and is
                // rejected here.
                throw new TooShortFrameException();
            }
            // An empty id field means no id; a non-numeric id such as "not a number" throws
            // NumberFormatException.
            Integer requestId = fields[1].isEmpty() ? null : Integer.valueOf(fields[1]);
            // The code is parsed for every type, so a bad code rejects the line even for the types
            // that ignore it.
            int code = Integer.parseInt(fields[2]);
            switch (fields[0]) {
                case NOTIFICATION:
                    // A notification drops any id the line carried.
                    return new ExampleNotification(fields[3]);
                case REQUEST:
                    return new ExampleRequest(requestId, fields[3]);
                case RESULT:
                    return new ExampleResult(requestId, fields[3]);
                case ERROR:
                    return new ExampleError(requestId, code, fields[3]);
                default:
                    throw new IllegalArgumentException("Unknown message type " + fields[0]);
            }
        }

    }

}
