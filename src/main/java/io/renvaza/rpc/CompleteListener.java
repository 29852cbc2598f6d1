/*
 * Callback that Session.send runs once an outgoing write completes, successful or not.
 */
package io.renvaza.rpc;

public interface CompleteListener {

    public void onComplete();

}
