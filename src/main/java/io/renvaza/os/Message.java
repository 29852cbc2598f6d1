package io.renvaza.os;

/**
 * What Handler.sendMessage carries to handleMessage: a type to switch on and one argument.
 */
public class Message {

    public int mType;

    public Object mArg;

    public Message(int type, Object arg) {
        this.mType = type;
        this.mArg = arg;
    }

}
