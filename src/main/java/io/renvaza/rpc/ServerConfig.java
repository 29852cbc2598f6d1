/*
 * Holds chainable server settings. Port 0 means scan for a free port, and setIOThreadCount raises
 * values below 2, so 1 becomes 2.
 */
package io.renvaza.rpc;

public class ServerConfig {

    private int mPort = 0;

    public final int getPort() {
        return mPort;
    }

    public final ServerConfig setPort(int port) {
        mPort = port;
        return this;
    }

    private int mIOThreadCount = 2;

    public final int getIOThreadCount() {
        return mIOThreadCount;
    }

    public final ServerConfig setIOThreadCount(int ioThreadCount) {
        mIOThreadCount = Math.max(2, ioThreadCount);
        return this;
    }

}
