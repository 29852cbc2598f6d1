package io.renvaza.rpc;

/**
 * RpcException whose message is Class.toString, e.g. "class
 * io.renvaza.rpc.TooLongFrameException".
 */
public class TooLongFrameException extends RpcException {

    public TooLongFrameException() {
        super(TooLongFrameException.class.toString());
    }

}
