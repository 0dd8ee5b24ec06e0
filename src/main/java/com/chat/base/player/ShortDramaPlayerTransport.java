/*
 * Converts JSON command envelopes from the web side into bridge commands, and turns the bridge's
 * acknowledgements and backend events back into JSON strings. request parses the envelope with
 * fastjson and reads each field only when it already has the expected JSON type; anything else
 * becomes null or -1 rather than being coerced. It then builds a Command that also records whether
 * the envelope held only allowed keys, and hands it to the bridge. The payload is split into
 * media, intent, gesture and layout parts, each parsed on its own and set to null when its shape
 * does not match. event is static and needs no bridge instance, while response consults the bridge
 * only for prefetch support.
 */
package com.chat.base.player;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ShortDramaPlayerTransport {

    /**
     * Key whitelist for gesture payloads: phase, axis and primaryDy are required, the other four
     * are optional, and any key outside this set makes parseGesture return null.
     */
    private static final Set<String> GESTURE_PAYLOAD_FIELDS = new HashSet<>(Arrays.asList(
            "phase", "axis", "primaryDy", "incomingDy", "incomingEpisodeId", "settleMs", "cancelled"));

    private final ShortDramaPlayerBridge bridge;

    /**
     * Rejecting a null bridge here lets request and response call the bridge without further
     * checks.
     */
    public ShortDramaPlayerTransport(ShortDramaPlayerBridge bridge) {
        if (bridge == null) throw new IllegalArgumentException("bridge");
        this.bridge = bridge;
    }

    /**
     * Returns the reply JSON for one envelope. If parsing yields no object, or reading the
     * envelope throws any runtime exception such as one for malformed JSON text, the reply is
     * INVALID_COMMAND with an empty requestId, because the real id may not have been read yet.
     */
    public String request(String envelopeJson) {
        ShortDramaPlayerBridge.Command command;
        try {
            JSONObject root = JSON.parseObject(envelopeJson);
            if (root == null) return invalidResponse("");
            String commandName = exactString(root.get("command"));
            PlayerSession.Token token = null;
            // getCapabilities is the only command sent without a session token, so its token stays
            // null; hasValidEnvelopeFields also forbids the token keys for it.
            if (!"getCapabilities".equals(commandName)) {
                token = new PlayerSession.Token(
                        exactString(root.get("pageSessionId")),
                        exactString(root.get("mediaSessionId")),
                        exactLong(root.get("sourceGeneration"), -1L),
                        exactString(root.get("episodeId")));
            }
            JSONObject payload = exactObject(root.get("payload"));
            // Missing or non-integral fields reach the bridge as markers it can reject:
            // protocolVersion -1, requestId null, transitionId null. For example,
            // "protocolVersion": 1.5 becomes -1.
            command = new ShortDramaPlayerBridge.Command(
                    exactInt(root.get("protocolVersion"), -1),
                    exactString(root.get("requestId")),
                    exactLongOrNull(root.get("transitionId")),
                    commandName,
                    token,
                    parsePayload(payload),
                    hasValidEnvelopeFields(root, commandName));
        } catch (RuntimeException ignored) {
            return invalidResponse("");
        }
        // The bridge call sits outside the try block, so exceptions thrown by the bridge propagate
        // to the caller instead of becoming INVALID_COMMAND.
        return response(bridge.request(command));
    }

    /**
     * Builds one event message from the backend event's token, transition and name.
     * JSONObject(true) keeps keys in insertion order, and WriteMapNullValue keeps null-valued keys
     * such as requestId in the output instead of dropping them.
     */
    public static String event(
            AliyunPlayerAdapter.BackendEvent backendEvent,
            long sequence,
            long nativeMonotonicMs) {
        JSONObject root = new JSONObject(true);
        root.put("protocolVersion", 1);
        root.put("requestId", null);
        root.put("pageSessionId", backendEvent.token.pageSessionId);
        root.put("mediaSessionId", backendEvent.token.mediaSessionId);
        root.put("sourceGeneration", backendEvent.token.sourceGeneration);
        root.put("episodeId", backendEvent.token.episodeId);
        root.put("transitionId", backendEvent.transitionId);
        root.put("eventSeq", sequence);
        root.put("monotonicMs", nativeMonotonicMs);
        root.put("clockDomain", "native");
        root.put("name", backendEvent.name);

        // detail carries only the facts that apply: errorCode, audioLeaseId, evidence and visible
        // when non-null; positionMs and durationMs when non-negative, so a negative value stands
        // for unknown; and retryable only on "error" events. When metrics exist, all eleven metric
        // fields are written together, nulls included.
        JSONObject detail = new JSONObject(true);
        if (backendEvent.errorCode != null) detail.put("errorCode", backendEvent.errorCode);
        if ("error".equals(backendEvent.name)) detail.put("retryable", backendEvent.retryable);
        if (backendEvent.audioLeaseId != null) detail.put("audioLeaseId", backendEvent.audioLeaseId);
        if (backendEvent.positionMs >= 0) detail.put("positionMs", backendEvent.positionMs);
        if (backendEvent.durationMs >= 0) detail.put("durationMs", backendEvent.durationMs);
        if (backendEvent.evidence != null) detail.put("evidence", backendEvent.evidence);
        if (backendEvent.visible != null) detail.put("visible", backendEvent.visible);
        if (backendEvent.metrics != null) {
            detail.put("sourceAuthMs", backendEvent.metrics.sourceAuthMs);
            detail.put("prepareMs", backendEvent.metrics.prepareMs);
            detail.put("firstFrameMs", backendEvent.metrics.firstFrameMs);
            detail.put("bufferedAheadMs", backendEvent.metrics.bufferedAheadMs);
            detail.put("readyAheadMs", backendEvent.metrics.readyAheadMs);
            detail.put("prewarmHit", backendEvent.metrics.prewarmHit);
            detail.put("fallbackReason", backendEvent.metrics.fallbackReason);
            detail.put("videoWidth", backendEvent.metrics.videoWidth);
            detail.put("videoHeight", backendEvent.metrics.videoHeight);
            detail.put("bitrateBps", backendEvent.metrics.bitrateBps);
            detail.put("trackIndex", backendEvent.metrics.trackIndex);
        }
        root.put("detail", detail);
        return JSON.toJSONString(root, SerializerFeature.WriteMapNullValue);
    }

    /**
     * requestId, accepted and errorCode are always written. The capability block is added only
     * when the ack carries capabilities. With supported false, sourceKinds is an empty array,
     * frameClockLayout is false, videoScaleMode is null and surfaceLayoutVersion is 0.
     */
    private String response(ShortDramaPlayerBridge.Ack ack) {
        JSONObject root = new JSONObject(true);
        root.put("requestId", ack.requestId);
        root.put("accepted", ack.accepted);
        root.put("errorCode", ack.errorCode);
        if (ack.capabilities != null) {
            root.put("protocolVersion", 1);
            root.put("hostApp", "shortDrama");
            root.put("platform", "android");
            root.put("hostVersion", ack.capabilities.hostVersion);
            root.put("sdkVersion", ack.capabilities.sdkVersion);
            root.put("loaderVersion", null);
            root.put("supported", ack.capabilities.supported);
            root.put("ready", ack.capabilities.ready);
            root.put("unavailableReason", ack.capabilities.unavailableReason);
            JSONArray sourceKinds = new JSONArray();
            if (ack.capabilities.supported) sourceKinds.add("url");
            root.put("sourceKinds", sourceKinds);
            root.put("preload", ack.capabilities.preload);
            root.put("mediaPrefetch", bridge.mediaPrefetchSupported());
            root.put("retainedPlayback", bridge.mediaPrefetchSupported());
            root.put("preRender", false);
            root.put("frameClockLayout", ack.capabilities.supported);
            root.put("videoScaleMode", ack.capabilities.supported ? "aspect-fill" : null);
            root.put("layoutProtocolVersion", ack.capabilities.layoutProtocolVersion);
            root.put("surfaceLayoutVersion", ack.capabilities.supported ? 2 : 0);
            root.put("gestureOwner", ack.capabilities.gestureOwner);
            root.put("gestureFollow", ack.capabilities.gestureFollow);
            root.put("gestureApiVersion", ack.capabilities.gestureApiVersion);
            root.put("maxDecoders", ack.capabilities.maxDecoders);
        }
        return JSON.toJSONString(root, SerializerFeature.WriteMapNullValue);
    }

    /**
     * Unlike the other writers, this one serializes without WriteMapNullValue. Every value here is
     * non-null, so all three keys still appear.
     */
    private static String invalidResponse(String requestId) {
        JSONObject root = new JSONObject(true);
        root.put("requestId", requestId);
        root.put("accepted", false);
        root.put("errorCode", "INVALID_COMMAND");
        return root.toJSONString();
    }

    /**
     * Applies exactLong's rules and then rejects values outside the int range. For example,
     * 3000000000 returns defaultValue, and so does 2.5.
     */
    private static int exactInt(Object value, int defaultValue) {
        long raw = exactLong(value, defaultValue);
        return raw < Integer.MIN_VALUE || raw > Integer.MAX_VALUE ? defaultValue : (int) raw;
    }

    /**
     * Accepts only a Number whose double value is finite and equal to its truncated long value. So
     * 2.0 gives 2, 2.5 fails because 2.5 != 2, and the string "2" fails the instanceof test; each
     * failure returns defaultValue.
     */
    private static long exactLong(Object value, long defaultValue) {
        if (!(value instanceof Number)) return defaultValue;
        Number number = (Number) value;
        double numeric = number.doubleValue();
        long integral = number.longValue();
        return Double.isFinite(numeric) && numeric == integral ? integral : defaultValue;
    }

    /**
     * Follows the same integrality rule as exactLong but returns null on failure. A null result
     * therefore cannot tell a missing key from a bad value, which is why parseGesture checks
     * containsKey separately for settleMs.
     */
    private static Long exactLongOrNull(Object value) {
        if (!(value instanceof Number)) return null;
        Number number = (Number) value;
        double numeric = number.doubleValue();
        long integral = number.longValue();
        return !Double.isFinite(numeric) || numeric != integral ? null : integral;
    }

    /**
     * No conversion is done: numbers, booleans and objects all come back as null.
     */
    private static String exactString(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * A missing or non-object payload gives a Payload marked absent with size 0. Otherwise the key
     * count is passed on so extra keys can be detected. The presence of audioLeaseId is passed
     * separately so that an explicit null can be told apart from an absent key. Gesture and layout
     * are parsed from the same top-level object.
     */
    private static ShortDramaPlayerBridge.Payload parsePayload(JSONObject payload) {
        if (payload == null) {
            return new ShortDramaPlayerBridge.Payload(false, 0, null, null, null, false, null, null, null);
        }
        return new ShortDramaPlayerBridge.Payload(
                true, payload.size(), exactString(payload.get("h5Version")),
                parseMedia(exactObject(payload.get("media"))),
                parseIntent(exactObject(payload.get("intent"))),
                payload.containsKey("audioLeaseId"),
                exactString(payload.get("audioLeaseId")),
                exactLongOrNull(payload.get("budgetBytes")),
                exactLongOrNull(payload.get("maxDurationMs")),
                parseGesture(payload),
                parseLayout(payload));
    }

    // A gesture payload must carry phase, axis and primaryDy and nothing outside the known gesture fields.
    private static ShortDramaPlayerBridge.Gesture parseGesture(JSONObject payload) {
        if (!payload.containsKey("phase") || !payload.containsKey("axis") || !payload.containsKey("primaryDy")) {
            return null;
        }
        for (String key : payload.keySet()) {
            if (!GESTURE_PAYLOAD_FIELDS.contains(key)) return null;
        }
        // primaryDy must be a finite Number; an integer such as 12 is accepted as 12.0.
        Double primaryDy = finiteDouble(payload.get("primaryDy"));
        if (primaryDy == null) return null;
        Double incomingDy = payload.containsKey("incomingDy") ? finiteDouble(payload.get("incomingDy")) : null;
        // An incomingDy key whose value is not a Number rejects the whole gesture instead of
        // silently becoming null.
        if (payload.containsKey("incomingDy") && !(payload.get("incomingDy") instanceof Number)) return null;
        String incomingEpisodeId = exactString(payload.get("incomingEpisodeId"));
        // incomingEpisodeId requires both itself as a string and a usable incomingDy. For example,
        // {phase, axis, primaryDy, incomingEpisodeId:"e2"} without incomingDy returns null.
        if (payload.containsKey("incomingEpisodeId") && (incomingDy == null || incomingEpisodeId == null)) return null;
        Long settleMs = exactLongOrNull(payload.get("settleMs"));
        // A settleMs key that is present must hold an integral number; 120.5 rejects the gesture.
        if (payload.containsKey("settleMs") && settleMs == null) return null;
        Boolean cancelled = null;
        // Only a JSON boolean is accepted for cancelled; the string "true" rejects the gesture.
        if (payload.containsKey("cancelled")) {
            if (!(payload.get("cancelled") instanceof Boolean)) return null;
            cancelled = (Boolean) payload.get("cancelled");
        }
        // phase and axis are only required to be present, so a value of the wrong type reaches the
        // Gesture as null.
        return new ShortDramaPlayerBridge.Gesture(
                exactString(payload.get("phase")), exactString(payload.get("axis")),
                primaryDy, incomingDy, incomingEpisodeId, settleMs, cancelled);
    }

    // A layout payload has exactly seven fields: sampleId, cssWidth, left, top, width, height and frames.
    private static SurfaceLayout parseLayout(JSONObject payload) {
        // A size of exactly 7, together with the six named numeric checks and the frames array,
        // leaves no room for any other key: a payload with a stray key would be missing one of the
        // required ones and fail below.
        if (payload.size() != 7 || !(payload.get("frames") instanceof JSONArray)) return null;
        Long sampleId = exactLongOrNull(payload.get("sampleId"));
        Double cssWidth = finiteDouble(payload.get("cssWidth"));
        Double left = finiteDouble(payload.get("left"));
        Double top = finiteDouble(payload.get("top"));
        Double width = finiteDouble(payload.get("width"));
        Double height = finiteDouble(payload.get("height"));
        if (sampleId == null || cssWidth == null || left == null || top == null || width == null || height == null) {
            return null;
        }
        JSONArray rawFrames = (JSONArray) payload.get("frames");
        // At most three frames are accepted, the same limit SurfaceLayout.isValid enforces.
        if (rawFrames.size() > 3) return null;
        List<SurfaceLayout.Frame> frames = new ArrayList<>();
        for (Object rawFrame : rawFrames) {
            JSONObject frameObject = exactObject(rawFrame);
            // Each frame must hold exactly x, y and episodeId; a frame with a fourth key, or one
            // that is not an object, rejects the whole layout.
            if (frameObject == null || frameObject.size() != 3) return null;
            Double x = finiteDouble(frameObject.get("x"));
            Double y = finiteDouble(frameObject.get("y"));
            String episodeId = exactString(frameObject.get("episodeId"));
            if (x == null || y == null || episodeId == null) return null;
            frames.add(new SurfaceLayout.Frame(episodeId, x.doubleValue(), y.doubleValue()));
        }
        // Only types and finiteness are checked here; range rules such as sampleId >= 1 or width >
        // 0 are left to SurfaceLayout.isValid.
        return new SurfaceLayout(sampleId, cssWidth, left, top, width, height, frames);
    }

    private static ShortDramaPlayerBridge.PlaybackIntent parseIntent(JSONObject intent) {
        // The intent must hold exactly play, muted, rate and positionMs, plus seek when present,
        // giving 4 or 5 keys. A stray fifth key without seek fails the size check.
        if (intent == null || intent.size() != (intent.containsKey("seek") ? 5 : 4)) return null;
        if (!intent.containsKey("play") || !(intent.get("play") instanceof Boolean) ||
                !intent.containsKey("muted") || !(intent.get("muted") instanceof Boolean) ||
                !intent.containsKey("rate") || !(intent.get("rate") instanceof Number) ||
                !intent.containsKey("positionMs") ||
                intent.containsKey("seek") && !(intent.get("seek") instanceof Boolean)) {
            return null;
        }
        // A non-finite rate becomes null instead of rejecting the intent, and a non-integral
        // positionMs likewise becomes null through exactLongOrNull.
        Number rateValue = (Number) intent.get("rate");
        double rateNumber = rateValue.doubleValue();
        Double rate = Double.isFinite(rateNumber) ? rateNumber : null;
        return new ShortDramaPlayerBridge.PlaybackIntent(
                (Boolean) intent.get("play"), (Boolean) intent.get("muted"),
                rate, exactLongOrNull(intent.get("positionMs")),
                intent.containsKey("seek") ? (Boolean) intent.get("seek") : null);
    }

    /**
     * Media needs exactly nine keys, including coverUrl holding null or a string and a contentRect
     * key. The remaining string fields come through as null when they have the wrong type, leaving
     * per-field rejection to the bridge.
     */
    private static ShortDramaPlayerBridge.Media parseMedia(JSONObject media) {
        if (media == null || media.size() != 9 || !media.containsKey("coverUrl") ||
                media.get("coverUrl") != null && !(media.get("coverUrl") instanceof String) ||
                !media.containsKey("contentRect")) return null;
        // An unusable source does not reject the media; it becomes a null source inside it.
        JSONObject sourceObject = exactObject(media.get("source"));
        ShortDramaPlayerBridge.Source source = parseSource(sourceObject);
        return new ShortDramaPlayerBridge.Media(
                exactString(media.get("episodeId")),
                exactString(media.get("dramaId")), exactString(media.get("vodVideoId")),
                exactString(media.get("mediaRevision")), exactString(media.get("rendition")),
                exactString(media.get("sourcePolicy")), source,
                isContentRectValid(media.get("contentRect")));
    }

    /**
     * Source shape is chosen by kind. A "url" source needs exactly 4 keys and leaves the vidAuth
     * fields null; a "vidAuth" source needs exactly 5 keys and leaves url and format null. Any
     * other kind or key count gives null.
     */
    private static ShortDramaPlayerBridge.Source parseSource(JSONObject source) {
        if (source == null) return null;
        String kind = exactString(source.get("kind"));
        if ("url".equals(kind) && source.size() == 4) {
            return new ShortDramaPlayerBridge.Source(kind, exactString(source.get("url")),
                    exactString(source.get("format")), null, null, null,
                    exactLongOrNull(source.get("expiresAtMs")));
        }
        if ("vidAuth".equals(kind) && source.size() == 5) {
            return new ShortDramaPlayerBridge.Source(kind, null, null,
                    exactString(source.get("videoId")),
                    exactString(source.get("playAuth")), exactString(source.get("regionId")),
                    exactLongOrNull(source.get("expiresAtMs")));
        }
        return null;
    }

    // The content rect is normalized: it must lie within the unit square.
    private static boolean isContentRectValid(Object value) {
        // A contentRect that is present but null counts as valid; parseMedia has already required
        // the key to exist. For a present rect, x 0.2 with width 0.8 sums to 1.0 and passes, while
        // width 0.81 fails.
        if (value == null) return true;
        if (!(value instanceof JSONObject)) return false;
        JSONObject rect = (JSONObject) value;
        if (rect.size() != 4) return false;
        Double x = finiteDouble(rect.get("x"));
        Double y = finiteDouble(rect.get("y"));
        Double width = finiteDouble(rect.get("width"));
        Double height = finiteDouble(rect.get("height"));
        return x != null && y != null && width != null && height != null &&
                x >= 0 && y >= 0 && width > 0 && height > 0 && x + width <= 1 && y + height <= 1;
    }

    /**
     * Accepts any Number, integers included, and turns NaN or infinity into null.
     */
    private static Double finiteDouble(Object value) {
        if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) ? number : null;
    }

    private static JSONObject exactObject(Object value) {
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * Only rejects keys outside the command's allowed set; a missing key still passes here and is
     * caught by its null or -1 value instead.
     */
    private static boolean hasValidEnvelopeFields(JSONObject root, String command) {
        if ("getCapabilities".equals(command)) {
            return containsOnly(root, "protocolVersion", "requestId", "command", "payload");
        }
        return containsOnly(root, "protocolVersion", "requestId", "transitionId", "command",
                "pageSessionId", "mediaSessionId", "sourceGeneration", "episodeId", "payload");
    }

    /**
     * Checks each key of root against the allowed names with a linear scan; an empty object
     * returns true.
     */
    private static boolean containsOnly(JSONObject root, String... fields) {
        for (String key : root.keySet()) {
            boolean found = false;
            for (String field : fields) {
                if (field.equals(key)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }
}
