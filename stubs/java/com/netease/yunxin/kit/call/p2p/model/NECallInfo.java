package com.netease.yunxin.kit.call.p2p.model;

/**
 * Stand-in for the call kit's description of the engine's current call.
 */
public class NECallInfo {

    /** An invite has been received and waits for an answer. */
    public static final int STATUS_INVITED = 2;
    /** The invite was accepted. */
    public static final int STATUS_IN_CALL = 3;

    public final String callId;
    public final String channelId;
    public final int callStatus;

    public NECallInfo(String callId, String channelId, int callStatus) {
        this.callId = callId;
        this.channelId = channelId;
        this.callStatus = callStatus;
    }
}
