/*
 * Drives incoming-call accept and decline for NECallEngine from outside the running call screen,
 * with each public entry hopping onto the main thread through one shared Handler. Accepting first
 * checks that CallKitUI is initialised and brings the app forward. It then polls the engine for a
 * pending call before calling accept. Once the engine is ready, a call screen is opened whether
 * the accept succeeds or fails. Declining hangs up on the payload's channel without opening any
 * UI. Results reach the caller through ActionCallback, which notifyCallback posts back to the main
 * thread.
 */
package com.lanmeria.chat.incoming;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.netease.yunxin.kit.call.NEResultObserver;
import com.netease.yunxin.kit.call.p2p.NECallEngine;
import com.netease.yunxin.kit.call.p2p.model.NECallInfo;
import com.netease.yunxin.kit.call.p2p.param.NEHangupParam;
import com.netease.yunxin.nertc.nertcvideocall.bean.CommonResult;
import com.netease.yunxin.nertc.ui.CallKitUI;

import io.dcloud.PandoraEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 离线接听 / 拒接：NECallEngine.accept、hangup，并跳转呼叫 UI。
 */
public final class YunxinCallBridge {

    private static final String TAG = "YunxinCallBridge";
    /**
     * Main-looper handler shared by accept, decline, the accept retries and callback delivery, so
     * all of them run on the UI thread in the order they were posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** CallKitUI 未初始化 */
    private static final int ERROR_CALLKIT_NOT_INIT = 1001;
    /** NECallEngine 内部没有待处理邀请 */
    private static final int ERROR_NO_ACTIVE_INVITE = 1002;

    /** 等待 NECallEngine 出现邀请的轮询次数与间隔 */
    private static final int MAX_ACCEPT_RETRY = 8;
    /**
     * With 400 ms between checks and 8 retries, the engine is polled 9 times over about 3.2 s
     * before accept gives up.
     */
    private static final long ACCEPT_RETRY_DELAY_MS = 400L;

    private YunxinCallBridge() {}

    /**
     * Results arrive on the main thread, and onError receives an empty string instead of a null
     * message.
     */
    public interface ActionCallback {
        void onSuccess();

        void onError(int code, String message);
    }

    /**
     * Starts the accept flow at attempt 0 on the main thread and returns at once; the outcome
     * comes only through callback.
     */
    public static void acceptCall(Context context, IncomingCallPayload payload, ActionCallback callback) {
        MAIN.post(() -> acceptCallWithRetry(context, payload, callback, 0));
    }

    private static void acceptCallWithRetry(
            Context context,
            IncomingCallPayload payload,
            ActionCallback callback,
            int attempt
    ) {
        // Without an initialised CallKitUI the engine is not used, so only the app is brought up
        // and the caller gets ERROR_CALLKIT_NOT_INIT (1001), with no retry.
        if (!isCallKitReady()) {
            Log.w(TAG, "accept: CallKitUI not init, launch app");
            launchApp(context);
            notifyCallback(callback, false, ERROR_CALLKIT_NOT_INIT,
                    "CallKitUI not initialized, please login CallKit first");
            return;
        }

        // Only the first attempt launches the app and tries to resume the invited screen, so the
        // retries do not restart the activity every 400 ms; the resume result is ignored here.
        if (attempt == 0) {
            launchApp(context);
            tryResumeInvitedUi();
        }

        // A throwing getCallInfo is treated like having no call yet, so it also leads to a retry.
        NECallInfo callInfo = null;
        try {
            callInfo = NECallEngine.sharedInstance().getCallInfo();
        } catch (Throwable t) {
            Log.e(TAG, "getCallInfo", t);
        }

        // Example: attempts 0 through 7 each schedule the next check 400 ms later, and at attempt
        // 8 a still-null call info falls through to the error below.
        if (callInfo == null && attempt < MAX_ACCEPT_RETRY) {
            Log.i(TAG, "accept: no active invite yet, retry " + (attempt + 1));
            MAIN.postDelayed(
                    () -> acceptCallWithRetry(context, payload, callback, attempt + 1),
                    ACCEPT_RETRY_DELAY_MS
            );
            return;
        }

        // After all retries the call screen is still opened, but the caller gets
        // ERROR_NO_ACTIVE_INVITE (1002).
        if (callInfo == null) {
            Log.w(TAG, "accept: NECallEngine has no active invite after retries");
            launchCallUi(context, payload);
            notifyCallback(callback, false, ERROR_NO_ACTIVE_INVITE,
                    "no active invite in NECallEngine, check IM online and signaling");
            return;
        }

        Log.i(TAG, "accept: callInfo callId=" + callInfo.callId + " status=" + callInfo.callStatus);
        // callInfo is used only for logging; accept acts on the engine's own current call, not on
        // the payload.
        doAccept(context, payload, callback);
    }

    /**
     * Accepts the engine's current call and opens the call screen on both success and failure, so
     * the user lands on a call screen either way; a null result is reported as code -1.
     */
    private static void doAccept(Context context, IncomingCallPayload payload, ActionCallback callback) {
        try {
            NECallEngine.sharedInstance().accept(new NEResultObserver<CommonResult<NECallInfo>>() {
                @Override
                public void onResult(CommonResult<NECallInfo> result) {
                    if (result != null && result.isSuccessful()) {
                        launchCallUi(context, payload);
                        notifyCallback(callback, true, 0, "");
                    } else {
                        int code = result == null ? -1 : result.code;
                        String msg = result == null ? "accept failed" : result.msg;
                        Log.w(TAG, "accept failed code=" + code + " msg=" + msg);
                        launchCallUi(context, payload);
                        notifyCallback(callback, false, code, msg);
                    }
                }
            });
        } catch (Throwable t) {
            // Covers a synchronous throw from sharedInstance or accept; the caller gets -1 with
            // the exception message, which notifyCallback turns into an empty string when it is
            // null.
            Log.e(TAG, "doAccept", t);
            launchCallUi(context, payload);
            notifyCallback(callback, false, -1, t.getMessage());
        }
    }

    /**
     * Hangs up on the payload's channel, and a null payload sends a null channel id. Unlike
     * accept, it launches no UI and never retries.
     */
    public static void declineCall(IncomingCallPayload payload, ActionCallback callback) {
        MAIN.post(() -> {
            if (!isCallKitReady()) {
                notifyCallback(callback, false, ERROR_CALLKIT_NOT_INIT, "CallKitUI not initialized");
                return;
            }

            try {
                String channelId = payload == null ? null : payload.channelId;
                NEHangupParam param = new NEHangupParam(channelId, "decline_from_notification");
                NECallEngine.sharedInstance().hangup(param, new NEResultObserver<CommonResult<Void>>() {
                    @Override
                    public void onResult(CommonResult<Void> result) {
                        if (result != null && result.isSuccessful()) {
                            notifyCallback(callback, true, 0, "");
                        } else {
                            int code = result == null ? -1 : result.code;
                            String msg = result == null ? "decline failed" : result.msg;
                            notifyCallback(callback, false, code, msg);
                        }
                    }
                });
            } catch (Throwable t) {
                Log.e(TAG, "declineCall", t);
                notifyCallback(callback, false, -1, t.getMessage());
            }
        });
    }

    /**
     * Prefers CallKitUI's own resume of the invited screen. Only when that reports false does it
     * start an activity by class name, group or one-to-one according to payload.groupCall. If the
     * class is absent or the start throws, it falls back to the app's entry activity.
     */
    public static void launchCallUi(Context context, IncomingCallPayload payload) {
        Context app = context.getApplicationContext();
        if (tryResumeInvitedUi()) {
            return;
        }

        try {
            Class<?> activityClass;
            if (payload != null && payload.groupCall) {
                activityClass = Class.forName("com.netease.yunxin.nertc.ui.group.GroupCallActivity");
            } else {
                activityClass = Class.forName("com.netease.yunxin.kit.call.dcloud.CustomP2PCallActivity");
            }
            Intent intent = new Intent(app, activityClass);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            app.startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "launchCallUi fallback", t);
            launchApp(context);
        }
    }

    /**
     * Brings up the app's entry activity with the incoming_call_launch extra set; failures are
     * only logged.
     */
    public static void launchApp(Context context) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), PandoraEntry.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("incoming_call_launch", true);
            context.getApplicationContext().startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "launchApp", t);
        }
    }

    /**
     * Any throw from CallKitUI counts as not ready, so callers take the not-initialised path.
     */
    private static boolean isCallKitReady() {
        try {
            return CallKitUI.INSTANCE.getInit();
        } catch (Throwable t) {
            Log.w(TAG, "isCallKitReady", t);
            return false;
        }
    }

    /**
     * Reaches CallKitUI internals by reflection: it calls the static registerResumeUIAction, reads
     * the static callKitUIBridgeService field and calls tryResumeInvitedUI on it. Returns true
     * only when that call yields Boolean true; a missing member, a null bridge or any throw gives
     * false.
     */
    private static boolean tryResumeInvitedUi() {
        try {
            Method register = CallKitUI.class.getMethod("registerResumeUIAction");
            register.invoke(null);

            Field bridgeField = CallKitUI.class.getDeclaredField("callKitUIBridgeService");
            bridgeField.setAccessible(true);
            Object bridge = bridgeField.get(null);
            if (bridge == null) {
                return false;
            }

            Method tryResume = bridge.getClass().getMethod("tryResumeInvitedUI");
            Object result = tryResume.invoke(bridge);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable t) {
            Log.w(TAG, "tryResumeInvitedUi", t);
            return false;
        }
    }

    /**
     * Drops the result when callback is null. Posting rather than calling directly delays delivery
     * until the current main-thread task finishes, even when the caller is already on the main
     * thread.
     */
    private static void notifyCallback(ActionCallback callback, boolean success, int code, String message) {
        if (callback == null) {
            return;
        }
        MAIN.post(() -> {
            if (success) {
                callback.onSuccess();
            } else {
                callback.onError(code, message == null ? "" : message);
            }
        });
    }
}
