package cn.telrenix.im.crystalgift.service;

import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Short-lived navigation handoff for a just-delivered receipt.
 */
public final class CrystalGiftReceiptHandoff {
    public static final String AT = "crystal_claim_at";
    public static final String RECEIPT = "crystal_claim_receipt";
    public static final String SESSION = "crystal_claim_session";
    public static final long MAX_AGE_MS = 10_000L;
    private static final int MAX_BYTES = 128 * 1024;

    private CrystalGiftReceiptHandoff() {}

    public static String session(String uid, String token) {
        if (uid == null || uid.isEmpty() || token == null || token.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((uid + "\u0000" + token).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public static boolean matches(CrystalGiftDetail detail, String requestedGiftId) {
        if (detail == null || requestedGiftId == null || requestedGiftId.isEmpty()) return false;
        String id = detail.gift_id;
        if ((id == null || id.isEmpty()) && detail.envelope != null) id = detail.envelope.id;
        return requestedGiftId.equals(id);
    }

    public static String encode(CrystalGiftDetail detail, String requestedGiftId) {
        if (!matches(detail, requestedGiftId)) return null;
        String json = JSON.toJSONString(detail);
        return json.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES ? json : null;
    }

    public static CrystalGiftDetail take(String json, String requestedGiftId, String receiptSession,
            String currentSession, long at, long now) {
        if (json == null || receiptSession == null || receiptSession.isEmpty()
                || !receiptSession.equals(currentSession) || at < 0L || now < at
                || now - at > MAX_AGE_MS
                || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            return null;
        }
        try {
            CrystalGiftDetail detail = JSON.parseObject(json, CrystalGiftDetail.class);
            return matches(detail, requestedGiftId) ? detail : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
