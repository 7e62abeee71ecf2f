/*
 * Response envelope with a numeric code, a message and an optional payload. The err factories
 * build it, and the message-only form uses code 50000 with null data.
 */
package com.lx.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 接口返回结果
 */
@Data
@AllArgsConstructor
public class Result<T> implements Serializable {

    private int code;

    private String message;

    private T data;

    public Result(int code, String message) {
        this(code, message, null);
    }

    public static <T> Result<T> err(String message) {
        return err(50000, message);
    }

    public static <T> Result<T> err(int code, String message) {
        return new Result<>(code, message);
    }

    public static <T> Result<T> err(int code, String message, T data) {
        return new Result<>(code, message, data);
    }
}
