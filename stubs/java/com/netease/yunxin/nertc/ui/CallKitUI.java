package com.netease.yunxin.nertc.ui;

/**
 * Stand-in for the call kit's UI entry point; the host app initialises it when the user logs in to
 * the call service, and releases it on logout.
 */
public final class CallKitUI {

    public static final CallKitUI INSTANCE = new CallKitUI();

    private volatile boolean init;

    private CallKitUI() {
    }

    /**
     * Only sets a flag in this stub, unlike the call kit, whose init takes a context and options
     * and sets up the call engine.
     */
    public void init() {
        init = true;
    }

    public void release() {
        init = false;
    }

    public boolean getInit() {
        return init;
    }
}
