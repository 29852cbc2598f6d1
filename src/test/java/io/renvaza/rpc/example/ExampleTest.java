/*
 * Integration tests for the rpc library, driven through ExampleServer and ExampleClient over
 * loopback sockets. Tests register the servers and clients they make through start and connect, so
 * stopAll closes and stops them after each test whatever its outcome. Behaviour is checked end to
 * end: port choice and bind failure, disconnects, racing connects, session teardown, notifications
 * in both directions, synchronous and asynchronous requests, rejected and oversized frames, and a
 * missing request id. await polls a condition where no callback signals the event.
 */
package io.renvaza.rpc.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.socket.SocketChannel;
import io.renvaza.rpc.Client;
import io.renvaza.rpc.MissingRequestIdException;
import io.renvaza.rpc.ResponseListener;
import io.renvaza.rpc.RpcException;
import io.renvaza.rpc.Server;
import io.renvaza.rpc.ServerConfig;
import io.renvaza.rpc.ServerSession;
import io.renvaza.rpc.Session;
import io.renvaza.rpc.TimeoutException;
import io.renvaza.rpc.example.ExampleProtocol.ExampleNotification;
import io.renvaza.rpc.example.ExampleProtocol.ExampleRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * What the library does, run through the example's server and client on loopback. A request
 * that is never completed blocks its caller for good, hence the timeout on a separate thread.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ExampleTest {

    private final List<Server> mServers = new ArrayList<>();
    private final List<Client> mClients = new ArrayList<>();

    @AfterEach
    void stopAll() {
        mClients.forEach(Client::close);
        mServers.forEach(Server::stop);
    }

    private <T extends Server> T start(T server) {
        // Registered before start, so a server whose start throws is still stopped after the test.
        mServers.add(server);
        server.start();
        return server;
    }

    private ExampleServer startServer() {
        return start(new ExampleServer(new ServerConfig()));
    }

    private <T extends Client> T connect(T client) throws Throwable {
        // Registered before connect, so a client whose connect throws is still closed after the
        // test.
        mClients.add(client);
        client.connect();
        return client;
    }

    private ExampleClient connect(Server server) throws Throwable {
        return connect(new ExampleClient("127.0.0.1", server.getPort()));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 tries 10 ms apart give about five seconds before the final assert reports a
        // condition that is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Completes with the response or the failure.
     */
    private static class Outcome extends CompletableFuture<Object> implements ResponseListener<String> {

        @Override
        public void onResponse(String response) {
            complete(response);
        }

        @Override
        public void onFailure(Throwable error) {
            // Failures also complete the future normally, so a caller reads the Throwable as the
            // value and checks its type.
            complete(error);
        }

    }

    @Test
    void serverStartsOnASetPortAndATakenPortThrows() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free loopback port; the socket is closed again so the
        // server can take that number.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stdout to check the server's startup line, and the real stream comes back in
        // finally even if start throws.
        System.setOut(new PrintStream(printed, true));
        try {
            start(new ExampleServer(new ServerConfig().setPort(port)));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Server is listening on port " + port));

        ExampleServer taken = new ExampleServer(new ServerConfig().setPort(port));
        // The first server still holds the port, so this bind fails.
        assertThrows(BindException.class, taken::start);
        try {
            // Frees the I/O threads, then finds no channel, since start() failed.
            taken.stop();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    void serverWithNoPortScansUpwardFrom49152SkippingTakenPorts() {
        ExampleServer first = startServer();
        ExampleServer second = start(new ExampleServer(new ServerConfig().setIOThreadCount(1)));
        // With no port set, each server takes a port at or above 49152, and the second one skips
        // the port the first holds.
        assertTrue(first.getPort() >= 49152);
        assertTrue(second.getPort() >= 49152);
        assertNotEquals(first.getPort(), second.getPort());
        assertEquals(2, new ServerConfig().setIOThreadCount(1).getIOThreadCount());
    }

    @Test
    void stoppedServerClosesItsClientsAndRefusesNewOnes() throws Throwable {
        ExampleServer server = startServer();
        ExampleClient client = connect(server);
        server.stop();

        // The disconnect reaches the client asynchronously, so it is polled for.
        await(() -> !client.isConnected());
        // With the server gone, both notifications and requests fail with ConnectException instead
        // of waiting.
        assertThrows(ConnectException.class, () -> client.send(new ExampleNotification("late")));
        assertThrows(ConnectException.class, () -> new ExampleRequest("late").send(client));
        ExampleClient refused = new ExampleClient("127.0.0.1", server.getPort());
        assertThrows(ConnectException.class, refused::connect);
        assertFalse(refused.isConnected());
    }

    @Test
    void racingConnectsShareOneChannel() throws Throwable {
        AtomicInteger accepted = new AtomicInteger();
        ExampleServer server = start(new ExampleServer(new ServerConfig()) {
            @Override
            protected void initChannel(SocketChannel channel) {
                accepted.incrementAndGet();
                super.initChannel(channel);
            }
        });
        ExampleClient client = new ExampleClient("127.0.0.1", server.getPort());
        mClients.add(client);
        // The latch releases all four connect calls together so that they race.
        CountDownLatch go = new CountDownLatch(1);
        List<CompletableFuture<Void>> connects = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            connects.add(CompletableFuture.runAsync(() -> {
                try {
                    go.await();
                    client.connect(5000);
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
        go.countDown();
        for (CompletableFuture<Void> connect : connects) {
            connect.get(10, SECONDS);
        }

        assertTrue(client.isConnected());
        assertEquals("HI", new ExampleRequest("hi").send(client));
        // accepted counts the channels the server set up, so 1 means the racing connects shared a
        // single connection.
        assertEquals(1, accepted.get());
    }

    @Test
    void closeDestroysTheServerSessionOnTheServerHandlerThread() throws Throwable {
        CompletableFuture<Thread> destroyedOn = new CompletableFuture<>();
        ExampleServer server = start(new ExampleServer(new ServerConfig()) {
            @Override
            protected void onSessionDestroyed(ServerSession session) {
                destroyedOn.complete(Thread.currentThread());
            }
        });
        CompletableFuture<Thread> handlerThread = new CompletableFuture<>();
        // Records the thread that runs the server handler's posts, so it can be compared with the
        // thread onSessionDestroyed runs on.
        server.getHandler().post(() -> handlerThread.complete(Thread.currentThread()));
        List<Session> sessions = new ArrayList<>();
        ExampleClient client = connect(new ExampleClient("127.0.0.1", server.getPort()) {
            @Override
            protected void initChannel(SocketChannel channel) {
                super.initChannel(channel);
                // Keeps each client session, found by the name initChannel gives it.
                sessions.add((Session) channel.pipeline().get("session"));
            }
        });

        client.close();
        assertFalse(client.isConnected());
        // The same Thread object on both sides means the session was destroyed on the server's
        // handler thread.
        assertSame(handlerThread.get(5, SECONDS), destroyedOn.get(5, SECONDS));

        // The closed channel is reported once more, after the client has connected again.
        client.connect();
        // Reports the first, closed session as inactive again; the request below shows the new
        // connection still works after that stale event.
        sessions.get(0).channelInactive(null);
        assertEquals("HI", new ExampleRequest("hi").send(client));
        assertTrue(client.isConnected());
    }

    /**
     * Both ways, and each end's session names the peer: the client connects by host name.
     */
    @Test
    void notificationsReachTheRegisteredHandlersWithSessionsThatNameThePeer() throws Throwable {
        CompletableFuture<Session> pushed = new CompletableFuture<>();
        ExampleServer server = new ExampleServer(new ServerConfig());
        // Replaces the example's handler, which prints, with one that pushes a notification back.
        server.addMessageHandler(ExampleProtocol.handler(ExampleProtocol.NOTIFICATION, (Session session, ExampleNotification n) ->
                session.send(new ExampleNotification("back " + n.getText()), () -> pushed.complete(session))));
        // Started only after the handler is added, so it is in place before any client connects.
        start(server);
        CompletableFuture<Session> clientSession = new CompletableFuture<>();
        CompletableFuture<String> clientGot = new CompletableFuture<>();
        ExampleClient client = new ExampleClient("localhost", server.getPort());
        client.addMessageHandler(ExampleProtocol.handler(ExampleProtocol.NOTIFICATION, (Session session, ExampleNotification n) -> {
            clientSession.complete(session);
            clientGot.complete(n.getText());
        }));
        connect(client);

        client.send(new ExampleNotification("hi"));
        assertEquals("back hi", clientGot.get(5, SECONDS));
        Session ofClient = clientSession.get(5, SECONDS);
        assertEquals("127.0.0.1", ofClient.getRemoteHost());
        assertEquals(server.getPort(), ofClient.getRemotePort());
        assertEquals("/127.0.0.1:" + server.getPort(), ofClient.getSessionId());
        Session ofServer = pushed.get(5, SECONDS);
        // The server session id survives UUID parsing unchanged, so it is a UUID in canonical
        // form.
        assertEquals(ofServer.getSessionId(), UUID.fromString(ofServer.getSessionId()).toString());
        assertEquals("{Session '" + ofServer.getSessionId() + "' <--> 127.0.0.1:" + ofServer.getRemotePort() + "}",
                ofServer.toString());
    }

    @Test
    void synchronousRequestReturnsTheResultThrowsTheErrorOrTimesOut() throws Throwable {
        ExampleServer server = startServer();
        ExampleClient client = connect(server);
        assertEquals("HELLO", new ExampleRequest("hello").send(client));
        // The empty text makes the server reply with error 400, which send rethrows as an
        // RpcException.
        RpcException error = assertThrows(RpcException.class, () -> new ExampleRequest("").send(client));
        assertEquals("error 400: empty text", error.getMessage());

        // Posted to the server's handler thread, so it is in place before the next request arrives.
        server.getHandler().post(() -> server.addMessageHandler(
                ExampleProtocol.handler(ExampleProtocol.REQUEST, (Session session, ExampleRequest request) -> { })));
        // The replacement handler never replies, so the 200 ms send timeout ends in
        // TimeoutException.
        assertThrows(TimeoutException.class, () -> new ExampleRequest("hello").send(client, 200));
        ExampleClient notConnected = new ExampleClient("127.0.0.1", server.getPort());
        // A client that was never connected fails with ConnectException instead of blocking.
        assertThrows(ConnectException.class, () -> new ExampleRequest("hello").send(notConnected));
    }

    @Test
    void asynchronousRequestReportsThroughItsListener() throws Throwable {
        ExampleServer server = startServer();
        ExampleClient client = connect(server);
        ExampleRequest hello = new ExampleRequest("hello");
        Outcome helloOutcome = new Outcome();
        hello.setResponseListener(helloOutcome);
        ExampleRequest empty = new ExampleRequest("");
        Outcome emptyOutcome = new Outcome();
        empty.setResponseListener(emptyOutcome);

        client.sendAsync(hello);
        // One request uses the default timeout and the other 5000 ms; both outcomes arrive through
        // the listeners.
        client.sendAsync(empty, 5000);
        assertEquals("HELLO", helloOutcome.get(5, SECONDS));
        RpcException error = assertInstanceOf(RpcException.class, emptyOutcome.get(5, SECONDS));
        assertEquals("error 400: empty text", error.getMessage());
        // With no listener, canBeAsync is false, and the client refuses the async send.
        assertThrows(UnsupportedOperationException.class, () -> client.sendAsync(new ExampleRequest("no listener")));
    }

    @Test
    void rejectedLinesAreDroppedAndTooLongFramesRefused() throws Exception {
        ExampleServer server = new ExampleServer(new ServerConfig());
        // Set before start; each connection's frame decoder reads the limit when initChannel
        // builds its pipeline.
        server.setMaxFrameLength(64);
        start(server);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            socket.setSoTimeout(5000);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            // The decoder rejects the bad id and the tab-less line, but the server keeps reading,
            // so only request 7 is answered.
            out.write("request\tnot a number\t0\thello\n");
            out.write("too short\n");
            out.write("request\t7\t0\thello\n");
            out.flush();
            assertEquals("result\t7\t0\tHELLO", in.readLine());

            // The text alone is 64 bytes, so the whole line is over the 64-byte limit; the server
            // closes the connection, which reads as end of stream (null).
            out.write("request\t8\t0\t" + "x".repeat(64) + "\n");
            out.flush();
            assertNull(in.readLine());
        }
    }

    @Test
    void requestWithoutIdFailsWithMissingRequestId() throws Throwable {
        ExampleServer server = startServer();
        ExampleClient client = connect(new ExampleClient("127.0.0.1", server.getPort()) {
            @Override
            protected Object nextRequestId() {
                // With no id to give, the client fails the send with MissingRequestIdException.
                return null;
            }
        });
        assertThrows(MissingRequestIdException.class, () -> new ExampleRequest("hello").send(client));
    }

}
