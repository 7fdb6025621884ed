/*
 * Holds one incoming call, parsed leniently from push JSON that may use camelCase, snake_case or
 * alternative keys, and written back in one camelCase form. isIncomingCallMessage only detects the
 * call type and looks through nested payload and content wrappers. fromJson reads the top level
 * only, and returns null for anything that is not a call or has no call ID.
 */
package com.lanmeria.chat.incoming;

import android.text.TextUtils;

import org.json.JSONObject;

public class IncomingCallPayload {

    public final String callId;
    public final String callerId;
    public final String callerName;
    public final int callType;
    public final String channelId;
    public final boolean groupCall;

    public IncomingCallPayload(String callId, String callerId, String callerName,
                               int callType, String channelId, boolean groupCall) {
        this.callId = callId;
        this.callerId = callerId;
        this.callerName = callerName;
        this.callType = callType;
        this.channelId = channelId;
        this.groupCall = groupCall;
    }

    /**
     * Recurses into a string payload or content field, so a call wrapped as escaped JSON several
     * levels deep is still found; any parse error gives false.
     */
    public static boolean isIncomingCallMessage(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(raw.trim());
            if (isIncomingCallType(root)) {
                return true;
            }
            if (root.has("payload")) {
                Object payload = root.get("payload");
                // An object payload is checked for the type directly, with no further unwrapping,
                // and its answer is returned, so content is never tried when payload is an object
                // or a non-empty string.
                if (payload instanceof JSONObject) {
                    return isIncomingCallType((JSONObject) payload);
                }
                if (payload instanceof String && !TextUtils.isEmpty((String) payload)) {
                    return isIncomingCallMessage((String) payload);
                }
            }
            if (root.has("content") && !TextUtils.isEmpty(root.optString("content"))) {
                return isIncomingCallMessage(root.optString("content"));
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static IncomingCallPayload fromJson(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(raw.trim());
            if (!isIncomingCallType(json)) {
                return null;
            }

            // Keys are tried in order, so {"call_id":"7","requestId":"9"} gives callId "7" because
            // callId is absent.
            String callId = firstNonEmpty(json.optString("callId"), json.optString("call_id"), json.optString("requestId"));
            if (TextUtils.isEmpty(callId)) {
                return null;
            }
            String callerId = firstNonEmpty(json.optString("callerId"), json.optString("caller_id"), json.optString("callerAccId"));
            // The name falls back to the caller ID, and then to "" if that is empty too.
            String callerName = firstNonEmpty(json.optString("callerName"), json.optString("caller_name"), json.optString("title"), callerId);
            int callType = parseCallType(json);
            String channelId = firstNonEmpty(json.optString("channelId"), json.optString("channel_id"));
            // isGroupCall wins; groupCall is read only when isGroupCall is absent or not a boolean
            // value.
            boolean groupCall = json.optBoolean("isGroupCall", json.optBoolean("groupCall", false));

            return new IncomingCallPayload(callId, callerId, callerName, callType, channelId, groupCall);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The type marker is always written, so the output of a parsed payload parses back through
     * fromJson.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", IncomingCallContracts.PUSH_TYPE);
            json.put("callId", callId);
            json.put("callerId", callerId);
            json.put("callerName", callerName);
            json.put("callType", callType);
            json.put("channelId", channelId);
            json.put("isGroupCall", groupCall);
        } catch (Exception ignored) {
        }
        return json;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Type 2 is video; 1 and any other value count as audio.
     */
    public boolean isVideo() {
        return callType == 2;
    }

    private static boolean isIncomingCallType(JSONObject json) {
        // type takes precedence; msgType is read only when type is absent.
        String type = json.optString("type", json.optString("msgType", ""));
        return IncomingCallContracts.PUSH_TYPE.equals(type);
    }

    /**
     * A present callType is used as given, or 1 if it is not numeric. Otherwise mediaType or
     * media_type set to "video" (in any case) or "2" gives 2, and anything else gives 1.
     */
    private static int parseCallType(JSONObject json) {
        if (json.has("callType")) {
            return json.optInt("callType", 1);
        }
        String mediaType = json.optString("mediaType", json.optString("media_type", "audio"));
        if ("video".equalsIgnoreCase(mediaType) || "2".equals(mediaType)) {
            return 2;
        }
        return 1;
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }
}
