/*
 * ServiceException variant that also carries a status code and a payload, both fixed at
 * construction and read through Lombok getters.
 */
package com.lx.util.exception;

import lombok.Getter;

/**
 * 带返回码和数据的业务异常
 */
@Getter
public class ResultServiceException extends ServiceException {

    private final int statusCode;

    private final Object data;

    public ResultServiceException(int statusCode, String message, Object data) {
        super(message);
        this.statusCode = statusCode;
        this.data = data;
    }
}
