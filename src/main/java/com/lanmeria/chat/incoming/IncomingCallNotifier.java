/*
 * Builds and removes the single incoming-call notification. show saves the payload and makes sure
 * the high-importance channel exists. It then posts an ongoing call-category notification whose
 * full-screen and tap intents open the call screen, and whose buttons and delete action go to the
 * action receiver. Last, it starts the ringtone. dismiss cancels that notification by its fixed
 * ID, stops the ringing and clears the store.
 */
package com.lanmeria.chat.incoming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.lanmeria.chat.R;

public final class IncomingCallNotifier {

    private IncomingCallNotifier() {
    }

    public static void show(Context context, IncomingCallPayload payload) {
        if (payload == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Saved before the manager check, so the receiver and the activity can reload the call
        // even if posting fails.
        IncomingCallStore.save(appContext, payload);
        ensureChannel(appContext);

        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // The full-screen and content intents both open the call screen with acceptOnOpen false
        // and share one request code, so they resolve to the same pending intent.
        PendingIntent fullScreenIntent = buildActivityPendingIntent(appContext, payload, false);
        PendingIntent acceptIntent = buildActionPendingIntent(appContext, payload, IncomingCallContracts.ACTION_ACCEPT);
        PendingIntent declineIntent = buildActionPendingIntent(appContext, payload, IncomingCallContracts.ACTION_DECLINE);
        PendingIntent contentIntent = buildActivityPendingIntent(appContext, payload, false);

        String title = payload.callerName;
        String subtitle = payload.isVideo()
                ? appContext.getString(R.string.incoming_call_video)
                : appContext.getString(R.string.incoming_call_audio);

        // Ongoing with no auto-cancel keeps the notification until dismiss cancels it or the
        // system removes it after the 60 000 ms timeout.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, IncomingCallContracts.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setColorized(true)
                .setColor(Color.parseColor("#1A8CFF"))
                .setContentIntent(contentIntent)
                .setFullScreenIntent(fullScreenIntent, true)
                .setDeleteIntent(buildActionPendingIntent(appContext, payload, IncomingCallContracts.ACTION_DISMISS))
                .setTimeoutAfter(60_000L);

        // From Android 12 the call style draws its own answer and decline buttons; older versions
        // get two plain actions with no icon, with accept listed first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person caller = new Person.Builder()
                    .setName(title)
                    .setImportant(true)
                    .build();
            builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, acceptIntent));
        } else {
            builder.addAction(0, appContext.getString(R.string.incoming_call_accept), acceptIntent);
            builder.addAction(0, appContext.getString(R.string.incoming_call_decline), declineIntent);
        }

        Notification notification = builder.build();
        // Insistent makes the alert sound repeat until the notification is cancelled or the shade
        // is opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        manager.notify(IncomingCallContracts.NOTIFICATION_ID, notification);
        IncomingCallRingtoneController.start(appContext);
    }

    public static void dismiss(Context context) {
        Context appContext = context.getApplicationContext();
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(IncomingCallContracts.NOTIFICATION_ID);
        }
        IncomingCallRingtoneController.stop();
        IncomingCallStore.clear(appContext);
    }

    /**
     * Channels exist only from Android 8. An existing channel returns early, so changes to the
     * name, importance, vibration or DND settings here never reach devices that already have the
     * channel.
     */
    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel current = manager.getNotificationChannel(IncomingCallContracts.CHANNEL_ID);
        if (current != null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                IncomingCallContracts.CHANNEL_ID,
                context.getString(R.string.incoming_call_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(context.getString(R.string.incoming_call_channel_desc));
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setBypassDnd(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * The request code is the hash of callId, so calls with different IDs normally get separate
     * pending intents, while a repeat of the same call updates the extras through
     * FLAG_UPDATE_CURRENT. FLAG_IMMUTABLE is added from API 23.
     */
    private static PendingIntent buildActivityPendingIntent(Context context,
                                                            IncomingCallPayload payload,
                                                            boolean acceptOnOpen) {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.putExtra(IncomingCallContracts.EXTRA_PAYLOAD, payload.toJsonString());
        intent.putExtra("accept_on_open", acceptOnOpen);
        // NEW_TASK is required to start an activity from a non-activity context such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, payload.callId.hashCode(), intent, flags);
    }

    private static PendingIntent buildActionPendingIntent(Context context,
                                                          IncomingCallPayload payload,
                                                          String action) {
        Intent intent = new Intent(context, IncomingCallActionReceiver.class);
        intent.setAction(action);
        intent.putExtra(IncomingCallContracts.EXTRA_PAYLOAD, payload.toJsonString());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code hashes callId joined with the action, which gives accept, decline and
        // dismiss of one call separate codes.
        return PendingIntent.getBroadcast(context, (payload.callId + action).hashCode(), intent, flags);
    }
}
