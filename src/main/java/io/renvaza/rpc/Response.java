/*
 * Incoming reply, linked to its pending Request through the request id.
 */
package io.renvaza.rpc;

public interface Response<RequestIdType> extends Message {

    public RequestIdType getRequestId();

}
