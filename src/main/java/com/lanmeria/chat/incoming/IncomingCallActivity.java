/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen, with the caller's
 * name and whether the call is audio or video. It takes the payload from the launch intent, or
 * else from the store, and closes at once when neither holds a valid call. Each button hands the
 * choice to the coordinator and then finishes. An "accept_on_open" extra accepts the call right
 * after binding and closes without waiting for a tap.
 */
package com.lanmeria.chat.incoming;

import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmeria.chat.R;

public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and shared by both button listeners; it is non-null whenever bindUi
     * runs.
     */
    private IncomingCallPayload payload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied first, before the layout and payload checks, so the window is marked to show
        // over the keyguard and wake the display.
        applyLockScreenFlags();
        setContentView(R.layout.activity_incoming_call);
        payload = IncomingCallPayload.fromJson(getIntent().getStringExtra(IncomingCallContracts.EXTRA_PAYLOAD));
        if (payload == null) {
            payload = IncomingCallStore.load(this);
        }
        // Neither the intent nor the store held a call that could be parsed, so there is nothing
        // to show.
        if (payload == null) {
            finish();
            return;
        }
        bindUi();
        // When the extra is missing it defaults to false, and the screen shows the buttons and
        // waits for the user.
        if (getIntent().getBooleanExtra("accept_on_open", false)) {
            IncomingCallCoordinator.onAccept(this, payload);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void bindUi() {
        TextView callerName = findViewById(R.id.incoming_caller_name);
        TextView callType = findViewById(R.id.incoming_call_type);
        Button accept = findViewById(R.id.incoming_accept_button);
        Button decline = findViewById(R.id.incoming_decline_button);

        callerName.setText(payload.callerName);
        callType.setText(payload.isVideo() ? getString(R.string.incoming_call_video) : getString(R.string.incoming_call_audio));

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IncomingCallCoordinator.onAccept(IncomingCallActivity.this, payload);
                finish();
            }
        });
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IncomingCallCoordinator.onDecline(IncomingCallActivity.this, payload);
                finish();
            }
        });
    }

    /**
     * From API 27 the activity methods take the place of the window flags, and
     * requestDismissKeyguard asks the system to lift the keyguard with no result callback. Older
     * versions use the combined flags, which also keep the screen on while the activity is
     * visible.
     */
    private void applyLockScreenFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }
    }
}
