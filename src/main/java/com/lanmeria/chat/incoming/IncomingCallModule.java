/*
 * Exposes incoming-call controls to uni-app JavaScript: show a call from a JSON object, dismiss
 * it, route a raw push string through the push handler, and accept the call held in the store.
 * Each method first needs a live SDK instance context and answers through invoke with a code and a
 * message.
 */
package com.lanmeria.chat.incoming;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class IncomingCallModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void showIncomingCall(JSONObject data, UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            invoke(callback, false, "context unavailable");
            return;
        }
        // A null object becomes an empty string, which fromJson rejects, so the caller gets
        // "invalid payload"; a non-null object still needs the incoming-call type and a call ID.
        IncomingCallPayload payload = IncomingCallPayload.fromJson(data == null ? "" : data.toJSONString());
        if (payload == null) {
            invoke(callback, false, "invalid payload");
            return;
        }
        IncomingCallCoordinator.onIncomingPush(mUniSDKInstance.getContext(), payload);
        invoke(callback, true, "shown");
    }

    @UniJSMethod(uiThread = true)
    public void dismissIncomingCall(UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            invoke(callback, false, "context unavailable");
            return;
        }
        IncomingCallCoordinator.onDismiss(mUniSDKInstance.getContext());
        invoke(callback, true, "dismissed");
    }

    /**
     * This is the only method here declared to run off the UI thread.
     */
    @UniJSMethod(uiThread = false)
    public void handlePushPayload(String payloadJson, UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            invoke(callback, false, "context unavailable");
            return;
        }
        if (TextUtils.isEmpty(payloadJson)) {
            invoke(callback, false, "empty payload");
            return;
        }
        boolean handled = IncomingCallPushHandler.handle(mUniSDKInstance.getContext(), payloadJson);
        // A false result means the string was not a call message or had no usable payload, and it
        // is reported as "ignored".
        invoke(callback, handled, handled ? "handled" : "ignored");
    }

    @UniJSMethod(uiThread = true)
    public void acceptIncomingCall(UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            invoke(callback, false, "context unavailable");
            return;
        }
        // Accept reads the stored payload, so it only succeeds while a shown call has not yet been
        // dismissed, declined or accepted.
        IncomingCallPayload payload = IncomingCallStore.load(mUniSDKInstance.getContext());
        if (payload == null) {
            invoke(callback, false, "no active call");
            return;
        }
        IncomingCallCoordinator.onAccept(mUniSDKInstance.getContext(), payload);
        invoke(callback, true, "accepting");
    }

    /**
     * Success maps to code 200 and failure to 400; with a null callback the result is dropped.
     */
    private void invoke(UniJSCallback callback, boolean success, String message) {
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("code", success ? 200 : 400);
        result.put("message", message);
        callback.invoke(result);
    }
}
