/*
 * Example server that registers one handler per message type. A request is answered on the same
 * session, either with its text upper-cased or with error 400 when the text is empty, and the
 * reply carries the request's id so the client can match it. A notification is printed together
 * with its session. initChannel installs the example codec with a new ServerSession for each
 * connection, and onSessionDestroyed logs each session that ends.
 */
package io.renvaza.rpc.example;

import io.netty.channel.socket.SocketChannel;
import io.renvaza.rpc.Server;
import io.renvaza.rpc.ServerConfig;
import io.renvaza.rpc.ServerSession;
import io.renvaza.rpc.Session;
import io.renvaza.rpc.example.ExampleProtocol.ExampleError;
import io.renvaza.rpc.example.ExampleProtocol.ExampleNotification;
import io.renvaza.rpc.example.ExampleProtocol.ExampleRequest;
import io.renvaza.rpc.example.ExampleProtocol.ExampleResult;

/**
 * Answers each request with its text upper-cased, or with an error when the text is empty, and
 * prints each notification.
 */
public class ExampleServer extends Server {

    public ExampleServer(ServerConfig config) {
        super(config);
        addMessageHandler(ExampleProtocol.handler(ExampleProtocol.REQUEST, (Session session, ExampleRequest request) -> {
            // Example: "hi" gets the result HI, and "" gets error 400 "empty text", which the
            // client's decodeError turns into "error 400: empty text".
            if (request.getText().isEmpty()) {
                session.send(new ExampleError(request.getRequestId(), 400, "empty text"));
            } else {
                session.send(new ExampleResult(request.getRequestId(), request.getText().toUpperCase()));
            }
        }));
        addMessageHandler(ExampleProtocol.handler(ExampleProtocol.NOTIFICATION, (Session session, ExampleNotification n) ->
                System.out.println("Notification from " + session + ": " + n.getText())));
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        ExampleProtocol.initChannel(channel, this, new ServerSession(this, channel,
                new ExampleProtocol.Encoder(this), new ExampleProtocol.Decoder(this)) {
        });
    }

    @Override
    protected void onSessionDestroyed(ServerSession session) {
        System.out.println("Session destroyed: " + session);
    }

}
