/*
 * Drives YunxinCallBridge.acceptCall and declineCall against the engine and call kit, recording
 * each ActionCallback outcome as "ok" or as the error code. runFor advances the main looper's
 * simulated clock, which is how the tests observe accept waiting for an invite. With the kit ready
 * and no invite, nothing is reported after three seconds and 1002 is reported by four; an invite
 * arriving inside that window is accepted. Each test first releases the kit and hangs up the
 * engine's call, because both outlive a single test.
 */
package com.lanmeria.chat.incoming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.netease.yunxin.kit.call.dcloud.CustomP2PCallActivity;
import com.netease.yunxin.kit.call.p2p.NECallEngine;
import com.netease.yunxin.kit.call.p2p.model.NECallInfo;
import com.netease.yunxin.nertc.ui.CallKitUI;
import com.netease.yunxin.nertc.ui.group.GroupCallActivity;

import io.dcloud.PandoraEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules accept and decline rest on: call kit readiness, waiting for the invite, the call screen, the channel. */
@RunWith(RobolectricTestRunner.class)
public class YunxinCallBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-to-one voice call whose ids match the c1/ch1 invites the tests give the engine.
     */
    private final IncomingCallPayload call = new IncomingCallPayload("c1", "u1", "Alice", 1, "ch1", false);
    private final List<String> results = new ArrayList<>();
    private final YunxinCallBridge.ActionCallback callback = new YunxinCallBridge.ActionCallback() {
        @Override
        public void onSuccess() {
            results.add("ok");
        }

        @Override
        public void onError(int code, String message) {
            results.add(String.valueOf(code));
        }
    };

    @Before
    public void reset() {
        CallKitUI.INSTANCE.release();
        NECallEngine.sharedInstance().hangup(null, result -> { });
    }

    private void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Drains the started-activity queue. Inserting each name at the front turns the newest-first
     * order into launch order, so the first entry is the one started earliest.
     */
    private List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            names.add(0, intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void acceptWithoutCallKitOpensTheAppAndReports1001() {
        // The invite is present but the kit was never initialised. Accept only brings the app
        // forward, reports 1001 and leaves the invite untouched.
        NECallEngine.sharedInstance().receiveInvite("c1", "ch1");
        YunxinCallBridge.acceptCall(app, call, callback);
        runFor(5000);

        assertEquals(List.of("1001"), results);
        assertEquals(List.of(PandoraEntry.class.getName()), startedActivities());
        assertEquals(NECallInfo.STATUS_INVITED, NECallEngine.sharedInstance().getCallInfo().callStatus);
    }

    @Test
    public void acceptWaitsForTheInviteThenGivesUpWith1002() {
        CallKitUI.INSTANCE.init();
        YunxinCallBridge.acceptCall(app, call, callback);
        // Three seconds in, no outcome has been reported yet; one more second brings 1002. The app
        // and the one-to-one call screen were opened even though accept then gave up.
        runFor(3000);
        assertEquals(List.of(), results);
        runFor(1000);

        assertEquals(List.of("1002"), results);
        assertEquals(List.of(PandoraEntry.class.getName(), CustomP2PCallActivity.class.getName()), startedActivities());
    }

    @Test
    public void anInviteArrivingWhileAcceptWaitsIsAccepted() {
        CallKitUI.INSTANCE.init();
        YunxinCallBridge.acceptCall(app, call, callback);
        // The invite arrives one second into the wait and is accepted within the next second,
        // without a 1002.
        runFor(1000);
        NECallEngine.sharedInstance().receiveInvite("c1", "ch1");
        runFor(1000);

        assertEquals(List.of("ok"), results);
        assertEquals(NECallInfo.STATUS_IN_CALL, NECallEngine.sharedInstance().getCallInfo().callStatus);
    }

    @Test
    public void aGroupCallOpensTheGroupCallScreen() {
        CallKitUI.INSTANCE.init();
        NECallEngine.sharedInstance().receiveInvite("c1", "ch1");
        // With the group flag set, the group call screen opens in place of the one-to-one screen.
        // runFor(0) runs only the tasks already due.
        YunxinCallBridge.acceptCall(app, new IncomingCallPayload("c1", "u1", "Team", 2, "ch1", true), callback);
        runFor(0);

        assertEquals(List.of("ok"), results);
        assertEquals(List.of(PandoraEntry.class.getName(), GroupCallActivity.class.getName()), startedActivities());
    }

    @Test
    public void declineHangsUpTheCallsOwnChannelOnly() {
        CallKitUI.INSTANCE.init();
        // The engine holds a call on ch9, so hanging up ch1 is refused with CODE_OTHER_CHANNEL.
        // That shows decline names its own channel rather than ending whatever call is held.
        NECallEngine.sharedInstance().receiveInvite("c9", "ch9");
        YunxinCallBridge.declineCall(call, callback);
        runFor(0);
        assertEquals(List.of(String.valueOf(NECallEngine.CODE_OTHER_CHANNEL)), results);

        // A new invite replaces the held call, and this time the decline ends it.
        NECallEngine.sharedInstance().receiveInvite("c1", "ch1");
        YunxinCallBridge.declineCall(call, callback);
        runFor(0);
        assertEquals("ok", results.get(1));
        assertNull(NECallEngine.sharedInstance().getCallInfo());
    }
}
