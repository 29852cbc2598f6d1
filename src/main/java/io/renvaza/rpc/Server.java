/*
 * Runs a Netty listening socket whose accepted channels are set up by the subclass's initChannel.
 * Its endpoint Handler turns session-destroyed messages into onSessionDestroyed calls. start binds
 * either the configured port or the first free port from 49152 upward. stop shuts the I/O threads
 * down and waits for the listening channel to close.
 */
package io.renvaza.rpc;

import io.renvaza.os.Handler;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

public abstract class Server extends Endpoint {

    private final EventLoopGroup mEventLoopGroup;
    private Channel mChannel;
    /**
     * Holds the configured port, which start replaces with the port actually bound.
     */
    private int mPort;

    public final int getPort() {
        return mPort;
    }

    public Server(ServerConfig config) {
        if (config == null) {
            throw new NullPointerException("config");
        }

        mPort = config.getPort();
        // Worker count comes from the config and is at least 2 when set through setIOThreadCount.
        mEventLoopGroup = new NioEventLoopGroup(config.getIOThreadCount());
        setHandler(new Handler() {
            @Override
            public void handleMessage(io.renvaza.os.Message msg) {
                switch (msg.mType) {
                    case Session.MSG_SESSION_DESTROYED:
                        onSessionDestroyed((ServerSession) msg.mArg);
                        break;
                }
            }
        });
    }

    protected abstract void initChannel(final SocketChannel channel) throws Exception;

    /**
     * Hook for subclasses that runs on the endpoint handler's thread; it does nothing here.
     */
    protected void onSessionDestroyed(ServerSession session) {
    }

    public void start() {
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(mEventLoopGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(final SocketChannel channel)
                            throws Exception {
                        Server.this.initChannel(channel);
                    }
                });

        // With no configured port, try ports upward from 49152 until one binds
        int port = (mPort > 0) ? mPort : 49152;
        while (port < 65536) {
            try {
                // For example, with no configured port and 49152 taken, the bind fails, port
                // becomes 49153 and the loop tries again. A configured port that fails is rethrown
                // at once.
                mChannel = bootstrap.bind(port).sync().channel();
                System.out.println("Server is listening on port " + (mPort = port));
                break;

            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up without binding.
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable e) {
                if (mPort > 0) {
                    throw e;
                } else {
                    port += 1;
                }
            }
        }
    }

    public void stop() {
        // Shutting the group down closes the listening channel, which lets the wait on its close
        // future end.
        mEventLoopGroup.shutdownGracefully();
        try {
            mChannel.closeFuture().sync();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
