package com.netease.yunxin.kit.call.p2p;

import com.netease.yunxin.kit.call.NEResultObserver;
import com.netease.yunxin.kit.call.p2p.model.NECallInfo;
import com.netease.yunxin.kit.call.p2p.param.NEHangupParam;
import com.netease.yunxin.nertc.nertcvideocall.bean.CommonResult;

/**
 * Stand-in for the call kit's one-to-one call engine. It holds at most one call: an invite the call
 * server delivered (receiveInvite), which accept turns into a call in progress and hangup ends.
 */
public final class NECallEngine {

    public static final int CODE_NO_INVITE = 20001;
    public static final int CODE_NO_CALL = 20002;
    public static final int CODE_OTHER_CHANNEL = 20003;

    private static final NECallEngine INSTANCE = new NECallEngine();

    private NECallInfo callInfo;

    private NECallEngine() {
    }

    public static NECallEngine sharedInstance() {
        return INSTANCE;
    }

    /**
     * The call server's invite reaching this device; it replaces any call held before.
     */
    public synchronized void receiveInvite(String callId, String channelId) {
        callInfo = new NECallInfo(callId, channelId, NECallInfo.STATUS_INVITED);
    }

    /**
     * Null until an invite has been received, and again once the call has ended.
     */
    public synchronized NECallInfo getCallInfo() {
        return callInfo;
    }

    public void accept(NEResultObserver<CommonResult<NECallInfo>> observer) {
        CommonResult<NECallInfo> result;
        synchronized (this) {
            if (callInfo == null || callInfo.callStatus != NECallInfo.STATUS_INVITED) {
                result = new CommonResult<>(CODE_NO_INVITE, "no invite to accept", null);
            } else {
                callInfo = new NECallInfo(callInfo.callId, callInfo.channelId, NECallInfo.STATUS_IN_CALL);
                result = new CommonResult<>(0, null, callInfo);
            }
        }
        // The observer is called at once on the calling thread, after the lock is released. The
        // real engine reports accept's outcome later, once the call service has answered.
        observer.onResult(result);
    }

    /**
     * Ends the held call, invited or in progress, when the param names its channel or none.
     */
    public void hangup(NEHangupParam param, NEResultObserver<CommonResult<Void>> observer) {
        CommonResult<Void> result;
        synchronized (this) {
            String channelId = param == null ? null : param.channelId;
            if (callInfo == null) {
                result = new CommonResult<>(CODE_NO_CALL, "no call to hang up", null);
            } else if (channelId != null && !channelId.equals(callInfo.channelId)) {
                result = new CommonResult<>(CODE_OTHER_CHANNEL, "not the current call's channel", null);
            } else {
                callInfo = null;
                result = new CommonResult<>(0, null, null);
            }
        }
        observer.onResult(result);
    }
}
