package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The backend stand-in's sticker side, in memory: the store's categories (a fixed catalogue), the categories each
 * user has added (in the order added), and each user's custom stickers (newest or moved-to-top first). Sticker
 * pictures of the catalogue are plain squares in the category's colour (GET /v1/sticker/image/{name}).
 */
public final class StickerApi {
    /** category, title, description, number of stickers, colour. */
    private static final String[][] CATALOGUE = {
            {"cat_paws", "猫爪", "软萌猫爪表情", "8", "F2B233"},
            {"doggo", "小狗", "狗狗日常", "6", "8D6E63"},
            {"greetings", "问候", "早安晚安常用问候", "5", "4CAF50"},
    };

    /** A sticker as the app reads it. */
    static final class Sticker {
        String category, path, format;
        int width, height;
    }

    private final Accounts accounts;
    private final Map<String, Set<String>> added = new ConcurrentHashMap<>();
    private final Map<String, List<Sticker>> custom = new ConcurrentHashMap<>();

    StickerApi(BackendServer server) {
        accounts = server.accounts;
        server.route("GET", "/v1/sticker/store", call -> {
            Set<String> mine = added(accounts.caller(call).uid);
            List<Map<String, Object>> list = new ArrayList<>();
            for (String[] c : CATALOGUE) list.add(category(c, mine.contains(c[0]), 5));
            return list;
        });
        server.route("GET", "/v1/sticker/user/category", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String category : added(accounts.caller(call).uid)) list.add(category(find(category), true, 5));
            return list;
        });
        server.route("GET", "/v1/sticker/user/sticker", call -> {
            String[] c = find(call.param("category"));
            Map<String, Object> detail = category(c, added(accounts.caller(call).uid).contains(c[0]), Integer.MAX_VALUE);
            detail.put("num", Integer.parseInt(c[3]));
            return detail;
        });
        server.route("POST", "/v1/sticker/user/category/{category}", call -> {
            String[] c = find(call.param("category"));
            added(accounts.caller(call).uid).add(c[0]);
            return ok();
        });
        server.route("DELETE", "/v1/sticker/user/category/{category}", call -> {
            added(accounts.caller(call).uid).remove(call.param("category"));
            return ok();
        });
        server.route("GET", "/v1/sticker/user/custom", call -> custom(accounts.caller(call).uid));
        server.route("POST", "/v1/sticker/user/custom", call -> {
            List<Sticker> list = custom(accounts.caller(call).uid);
            JsonObject body = call.json();
            Sticker sticker = new Sticker();
            sticker.path = str(body, "path");
            if (sticker.path.isEmpty()) throw BackendServer.Reply.error(400, "path is required");
            sticker.category = str(body, "category");
            sticker.format = str(body, "format");
            sticker.width = body.has("width") ? body.get("width").getAsInt() : 0;
            sticker.height = body.has("height") ? body.get("height").getAsInt() : 0;
            synchronized (list) {
                list.removeIf(s -> s.path.equals(sticker.path));
                list.add(0, sticker);
            }
            return ok();
        });
        server.route("DELETE", "/v1/sticker/user/custom", call -> {
            List<Sticker> list = custom(accounts.caller(call).uid);
            Set<String> paths = paths(call.json());
            synchronized (list) {
                list.removeIf(s -> paths.contains(s.path));
            }
            return ok();
        });
        server.route("PUT", "/v1/sticker/user/custom/front", call -> {
            List<Sticker> list = custom(accounts.caller(call).uid);
            Set<String> paths = paths(call.json());
            synchronized (list) {
                List<Sticker> front = new ArrayList<>(), rest = new ArrayList<>();
                for (Sticker s : list) (paths.contains(s.path) ? front : rest).add(s);
                list.clear();
                list.addAll(front);
                list.addAll(rest);
            }
            return ok();
        });
        server.route("GET", "/v1/sticker/image/{name}", call -> {
            String name = call.param("name");
            int dash = name.lastIndexOf('-');
            return square(find(dash > 0 ? name.substring(0, dash) : name)[4]);
        });
    }

    private Set<String> added(String uid) {
        return added.computeIfAbsent(uid, k -> java.util.Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private List<Sticker> custom(String uid) {
        return custom.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>());
    }

    private static String[] find(String category) {
        for (String[] c : CATALOGUE) if (c[0].equals(category)) return c;
        throw BackendServer.Reply.error(404, "no such sticker category");
    }

    /** A category with up to max of its stickers. */
    private static Map<String, Object> category(String[] c, boolean isAdded, int max) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("category", c[0]);
        m.put("title", c[1]);
        m.put("desc", c[2]);
        m.put("cove_bin", "sticker/image/" + c[0] + "-0.png");
        m.put("added", isAdded);
        List<Sticker> stickers = new ArrayList<>();
        for (int i = 1; i <= Math.min(max, Integer.parseInt(c[3])); i++) {
            Sticker s = new Sticker();
            s.category = c[0];
            s.path = "sticker/image/" + c[0] + "-" + i + ".png";
            s.format = "image/png";
            s.width = 64;
            s.height = 64;
            stickers.add(s);
        }
        m.put("stickers", stickers);
        return m;
    }

    static byte[] square(String rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int color = new Color(Integer.parseInt(rgb, 16)).getRGB();
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Set<String> paths(JsonObject body) {
        Set<String> paths = new HashSet<>();
        if (body.has("paths")) for (JsonElement e : body.getAsJsonArray("paths")) paths.add(e.getAsString());
        return paths;
    }

    private static String str(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static Map<String, Object> ok() {
        return Map.of("status", 200);
    }
}
