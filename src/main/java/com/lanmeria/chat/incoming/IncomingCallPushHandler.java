/*
 * Turns a raw push string into a shown call. It first checks that the message is an incoming call
 * anywhere in its wrappers, then pulls a payload from the top level or one wrapper level, and
 * hands it to the coordinator. Returns true only when the coordinator was asked to show the call.
 */
package com.lanmeria.chat.incoming;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public final class IncomingCallPushHandler {

    private static final String TAG = "IncomingCallPushHandler";

    private IncomingCallPushHandler() {
    }

    public static boolean handle(Context context, String rawPayload) {
        if (context == null || TextUtils.isEmpty(rawPayload)) {
            return false;
        }
        if (!IncomingCallPayload.isIncomingCallMessage(rawPayload)) {
            return false;
        }
        IncomingCallPayload payload = parsePayload(rawPayload);
        if (payload == null) {
            return false;
        }
        Log.i(TAG, "incoming call push callId=" + payload.callId);
        IncomingCallCoordinator.onIncomingPush(context.getApplicationContext(), payload);
        return true;
    }

    /**
     * Unwraps only one level, trying payload and then content, so a call nested twice passes
     * detection but yields null here and handle returns false. An object payload that is not a
     * call returns null without trying content.
     */
    public static IncomingCallPayload parsePayload(String rawPayload) {
        IncomingCallPayload direct = IncomingCallPayload.fromJson(rawPayload);
        if (direct != null) {
            return direct;
        }
        try {
            JSONObject root = new JSONObject(rawPayload.trim());
            if (root.has("payload")) {
                Object payload = root.get("payload");
                if (payload instanceof JSONObject) {
                    return IncomingCallPayload.fromJson(payload.toString());
                }
                if (payload instanceof String) {
                    return IncomingCallPayload.fromJson((String) payload);
                }
            }
            if (root.has("content")) {
                return IncomingCallPayload.fromJson(root.optString("content"));
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
