/*
 * Delivered to a request when no reply arrived before its timeout.
 */
package io.renvaza.rpc;

public class TimeoutException extends RpcException {

}
