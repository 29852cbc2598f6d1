/*
 * Sits in each Netty channel pipeline and links raw transport objects to typed messages for one
 * peer. Incoming objects are decoded on the Netty thread, released, and handed to the endpoint's
 * Handler. There, Results and Errors are matched by request id to pending Requests, and other
 * messages go to the endpoint's MessageHandler for their type. Outgoing requests are registered by
 * id with a timeout task on the same Handler, so in the Client paths the pending map, replies and
 * timeouts all run on that handler's thread. Channel loss or an exception reports the session as
 * destroyed to that Handler.
 */
package io.renvaza.rpc;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Session extends ChannelDuplexHandler {

    private static final Logger log = LoggerFactory.getLogger(Session.class);

    private static final boolean DEBUG = false;

    private static final int DEFAULT_ACCESS_TIMEOUT = 10000;

    /* package */
    static final int MSG_SESSION_DESTROYED = 1;

    protected final Endpoint mEndpoint;

    protected final Channel mChannel;

    protected final MessageEncoder mMessageEncoder;

    protected final MessageDecoder mMessageDecoder;

    private String mSessionId;
    private String mRemoteHost;
    private int mRemotePort;

    /* package */
    final Endpoint getEndpoint() {
        return mEndpoint;
    }

    public final String getSessionId() {
        return mSessionId;
    }

    public final String getRemoteHost() {
        return mRemoteHost;
    }

    public final int getRemotePort() {
        return mRemotePort;
    }

    /**
     * Requests awaiting a reply, keyed by request id. An entry leaves on its result, error or
     * timeout, whichever comes first. A second request with the same id replaces the first.
     */
    private final Map<Object, Request> mSentRequests = new HashMap<>();

    Session(Endpoint endpoint, Channel channel, MessageEncoder messageEncoder, MessageDecoder messageDecoder) {
        this.mEndpoint = endpoint;
        this.mChannel = channel;
        this.mMessageEncoder = messageEncoder;
        this.mMessageDecoder = messageDecoder;
    }

    protected abstract String buildSessionId();

    /**
     * Waits for the channel to finish closing. If interrupted, the interrupt flag is set again and
     * the method returns early.
     */
    final void close() {
        try {
            mChannel.close().sync();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public int hashCode() {
        // Depends on mSessionId, which is set only once channelActive has run.
        return mSessionId.hashCode();
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, Throwable cause) {
        // Reports the session destroyed before closing. If the channel was active, closing also
        // fires channelInactive, which reports it again.
        mEndpoint.getHandler().sendMessage(new io.renvaza.os.Message(MSG_SESSION_DESTROYED, this));
        ctx.close();
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) {
        mEndpoint.getHandler().sendMessage(new io.renvaza.os.Message(MSG_SESSION_DESTROYED, this));
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) {
        // The remote address has the form "/host:port", or "name/host:port" when it was resolved
        // from a name
        String remoteAddress = mChannel.remoteAddress().toString();
        int indexOfColon = remoteAddress.lastIndexOf(":");
        mRemoteHost = remoteAddress.substring(remoteAddress.indexOf("/") + 1, indexOfColon);
        mRemotePort = Integer.parseInt(remoteAddress.substring(indexOfColon + 1));

        // Built after host and port are known, because ClientSession's id is made from them.
        mSessionId = buildSessionId();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) {
        Message message;
        try {
            // A message that fails to decode is dropped without a reply. The transport object is
            // released either way, so decode must not keep it.
            message = mMessageDecoder.decode(msg);
        } catch (Throwable e) {
            return;
        } finally {
            ReferenceCountUtil.release(msg);
        }

        mEndpoint.getHandler().post(() -> {
            // Error is tested before Result because both are Responses, so a message implementing
            // both is treated as an Error.
            if (message instanceof Error) {
                handleError((Error) message);
            } else if (message instanceof Result) {
                handleResult((Result) message);
            } else {
                handleMessage(message);
            }
        });
    }

    private void handleError(Error error) {
        // Unknown ids, including requests that already timed out, are ignored.
        Request request = mSentRequests.remove(error.getRequestId());
        if (request == null) {
            return;
        }

        // Cancels the pending timeout so a TimeoutException cannot follow the error.
        mEndpoint.getHandler().removeCallbacks(request.getTimeoutHandler());

        Throwable cause;
        try {
            // A failure while decoding becomes the cause delivered to the request.
            cause = request.decodeError(error);
        } catch (Throwable e) {
            cause = e;
        }
        // Async requests get postResponse and blocking ones get setResponse; results and timeouts
        // use the same split.
        if (request.isAsync()) {
            request.postResponse(cause);
        } else {
            request.setResponse(cause);
        }
    }

    private void handleResult(Result result) {
        Request request = mSentRequests.remove(result.getRequestId());
        if (request == null) {
            return;
        }

        mEndpoint.getHandler().removeCallbacks(request.getTimeoutHandler());

        try {
            // If decodeResult throws, the request receives that exception instead of a value.
            Object o = request.decodeResult(result);
            if (request.isAsync()) {
                request.postResponse(o);
            } else {
                request.setResponse(o);
            }
        } catch (Throwable e) {
            if (request.isAsync()) {
                request.postResponse(e);
            } else {
                request.setResponse(e);
            }
        }
    }

    private void handleMessage(Message message) {
        // Messages with no registered handler for their type are dropped.
        MessageHandler handler = mEndpoint.getMessageHandler(message.getType());
        if (handler != null) {
            handler.handleMessage(this, message);
        }
    }

    public void send(Message message) {
        Object encodedMessage = mMessageEncoder.encode(message);
        mChannel.writeAndFlush(encodedMessage);
    }

    /**
     * The listener runs when the write completes, whether it succeeded or failed.
     */
    public void send(Message message, CompleteListener listener) {
        Object encodedMessage = mMessageEncoder.encode(message);
        mChannel.writeAndFlush(encodedMessage)
                .addListener(future -> {
                    listener.onComplete();
                });
    }

    /**
     * Sends a request to the other side. The response will be notified via the request object itself.
     *
     * @param request The request.
     * @throws RpcException if the request has no request id
     */
    final void send(Request request) throws RpcException {
        send(request, DEFAULT_ACCESS_TIMEOUT);
    }

    /* package */
    final void send(Request request, long timeout) throws RpcException {
        // A null id fails before anything is encoded or registered.
        final Object requestId = request.getRequestId();
        if (requestId == null) {
            throw new MissingRequestIdException();
        }

        // Encoding comes before registration, so an encode failure leaves no pending entry and no
        // timer.
        Object encodedMessage = mMessageEncoder.encode(request);
        mSentRequests.put(requestId, request);

        // Fires after the timeout unless a result or error removed the entry first. Finding no
        // entry means the reply already arrived.
        final Runnable timeoutHandler = () -> {
            Request req = mSentRequests.remove(requestId);
            if (req != null) {
                if (req.isAsync()) {
                    req.postResponse(new TimeoutException());
                } else {
                    req.setResponse(new TimeoutException());
                }
            }
        };

        // Stored on the request so handleResult and handleError can cancel this exact runnable.
        request.setTimeoutHandler(timeoutHandler);
        mEndpoint.getHandler().postDelayed(timeoutHandler, timeout);
        // The timer is armed before the write, so even a write that fails ends in a
        // TimeoutException.
        mChannel.writeAndFlush(encodedMessage);
    }

    @Override
    public String toString() {
        return String.format("{Session '%s' <--> %s:%d}", getSessionId(), getRemoteHost(), getRemotePort());
    }

}
