/*
 * Exercises IncomingCallActivity in the three ways it can be opened. It can be opened from the
 * intent inside the posted notification's full-screen PendingIntent, with the accept_on_open
 * extra, or bare, in which case it takes whatever call IncomingCallStore holds. Every test starts
 * from a locked keyguard and an initialised call kit, with the engine holding the invite c1 on
 * ch1. That invite matches the shared CALL payload, so accept has an invite to turn into a call in
 * progress and decline has one to hang up.
 */
package com.lanmeria.chat.incoming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanmeria.chat.R;
import com.netease.yunxin.kit.call.p2p.NECallEngine;
import com.netease.yunxin.kit.call.p2p.model.NECallInfo;
import com.netease.yunxin.nertc.ui.CallKitUI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The full-screen call screen and its accept and decline buttons. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void lockedPhoneWithInvite() {
        // The screen shows over the lock screen; Robolectric fails a null dismiss callback when unlocked.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        CallKitUI.INSTANCE.init();
        NECallEngine.sharedInstance().receiveInvite("c1", "ch1");
    }

    /** The screen as the notification's full-screen intent opens it. */
    private IncomingCallActivity openFromNotification() {
        // The intent is taken out of the fullScreenIntent through getSavedIntent, so the activity
        // receives the same component and extras the system would deliver. setup() then takes it
        // through create, start and resume.
        IncomingCallNotifier.show(app, IncomingCallPayload.fromJson(IncomingCallModuleTest.CALL));
        Intent intent = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(IncomingCallContracts.NOTIFICATION_ID).fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    private String text(IncomingCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCallAndAcceptButtonAccepts() {
        IncomingCallActivity activity = openFromNotification();
        // The screen must be flagged to show over the lock screen, which the locked keyguard from
        // setup makes meaningful.
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertEquals("Alice", text(activity, R.id.incoming_caller_name));
        assertEquals("Video call", text(activity, R.id.incoming_call_type));

        activity.findViewById(R.id.incoming_accept_button).performClick();
        // Idling runs whatever the click posted to the main looper before the assertions read the
        // activity, the store and the engine.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Accepting also empties the stored call, so a later bare open finds nothing.
        assertNull(IncomingCallStore.load(app));
        assertEquals(NECallInfo.STATUS_IN_CALL, NECallEngine.sharedInstance().getCallInfo().callStatus);
    }

    @Test
    public void declineButtonHangsUp() {
        IncomingCallActivity activity = openFromNotification();
        activity.findViewById(R.id.incoming_decline_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // A declined call leaves the engine holding no call at all, not a call in some ended
        // state.
        assertNull(NECallEngine.sharedInstance().getCallInfo());
    }

    @Test
    public void acceptOnOpenAcceptsAndCloses() {
        IncomingCallStore.save(app, IncomingCallPayload.fromJson(IncomingCallModuleTest.CALL));
        // No notification is posted here; the activity reads the stored call and accepts it by
        // itself when created with this extra, then finishes.
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("accept_on_open", true);
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(NECallInfo.STATUS_IN_CALL, NECallEngine.sharedInstance().getCallInfo().callStatus);
    }

    @Test
    public void takesTheStoredCallAndClosesWhenThereIsNone() {
        Intent intent = new Intent(app, IncomingCallActivity.class);
        // With neither a stored call nor a call in the intent, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get().isFinishing());

        // The arguments are callId, callerId, callerName, callType, channelId and groupCall. A
        // callType of 1 is shown as a voice call, whereas 2 is video in the payload tests.
        IncomingCallStore.save(app, new IncomingCallPayload("c2", "u2", "Bob", 1, "ch2", false));
        // The same empty intent now keeps the screen open, which shows that the caller and type
        // come from the store read at creation.
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("Bob", text(activity, R.id.incoming_caller_name));
        assertEquals("Voice call", text(activity, R.id.incoming_call_type));
    }
}
