package io.renvaza.rpc;

/**
 * RpcException whose message is Class.toString, e.g. "class io.renvaza.rpc.ChecksumException".
 */
public class ChecksumException extends RpcException {

    public ChecksumException() {
        super(ChecksumException.class.toString());
    }

}
