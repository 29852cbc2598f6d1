/*
 * Describes one call and how its outcome travels back. Client assigns the id on the handler
 * thread. For blocking sends, Client calls startSending before posting and getResponse afterwards.
 * Async sends deliver through postResponse. Session stores the timeout handler so a reply can
 * cancel it, and uses decodeResult or decodeError to turn a raw Result or Error into a value or a
 * Throwable.
 */
package io.renvaza.rpc;

public interface Request<RequestIdType,
    ResultType,
    RawResultType extends Result,
    RawErrorType extends Error,
    ClientType extends Client> extends Message {
    
    public RequestIdType getRequestId();

    public void setRequestId(RequestIdType requestId);

    public Runnable getTimeoutHandler();

    public void setTimeoutHandler(Runnable timeoutHandler);

    public boolean canBeAsync();

    public boolean isAsync();

    public ResultType send(ClientType client) throws Throwable;

    public ResultType send(ClientType client, int timeout) throws Throwable;

    public void startSending();

    public ResultType getResponse() throws Throwable;

    public void setResponse(Object response);

    public void sendAsync(ClientType client) throws Throwable;

    public void sendAsync(ClientType client, int timeout) throws Throwable;

    public void postResponse(Object response) ;

    public void setResponseListener(ResponseListener<ResultType> listener);

    public ResultType decodeResult(RawResultType raw);

    public Throwable decodeError(RawErrorType raw);

}
