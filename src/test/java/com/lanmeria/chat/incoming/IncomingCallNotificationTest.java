/*
 * Fires the incoming-call notification's three PendingIntents as the system would, and checks that
 * each one fully stops the alert. The notification must be gone, the vibrator off, audio focus
 * released and the stored call cleared. Only the engine effect differs: answer accepts the invite,
 * decline hangs it up, and delete leaves it invited. Setup initialises the kit, gives the engine
 * the c1/ch1 invite and posts the call through IncomingCallCoordinator.onIncomingPush, so every
 * test starts with the notification showing.
 */
package com.lanmeria.chat.incoming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import com.netease.yunxin.kit.call.p2p.NECallEngine;
import com.netease.yunxin.kit.call.p2p.model.NECallInfo;
import com.netease.yunxin.nertc.ui.CallKitUI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** The notification: its accept, decline and dismiss intents as the system sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallNotificationTest.FocusShadow.class)
public class IncomingCallNotificationTest {

    /** Tracks whether the audio focus is held, which the stock shadow cannot tell for a null listener. */
    @Implements(AudioManager.class)
    public static class FocusShadow extends ShadowAudioManager {
        /**
         * The flag is static so tests can read it without reaching the shadow instance, and it
         * keeps its value from one test to the next.
         */
        static boolean held;

        @Implementation
        protected int requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int stream, int hint) {
            held = true;
            // Delegating keeps the stock shadow's bookkeeping and its return value intact.
            return super.requestAudioFocus(listener, stream, hint);
        }

        @Implementation
        protected int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
            held = false;
            return super.abandonAudioFocus(listener);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private Notification notification;

    @Before
    public void showCall() {
        CallKitUI.INSTANCE.init();
        NECallEngine.sharedInstance().receiveInvite("c1", "ch1");
        IncomingCallCoordinator.onIncomingPush(app, IncomingCallPayload.fromJson(IncomingCallModuleTest.CALL));
        // The notification is looked up by its fixed id, the same id that IncomingCallNotifier
        // posts under in the activity test.
        notification = shadowOf(manager).getNotification(IncomingCallContracts.NOTIFICATION_ID);
    }

    private void send(PendingIntent intent) throws Exception {
        intent.send();
        // Idling runs whatever the send queued on the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertDismissed() {
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertFalse(FocusShadow.held);
        assertNull(IncomingCallStore.load(app));
    }

    @Test
    public void acceptButtonDismissesAndAcceptsInTheEngine() throws Exception {
        // The typed getParcelable overload exists only from API 33, so this test needs a
        // Robolectric SDK of at least that level.
        send(notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));

        assertDismissed();
        assertEquals(NECallInfo.STATUS_IN_CALL, NECallEngine.sharedInstance().getCallInfo().callStatus);
    }

    @Test
    public void declineButtonDismissesAndHangsUp() throws Exception {
        send(notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));

        assertDismissed();
        assertNull(NECallEngine.sharedInstance().getCallInfo());
    }

    @Test
    public void removingTheNotificationDismissesWithoutTouchingTheEngine() throws Exception {
        // The delete intent fires when the user clears the notification. The call is only
        // dismissed locally, and the engine still holds the invite.
        send(notification.deleteIntent);

        assertDismissed();
        assertEquals(NECallInfo.STATUS_INVITED, NECallEngine.sharedInstance().getCallInfo().callStatus);
    }
}
