package com.netease.yunxin.kit.call.p2p.param;

/**
 * Stand-in for the call kit's hangup request: the channel to leave (null for the current call) and
 * an extra text for the other side.
 */
public class NEHangupParam {

    public final String channelId;
    public final String extraString;

    public NEHangupParam(String channelId, String extraString) {
        this.channelId = channelId;
        this.extraString = extraString;
    }
}
