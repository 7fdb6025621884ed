/*
 * Extends the push SDK's intent service so that a pass-through message of type incoming_call
 * starts a repeating alarm-usage vibration, which stops after 10 seconds. The type is read from a
 * nested payload object when one is present, otherwise from the top level. Starting and stopping
 * both run on one main-thread Handler and share the static activeVibrator. A new call message
 * therefore cancels the running pattern and its pending stop, then restarts the 10-second window.
 */
package com.lanmeria.uniplugin.getuipush;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.igexin.sdk.message.GTTransmitMessage;

import io.dcloud.feature.unipush.GTNormalIntentService;

import org.json.JSONObject;

/**
 * 个推透传：收到 {@code type=incoming_call} 后触发系统震动 10 秒。
 */
public class SCTGetuiIntentService extends GTNormalIntentService {

    private static final String TAG = "SCTGetuiIntentService";
    /**
     * Vibrator currently playing, cleared by STOP_VIBRATE; it is only touched inside tasks run on
     * MAIN_HANDLER.
     */
    private static Vibrator activeVibrator;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending stop before a new
     * vibration begins.
     */
    private static final Runnable STOP_VIBRATE = () -> {
        try {
            Vibrator v = activeVibrator;
            if (v != null) {
                v.cancel();
                activeVibrator = null;
            }
        } catch (Exception ignored) {
        }
    };

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // Runs first, so the base service still receives every message, including those ignored
        // here.
        super.onReceiveMessageData(context, msg);
        if (context == null || msg == null) {
            return;
        }
        Context app = context.getApplicationContext();
        try {
            byte[] bytes = msg.getPayload();
            if (bytes == null || bytes.length == 0) {
                return;
            }
            // Decodes the bytes with the platform default charset.
            String raw = new String(bytes);
            Log.i(TAG, "transmit payload=" + raw);
            JSONObject json = new JSONObject(raw);
            JSONObject push = json.optJSONObject("payload");
            // Example: {"payload":{"type":"incoming_call"}} and {"type":"incoming_call"} both
            // trigger. When a nested payload object exists, its type wins and the top-level type
            // is ignored.
            String type = push != null ? push.optString("type") : json.optString("type");
            if (!"incoming_call".equals(type)) {
                return;
            }
            vibrateTenSeconds(app);
        } catch (Exception e) {
            // Malformed JSON ends up here and is only logged.
            Log.w(TAG, "onReceiveMessageData", e);
        }
    }

    /**
     * Android 12 (S) and later get the default vibrator from VibratorManager; older versions use
     * VIBRATOR_SERVICE.
     */
    @SuppressWarnings("deprecation")
    private static Vibrator obtainVibrator(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static void vibrateTenSeconds(Context app) {
        MAIN_HANDLER.post(() -> {
            try {
                // Cancels the earlier stop and the earlier pattern first, so back-to-back call
                // messages extend the vibration rather than overlap.
                MAIN_HANDLER.removeCallbacks(STOP_VIBRATE);
                Vibrator previous = activeVibrator;
                if (previous != null) {
                    previous.cancel();
                }

                Vibrator vibrator = obtainVibrator(app);
                if (vibrator == null || !vibrator.hasVibrator()) {
                    return;
                }

                activeVibrator = vibrator;
                // Pattern is a 0 ms delay, 800 ms on and 400 ms off. Repeat index 0 loops the
                // whole array, so about 8 full 1.2 s cycles fit in the 10 s window.
                long[] timings = new long[]{0, 800, 400};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect effect = VibrationEffect.createWaveform(timings, 0);
                    // Android 13 (TIRAMISU) and later take VibrationAttributes, O through 12 take
                    // AudioAttributes, and earlier versions use the long[] overload; all three
                    // mark the vibration as alarm usage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
                    } else {
                        vibrator.vibrate(effect, new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                    }
                } else {
                    vibrator.vibrate(timings, 0, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                }
                // Scheduled only after vibrate returns normally; an exception above skips it, so
                // no stop is left pending.
                MAIN_HANDLER.postDelayed(STOP_VIBRATE, 10000L);
            } catch (Exception ignored) {
            }
        });
    }
}
