/*
 * Gives each client a blocking API over one TCP connection. Every client shares one background
 * thread, which runs a Looper whose Handler owns connection state, and one single-thread Netty
 * event loop that carries the sockets. Callers post work to that handler and wait on futures for
 * the outcome. connect must succeed first, because send and sendAsync throw ConnectException while
 * disconnected. Subclasses supply the channel pipeline, which must include the Session under the
 * name "session", and they supply the request ids.
 */
package io.renvaza.rpc;

import io.renvaza.os.Future;
import io.renvaza.os.Handler;
import io.renvaza.os.Looper;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Client extends Endpoint {

    /**
     * Connect timeout in milliseconds, applied through the channel's connect-timeout option. The
     * access timeout below is the default per-request timeout handed to Session.send.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_ACCESS_TIMEOUT = 10000;

    /**
     * After construction, mState is written only inside tasks run on the shared handler thread. It
     * is read from any thread through the volatile field for quick checks.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Set by the client thread once its Handler exists. connect reads the handler from here and
     * installs it as this endpoint's handler.
     */
    private static Future<Handler> sHandler;

    private static final EventLoopGroup sEventLoopGroup;

    static {
        sHandler = new Future<>();
        // The single thread prepares a Looper, publishes a Handler bound to it, then loops,
        // handling posted tasks and session-destroyed messages for every client.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            Thread.currentThread().setName("renvaza-rpc-client");
            Looper.prepare();
            sHandler.set(new Handler() {
                @Override
                public void handleMessage(io.renvaza.os.Message msg) {
                    switch (msg.mType) {
                        case Session.MSG_SESSION_DESTROYED:
                            // mArg carries the session that Session.exceptionCaught or
                            // channelInactive reported.
                            Session session = (Session) msg.mArg;
                            Client client = (Client) session.getEndpoint();
                            // A destroyed session closes its own client on the thread that owns
                            // client state, only while it is still the client's session. Netty
                            // may report the same session twice, or after the client reconnected.
                            if (session == client.mSession) {
                                client.doClose();
                            }
                            break;
                    }
                }
            });
            Looper.loop();
        });

        // One NIO thread does the socket I/O for every client's channel.
        sEventLoopGroup = new NioEventLoopGroup(1);
    }

    private final String mServerHost;
    private final int mServerPort;
    private Session mSession;
    /**
     * Futures of the callers waiting on an in-progress connect. They are completed with null on
     * success or with a ConnectException on failure, then cleared. Touched only on the handler
     * thread.
     */
    private final List<Future<Throwable>> mConnectFutures = new ArrayList<>();
    private volatile int mState;

    /**
     * Called on the handler thread just before each request is sent. Ids must differ among
     * requests still awaiting a response, because Session keys pending requests by id.
     */
    protected abstract Object nextRequestId();

    /**
     * Must add the Session to the pipeline under the name "session", since connect looks it up
     * there.
     */
    protected abstract void initChannel(final SocketChannel channel) throws Exception;

    public Client(String serverHost, int serverPort) {
        this.mServerHost = serverHost;
        this.mServerPort = serverPort;
        mState = STATE_DISCONNECTED;
    }

    public final boolean isConnected() {
        if (mState == STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    public final String getServerHost() {
        return mServerHost;
    }

    public final int getServerPort() {
        return mServerPort;
    }

    public void connect() throws Throwable {
        connect(DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * The caller whose task sees DISCONNECTED performs the Netty connect itself. Callers arriving
     * while CONNECTING only register a future and wait for that attempt's outcome, so concurrent
     * connects share one socket.
     */
    public final void connect(final int timeoutMillis) throws Throwable {
        if (isConnected()) {
            return;
        }

        Future<Integer> stateFuture = new Future<>();
        Future<Throwable> connectFuture = new Future<>();
        setHandler(sHandler.get());
        // State is read and moved to CONNECTING on the handler thread, so two racing callers
        // cannot both start a connection.
        getHandler().post(() -> {
            switch (mState) {
                case STATE_DISCONNECTED:
                    mState = STATE_CONNECTING;
                    mConnectFutures.add(connectFuture);
                    stateFuture.set(STATE_DISCONNECTED);
                    break;
                case STATE_CONNECTING:
                    mConnectFutures.add(connectFuture);
                    stateFuture.set(mState);
                    break;
                case STATE_CONNECTED:
                    stateFuture.set(mState);
                    break;
            }
        });

        // DISCONNECTED falls through to the connect below. CONNECTING means another caller owns
        // the attempt, so this one waits on its own future.
        switch (stateFuture.get()) {
            case STATE_CONNECTING:
                Throwable error = connectFuture.get();
                if (error != null) {
                    throw error;
                }
                return;
            case STATE_CONNECTED:
                return;
        }

        Bootstrap bootstrap = new Bootstrap()
                .group(sEventLoopGroup)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(final SocketChannel channel) throws Exception {
                        Client.this.initChannel(channel);
                        // The subclass pipeline is set up first, then the timeout (10000 by
                        // default) limits how long the connect may take.
                        channel.config().setConnectTimeoutMillis(timeoutMillis);
                    }
                });

        Channel channel;
        try {
            channel = bootstrap.connect(mServerHost, mServerPort).sync().channel();

        } catch (Throwable e) {
            // On any failure, every registered waiter, this caller included, gets a new
            // ConnectException instead of the original cause. The state returns to DISCONNECTED so
            // a later connect can retry.
            getHandler().post(() -> {
                mState = STATE_DISCONNECTED;
                for (Future<Throwable> f : mConnectFutures) {
                    f.set(new ConnectException());
                }
                mConnectFutures.clear();
            });

            // This caller's own future was in the list, so this rethrows the ConnectException set
            // above.
            throw connectFuture.get();
        }

        // Null if initChannel did not register a handler named "session".
        Session session = (Session) channel.pipeline().get("session");

        // Session and state are published together on the handler thread, releasing every waiter
        // with null.
        getHandler().post(() -> {
            mSession = session;
            mState = STATE_CONNECTED;
            for (Future<Throwable> f : mConnectFutures) {
                f.set(null);
            }
            mConnectFutures.clear();
        });

        // Waits for that task, so the client already reports connected when connect returns.
        connectFuture.get();
    }

    public final void close() {
        if (!isConnected()) {
            return;
        }

        // Closing runs on the handler thread while the caller waits. The recheck there skips a
        // client that another path closed in the meantime.
        Future<Throwable> f = new Future<>();
        getHandler().post(() -> {
            if (isConnected()) {
                doClose();
            }
            f.set(null);
        });
        f.get();
    }

    /**
     * Runs only on the handler thread. mSession is cleared before the channel's destroyed message
     * is handled, so that message's session check fails and the client is not closed a second
     * time.
     */
    private void doClose() {
        mState = STATE_DISCONNECTED;
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }

    /**
     * Fire-and-forget: the write is posted and any exception from the session is dropped. If the
     * session is gone by the time the task runs, nothing is sent.
     */
    public final void send(Notification notification) throws Throwable {
        if (!isConnected()) {
            throw new ConnectException(String.format("Lost connection to %s:%d", mServerHost, mServerPort));
        }

        getHandler().post(() -> {
            if (mSession != null) {
                try {
                    mSession.send(notification);

                } catch (Throwable e) {
                }
            }
        });
    }

    public final Object send(Request request) throws Throwable {
        return send(request, DEFAULT_ACCESS_TIMEOUT);
    }

    /**
     * startSending runs on the caller before the task is posted, then the caller reads
     * getResponse. The response arrives through setResponse, either from this task on failure or
     * from Session on a result, an error or a timeout.
     */
    public final Object send(Request request, int timeout) throws Throwable {
        if (!isConnected()) {
            throw new ConnectException();
        }

        request.startSending();
        getHandler().post(() -> {
            if (mSession != null) {
                request.setRequestId(nextRequestId());
                try {
                    mSession.send(request, timeout);
                } catch (Throwable e) {
                    request.setResponse(e);
                }
            } else {
                request.setResponse(new ConnectException());
            }
        });
        return request.getResponse();
    }

    public final void sendAsync(Request request) throws Throwable {
        sendAsync(request, DEFAULT_ACCESS_TIMEOUT);
    }

    /**
     * Like send, but outcomes reach the request through postResponse. Requests whose canBeAsync is
     * false are refused with UnsupportedOperationException before anything is posted.
     */
    public final void sendAsync(Request request, int timeout) throws Throwable {
        if (!isConnected()) {
            throw new ConnectException();
        }

        if (!request.canBeAsync()) {
            throw new UnsupportedOperationException();
        }

        getHandler().post(() -> {
            if (mSession != null) {
                request.setRequestId(nextRequestId());
                try {
                    mSession.send(request, timeout);
                } catch (Throwable e) {
                    request.postResponse(e);
                }
            } else {
                request.postResponse(new ConnectException());
            }
        });
    }
}
