/*
 * Keeps at most one active call as JSON in private shared preferences, so the receiver, activity
 * and module can recover the payload when their intent lacks one; save overwrites it and clear
 * removes it.
 */
package com.lanmeria.chat.incoming;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class IncomingCallStore {

    private static final String PREF = "sct_incoming_call_store";
    private static final String KEY_ACTIVE = "active_payload";

    private IncomingCallStore() {
    }

    public static void save(Context context, IncomingCallPayload payload) {
        if (payload == null) {
            return;
        }
        // apply writes to disk asynchronously, but load sees the new value at once through the
        // in-memory preferences.
        prefs(context).edit().putString(KEY_ACTIVE, payload.toJsonString()).apply();
    }

    public static IncomingCallPayload load(Context context) {
        String raw = prefs(context).getString(KEY_ACTIVE, "");
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        return IncomingCallPayload.fromJson(raw);
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(KEY_ACTIVE).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
