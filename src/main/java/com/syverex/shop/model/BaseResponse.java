package com.syverex.shop.model;

/**
 * A line-list answer: code "0" means success, data the payload.
 */
public class BaseResponse<T> {
    private String code;
    private T data;

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
