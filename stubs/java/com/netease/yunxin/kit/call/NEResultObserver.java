package com.netease.yunxin.kit.call;

/**
 * Stand-in for the call kit's result callback.
 */
public interface NEResultObserver<T> {

    void onResult(T result);
}
