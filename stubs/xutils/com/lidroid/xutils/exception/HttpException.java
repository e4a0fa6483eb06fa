/*
 * Stand-in for xUtils 2's HttpException (the library is not served).
 */
package com.lidroid.xutils.exception;

/**
 * This carries no exception code, unlike xUtils's HttpException.
 */
public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
