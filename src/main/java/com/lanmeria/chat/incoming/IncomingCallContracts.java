/*
 * Shared constants: the push type that marks a call message, the notification channel and ID, the
 * receiver's three broadcast actions, and the extra that carries the payload JSON.
 */
package com.lanmeria.chat.incoming;

public final class IncomingCallContracts {

    public static final String PUSH_TYPE = "incoming_call";

    public static final String CHANNEL_ID = "sct_incoming_call";
    public static final int NOTIFICATION_ID = 91001;

    public static final String ACTION_ACCEPT = "com.lanmeria.chat.incoming.ACTION_ACCEPT";
    public static final String ACTION_DECLINE = "com.lanmeria.chat.incoming.ACTION_DECLINE";
    public static final String ACTION_DISMISS = "com.lanmeria.chat.incoming.ACTION_DISMISS";

    public static final String EXTRA_PAYLOAD = "extra_payload";

    private IncomingCallContracts() {
    }
}
