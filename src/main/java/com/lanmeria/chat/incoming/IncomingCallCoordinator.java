/*
 * Routes every call event through one place. A new push shows the notification. Accept and decline
 * first remove the notification, the ringing and the stored call, and then forward to the call
 * bridge. Dismiss only does the removal, and the bridge results are only logged.
 */
package com.lanmeria.chat.incoming;

import android.content.Context;
import android.util.Log;

public final class IncomingCallCoordinator {

    private static final String TAG = "IncomingCallCoordinator";

    private IncomingCallCoordinator() {
    }

    public static void onIncomingPush(Context context, IncomingCallPayload payload) {
        if (payload == null) {
            return;
        }
        IncomingCallNotifier.show(context, payload);
    }

    public static void onAccept(Context context, IncomingCallPayload payload) {
        // Teardown runs before the bridge call, so the stored call is cleared whether or not
        // accepting succeeds; the bridge receives the payload passed in by the caller.
        IncomingCallNotifier.dismiss(context);
        YunxinCallBridge.acceptCall(context, payload, new YunxinCallBridge.ActionCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "accept success");
            }

            @Override
            public void onError(int code, String msg) {
                Log.w(TAG, "accept failed code=" + code + " msg=" + msg);
            }
        });
    }

    public static void onDecline(Context context, IncomingCallPayload payload) {
        IncomingCallNotifier.dismiss(context);
        YunxinCallBridge.declineCall(payload, new YunxinCallBridge.ActionCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "decline success");
            }

            @Override
            public void onError(int code, String msg) {
                Log.w(TAG, "decline failed code=" + code + " msg=" + msg);
            }
        });
    }

    public static void onDismiss(Context context) {
        IncomingCallNotifier.dismiss(context);
    }
}
