/*
 * Holds a single auth code string, exposed both as a public field and through a getter.
 */
package com.chat.base.entity;

public class AuthInfo {
    public String authcode;

    public String getAuthcode() {
        return authcode;
    }
}
