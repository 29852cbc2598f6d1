package io.renvaza.rpc;

import io.netty.channel.Channel;

public abstract class ClientSession extends Session {

    public ClientSession(Client client, Channel channel, MessageEncoder messageEncoder, MessageDecoder messageDecoder) {
        super(client, channel, messageEncoder, messageDecoder);
    }

    @Override
    protected String buildSessionId() {
        return String.format("/%s:%d", getRemoteHost(), getRemotePort());
    }

}
