package stub.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The backend stand-in's user accounts, in memory: passwords kept hashed with a salt, the API token and the IM
 * token issued at sign-in, and the devices each account has used. Every area's endpoints find the caller here
 * by the "token" header.
 */
public final class Accounts {

    public static final class Account {
        public final String uid;
        public volatile String username;
        public volatile String zone = "0086";
        public volatile String phone = "";
        public volatile String name = "";
        public volatile String shortNo;
        volatile String salt;
        volatile String passwordHash;
        /** The pay password (6 digits), hashed with the account's salt; null until set. One per account. */
        volatile String payPasswordHash;
        /** The tokens of the last sign-in. */
        public volatile String token = "";
        public volatile String imToken = "";
        /** Every live session: API token → IM token; one per device. */
        final Map<String, String> sessions = new ConcurrentHashMap<>();
        final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
        public volatile boolean realNameVerified;
        /** A banned account's every call is refused with 403 and the code ACCOUNT_BANNED. */
        public volatile boolean banned;
        /** 1: messages sent to this account ask for read receipts (its chat info's receipt flag). */
        public volatile int receipt;
        public final Set<String> devices = new LinkedHashSet<>();
        /** What each device said of itself at its last sign-in: name, model and the time of it. */
        final Map<String, String[]> deviceInfo = new ConcurrentHashMap<>();
        public final Map<String, Object> settings = new ConcurrentHashMap<>();

        Account(String uid) {
            this.uid = uid;
        }

        public boolean passwordIs(String password) {
            return passwordHash != null && passwordHash.equals(hash(salt, password));
        }

        public void setPassword(String password) {
            salt = randomHex(8);
            passwordHash = hash(salt, password);
        }

        public boolean hasPayPassword() {
            return payPasswordHash != null;
        }

        public boolean payPasswordIs(String payPassword) {
            return payPasswordHash != null && payPasswordHash.equals(hash(uid, "pay:" + payPassword));
        }

        public void setPayPassword(String payPassword) {
            payPasswordHash = hash(uid, "pay:" + payPassword);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, Account> byUid = new ConcurrentHashMap<>();
    private final AtomicLong nextUid = new AtomicLong(10001);

    /** A new account under the next uid that no account holds; the username (login name or phone) must be free. */
    public synchronized Account create(String username, String password) {
        String uid;
        do uid = String.valueOf(nextUid.getAndIncrement()); while (byUid(uid) != null);
        return create(uid, username, password);
    }

    /** The admin side: a new account under a given uid, which must be free as well. */
    public synchronized Account create(String uid, String username, String password) {
        if (byUsername(username) != null || byUid(uid) != null) throw BackendServer.Reply.error(400, "账号已存在");
        Account account = new Account(uid);
        account.username = username;
        account.shortNo = "gg" + account.uid;
        account.setPassword(password);
        byUid.put(account.uid, account);
        return account;
    }

    /** Removes a destroyed account: its tokens no longer find it. */
    public void remove(Account account) {
        byUid.remove(account.uid);
    }

    public Account byUid(String uid) {
        return uid == null ? null : byUid.get(uid);
    }

    public Account byUsername(String username) {
        for (Account a : byUid.values()) {
            if (a.username.equals(username) || (!a.phone.isEmpty() && a.phone.equals(username))) return a;
        }
        return null;
    }

    public Account byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Account a : byUid.values()) {
            if (a.sessions.containsKey(token)) return a;
        }
        return null;
    }

    public Account byImToken(String uid, String imToken) {
        Account a = byUid(uid);
        return a != null && imToken != null && !imToken.isEmpty() && a.sessions.containsValue(imToken) ? a : null;
    }

    /** Issues new tokens for this device: its earlier session ends, the other devices' stay. */
    public void signIn(Account account, String device) {
        String token = randomHex(16);
        account.sessions.put(token, randomHex(16));
        String key = device == null || device.isEmpty() ? token : device;
        String old = account.deviceTokens.put(key, token);
        if (old != null) account.sessions.remove(old);
        account.token = token;
        account.imToken = account.sessions.get(token);
        if (device != null && !device.isEmpty()) account.devices.add(device);
    }

    /** Forgets a device of the account and ends its session; false when the account has no such device. */
    public boolean removeDevice(Account account, String device) {
        String token = account.deviceTokens.remove(device);
        if (token != null) account.sessions.remove(token);
        account.deviceInfo.remove(device);
        return account.devices.remove(device);
    }


    /** The caller of a request, by its "token" header; answers 401 when there is none. */
    public Account caller(BackendServer.Call call) {
        Account a = byToken(call.header("token"));
        if (a == null) throw BackendServer.Reply.error(401, "请重新登录");
        if (a.banned) throw new BackendServer.Reply(403, Map.of("status", 403, "msg", "账号已被封禁", "code", "ACCOUNT_BANNED"));
        return a;
    }

    public List<Account> all() {
        return new ArrayList<>(byUid.values());
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
