/*
 * Builds a null-free copy of a gift detail's claim list for display. Null or blank fields are
 * replaced with defaults, and the source records are left untouched.
 */
package cn.telrenix.im.crystalgift.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CrystalGiftRecordSanitizer {
    private CrystalGiftRecordSanitizer() {
    }

    public static List<CrystalGiftRecord> safeRecords(CrystalGiftDetail detail) {
        if (detail == null) return Collections.emptyList();
        // record_list wins whenever it is non-null, even when it is empty, so claims is read only
        // when record_list is null.
        List<CrystalGiftRecord> source = detail.record_list != null ? detail.record_list : detail.claims;
        if (source == null || source.isEmpty()) return Collections.emptyList();
        List<CrystalGiftRecord> records = new ArrayList<>(source.size());
        for (CrystalGiftRecord item : source) {
            // Null entries are dropped, so the result can be shorter than the source.
            if (item == null) continue;
            CrystalGiftRecord record = new CrystalGiftRecord();
            record.uid = safe(item.uid, "");
            record.user_name = safe(item.user_name, "用户");
            record.quantity = safe(item.quantity, "0");
            record.created_at = safe(item.created_at, "");
            records.add(record);
        }
        return records;
    }

    private static String safe(String value, String fallback) {
        // A whitespace-only value counts as blank, but a non-blank value is returned untrimmed.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }
}
