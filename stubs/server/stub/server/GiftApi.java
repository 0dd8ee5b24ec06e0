package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The backend stand-in's gift side (crystal gifts, "金豆"), in memory: each user's gold-bean account (available,
 * frozen) with its ledger, and the red-packet balance of the exchange; gifts sent with the pay password checked
 * here (the hash lives on {@link Accounts.Account}), split into shares by envelope type (1 single, 2 luck, 3 equal
 * shares, 4 exclusive), posted into the chat as a type-9 message through {@link ImServer#post}, claimed once per
 * user (only with real-name verification; each claim posts a gold-bean notice, type 1011), refunded when they
 * expire, and announced by the IM command "crystal_gift_changed". A send or an exchange repeated with its
 * request_id is answered again and charged once. Exchanges stay PENDING until {@link #approveExchange} or
 * {@link #rejectExchange}; the operator side ({@link #credit}, approve, reject, {@link #expire}) is also reachable
 * under /admin.
 */
public final class GiftApi {
    static final long UNITS = 100_000_000L;
    static final long LIFETIME_MS = 24 * 3600_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A user's balances (in 1e-8 units) and ledger, newest entry last. */
    static final class Wallet {
        long available, frozen, packet, packetFrozen;
        final List<Map<String, Object>> ledger = new ArrayList<>();
    }

    static final class Gift {
        String id, requestId, senderUid, remark, channelId, exclusiveUid;
        int type, channelType, count;
        long total, createdAt, expiresAt;
        String status = "ACTIVE";
        final List<Long> shares = new ArrayList<>();
        final List<Map<String, Object>> claims = new ArrayList<>();
        final Map<String, Long> claimed = new HashMap<>();
    }

    static final class Exchange {
        String id, uid, direction, requestId, status = "PENDING", remark = "等待管理员审核";
        long amount, createdAt;
    }

    private final BackendServer server;
    private final Map<String, Wallet> wallets = new HashMap<>();
    private final Map<String, Gift> gifts = new LinkedHashMap<>();
    private final Map<String, Exchange> exchanges = new LinkedHashMap<>();

    GiftApi(BackendServer server) {
        this.server = server;
        server.route("POST", "/v1/user/crystal-gifts/send", call -> send(server.accounts.caller(call), call.json()));
        server.route("GET", "/v1/user/crystal-gifts", call -> detail(server.accounts.caller(call), call.param("gift_id")));
        server.route("POST", "/v1/user/crystal-gifts/open", call -> open(server.accounts.caller(call), str(call.json(), "gift_id")));
        server.route("GET", "/v1/user/brick/account", call -> account(server.accounts.caller(call).uid));
        server.route("GET", "/v1/user/brick/ledger", call -> ledger(server.accounts.caller(call).uid,
                call.param("limit") == null ? 50 : Integer.parseInt(call.param("limit"))));
        server.route("GET", "/v1/user/crystal-exchanges/summary", call -> summary(server.accounts.caller(call).uid));
        server.route("GET", "/v1/user/crystal-exchanges", call -> history(server.accounts.caller(call).uid,
                call.param("status"), call.param("page_index") == null ? 1 : Integer.parseInt(call.param("page_index"))));
        server.route("POST", "/v1/user/crystal-exchanges", call -> submitExchange(server.accounts.caller(call), call.json()));
        server.route("PUT", "/v1/user/wallet/payPwd", call -> {
            Accounts.Account a = server.accounts.caller(call);
            JsonObject body = call.json();
            String pwd = str(body, "new_pay_pwd");
            if (!pwd.matches("\\d{6}")) throw BackendServer.Reply.error(400, "请输入6位数字支付密码");
            if (!pwd.equals(str(body, "verify_new_pay_pwd"))) throw BackendServer.Reply.error(400, "两次输入的支付密码不一致");
            a.setPayPassword(pwd);
            return Map.of("status", 200, "msg", "");
        });
        server.route("POST", "/admin/brick/credit", call -> {
            JsonObject body = call.json();
            credit(str(body, "uid"), str(body, "amount"));
            return account(str(body, "uid"));
        });
        server.route("POST", "/admin/crystal-exchanges/{id}/approve", call -> row(approveExchange(call.param("id"))));
        server.route("POST", "/admin/crystal-exchanges/{id}/reject", call -> row(rejectExchange(call.param("id"))));
        server.route("POST", "/admin/crystal-gifts/{id}/expire", call -> {
            expire(call.param("id"));
            return Map.of("status", 200);
        });
    }

    // ---- operator side ----

    /** Adds gold beans to a user's available balance (an ADJUST entry). */
    public synchronized void credit(String uid, String amount) {
        long units = units(amount);
        if (units <= 0) throw BackendServer.Reply.error(400, "数量无效");
        move(uid, units, 0, "ADJUST", "金豆账户调整");
    }

    /** Approves a pending exchange: CRYSTAL_IN turns frozen beans into red-packet balance, CRYSTAL_OUT the reverse. */
    public synchronized Exchange approveExchange(String id) {
        Exchange e = pendingExchange(id);
        if ("CRYSTAL_IN".equals(e.direction)) {
            move(e.uid, 0, -e.amount, "EXCHANGE_IN", "兑换到红包余额");
            wallet(e.uid).packet += e.amount;
        } else {
            wallet(e.uid).packetFrozen -= e.amount;
            move(e.uid, e.amount, 0, "EXCHANGE_OUT", "红包余额兑换金豆");
        }
        e.status = "APPROVED";
        e.remark = "审核通过，已到账";
        return e;
    }

    /** Rejects a pending exchange and releases what it froze. */
    public synchronized Exchange rejectExchange(String id) {
        Exchange e = pendingExchange(id);
        if ("CRYSTAL_IN".equals(e.direction)) {
            move(e.uid, e.amount, -e.amount, "FREEZE", "兑换被拒绝，解除冻结");
        } else {
            Wallet w = wallet(e.uid);
            w.packetFrozen -= e.amount;
            w.packet += e.amount;
        }
        e.status = "REJECTED";
        e.remark = "审核未通过";
        return e;
    }

    /** Makes a gift expire now (its time is otherwise 24 hours), refunding what is left. */
    public synchronized void expire(String giftId) {
        Gift g = gifts.get(giftId);
        if (g != null) g.expiresAt = System.currentTimeMillis();
        sweep();
    }

    // ---- gifts ----

    private synchronized Object send(Accounts.Account sender, JsonObject body) {
        sweep();
        String requestId = str(body, "request_id");
        if (requestId.isEmpty()) throw reject(400, "INVALID_REQUEST", "缺少 request_id");
        if (!payPasswordMatches(sender, str(body, "pay_password"))) throw reject(400, "PAY_PASSWORD_WRONG", "支付密码错误");
        for (Gift g : gifts.values()) {
            if (g.senderUid.equals(sender.uid) && g.requestId.equals(requestId)) return view(g, sender.uid);
        }
        int type = num(body, "gift_type");
        int count = num(body, "num");
        int channelType = num(body, "channel_type");
        String channelId = str(body, "channel_id");
        String exclusive = str(body, "exclusive_uid");
        long total = units(str(body, "crystal_quantity"));
        if (total <= 0) throw reject(400, "INVALID_QUANTITY", "金豆数量无效");
        if (channelType == ImServer.PERSONAL) {
            if (type != 1 || server.accounts.byUid(channelId) == null || channelId.equals(sender.uid)) {
                throw reject(400, "INVALID_RECIPIENT", "无法向该用户赠送金豆");
            }
            count = 1;
            exclusive = channelId;
        } else {
            Groups.Group group = server.im.groups.get(channelId);
            if (channelType != ImServer.GROUP || group == null || !group.members.contains(sender.uid)) {
                throw reject(400, "NOT_MEMBER", "仅当前群成员可以发送金豆红包");
            }
            if (type == 4) {
                if (!group.members.contains(exclusive) || exclusive.equals(sender.uid)) {
                    throw reject(400, "INVALID_RECIPIENT", "请选择领取人");
                }
                count = 1;
            } else if (type == 2 || type == 3) {
                exclusive = null;
                if (count < 1 || (type == 2 && count > 200)) throw reject(400, "INVALID_COUNT", "金豆份数无效");
                if (count > group.members.size()) throw reject(400, "INVALID_COUNT", "红包份数不能超过群成员数量");
            } else {
                throw reject(400, "INVALID_TYPE", "金豆类型无效");
            }
        }
        if (total < count || (type == 3 && total % count != 0)) throw reject(400, "INVALID_QUANTITY", "金豆无法按份数均分");
        Wallet w = wallet(sender.uid);
        if (w.available < total) throw reject(400, "CRYSTAL_INSUFFICIENT_BALANCE", "金豆余额不足");
        Gift g = new Gift();
        g.id = "cg_" + Accounts.randomHex(12);
        g.requestId = requestId;
        g.senderUid = sender.uid;
        g.remark = str(body, "describe");
        g.type = type;
        g.count = count;
        g.total = total;
        g.channelId = channelId;
        g.channelType = channelType;
        g.exclusiveUid = exclusive;
        g.createdAt = System.currentTimeMillis();
        g.expiresAt = g.createdAt + LIFETIME_MS;
        g.shares.addAll(type == 2 ? luckShares(total, count) : equalShares(total, count));
        gifts.put(g.id, g);
        move(sender.uid, -total, 0, "SEND", "发送金豆");
        server.im.post(sender.uid, channelId, channelType, message(g));
        return view(g, sender.uid);
    }

    private synchronized Object open(Accounts.Account user, String giftId) {
        sweep();
        Gift g = visible(user.uid, giftId);
        if (g.claimed.containsKey(user.uid)) throw reject(400, "ALREADY_CLAIMED", "你已领取过这份金豆");
        if (!"ACTIVE".equals(g.status)) throw reject(400, "FINISHED", "EXPIRED".equals(g.status) ? "这份金豆已过期" : "金豆已领完");
        if (user.uid.equals(g.senderUid) || (g.exclusiveUid != null && !g.exclusiveUid.equals(user.uid))) {
            throw reject(400, "NOT_RECIPIENT", "这份金豆不能由你领取");
        }
        if (!user.realNameVerified) throw reject(403, "REALNAME_REQUIRED", "完成实名认证后才能领取金豆红包");
        long share = g.shares.remove(0);
        g.claimed.put(user.uid, share);
        Map<String, Object> claim = new LinkedHashMap<>();
        claim.put("claim_uid", user.uid);
        claim.put("claim_name", user.name.isEmpty() ? user.username : user.name);
        claim.put("quantity", text(share));
        claim.put("created_at", iso(System.currentTimeMillis()));
        g.claims.add(claim);
        if (g.shares.isEmpty()) g.status = "FINISHED";
        move(user.uid, share, 0, "CLAIM", "领取金豆");
        JsonObject notice = new JsonObject();
        notice.addProperty("type", 1011);
        notice.addProperty("asset_type", "BRICK");
        notice.addProperty("content", "\uD83E\uDDE7{0}领取了金豆");
        JsonObject who = new JsonObject();
        who.addProperty("uid", user.uid);
        who.addProperty("name", String.valueOf(claim.get("claim_name")));
        JsonArray extra = new JsonArray();
        extra.add(who);
        notice.add("extra", extra);
        server.im.post(user.uid, g.channelType == ImServer.PERSONAL ? g.senderUid : g.channelId, g.channelType, notice);
        changed(g);
        return view(g, user.uid);
    }

    private synchronized Object detail(Accounts.Account user, String giftId) {
        sweep();
        return view(visible(user.uid, giftId), user.uid);
    }

    /** Refunds every expired gift's unclaimed shares to its sender. */
    private void sweep() {
        long now = System.currentTimeMillis();
        for (Gift g : gifts.values()) {
            if ("ACTIVE".equals(g.status) && g.expiresAt <= now) {
                long left = 0;
                for (long s : g.shares) left += s;
                g.shares.clear();
                g.status = "EXPIRED";
                move(g.senderUid, left, 0, "REFUND", "金豆过期返还");
                changed(g);
            }
        }
    }

    private Gift visible(String uid, String giftId) {
        Gift g = giftId == null ? null : gifts.get(giftId);
        if (g == null || !audience(g).contains(uid)) throw reject(400, "NOT_FOUND", "无权查看这个金豆红包");
        return g;
    }

    private Set<String> audience(Gift g) {
        Set<String> uids = new LinkedHashSet<>();
        uids.add(g.senderUid);
        if (g.channelType == ImServer.PERSONAL) {
            uids.add(g.channelId);
        } else {
            Groups.Group group = server.im.groups.get(g.channelId);
            if (group != null) uids.addAll(group.members);
        }
        return uids;
    }

    private void changed(Gift g) {
        for (String uid : audience(g)) server.im.pushCmd(uid, "crystal_gift_changed", Map.of("gift_id", g.id));
    }

    /** The gift as uid sees it (CrystalGiftDetail). */
    private Map<String, Object> view(Gift g, String uid) {
        long left = 0;
        for (long s : g.shares) left += s;
        Long mine = g.claimed.get(uid);
        int personal = mine != null ? 2 : "ACTIVE".equals(g.status) ? 1 : 3;
        Accounts.Account sender = server.accounts.byUid(g.senderUid);
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("id", g.id);
        envelope.put("sender_uid", g.senderUid);
        envelope.put("remark", g.remark);
        envelope.put("envelope_type", g.type);
        envelope.put("status", g.status);
        envelope.put("remaining_count", g.shares.size());
        envelope.put("remaining_quantity", text(left));
        envelope.put("expires_at", iso(g.expiresAt));
        envelope.put("channel_id", g.channelId);
        envelope.put("channel_type", g.channelType);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("gift_id", g.id);
        d.put("request_id", g.requestId);
        d.put("status", g.status);
        d.put("uid", g.senderUid);
        d.put("title", (sender == null || sender.name.isEmpty() ? "" : sender.name + "的") + "金豆");
        d.put("describe", g.remark);
        d.put("gift_type", g.type);
        d.put("schema_version", 2);
        d.put("my_gift_status", personal);
        d.put("my_quantity", mine == null ? "0" : text(mine));
        d.put("record_title", "已领取" + g.claims.size() + "/" + g.count + "份，共" + text(g.total) + "金豆");
        d.put("end_desc", "EXPIRED".equals(g.status) ? "已过期，未领取的金豆已返还" : "未领取的金豆将在24小时后返还");
        d.put("envelope", envelope);
        d.put("record_list", g.claims);
        return d;
    }

    /** The chat message of a gift (content type 9), its fields under "content" as the app's decoder reads them. */
    private static JsonObject message(Gift g) {
        JsonObject content = new JsonObject();
        content.addProperty("asset_type", "BRICK");
        content.addProperty("envelope_id", g.id);
        content.addProperty("envelope_type", g.type);
        content.addProperty("remark", g.remark);
        if (g.exclusiveUid != null) content.addProperty("recipient_uid", g.exclusiveUid);
        content.addProperty("gift_type_name", g.type == 2 ? "拼手气金豆" : g.type == 4 ? "专属金豆" : "金豆");
        content.addProperty("my_gift_status_name", "待领取");
        content.addProperty("schema_version", 2);
        content.addProperty("status", g.status);
        JsonObject payload = new JsonObject();
        payload.addProperty("type", 9);
        payload.add("content", content);
        return payload;
    }

    // ---- accounts ----

    private synchronized Object account(String uid) {
        sweep();
        Wallet w = wallet(uid);
        return Map.of("data", Map.of("available_quantity", text(w.available), "frozen_quantity", text(w.frozen)));
    }

    /** A user's gold beans, {available, frozen}, as the dream balances show them. */
    synchronized String[] balance(String uid) {
        sweep();
        Wallet w = wallet(uid);
        return new String[]{text(w.available), text(w.frozen)};
    }

    private synchronized Object ledger(String uid, int limit) {
        sweep();
        List<Map<String, Object>> all = wallet(uid).ledger;
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0 && list.size() < limit; i--) list.add(all.get(i));
        return Map.of("data", Map.of("list", list));
    }

    /** Changes a user's gold beans and writes the ledger entry. */
    private void move(String uid, long availableDelta, long frozenDelta, String scene, String remark) {
        Wallet w = wallet(uid);
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("remark", remark);
        e.put("scene", scene);
        e.put("available_delta", text(availableDelta));
        e.put("frozen_delta", text(frozenDelta));
        e.put("available_before", text(w.available));
        e.put("frozen_before", text(w.frozen));
        w.available += availableDelta;
        w.frozen += frozenDelta;
        e.put("available_after", text(w.available));
        e.put("frozen_after", text(w.frozen));
        e.put("created_at", iso(System.currentTimeMillis()));
        w.ledger.add(e);
    }

    private Wallet wallet(String uid) {
        return wallets.computeIfAbsent(uid, u -> new Wallet());
    }

    // ---- exchange ----

    private synchronized Object summary(String uid) {
        Wallet w = wallet(uid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("crystal_available", text(w.available));
        m.put("packet_available", text(w.packet));
        m.put("packet_frozen", text(w.packetFrozen));
        m.put("minimum_in", "1");
        m.put("minimum_out", "1");
        m.put("precision", 2);
        m.put("enabled", true);
        return m;
    }

    /** 20 rows a page, newest first; an empty or missing status means all. */
    private synchronized Object history(String uid, String status, int page) {
        List<Exchange> mine = new ArrayList<>();
        for (Exchange e : exchanges.values()) {
            if (e.uid.equals(uid) && (status == null || status.isEmpty() || status.equals(e.status))) mine.add(0, e);
        }
        List<Object> list = new ArrayList<>();
        for (int i = (Math.max(page, 1) - 1) * 20; i < mine.size() && list.size() < 20; i++) list.add(row(mine.get(i)));
        return Map.of("list", list, "count", mine.size());
    }

    private synchronized Object submitExchange(Accounts.Account user, JsonObject body) {
        String requestId = str(body, "request_id");
        String direction = str(body, "direction");
        String amountText = str(body, "amount");
        if (requestId.isEmpty()) throw BackendServer.Reply.error(422, "缺少 request_id");
        for (Exchange e : exchanges.values()) {
            if (e.uid.equals(user.uid) && e.requestId.equals(requestId)) return row(e);
        }
        if (!"CRYSTAL_IN".equals(direction) && !"CRYSTAL_OUT".equals(direction)) {
            throw BackendServer.Reply.error(422, "兑换方向无效");
        }
        if (!amountText.matches("[0-9]{1,16}(\\.[0-9]{1,2})?") || new BigDecimal(amountText).compareTo(BigDecimal.ONE) < 0) {
            throw BackendServer.Reply.error(422, "兑换数量无效或低于最低门槛");
        }
        long amount = units(amountText);
        Wallet w = wallet(user.uid);
        if ("CRYSTAL_IN".equals(direction)) {
            if (w.available < amount) throw BackendServer.Reply.error(422, "金豆余额不足");
            move(user.uid, -amount, amount, "FREEZE", "兑换申请冻结");
        } else {
            if (w.packet < amount) throw BackendServer.Reply.error(422, "红包余额不足");
            w.packet -= amount;
            w.packetFrozen += amount;
        }
        Exchange e = new Exchange();
        e.id = "ex_" + Accounts.randomHex(8);
        e.uid = user.uid;
        e.direction = direction;
        e.requestId = requestId;
        e.amount = amount;
        e.createdAt = System.currentTimeMillis() / 1000;
        exchanges.put(e.id, e);
        return row(e);
    }

    private Exchange pendingExchange(String id) {
        Exchange e = exchanges.get(id);
        if (e == null || !"PENDING".equals(e.status)) throw BackendServer.Reply.error(400, "没有待审核的兑换申请");
        return e;
    }

    private static Map<String, Object> row(Exchange e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.id);
        m.put("direction", e.direction);
        m.put("status", e.status);
        m.put("amount", text(e.amount));
        m.put("created_at", e.createdAt);
        m.put("remark", e.remark);
        m.put("request_id", e.requestId);
        return m;
    }

    // ---- helpers ----

    /** The pay password when one is set, else the chat password (kept as md5(password + uid) by the user side). */
    private static boolean payPasswordMatches(Accounts.Account a, String pwd) {
        if (!pwd.matches("\\d{6}")) return false;
        if (a.hasPayPassword()) return a.payPasswordIs(pwd);
        Object chatPwd = a.settings.get("chat_pwd");
        return chatPwd != null && chatPwd.equals(md5(pwd + a.uid));
    }

    /** Random shares of at least one unit each, summing to total. */
    private static List<Long> luckShares(long total, int count) {
        List<Long> shares = new ArrayList<>();
        long left = total;
        for (int i = count; i > 1; i--) {
            long max = Math.max(1, Math.min(left - (i - 1), 2 * (left / i)));
            long s = 1 + (long) (RANDOM.nextDouble() * max);
            s = Math.min(s, left - (i - 1));
            shares.add(s);
            left -= s;
        }
        shares.add(left);
        return shares;
    }

    private static List<Long> equalShares(long total, int count) {
        List<Long> shares = new ArrayList<>();
        for (int i = 0; i < count; i++) shares.add(total / count);
        return shares;
    }

    private static BackendServer.Reply reject(int status, String errorCode, String msg) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("error_code", errorCode);
        body.put("msg", msg);
        return new BackendServer.Reply(status, body);
    }

    /** Decimal text to 1e-8 units; -1 when it is not a positive amount with at most 8 decimals. */
    static long units(String amount) {
        try {
            BigDecimal d = new BigDecimal(amount).movePointRight(8);
            return d.signum() > 0 && d.stripTrailingZeros().scale() <= 0 ? d.longValueExact() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String text(long units) {
        return BigDecimal.valueOf(units, 8).stripTrailingZeros().toPlainString();
    }

    private static String iso(long millis) {
        return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String md5(String value) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
