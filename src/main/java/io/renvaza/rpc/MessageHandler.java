/*
 * Handles incoming non-reply messages whose type equals this handler's getMessageType value.
 */
package io.renvaza.rpc;

public interface MessageHandler<T, M extends Message> {

    public T getMessageType();

    public void handleMessage(Session session, M msg);

}
