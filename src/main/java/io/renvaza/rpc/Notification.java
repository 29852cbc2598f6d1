/*
 * One-way message, written without a request id or an awaited reply.
 */
package io.renvaza.rpc;

public interface Notification extends Message {

}
