/*
 * Callback for a request's outcome: either a result value or a failure.
 */
package io.renvaza.rpc;

public interface ResponseListener<T> {

    public void onResponse(T response);

    public void onFailure(Throwable error);

}
