/*
 * Checks IncomingCallPayload.fromJson and isIncomingCallMessage on small JSON texts. parse adds
 * the incoming_call marker to the fields it is given, so each case lists only the keys under test,
 * and a null result means the text is not treated as a call.
 */
package com.lanmeria.chat.incoming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsing every job rests on: key spellings, the type marker, call type and the group flag. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallPayloadTest {

    private static IncomingCallPayload parse(String fields) {
        return IncomingCallPayload.fromJson("{\"type\":\"incoming_call\"," + fields + "}");
    }

    @Test
    public void takesTheFirstNonEmptySpellingOfEachKey() {
        // The empty callId is passed over and call_id is taken. With no name key, callerName falls
        // back to the caller id.
        IncomingCallPayload payload = parse("\"callId\":\"\",\"call_id\":\"a1\",\"caller_id\":\"u1\",\"channel_id\":\"ch\"");
        assertEquals("a1", payload.callId);
        assertEquals("u1", payload.callerId);
        assertEquals("u1", payload.callerName);
        assertEquals("ch", payload.channelId);

        // requestId serves as the call id and title as the caller name.
        payload = parse("\"requestId\":\"r1\",\"callerAccId\":\"u2\",\"title\":\"Carol\"");
        assertEquals("r1", payload.callId);
        assertEquals("Carol", payload.callerName);
        // A name alone is not enough: without an id under any spelling, parsing gives null.
        assertNull(parse("\"callerName\":\"Dan\""));
    }

    @Test
    public void readsTheTypeMarkerFromTypeOrElseMsgType() {
        assertEquals("m1", IncomingCallPayload.fromJson("{\"msgType\":\"incoming_call\",\"callId\":\"m1\"}").callId);
        // msgType is consulted only when type is absent, so type "chat" rejects the text even
        // though msgType names a call.
        assertNull(IncomingCallPayload.fromJson("{\"type\":\"chat\",\"msgType\":\"incoming_call\",\"callId\":\"m1\"}"));
        // The marker is found even inside a JSON string held in content, under its payload object.
        assertTrue(IncomingCallPayload.isIncomingCallMessage(
                "{\"content\":\"{\\\"payload\\\":{\\\"type\\\":\\\"incoming_call\\\"}}\"}"));
        assertFalse(IncomingCallPayload.isIncomingCallMessage("{\"payload\":{\"type\":\"chat\"}}"));
    }

    @Test
    public void mapsCallTypeAndMediaTypeToAudioOrVideo() {
        // callType 2 means video. A callType that is present but not numeric gives audio and
        // ignores mediaType. mediaType is compared without regard to case, media_type "2" also
        // means video, and with neither key the call is audio.
        assertTrue(parse("\"callId\":\"c\",\"callType\":2").isVideo());
        assertFalse(parse("\"callId\":\"c\",\"callType\":\"x\",\"mediaType\":\"video\"").isVideo());
        assertTrue(parse("\"callId\":\"c\",\"mediaType\":\"VIDEO\"").isVideo());
        assertTrue(parse("\"callId\":\"c\",\"media_type\":\"2\"").isVideo());
        assertFalse(parse("\"callId\":\"c\"").isVideo());
    }

    @Test
    public void isGroupCallWinsOverGroupCallAndSurvivesTheRoundTrip() {
        // An explicit isGroupCall false overrides groupCall true.
        assertFalse(parse("\"callId\":\"c\",\"isGroupCall\":false,\"groupCall\":true").groupCall);
        IncomingCallPayload group = parse("\"callId\":\"c\",\"groupCall\":true,\"mediaType\":\"video\"");
        assertTrue(group.groupCall);

        // toJsonString writes back enough for fromJson to recover the group flag, the video type
        // and the id.
        IncomingCallPayload copy = IncomingCallPayload.fromJson(group.toJsonString());
        assertTrue(copy.groupCall);
        assertTrue(copy.isVideo());
        assertEquals("c", copy.callId);
    }
}
