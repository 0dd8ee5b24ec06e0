/*
 * Identifies a media send by a random or persisted UUID and builds one-line JSON events for it.
 * Instead of the raw URI and path, it keeps the URI scheme and short SHA-256 prefixes of the
 * authority and the path, all fixed when create runs. resume carries only the id and leaves those
 * fields empty. Each event adds the lowercase stage name, the reason, optional mime, extension and
 * size, and the wall-clock time.
 */
package com.chat.base.media;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/** One UUID follows a media send from URI selection through import, upload and IM send. */
public final class MediaTrace {
    public enum Stage {
        SELECTED,
        IMPORTED,
        IMPORT_FAILED,
        PREPARE_STARTED,
        DIRECT_UPLOADING,
        DIRECT_UPLOADED,
        COMPLETED_VERIFIED,
        FALLBACK_STARTED,
        IM_SENDING,
        IM_ACKED,
        FAILED
    }

    private final String traceId;
    private final String uriScheme;
    private final String authorityHash;
    private final String pathHash;

    private MediaTrace(String traceId, String uriScheme, String authorityHash, String pathHash) {
        this.traceId = traceId;
        this.uriScheme = uriScheme;
        this.authorityHash = authorityHash;
        this.pathHash = pathHash;
    }

    public static MediaTrace create(String uri, String path) {
        String scheme = "";
        String authority = "";
        try {
            URI parsed = new URI(uri == null ? "" : uri);
            scheme = value(parsed.getScheme());
            authority = value(parsed.getAuthority());
        } catch (Exception ignored) {
            // An unparseable URI is recorded with the scheme invalid and an empty authority hash,
            // while a null URI parses as empty.
            scheme = "invalid";
        }
        return new MediaTrace(UUID.randomUUID().toString(), scheme,
                shortHash(authority), shortHash(path));
    }

    public static MediaTrace resume(String persistedTraceId) {
        // A blank persisted id gets a fresh UUID; any other id is trimmed.
        return new MediaTrace(persistedTraceId == null || persistedTraceId.trim().isEmpty()
                ? UUID.randomUUID().toString() : persistedTraceId.trim(), "", "", "");
    }

    public String traceId() { return traceId; }

    public String shortId() {
        // For a UUID, this is its first group of eight hex digits.
        return traceId.length() <= 8 ? traceId : traceId.substring(0, 8);
    }

    public String event(Stage stage, String reason) {
        // A bytes value of -1 marks an unknown size.
        return event(stage, reason, "", "", -1);
    }

    public String event(Stage stage, String reason, String mime, String extension, long bytes) {
        // The hashes are inserted without escaping because they are hex, empty or the fixed
        // fallback text.
        return "{\"trace_id\":\"" + escape(traceId) + "\",\"stage\":\""
                + stage.name().toLowerCase(Locale.ROOT) + "\",\"reason\":\""
                + escape(value(reason)) + "\",\"uri_scheme\":\"" + escape(uriScheme)
                + "\",\"authority_hash\":\"" + authorityHash
                + "\",\"path_hash\":\"" + pathHash + "\",\"mime\":\""
                + escape(value(mime)) + "\",\"extension\":\"" + escape(value(extension))
                + "\",\"bytes\":" + bytes + ",\"timestamp_ms\":"
                + System.currentTimeMillis() + "}";
    }

    private static String shortHash(String value) {
        if (value == null || value.isEmpty()) return "";
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // The first 8 digest bytes give 16 lowercase hex characters, and null or empty input
            // gives an empty string.
            for (int i = 0; i < 8; i++) result.append(String.format(Locale.ROOT, "%02x", hash[i]));
            return result.toString();
        } catch (Exception ignored) { return "hash-unavailable"; }
    }

    private static String value(String raw) { return raw == null ? "" : raw; }

    private static String escape(String raw) {
        // Backslashes are doubled first so that the escapes added next are not doubled again.
        // Carriage returns are dropped and line feeds become \n, which keeps each event on one
        // line.
        return raw.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", "").replace("\n", "\\n");
    }
}
