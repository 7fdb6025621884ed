/*
 * Sends the accept, decline and dismiss broadcasts from the call notification's buttons and delete
 * action to the coordinator. It uses the payload carried in the intent, or the one last saved in
 * the store when that is missing or can't be parsed.
 */
package com.lanmeria.chat.incoming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IncomingCallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String payloadJson = intent.getStringExtra(IncomingCallContracts.EXTRA_PAYLOAD);
        IncomingCallPayload payload = IncomingCallPayload.fromJson(payloadJson);
        // If the store is empty too, payload stays null and is passed unchanged to onAccept or
        // onDecline.
        if (payload == null) {
            payload = IncomingCallStore.load(context);
        }
        if (IncomingCallContracts.ACTION_ACCEPT.equals(action)) {
            IncomingCallCoordinator.onAccept(context, payload);
            return;
        }
        if (IncomingCallContracts.ACTION_DECLINE.equals(action)) {
            IncomingCallCoordinator.onDecline(context, payload);
            return;
        }
        if (IncomingCallContracts.ACTION_DISMISS.equals(action)) {
            IncomingCallCoordinator.onDismiss(context);
        }
    }
}
