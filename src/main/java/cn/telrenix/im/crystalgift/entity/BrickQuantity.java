/*
 * Validates, normalizes and formats quantities held as decimal strings, using BigInteger and
 * BigDecimal so no precision is lost. Parsing never throws to callers. The display helpers treat
 * unparseable text as zero, while the positive* validators return null for anything they reject.
 * The multiply* helpers run the product through the same bounds again.
 */
package cn.telrenix.im.crystalgift.entity;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class BrickQuantity {
    private static final BigInteger MAX_INT64 = BigInteger.valueOf(Long.MAX_VALUE);

    private BrickQuantity() {
    }

    public static boolean isPositive(String quantity) {
        // Null and unparseable input both count as not positive, because safeParse turns bad text
        // into zero.
        return quantity != null && safeParse(quantity).signum() > 0;
    }

    public static String display(String quantity) {
        // stripTrailingZeros followed by toPlainString turns "1.500" into "1.5" and keeps "100" as
        // "100" rather than exponent form.
        return quantity == null ? "0" : safeParse(quantity).stripTrailingZeros().toPlainString();
    }

    public static String signed(String quantity) {
        String value = display(quantity);
        // Only positive values gain a "+"; zero stays "0" and negatives keep their own "-".
        return isPositive(value) ? "+" + value : value;
    }

    public static String positiveInt64(String quantity) {
        try {
            BigInteger value = new BigInteger(quantity);
            // Returns canonical digits, so "007" becomes "7"; null or non-integer input throws
            // inside the try and also yields null.
            return value.signum() > 0 && value.compareTo(MAX_INT64) <= 0 ? value.toString() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static String multiplyPositiveInt64(String quantity, int count) {
        String base = positiveInt64(quantity);
        if (base == null || count <= 0) {
            return null;
        }
        BigInteger total = new BigInteger(base).multiply(BigInteger.valueOf(count));
        // "3" times 4 gives "12"; a product above Long.MAX_VALUE gives null.
        return total.compareTo(MAX_INT64) <= 0 ? total.toString() : null;
    }

    public static String positiveDecimal(String quantity) {
        // The pattern rejects signs, exponents and a bare leading or trailing dot before any
        // parsing happens.
        if (quantity == null || !quantity.matches("[0-9]+(\\.[0-9]+)?")) {
            return null;
        }
        try {
            BigDecimal amount = new BigDecimal(quantity);
            // Shifting by 8 places leaves a whole number only when there are at most 8 decimals:
            // "1.5" becomes 150000000 and passes, while "0.000000001" keeps scale 1 and is
            // rejected.
            BigDecimal units = amount.movePointRight(8);
            return amount.signum() > 0 && units.stripTrailingZeros().scale() <= 0
                    && units.toBigIntegerExact().compareTo(BigInteger.valueOf(9007199254740991L)) <= 0
                    ? amount.stripTrailingZeros().toPlainString() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static String multiplyPositiveDecimal(String quantity, int count) {
        String base = positiveDecimal(quantity);
        if (base == null || count <= 0) return null;
        // toPlainString keeps the product in a form the pattern accepts, so "0.5" times 3 returns
        // "1.5" and an over-limit product returns null.
        return positiveDecimal(new BigDecimal(base).multiply(BigDecimal.valueOf(count)).toPlainString());
    }

    private static BigDecimal safeParse(String quantity) {
        try {
            return new BigDecimal(quantity);
        } catch (NumberFormatException ignored) {
            return BigDecimal.ZERO;
        }
    }
}
