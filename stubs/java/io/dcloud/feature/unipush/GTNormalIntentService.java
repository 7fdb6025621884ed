package io.dcloud.feature.unipush;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Stand-in for the push SDK's service that receives push messages; its own handling of transmit
 * messages belongs to the host and does nothing here.
 */
public class GTNormalIntentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
    }
}
