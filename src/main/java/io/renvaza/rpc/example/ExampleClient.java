/*
 * Client for the example protocol that numbers its requests and builds each connection's pipeline
 * with the example codec and a ClientSession.
 */
package io.renvaza.rpc.example;

import io.netty.channel.socket.SocketChannel;
import io.renvaza.rpc.Client;
import io.renvaza.rpc.ClientSession;

/**
 * Numbers its requests 1, 2, 3 and so on.
 */
public class ExampleClient extends Client {

    private int mLastRequestId;

    public ExampleClient(String serverHost, int serverPort) {
        super(serverHost, serverPort);
    }

    @Override
    protected Object nextRequestId() {
        // Pre-increment makes the first id 1, then 2, 3 and so on.
        return ++mLastRequestId;
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        ExampleProtocol.initChannel(channel, this, new ClientSession(this, channel,
                new ExampleProtocol.Encoder(this), new ExampleProtocol.Decoder(this)) {
        });
    }

}
