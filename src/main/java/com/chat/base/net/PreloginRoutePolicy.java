/*
 * Returns true for a fixed set of GET paths and a fixed set of POST paths, plus POST paths with a
 * single segment under the login auth-code prefix; every other method yields false.
 * NetworkRouteInterceptor's session check uses it to let these routes continue during logout.
 */
package com.chat.base.net;

/** Pre-login routes, matched by method and encoded path. */
public final class PreloginRoutePolicy {
    private PreloginRoutePolicy() {
    }

    /**
     * Paths are compared exactly against the encoded path, so a trailing slash or different letter
     * case does not match.
     */
    public static boolean allows(String method, String path) {
        if ("GET".equals(method)) {
            return path.equals("/v1/common/appconfig")
                    || path.equals("/v1/common/zoneCode")
                    || path.equals("/v1/user/loginuuid")
                    || path.equals("/v1/user/loginstatus")
                    || path.equals("/v1/user/thirdlogin/authcode")
                    || path.equals("/v1/user/thirdlogin/authstatus");
        }
        if (!"POST".equals(method)) return false;
        // The last alternative is the only pattern. matches requires the whole path to match, and
        // [^/]+ takes one non-empty segment, so /v1/user/login_authcode/abc passes but
        // /v1/user/login_authcode/abc/def does not.
        return path.equals("/v1/user/login")
                || path.equals("/v1/user/register")
                || path.equals("/v1/user/usernameRegister")
                || path.equals("/v1/user/forgetpwd")
                || path.equals("/v1/sms/user/identity")
                || path.equals("/v1/sms/user/register")
                || path.equals("/v1/user/sms/login_check_phone")
                || path.equals("/v1/user/login/check_phone")
                || path.equals("/v1/user/device_auth/request")
                || path.equals("/v1/user/device_auth/verify")
                || path.matches("/v1/user/login_authcode/[^/]+");
    }
}
