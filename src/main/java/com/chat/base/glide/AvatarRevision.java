/*
 * Turns avatar revision values into plain non-negative decimal strings and builds image cache keys
 * of the form type:id:revision from them. cacheKey relies on isOlder to compare the incoming
 * revision with the one already embedded in the current key, so a lower revision never replaces a
 * higher one.
 */
package com.chat.base.glide;

import java.math.BigInteger;

public final class AvatarRevision {
    private AvatarRevision() {}

    /**
     * Returns the canonical decimal text of a whole number from 0 to Long.MAX_VALUE, or null
     * otherwise; for example Double 12.0 gives "12", while 12.5, -3, "abc" or any Float give null.
     */
    private static String integer(Object value) {
        if (value instanceof Double) {
            double number = (Double) value;
            // Doubles are accepted only up to 2^53 − 1, where every whole number is exact, so the
            // cast to long keeps the value unchanged.
            return Double.isFinite(number) && number >= 0
                    && number <= 9007199254740991D && number == Math.rint(number)
                    ? Long.toString((long) number)
                    : null;
        }
        if (!(value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long || value instanceof BigInteger || value instanceof CharSequence)) {
            return null;
        }
        String text = value.toString();
        // The regex rejects signs, spaces and more than 19 digits, and BigInteger then drops
        // leading zeros, so "007" becomes "7".
        if (!text.matches("[0-9]{1,19}")) return null;
        try {
            BigInteger number = new BigInteger(text);
            // A 19-digit value such as 9999999999999999999 passes the regex but needs more than 63
            // bits, so it is rejected here.
            return number.signum() < 0 || number.bitLength() > Long.SIZE - 1 ? null : number.toString();
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static boolean isOlder(byte avatarType, String id, Object revision, String cacheKey) {
        String candidate = integer(revision), prefix = avatarType + ":" + id + ":";
        if (candidate == null || cacheKey == null || !cacheKey.startsWith(prefix)) return false;
        String current = integer(cacheKey.substring(prefix.length()));
        return current != null && new BigInteger(candidate).compareTo(new BigInteger(current)) < 0;
    }

    public static String cacheKey(byte avatarType, String id, Object revision,
                                  Object groupAvatarSerial, String current) {
        String candidate = integer(revision);
        if (id == null || id.isEmpty() || candidate == null
                || isOlder(avatarType, id, revision, current)) return current;
        // A group avatar (type 1) whose serial normalizes to "0" gets an empty key.
        if (avatarType == 1 && "0".equals(integer(groupAvatarSerial))) return "";
        return avatarType + ":" + id + ":" + candidate;
    }
}
