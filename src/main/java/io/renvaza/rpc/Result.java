/*
 * Successful reply, which Session passes to Request.decodeResult to obtain the value.
 */
package io.renvaza.rpc;

public interface Result<IdType> extends Response<IdType> {

}
