/*
 * Command-line entry that either starts an ExampleServer or runs an ExampleClient session against
 * one. main picks the mode from the first argument. It exits with status 0 after a client run, 1
 * on any thrown failure and 2 on bad usage. Server mode returns early instead, so the process
 * lives on until its shutdown hook stops the server. runClient connects and sends one
 * notification. It then issues each text first as a blocking request and then as a listener-based
 * request, and waits on a latch for every listener before closing.
 */
package io.renvaza.rpc.example;

import io.renvaza.rpc.ResponseListener;
import io.renvaza.rpc.RpcException;
import io.renvaza.rpc.ServerConfig;
import io.renvaza.rpc.example.ExampleProtocol.ExampleNotification;
import io.renvaza.rpc.example.ExampleProtocol.ExampleRequest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * "server [PORT]" runs an ExampleServer until stopped; "client HOST PORT TEXT..." sends a
 * notification, then each TEXT as a request, first synchronously and then asynchronously.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        // Starts as the usage status; only a completed client run sets 0, and a caught Throwable
        // sets 1.
        int status = 2;
        try {
            if (args.length >= 1 && args[0].equals("server")) {
                ServerConfig config = new ServerConfig();
                if (args.length > 1) {
                    config.setPort(Integer.parseInt(args[1]));
                }
                ExampleServer server = new ExampleServer(config);
                server.start();
                // The hook runs stop when the JVM shuts down, because main returns from here
                // without reaching System.exit.
                Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
                return;

            } else if (args.length >= 3 && args[0].equals("client")) {
                // Everything after HOST and PORT is a text; with exactly three arguments the list
                // is empty and only the notification is sent.
                runClient(args[1], Integer.parseInt(args[2]), Arrays.asList(args).subList(3, args.length));
                status = 0;

            } else {
                System.err.println("usage: server [PORT] | client HOST PORT TEXT...");
            }
        } catch (Throwable e) {
            System.err.println("Failed: " + e);
            status = 1;
        }
        // The client's handler thread, and the I/O threads of a server that failed to start, are
        // not daemons.
        System.exit(status);
    }

    private static void runClient(String host, int port, List<String> texts) throws Throwable {
        ExampleClient client = new ExampleClient(host, port);
        client.connect();
        client.send(new ExampleNotification("hello from the example client"));
        for (String text : texts) {
            try {
                System.out.println(text + " -> " + new ExampleRequest(text).send(client));
            } catch (RpcException e) {
                System.out.println(text + " -> " + e.getMessage());
            }
        }

        // One count per text, counted down by whichever listener callback fires, so await returns
        // only once every async request has an outcome; with no texts it returns at once.
        CountDownLatch answered = new CountDownLatch(texts.size());
        for (String text : texts) {
            ExampleRequest request = new ExampleRequest(text);
            request.setResponseListener(new ResponseListener<String>() {
                @Override
                public void onResponse(String response) {
                    System.out.println("async " + text + " -> " + response);
                    answered.countDown();
                }

                @Override
                public void onFailure(Throwable error) {
                    System.out.println("async " + text + " -> " + error.getMessage());
                    answered.countDown();
                }
            });
            // The listener must be set before sendAsync, since a request with no listener cannot
            // be sent asynchronously.
            request.sendAsync(client);
        }
        answered.await();
        client.close();
    }

}
