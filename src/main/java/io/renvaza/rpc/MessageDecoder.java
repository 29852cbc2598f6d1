/*
 * Turns an incoming transport object into a Message. Session drops any object whose decode throws.
 */
package io.renvaza.rpc;

public abstract class MessageDecoder {

    protected final Endpoint mEndpoint;

    public MessageDecoder(Endpoint endpoint) {
        this.mEndpoint = endpoint;
    }

    public abstract Message decode(Object msg) throws Throwable;

}
