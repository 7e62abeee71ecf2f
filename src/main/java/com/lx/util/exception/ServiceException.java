/*
 * Unchecked exception holding only a message, thrown by LX.exMsg and LX.exObj.
 */
package com.lx.util.exception;

/**
 * 业务异常
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
