/*
 * Base of every message; its type selects a registered MessageHandler.
 */
package io.renvaza.rpc;

public interface Message {

    public Object getType();

}
