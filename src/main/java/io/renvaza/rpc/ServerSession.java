/*
 * Server-side session whose id is a fresh random UUID, built in channelActive. Two connections
 * from the same host and port therefore still get distinct ids.
 */
package io.renvaza.rpc;

import io.netty.channel.Channel;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServerSession extends Session {

    private static final Logger log = LoggerFactory.getLogger(ServerSession.class);

    public ServerSession(Server server, Channel channel, MessageEncoder messageEncoder, MessageDecoder messageDecoder) {
        super(server, channel, messageEncoder, messageDecoder);
    }

    @Override
    protected String buildSessionId() {
        return UUID.randomUUID().toString();
    }

}
