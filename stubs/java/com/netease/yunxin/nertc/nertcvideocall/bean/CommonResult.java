package com.netease.yunxin.nertc.nertcvideocall.bean;

/**
 * Stand-in for the call kit's result of an engine call: code 0 is success, any other code comes
 * with a message.
 */
public class CommonResult<T> {

    public final int code;
    public final String msg;
    public final T data;

    public CommonResult(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSuccessful() {
        return code == 0;
    }
}
