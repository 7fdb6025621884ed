/*
 * Rings for an incoming call: it loops the device ringtone, vibrates in a repeating pattern and
 * takes transient audio focus. The players live in static fields so that stop can reach them from
 * any caller. start calls stop first, so one set of fields is in use at a time, and each step
 * fails silently on its own.
 */
package com.lanmeria.chat.incoming;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public final class IncomingCallRingtoneController {

    private static MediaPlayer mediaPlayer;
    private static Vibrator vibrator;
    private static Ringtone ringtone;
    private static AudioManager audioManager;

    private IncomingCallRingtoneController() {
    }

    public static void start(Context context) {
        // Releases any player and vibration left from an earlier call before the fields are
        // overwritten.
        stop();
        Context app = context.getApplicationContext();

        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // Falls back to the default notification sound when no ringtone is set.
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setDataSource(app, uri);
            mediaPlayer.setLooping(true);
            // prepare is synchronous and loads the sound on the calling thread before playback
            // starts.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception ignored) {
        }

        try {
            vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // The pattern is a 0 ms wait, 1000 ms on and 1000 ms off; repeat index 0 loops the
                // whole pattern until cancel.
                long[] pattern = new long[]{0, 1000, 1000};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception ignored) {
        }

        try {
            audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Requests transient focus on the ring stream with no listener, so focus changes
                // are not reported back; stop gives it back.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Exception ignored) {
        }
    }

    public static void stop() {
        // Each resource is released in its own try, so a failure in one still lets the others
        // stop; nulled fields make a second stop skip what was already released.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (audioManager != null) {
                // The null listener matches the one passed in start's focus request.
                audioManager.abandonAudioFocus(null);
                audioManager = null;
            }
        } catch (Exception ignored) {
        }
    }
}
