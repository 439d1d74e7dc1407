package com.pelverix.model;

/**
 * 服务器返回: code and success (see analytics.ApiResponse) with the HTTP-like status, a message,
 * the server time t and the payload.
 */
public class ApiResponse<T> extends analytics.ApiResponse<T> {

    private static final long serialVersionUID = 1L;

    private int status;

    private String msg;

    private String t;

    private T data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getT() {
        return t;
    }

    public T getData() {
        return data;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(T data) {
        this.data = data;
    }
}
