/*
 * Feeds pass-through push messages to SCTGetuiIntentService.onReceiveMessageData and watches the
 * default vibrator on the simulated clock. A message counts as a call when the type inside its
 * payload object is incoming_call, or, when the payload has no type, when its own type is.
 * Vibration stops ten seconds after the latest call, so a second call extends the alert.
 */
package com.lanmeria.uniplugin.getuipush;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.VibratorManager;

import com.igexin.sdk.message.GTTransmitMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The push service: a transmit message announcing a call vibrates for 10 s. */
@RunWith(RobolectricTestRunner.class)
public class SCTGetuiIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is built through create(), so its onCreate has run before any message arrives.
     */
    private final SCTGetuiIntentService service = Robolectric.buildService(SCTGetuiIntentService.class).create().get();

    private void receive(String text, long thenMillis) {
        service.onReceiveMessageData(app, new GTTransmitMessage(text.getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMillis));
    }

    private boolean vibrating() {
        // Unlike the incoming tests, which read the Vibrator service, this reads VibratorManager's
        // default vibrator, a service available only from API 31.
        return shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator()).isVibrating();
    }

    @Test
    public void anIncomingCallVibratesForTenSeconds() {
        // After 9.9 s the vibrator is still on; 0.2 s later, at 10.1 s, it is off.
        receive("{\"type\":\"incoming_call\",\"callId\":\"c1\"}", 9_900);
        assertTrue(vibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(vibrating());
    }

    @Test
    public void theTypeIsReadInsidePayloadAndOtherMessagesDoNotVibrate() {
        receive("{\"type\":\"chat\",\"payload\":{\"type\":\"incoming_call\"}}", 0);
        assertTrue(vibrating());
        // Letting the first alert lapse means the three non-calls below start from a silent
        // vibrator.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        receive("{\"type\":\"chat\"}", 0);
        // The payload's type "chat" wins over the outer incoming_call, so this message does not
        // vibrate.
        receive("{\"type\":\"incoming_call\",\"payload\":{\"type\":\"chat\"}}", 0);
        receive("not json", 0);
        assertFalse(vibrating());
    }

    @Test
    public void aNewCallRestartsTheTenSeconds() {
        receive("{\"type\":\"incoming_call\"}", 6_000);
        // The second call comes at 6 s. The check at 15.9 s finds the vibrator still on, and by
        // 16.1 s it is off, so the window is measured from the latest call.
        receive("{\"type\":\"incoming_call\"}", 9_900);
        assertTrue(vibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(vibrating());
    }
}
