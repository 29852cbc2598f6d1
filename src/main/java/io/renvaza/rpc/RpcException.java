package io.renvaza.rpc;

/**
 * Base of the library's checked exceptions.
 */
public class RpcException extends Exception {

    public RpcException() {
    }

    public RpcException(String message) {
        super(message);
    }

}
