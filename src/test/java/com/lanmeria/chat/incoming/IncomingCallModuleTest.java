/*
 * Calls IncomingCallModule's JS methods directly, as the host does once it has bound the module.
 * Each test checks both the code and message the method answers and what it leaves in the
 * notification manager, the vibrator, IncomingCallStore and the engine. Answers are collected in
 * call order as "code message" strings, so a test can compare a whole sequence at once. Before
 * each test the call kit is released and the engine's held call is hung up, because both are
 * reached through shared instances that would otherwise carry state from an earlier test.
 */
package com.lanmeria.chat.incoming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.Vibrator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.yunxin.kit.call.dcloud.CustomP2PCallActivity;
import com.netease.yunxin.kit.call.p2p.NECallEngine;
import com.netease.yunxin.kit.call.p2p.model.NECallInfo;
import com.netease.yunxin.nertc.ui.CallKitUI;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Show, push, dismiss and accept as JS calls them: the module bound to the application by the host. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallModuleTest {

    /**
     * The shared sample call: the incoming_call marker, an id, a caller name, video media and a
     * channel. Its ids match the invite c1/ch1 that the other tests give the engine, so accepting
     * it finds that invite.
     */
    static final String CALL = "{\"type\":\"incoming_call\",\"callId\":\"c1\",\"callerName\":\"Alice\","
            + "\"mediaType\":\"video\",\"channelId\":\"ch1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final IncomingCallModule module = new IncomingCallModule();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void bind() {
        module.mUniSDKInstance = new UniSDKInstance(app);
        CallKitUI.INSTANCE.release();
        // A null param hangs up whatever call is held, whatever its channel. The result, including
        // "no call to hang up" when the engine is empty, is discarded.
        NECallEngine.sharedInstance().hangup(null, result -> { });
    }

    /**
     * Every answer must be a JSONObject carrying code and message; any other callback data fails
     * this cast and the test.
     */
    private void answer(Object data) {
        JSONObject json = (JSONObject) data;
        answers.add(json.getInteger("code") + " " + json.getString("message"));
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private boolean ringing() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void showIncomingCallPostsTheCallNotificationRingsAndStoresTheCall() {
        // The answer is checked straight away without idling, so showIncomingCall answers before
        // it returns.
        module.showIncomingCall(JSON.parseObject(CALL), this::answer);

        assertEquals(List.of("200 shown"), answers);
        Notification notification = notifications().get(0);
        assertEquals("Alice", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Video call", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        assertEquals(IncomingCallActivity.class.getName(),
                shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // The answer and decline PendingIntents travel in the notification extras;
        // IncomingCallNotificationTest fires them.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT));
        // "Ringing" here means the vibrator is on.
        assertTrue(ringing());
        assertEquals("c1", IncomingCallStore.load(app).callId);
    }

    @Test
    public void showIncomingCallAnswers400WithoutACallOrAContext() {
        // The first three calls are rejected as payloads: the wrong type, the right type without a
        // callId, and no object at all. The fourth is a valid call with the instance removed,
        // which fails on context instead.
        module.showIncomingCall(JSON.parseObject("{\"type\":\"chat\",\"callId\":\"c1\"}"), this::answer);
        module.showIncomingCall(JSON.parseObject("{\"type\":\"incoming_call\"}"), this::answer);
        module.showIncomingCall(null, this::answer);
        module.mUniSDKInstance = null;
        module.showIncomingCall(JSON.parseObject(CALL), this::answer);

        assertEquals(List.of("400 invalid payload", "400 invalid payload", "400 invalid payload",
                "400 context unavailable"), answers);
        // None of the four rejected calls posted a notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void handlePushPayloadFindsTheMarkerWhereverThePushPutsIt() {
        // Escaping the quotes lets CALL sit inside a JSON string value. The four calls cover it
        // bare, as an object under payload, as a string under payload, and as a string under
        // content beside other keys.
        String escaped = CALL.replace("\"", "\\\"");
        module.handlePushPayload(CALL, this::answer);
        module.handlePushPayload("{\"payload\":" + CALL + "}", this::answer);
        module.handlePushPayload("{\"payload\":\"" + escaped + "\"}", this::answer);
        module.handlePushPayload("{\"title\":\"x\",\"content\":\"" + escaped + "\"}", this::answer);

        assertEquals(List.of("200 handled", "200 handled", "200 handled", "200 handled"), answers);
        assertEquals("Alice", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void handlePushPayloadIgnoresOtherMessagesAndCallsWithoutId() {
        // The three non-calls get "ignored": chat traffic, an incoming_call with no id, and text
        // that is not JSON. Empty text is caught earlier and gets its own "empty payload" message.
        module.handlePushPayload("{\"type\":\"chat\",\"callId\":\"c1\"}", this::answer);
        module.handlePushPayload("{\"payload\":{\"type\":\"incoming_call\"}}", this::answer);
        module.handlePushPayload("not json", this::answer);
        module.handlePushPayload("", this::answer);

        assertEquals(List.of("400 ignored", "400 ignored", "400 ignored", "400 empty payload"), answers);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void dismissIncomingCallClearsNotificationRingingAndStore() {
        module.showIncomingCall(JSON.parseObject(CALL), this::answer);
        // Index 1 holds this answer because the show answered first.
        module.dismissIncomingCall(this::answer);

        assertEquals("200 dismissed", answers.get(1));
        assertTrue(notifications().isEmpty());
        assertFalse(ringing());
        assertNull(IncomingCallStore.load(app));
    }

    @Test
    public void acceptIncomingCallAcceptsTheStoredCallInTheEngine() {
        module.showIncomingCall(JSON.parseObject(CALL), this::answer);
        // Accept needs an initialised kit and the engine's invite. The bridge tests show that
        // without the kit it fails with 1001 instead.
        CallKitUI.INSTANCE.init();
        NECallEngine.sharedInstance().receiveInvite("c1", "ch1");

        module.acceptIncomingCall(this::answer);
        // Idling lets the engine accept and the call screen start before the checks. The answer
        // itself reads "accepting" rather than reporting the engine's outcome.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("200 accepting", answers.get(1));
        assertTrue(notifications().isEmpty());
        assertEquals(NECallInfo.STATUS_IN_CALL, NECallEngine.sharedInstance().getCallInfo().callStatus);
        // A call without the group flag opens the one-to-one call screen.
        assertEquals(CustomP2PCallActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the call already accepted, a second accept finds nothing to accept and answers 400.
        module.acceptIncomingCall(this::answer);
        assertEquals("400 no active call", answers.get(2));
    }
}
