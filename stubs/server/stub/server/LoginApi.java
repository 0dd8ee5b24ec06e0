package stub.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backend stand-in's login side, on {@link Accounts}: sign-in by username or phone and password, the check of
 * a device the account has not used (a code pushed as IM command "device_auth_code" to the account's devices, or a
 * login QR that a signed-in device scans and grants), register and password reset with SMS-like codes (no SMS is
 * sent: the stand-in keeps each code, {@link #lastCode} and GET /admin/codes read it, with the user side's codes),
 * and setting the name. Each sign-in keeps the device's name and model and the time. The operator makes an account
 * under a given uid (POST /admin/accounts), bans an account and lifts the ban (POST /admin/accounts/{uid}/ban and
 * /unban).
 */
public final class LoginApi {
    /** How long a device code, an SMS code and a login QR stay valid. */
    public static final long CODE_SECONDS = 300, QR_SECONDS = 120;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Code {
        final String code;
        final String deviceId;
        final long expiresAt;

        Code(String code, String deviceId, long seconds) {
            this.code = code;
            this.deviceId = deviceId;
            this.expiresAt = now() + seconds * 1000;
        }

        boolean matches(String code, String deviceId) {
            return now() < expiresAt && this.code.equals(code) && (this.deviceId == null || this.deviceId.equals(deviceId));
        }
    }

    /** A login QR: waiting, scanned, expired or authed. */
    public static final class Qr {
        final String uid;
        final long expiresAt = now() + QR_SECONDS * 1000;
        volatile String status = "waiting";
        volatile String authCode;

        Qr(String uid) {
            this.uid = uid;
        }
    }

    private final Accounts accounts;
    private final ImServer im;
    /** SMS codes by purpose, zone and phone; device codes by uid. */
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, Qr> qrs = new ConcurrentHashMap<>();

    LoginApi(BackendServer server) {
        accounts = server.accounts;
        im = server.im;
        server.route("POST", "/v1/user/login", call -> {
            JsonObject body = call.json();
            Accounts.Account a = accounts.byUsername(str(body, "username"));
            if (a == null || !a.passwordIs(str(body, "password"))) throw BackendServer.Reply.error(400, "用户名或密码错误");
            JsonObject device = device(body);
            if (!a.devices.isEmpty() && !a.devices.contains(str(device, "device_id"))) {
                Map<String, Object> check = new LinkedHashMap<>();
                check.put("uid", a.uid);
                check.put("username", a.username);
                check.put("device_auth", 1);
                return check;
            }
            return signIn(a, device);
        });
        server.route("POST", "/v1/sms/user/register", call -> {
            JsonObject body = call.json();
            if (accounts.byUsername(str(body, "phone")) != null) throw BackendServer.Reply.error(400, "该手机号已注册");
            return sendCode("register", body);
        });
        server.route("POST", "/v1/user/register", call -> {
            JsonObject body = call.json();
            String phone = str(body, "phone"), password = str(body, "password");
            if (phone.isEmpty() || password.isEmpty()) throw BackendServer.Reply.error(400, "手机号和密码不能为空");
            useCode("register", body);
            Accounts.Account a = accounts.create(phone, password);
            a.phone = phone;
            a.zone = str(body, "zone");
            a.settings.put("invite_code", str(body, "invite_code"));
            return signIn(a, device(body));
        });
        server.route("POST", "/v1/sms/user/identity", call -> {
            JsonObject body = call.json();
            if (accounts.byUsername(str(body, "phone")) == null) throw BackendServer.Reply.error(400, "该手机号未注册");
            return sendCode("reset", body);
        });
        server.route("POST", "/v1/user/forgetpwd", call -> {
            JsonObject body = call.json();
            Accounts.Account a = accounts.byUsername(str(body, "phone"));
            if (a == null) throw BackendServer.Reply.error(400, "该手机号未注册");
            if (str(body, "pwd").isEmpty()) throw BackendServer.Reply.error(400, "密码不能为空");
            useCode("reset", body);
            a.setPassword(str(body, "pwd"));
            return ok();
        });
        server.route("POST", "/v1/user/device_auth/request", call -> {
            JsonObject body = call.json();
            Accounts.Account a = account(str(body, "uid"));
            JsonObject device = device(body);
            Code code = new Code(digits(), str(device, "device_id"), CODE_SECONDS);
            codes.put("device:" + a.uid, code);
            Map<String, Object> param = new LinkedHashMap<>();
            param.put("code", code.code);
            param.put("device_id", code.deviceId);
            param.put("device_name", str(device, "device_name"));
            param.put("device_model", str(device, "device_model"));
            param.put("expires_at", code.expiresAt / 1000);
            im.pushCmd(a.uid, "device_auth_code", param);
            return Map.of("expires_in", CODE_SECONDS);
        });
        server.route("POST", "/v1/user/device_auth/verify", call -> {
            JsonObject body = call.json();
            Accounts.Account a = account(str(body, "uid"));
            JsonObject device = device(body);
            Code code = codes.get("device:" + a.uid);
            if (code == null || !code.matches(str(body, "code"), str(device, "device_id"))) throw BackendServer.Reply.error(400, "验证码错误或已过期");
            codes.remove("device:" + a.uid);
            return signIn(a, device);
        });
        server.route("GET", "/v1/user/loginuuid", call -> {
            Accounts.Account a = account(call.param("uid"));
            String uuid = UUID.randomUUID().toString();
            qrs.put(uuid, new Qr(a.uid));
            return Map.of("uuid", uuid, "qrcode", "gg-login://" + uuid);
        });
        server.route("GET", "/v1/user/loginstatus", call -> {
            Qr qr = qrs.get(String.valueOf(call.param("uuid")));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", qr == null || (!"authed".equals(qr.status) && now() > qr.expiresAt) ? "expired" : qr.status);
            if (qr != null && "authed".equals(qr.status)) answer.put("auth_code", qr.authCode);
            return answer;
        });
        // The signed-in device of the QR's account scans it, then grants the login.
        server.route("POST", "/v1/user/login/scan", call -> {
            scan(accounts.caller(call), str(call.json(), "uuid"));
            return ok();
        });
        server.route("POST", "/v1/user/login/grant", call -> {
            grant(accounts.caller(call), str(call.json(), "uuid"));
            return ok();
        });
        server.route("POST", "/v1/user/login_authcode/{code}", call -> {
            String authCode = call.param("code");
            for (Map.Entry<String, Qr> e : qrs.entrySet()) {
                Qr qr = e.getValue();
                if ("authed".equals(qr.status) && authCode.equals(qr.authCode) && qrs.remove(e.getKey(), qr)) {
                    return signIn(account(qr.uid), device(call.json()));
                }
            }
            throw BackendServer.Reply.error(400, "授权码无效");
        });
        server.route("PUT", "/v1/user/current", call -> {
            Accounts.Account a = accounts.caller(call);
            String name = str(call.json(), "name").trim();
            if (name.isEmpty()) throw BackendServer.Reply.error(400, "名字不能为空");
            a.name = name;
            return ok();
        });
        server.route("GET", "/admin/codes", call -> {
            Map<String, String> all = new LinkedHashMap<>();
            codes.forEach((key, code) -> all.put(key, code.code));
            all.putAll(server.user.codes);
            return all;
        });
        // {uid, username, password, name}
        server.route("POST", "/admin/accounts", call -> {
            JsonObject body = call.json();
            String uid = str(body, "uid"), username = str(body, "username"), password = str(body, "password");
            if (uid.isEmpty() || username.isEmpty() || password.isEmpty()) {
                throw BackendServer.Reply.error(400, "uid、用户名和密码不能为空");
            }
            Accounts.Account a = accounts.create(uid, username, password);
            a.name = str(body, "name");
            return Map.of("uid", a.uid, "username", a.username, "name", a.name);
        });
        server.route("POST", "/admin/accounts/{uid}/ban", call -> ban(account(call.param("uid")), true));
        server.route("POST", "/admin/accounts/{uid}/unban", call -> ban(account(call.param("uid")), false));
    }

    /** The newest SMS-like code sent for a purpose ("register", "reset") to a phone, or a device code ("device", uid). */
    public String lastCode(String purpose, String who) {
        for (Map.Entry<String, Code> e : codes.entrySet()) {
            if (e.getKey().startsWith(purpose + ":") && e.getKey().endsWith(":" + who)) return e.getValue().code;
        }
        return null;
    }

    /** Bans an account (its calls are refused, its IM links closed) or lifts the ban. */
    private Map<String, Object> ban(Accounts.Account a, boolean banned) {
        a.banned = banned;
        if (banned) im.kick(a.uid);
        return ok();
    }

    /** The QR's account, signed in on another device, scans it. */
    public void scan(Accounts.Account caller, String uuid) {
        qr(caller, uuid).status = "scanned";
    }

    /** ... and grants the login: the QR turns authed with a one-use auth code. */
    public void grant(Accounts.Account caller, String uuid) {
        Qr qr = qr(caller, uuid);
        qr.authCode = Accounts.randomHex(16);
        qr.status = "authed";
    }

    private Qr qr(Accounts.Account caller, String uuid) {
        Qr qr = qrs.get(uuid);
        if (qr == null || !qr.uid.equals(caller.uid) || now() > qr.expiresAt) throw BackendServer.Reply.error(400, "二维码已失效");
        return qr;
    }

    private Map<String, Object> sendCode(String purpose, JsonObject body) {
        codes.put(purpose + ":" + str(body, "zone") + ":" + str(body, "phone"), new Code(digits(), null, CODE_SECONDS));
        return ok();
    }

    private void useCode(String purpose, JsonObject body) {
        String key = purpose + ":" + str(body, "zone") + ":" + str(body, "phone");
        Code code = codes.get(key);
        if (code == null || !code.matches(str(body, "code"), null)) throw BackendServer.Reply.error(400, "验证码错误或已过期");
        codes.remove(key);
    }

    private Accounts.Account account(String uid) {
        Accounts.Account a = accounts.byUid(uid);
        if (a == null) throw BackendServer.Reply.error(400, "账号不存在");
        return a;
    }

    /**
     * Issues the tokens, keeps what the device says of itself, and answers with the user as the app reads it
     * (UserInfoEntity), its settings and chat password included.
     */
    private Map<String, Object> signIn(Accounts.Account a, JsonObject device) {
        String id = str(device, "device_id");
        accounts.signIn(a, id);
        if (!id.isEmpty()) {
            a.deviceInfo.put(id, new String[]{str(device, "device_name"), str(device, "device_model"),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date())});
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("uid", a.uid);
        user.put("token", a.token);
        user.put("im_token", a.imToken);
        user.put("name", a.name);
        user.put("username", a.username);
        user.put("phone", a.phone);
        user.put("zone", a.zone);
        user.put("short_no", a.shortNo);
        user.put("chat_pwd", a.settings.getOrDefault("chat_pwd", ""));
        user.put("setting", UserApi.setting(a));
        return user;
    }

    private static Map<String, Object> ok() {
        return Map.of("status", 200);
    }

    private static JsonObject device(JsonObject body) {
        return body.has("device") && body.get("device").isJsonObject() ? body.getAsJsonObject("device") : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String digits() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
