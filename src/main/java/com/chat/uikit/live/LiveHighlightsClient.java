/*
 * Builds a short list of live-stream highlights from a remote module's public JSON feeds: at most
 * two rooms that are live now, followed by at most two rooms scheduled to start within the next
 * day. load derives an https origin from the given URL, reads the rooms feed and then the
 * schedules feed through readArray, and turns each chosen entry into an Item whose roomUrl points
 * at that origin. Both fetches block on the network with four-second timeouts, so load belongs off
 * the Android main thread. A failed rooms fetch propagates to the caller, while a failed schedules
 * fetch just yields the live items.
 */
package com.chat.uikit.live;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LiveHighlightsClient {
    /**
     * Immutable row for one highlighted room; live items carry scheduledAt 0, and scheduled ones
     * carry the feed's start time.
     */
    public static final class Item {
        public final String roomId, title, host, cover, roomUrl;
        public final boolean live; public final long scheduledAt;
        private Item(String roomId, String title, String host, String cover, String roomUrl, boolean live, long scheduledAt) {
            this.roomId = roomId; this.title = title; this.host = host; this.cover = cover; this.roomUrl = roomUrl; this.live = live; this.scheduledAt = scheduledAt;
        }
    }
    /**
     * Cap on one response body: 262,144 bytes.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    /**
     * One day in milliseconds, the lookahead window for scheduled rooms.
     */
    private static final long DAY_MS = 86_400_000L;

    private LiveHighlightsClient() {}

    public static List<Item> load(String moduleUrl, long now) throws IOException, JSONException {
        URI origin = origin(moduleUrl);
        JSONArray rooms = readArray(origin.resolve("/api/public/rooms").toURL());
        // Every valid room is indexed, not just the shown ones, so schedules can borrow its host
        // and cover.
        Map<String, JSONObject> byId = new HashMap<>();
        List<Item> items = new ArrayList<>();
        // Room ids already in items, so a room that is live now is not listed again as scheduled.
        Set<String> shownRooms = new HashSet<>();
        for (int index = 0; index < rooms.length(); index++) {
            JSONObject room = rooms.optJSONObject(index);
            if (room == null) continue;
            String id = room.optString("id");
            if (!validRoomId(id)) continue;
            byId.put(id, room);
            // The first two rooms in feed order with a non-empty active_session_id become live
            // items; a JSON null counts as not live.
            if (items.size() < 2 && !room.isNull("active_session_id") && !room.optString("active_session_id").isEmpty()) {
                items.add(item(origin, id, room.optString("title"), room.optString("host_name"),
                        image(room), true, 0));
                shownRooms.add(id);
            }
        }
        JSONArray schedules;
        // A schedule fetch or parse failure is not fatal: the live items found so far are
        // returned.
        try {
            schedules = readArray(origin.resolve("/api/public/schedules?offset=0&limit=20").toURL());
        } catch (IOException | JSONException ignored) {
            return items;
        }
        int scheduled = 0;
        for (int index = 0; index < schedules.length() && scheduled < 2; index++) {
            JSONObject schedule = schedules.optJSONObject(index);
            if (schedule == null || !"SCHEDULED".equals(schedule.optString("state"))) continue;
            long startsAt = schedule.optLong("scheduled_at");
            // The window is inclusive on both ends and needs scheduled_at on the same millisecond
            // scale as now. For example, now = 1,000 keeps starts from 1,000 to 86,401,000. A
            // missing scheduled_at reads as 0 and is dropped for any positive now.
            if (startsAt < now || startsAt > now + DAY_MS) continue;
            String id = schedule.optString("room_id");
            // shownRooms.add returns false for a repeat, which skips rooms already shown as live
            // or earlier in this schedule list.
            if (!validRoomId(id) || !shownRooms.add(id)) continue;
            JSONObject room = byId.get(id);
            String host = schedule.optString("host_name");
            // The schedule's host name wins and the room's is the fallback; a schedule whose room
            // is absent from the rooms feed gets an empty cover.
            if (host.isEmpty() && room != null) host = room.optString("host_name");
            items.add(item(origin, id, schedule.optString("title"), host,
                    room == null ? "" : image(room), false, startsAt));
            scheduled++;
        }
        return items;
    }

    /**
     * The room link keeps only the scheme, host and port of origin, with path /rooms/<id>. A
     * URISyntaxException is rethrown as IOException, so load declares only I/O and JSON failures.
     */
    private static Item item(URI origin, String id, String title, String host, String cover, boolean live, long scheduledAt) throws IOException {
        try {
            URI uri = new URI(origin.getScheme(), null, origin.getHost(), origin.getPort(), "/rooms/" + id, null, null);
            return new Item(id, title, host, cover, uri.toASCIIString(), live, scheduledAt);
        } catch (URISyntaxException invalid) {
            throw new IOException("Invalid room identifier", invalid);
        }
    }

    private static String image(JSONObject room) {
        String cover = room.optString("cover");
        // The cover is used only when it is an https URL; otherwise avatar is returned as is,
        // possibly empty.
        return cover.startsWith("https://") ? cover : room.optString("avatar");
    }

    private static boolean validRoomId(String id) {
        // Allows 1 to 64 letters, digits and hyphens, which also keeps an id from adding path
        // separators to /rooms/<id>.
        return id.matches("[A-Za-z0-9-]{1,64}");
    }

    private static URI origin(String value) throws IOException {
        try {
            // A null value fails in trim() and reaches the NullPointerException catch.
            URI source = new URI(value.trim());
            // Accepts only https with a host and no user info.
            if (!"https".equalsIgnoreCase(source.getScheme()) || source.getHost() == null || source.getRawUserInfo() != null)
                throw new IOException("Invalid live module origin");
            // Rebuilt from host and port alone, so any path, query or fragment in the module URL
            // is dropped and the feed paths resolve from the root.
            return new URI("https", null, source.getHost(), source.getPort(), "/", null, null);
        } catch (URISyntaxException | NullPointerException invalid) {
            throw new IOException("Invalid live module origin", invalid);
        }
    }

    private static JSONArray readArray(URL url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(4_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Live public feed unavailable");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never exceeds the cap: a body of
                    // exactly 262,144 bytes passes, and one more byte throws.
                    if (output.size() + read > MAX_RESPONSE_BYTES) throw new IOException("Live public feed too large");
                    output.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8; anything that is not a top-level JSON array raises
                // JSONException.
                return new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including the status and size failures.
            connection.disconnect();
        }
    }
}
