package io.renvaza.rpc;

/**
 * The encoded object is passed straight to Channel.writeAndFlush, so it must suit the channel
 * pipeline.
 */
public abstract class MessageEncoder {

    protected final Endpoint mEndpoint;

    public MessageEncoder(Endpoint endpoint) {
        this.mEndpoint = endpoint;
    }

    /**
     * Converts an outgoing message into a transport object.
     *
     * @param msg the message
     * @return the transport
     */
    public abstract Object encode(Message msg);
}
