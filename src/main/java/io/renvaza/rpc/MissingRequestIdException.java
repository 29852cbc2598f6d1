/*
 * Thrown by Session when a request is sent without a request id.
 */
package io.renvaza.rpc;

public class MissingRequestIdException extends RpcException {

    public MissingRequestIdException() {
        super(MissingRequestIdException.class.toString());
    }

}
