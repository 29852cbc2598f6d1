package io.renvaza.rpc;

/**
 * RpcException whose message is Class.toString, e.g. "class
 * io.renvaza.rpc.TooShortFrameException".
 */
public class TooShortFrameException extends RpcException {

    public TooShortFrameException() {
        super(TooShortFrameException.class.toString());
    }

}
