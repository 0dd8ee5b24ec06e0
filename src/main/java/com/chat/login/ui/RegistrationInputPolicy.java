/*
 * Decides from raw field values whether the registration form may be submitted, with no state of
 * its own.
 */
package com.chat.login.ui;

final class RegistrationInputPolicy {
    private RegistrationInputPolicy() {}

    static boolean canSubmit(String areaCode,
                             String phone,
                             String code,
                             String password,
                             String invite,
                             boolean agreed,
                             boolean busy) {
        // Numbers in zone 86 must have exactly 11 digits
        boolean strictPhoneReady = !"86".equals(areaCode) || (phone != null && phone.length() == 11);
        // The range is inclusive: lengths from 8 to 20 pass, while 7 or 21 fail.
        boolean passwordReady = password != null && password.length() >= 8 && password.length() <= 20;
        // Outside area code 86, any non-empty phone passes. A whitespace-only invite counts as
        // missing.
        return !busy
                && agreed
                && strictPhoneReady
                && phone != null && !phone.isEmpty()
                && invite != null && !invite.trim().isEmpty()
                && passwordReady;
    }
}
