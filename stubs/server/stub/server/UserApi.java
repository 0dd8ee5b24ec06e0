package stub.server;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The backend stand-in's user side, on {@link Accounts}, in memory: the help center (articles, and questions
 * answered from them, handing over to the support account {@link #SUPPORT_UID}), each user's placeholder avatar,
 * the invite code, collections, the user's settings, login, chat and pay passwords (SMS-like
 * codes are kept, not sent: {@link #lastCode} reads them), real-name verification (it sets
 * {@link Accounts.Account#realNameVerified}, which the gift side checks), logged devices, the blacklist, account
 * destroy, dream asset balances, password verification for biometric enrolment and the push device token.
 */
public final class UserApi {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CODE_MILLIS = 300_000;
    /** Help articles: question, answer, and whether the topic hands over to a support agent. */
    private static final String[][] ARTICLES = {
            {"如何修改登录密码", "进入 我的-安全设置-登录密码，输入当前密码和新密码即可修改。", "0"},
            {"如何设置支付密码", "进入 我的-安全设置-支付密码，验证短信后设置6位数字密码。", "0"},
            {"如何开启设备锁", "进入 我的-安全设置-登录设备，打开设备锁后新设备登录需要验证。", "0"},
            {"如何邀请好友", "进入 我的-邀请好友，复制邀请码或链接，或保存海报分享。", "0"},
            {"如何注销账号", "进入 我的-安全设置-注销账号，阅读协议后输入登录密码。", "0"},
            {"账号被盗怎么办", "请立即联系人工客服处理。", "1"},
    };

    /** One collection entry, as the app reads it (CollectionEntity). */
    static final class Collected {
        String unique_key, payload, channel_id, author_name, author_uid, created_at;
        byte channel_type;
        int type;
    }

    /** The support account that the help center hands over to (the app's own default support uid). */
    public static final String SUPPORT_UID = "u_10002", SUPPORT_USERNAME = "support", SUPPORT_PASSWORD = "support123";

    private final Accounts accounts;
    /** Codes sent, by purpose and uid ("paypwd:10001"); GET /admin/codes lists them. */
    final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Long> codeExpiry = new ConcurrentHashMap<>();
    /** Uids whose pay-password code was verified, until when. */
    private final Map<String, Long> payCodeVerified = new ConcurrentHashMap<>();
    private final Map<String, List<Collected>> collections = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> blacklists = new ConcurrentHashMap<>();
    /** Device tokens for push, by uid: token, bundle id and type. */
    public final Map<String, Map<String, String>> pushTokens = new ConcurrentHashMap<>();
    private final AtomicLong nextKey = new AtomicLong(1);

    UserApi(BackendServer server) {
        accounts = server.accounts;
        accounts.create(SUPPORT_UID, SUPPORT_USERNAME, SUPPORT_PASSWORD).name = "在线客服";
        server.route("GET", "/v1/users/{uid}/avatar", call -> {
            Accounts.Account a = accounts.byUid(call.param("uid"));
            if (a == null) throw BackendServer.Reply.error(404, "用户不存在");
            return avatar(a.uid);
        });
        server.route("GET", "/v1/user/help/articles", call -> {
            accounts.caller(call);
            List<Map<String, Object>> list = new ArrayList<>();
            for (String[] a : ARTICLES) list.add(article(a));
            return list;
        });
        server.route("POST", "/v1/user/help/query", call -> {
            accounts.caller(call);
            String q = str(call.json(), "question").trim();
            if (q.length() < 2) throw BackendServer.Reply.error(400, "问题太短");
            return answer(q);
        });
        server.route("GET", "/v1/user/invite", call -> invite(accounts.caller(call)));
        server.route("PUT", "/v1/user/invite", call -> {
            Accounts.Account a = accounts.caller(call);
            invite(a);
            a.settings.put("invite_status", 2 == (int) a.settings.get("invite_status") ? 1 : 2);
            return ok();
        });
        server.route("GET", "/v1/user/my/setting", call -> setting(accounts.caller(call)));
        server.route("PUT", "/v1/user/my/setting", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            for (String key : body.keySet()) {
                if (!setting(a).containsKey(key)) throw BackendServer.Reply.error(400, "未知设置项: " + key);
                int value = body.get(key).getAsInt();
                if (value != 0 && value != 1) throw BackendServer.Reply.error(400, "设置值无效");
                a.settings.put(key, value);
            }
            return ok();
        });
        server.route("GET", "/v1/user/loginpwd", call -> {
            Accounts.Account a = accounts.caller(call);
            return Map.of("has_password", a.passwordHash != null, "masked_phone", masked(a.phone));
        });
        server.route("PUT", "/v1/user/loginpwd", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            if (!a.passwordIs(str(body, "password"))) throw BackendServer.Reply.error(400, "当前密码错误");
            a.setPassword(newLoginPassword(body));
            return ok();
        });
        server.route("POST", "/v1/user/loginpwd/sms", call -> sendCode("loginpwd", accounts.caller(call)));
        server.route("POST", "/v1/user/loginpwd/set", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            useCode("loginpwd", a, str(body, "code"));
            a.setPassword(newLoginPassword(body));
            return ok();
        });
        server.route("POST", "/v1/user/chatpwd", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            if (!a.passwordIs(str(body, "login_pwd"))) throw BackendServer.Reply.error(400, "登录密码错误");
            if (str(body, "chat_pwd").isEmpty()) throw BackendServer.Reply.error(400, "聊天密码不能为空");
            a.settings.put("chat_pwd", str(body, "chat_pwd"));
            return ok();
        });
        server.route("POST", "/v1/user/paypwd/sms", call -> sendCode("paypwd", accounts.caller(call)));
        server.route("POST", "/v1/user/paypwd/verify", call -> {
            Accounts.Account a = accounts.caller(call);
            useCode("paypwd", a, str(call.json(), "code"));
            payCodeVerified.put(a.uid, now() + CODE_MILLIS);
            return ok();
        });
        // The code was verified by the call before; this one sets the password without it.
        server.route("PUT", "/v1/user/paypwd", call -> {
            Accounts.Account a = accounts.caller(call);
            Long until = payCodeVerified.remove(a.uid);
            if (until == null || now() > until) throw BackendServer.Reply.error(400, "请先验证短信验证码");
            String pwd = str(call.json(), "pay_pwd");
            if (!pwd.matches("[0-9]{6}")) throw BackendServer.Reply.error(400, "支付密码须为6位数字");
            a.setPayPassword(pwd);
            return ok();
        });
        server.route("GET", "/v1/user/realname", call -> realName(accounts.caller(call)));
        server.route("POST", "/v1/user/realname", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            String name = str(body, "real_name").trim(), id = str(body, "id_number").trim().toUpperCase(Locale.ROOT);
            if (name.isEmpty()) throw BackendServer.Reply.error(400, "请输入真实姓名");
            if (!id.matches("[0-9]{17}[0-9X]")) throw BackendServer.Reply.error(400, "身份证号格式错误");
            a.settings.put("real_name", name);
            a.realNameVerified = true;
            return realName(a);
        });
        server.route("GET", "/v1/user/devices", call -> {
            Accounts.Account a = accounts.caller(call);
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : a.devices) {
                String[] info = a.deviceInfo.getOrDefault(id, new String[]{"", "", ""});
                list.add(Map.of("device_id", id, "device_name", info[0], "device_model", info[1], "last_login", info[2]));
            }
            return list;
        });
        server.route("DELETE", "/v1/user/devices/{device_id}", call -> {
            Accounts.Account a = accounts.caller(call);
            if (!accounts.removeDevice(a, call.param("device_id"))) throw BackendServer.Reply.error(400, "设备不存在");
            return ok();
        });
        server.route("GET", "/v1/user/blacklists", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String uid : blacklist(accounts.caller(call))) {
                Accounts.Account b = accounts.byUid(uid);
                if (b != null) list.add(Map.of("uid", b.uid, "name", b.name, "username", b.username));
            }
            return list;
        });
        server.route("POST", "/v1/user/blacklist/{uid}", call -> {
            Accounts.Account a = accounts.caller(call);
            if (accounts.byUid(call.param("uid")) == null || a.uid.equals(call.param("uid"))) throw BackendServer.Reply.error(400, "用户不存在");
            blacklist(a).add(call.param("uid"));
            return ok();
        });
        server.route("DELETE", "/v1/user/blacklist/{uid}", call -> {
            blacklist(accounts.caller(call)).remove(call.param("uid"));
            return ok();
        });
        server.route("POST", "/v1/user/destroy", call -> {
            Accounts.Account a = accounts.caller(call);
            if (!a.passwordIs(str(call.json(), "password"))) throw BackendServer.Reply.error(400, "登录密码错误");
            accounts.remove(a);
            return ok();
        });
        server.route("GET", "/v1/user/dream/balances", call -> {
            Accounts.Account a = accounts.caller(call);
            List<Map<String, Object>> balances = new ArrayList<>();
            balances.add(balance("CRYSTAL", "金豆", server.gift.balance(a.uid)));
            balances.add(balance("EMBER", "火种", new String[]{String.valueOf(a.settings.getOrDefault("asset_EMBER", "0")), "0"}));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("dreamUserId", Long.parseLong(a.uid));
            answer.put("imUserId", a.uid);
            answer.put("balances", balances);
            return answer;
        });
        // The app takes the body's status as the result, so a success carries "status":200.
        server.route("POST", "/v1/user/verify/password", call -> {
            if (!accounts.caller(call).passwordIs(str(call.json(), "password"))) throw BackendServer.Reply.error(400, "登录密码错误");
            return Map.of("status", 200, "msg", "");
        });
        server.route("POST", "/v1/user/device_token", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            if (str(body, "device_token").isEmpty()) throw BackendServer.Reply.error(400, "device_token required");
            pushTokens.put(a.uid, Map.of("device_token", str(body, "device_token"),
                    "bundle_id", str(body, "bundle_id"), "device_type", str(body, "device_type")));
            return ok();
        });
        server.route("GET", "/v1/user/collections", call -> {
            String keyword = call.param("keyword") == null ? "" : call.param("keyword");
            int type = call.param("type") == null ? 0 : Integer.parseInt(call.param("type"));
            int size = call.param("page_size") == null ? 20 : Integer.parseInt(call.param("page_size"));
            int page = call.param("page_index") == null ? 1 : Integer.parseInt(call.param("page_index"));
            List<Collected> found = new ArrayList<>();
            for (Collected c : collections(accounts.caller(call))) {
                if ((type == 0 || c.type == type) && (keyword.isEmpty() || c.payload.contains(keyword) || c.author_name.contains(keyword))) {
                    found.add(0, c);
                }
            }
            int from = Math.min(found.size(), (page - 1) * size);
            return Map.of("result", found.subList(from, Math.min(found.size(), from + size)));
        });
        server.route("POST", "/v1/user/collections", call -> {
            JsonObject body = call.json();
            List<Collected> list = collections(accounts.caller(call));
            Collected c = new Collected();
            c.unique_key = str(body, "unique_key").isEmpty() ? "c" + nextKey.getAndIncrement() : str(body, "unique_key");
            for (Collected old : list) {
                if (old.unique_key.equals(c.unique_key)) throw BackendServer.Reply.error(400, "已收藏");
            }
            c.type = body.has("type") ? body.get("type").getAsInt() : 1;
            c.payload = str(body, "payload");
            c.channel_id = str(body, "channel_id");
            c.channel_type = body.has("channel_type") ? body.get("channel_type").getAsByte() : ImServer.PERSONAL;
            c.author_name = str(body, "author_name");
            c.author_uid = str(body, "author_uid");
            c.created_at = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new java.util.Date());
            list.add(c);
            return ok();
        });
        server.route("DELETE", "/v1/user/collections/{key}", call -> {
            collections(accounts.caller(call)).remove(collection(accounts.caller(call), call.param("key")));
            return ok();
        });
        server.route("PUT", "/v1/user/collections/{key}/note", call -> {
            Collected c = collection(accounts.caller(call), call.param("key"));
            if (c.type != 1) throw BackendServer.Reply.error(400, "只有文本可以转为笔记");
            c.type = 9;
            return ok();
        });
        server.route("PUT", "/v1/user/collections/{key}", call -> {
            Collected c = collection(accounts.caller(call), call.param("key"));
            String payload = str(call.json(), "payload");
            if (payload.isEmpty()) throw BackendServer.Reply.error(400, "内容不能为空");
            c.payload = payload;
            return ok();
        });
    }

    /** The newest code sent for a purpose ("loginpwd", "paypwd") to an account. */
    public String lastCode(String purpose, String uid) {
        return codes.get(purpose + ":" + uid);
    }

    private Map<String, Object> article(String[] a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("question", a[0]);
        m.put("transfer_to_support", Integer.parseInt(a[2]));
        return m;
    }

    /** Answers from the article sharing the most characters with the question; none hands over to support. */
    private Map<String, Object> answer(String q) {
        String[] best = null;
        int bestScore = 0;
        for (String[] a : ARTICLES) {
            int score = 0;
            for (char ch : a[0].toCharArray()) if (q.indexOf(ch) >= 0 && ch != '如' && ch != '何') score++;
            if (score > bestScore) {
                best = a;
                bestScore = score;
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("answer", best == null ? "暂时没有找到答案，可以联系人工客服。" : best[1]);
        m.put("transfer_to_support", best == null ? 1 : Integer.parseInt(best[2]));
        m.put("support_uid", SUPPORT_UID);
        List<Map<String, Object>> suggestions = new ArrayList<>();
        for (String[] a : ARTICLES) if (a != best) suggestions.add(article(a));
        m.put("suggestions", suggestions);
        return m;
    }

    private Map<String, Object> invite(Accounts.Account a) {
        a.settings.computeIfAbsent("my_invite_code", k -> Accounts.randomHex(3).toUpperCase(Locale.ROOT));
        a.settings.putIfAbsent("invite_status", 1);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("invite_code", a.settings.get("my_invite_code"));
        m.put("status", a.settings.get("invite_status"));
        m.put("invite_url", "");
        return m;
    }

    /** The placeholder avatar of a user or group that has none: a square of a colour of its own, from its id. */
    static byte[] avatar(String id) throws IOException {
        return StickerApi.square(String.format("%06x", Color.HSBtoRGB((id.hashCode() & 0xff) / 256f, 0.45f, 0.8f) & 0xffffff));
    }

    /** The user's switches, 0 or 1 each (unset is 0). */
    static Map<String, Object> setting(Accounts.Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String key : new String[]{"search_by_phone", "search_by_short", "stealth", "hide_last_seen",
                "offline_protection", "device_lock", "zhiwang_pro_on"}) {
            m.put(key, a.settings.getOrDefault(key, 0));
        }
        return m;
    }

    private static Map<String, Object> realName(Accounts.Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", a.realNameVerified ? 2 : 0);
        m.put("status_text", a.realNameVerified ? "已认证" : "未认证");
        m.put("account_type", "personal");
        m.put("real_name", a.realNameVerified ? masked(String.valueOf(a.settings.get("real_name"))) : "");
        return m;
    }

    /** An asset's balance: amounts = {available, frozen}. */
    private static Map<String, Object> balance(String type, String label, String[] amounts) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("assetType", type);
        m.put("assetTypeLabel", label);
        m.put("available", amounts[0]);
        m.put("frozen", amounts[1]);
        m.put("processing", "0");
        return m;
    }

    private static String newLoginPassword(JsonObject body) {
        String pwd = str(body, "new_password");
        if (pwd.length() < 8 || pwd.length() > 20) throw BackendServer.Reply.error(400, "密码须为8-20位");
        return pwd;
    }

    private Map<String, Object> sendCode(String purpose, Accounts.Account a) {
        codes.put(purpose + ":" + a.uid, String.format("%06d", RANDOM.nextInt(1_000_000)));
        codeExpiry.put(purpose + ":" + a.uid, now() + CODE_MILLIS);
        return ok();
    }

    private void useCode(String purpose, Accounts.Account a, String code) {
        String key = purpose + ":" + a.uid;
        Long until = codeExpiry.get(key);
        if (until == null || now() > until || !code.equals(codes.get(key))) throw BackendServer.Reply.error(400, "验证码错误或已过期");
        codes.remove(key);
        codeExpiry.remove(key);
    }

    private Set<String> blacklist(Accounts.Account a) {
        return blacklists.computeIfAbsent(a.uid, k -> ConcurrentHashMap.newKeySet());
    }

    private List<Collected> collections(Accounts.Account a) {
        return collections.computeIfAbsent(a.uid, k -> new CopyOnWriteArrayList<>());
    }

    private Collected collection(Accounts.Account a, String key) {
        for (Collected c : collections(a)) if (c.unique_key.equals(key)) return c;
        throw BackendServer.Reply.error(400, "收藏不存在");
    }

    private static String masked(String s) {
        if (s == null || s.length() < 2) return s == null ? "" : s;
        return s.length() <= 4 ? s.charAt(0) + "*".repeat(s.length() - 1) : s.substring(0, 3) + "****" + s.substring(s.length() - 2);
    }

    private static Map<String, Object> ok() {
        return Map.of("status", 200);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
