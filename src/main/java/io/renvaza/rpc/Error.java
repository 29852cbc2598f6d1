/*
 * Error reply carrying a code and a message, matched to its request by id.
 */
package io.renvaza.rpc;

public interface Error<RequestIdType> extends Response<RequestIdType> {

    public int getCode();

    public String getMessage();

}
