/*
 * Presents gold-brick receipt messages (content type 1011 whose JSON payload has asset_type
 * "BRICK") with gold-bean styling, without changing stored data. The render methods copy the
 * displayed text and replace its leading PREFIX characters with an image span, but only after
 * matches confirms the content type, the asset type and that both the displayed text and the
 * payload content start with PREFIX. displayPayload works on the raw payload on its own: it
 * rewrites a few known content templates and returns new JSON only when the content actually
 * changed, otherwise the original string.
 */
package com.chat.base.msgitem;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Presentation-only gold-bean treatment for gold-brick assets. */
public final class GoldBeanNotice {
    private static final int RECEIPT_TYPE = 1011;
    /**
     * PREFIX is a surrogate pair, so its length is 2, and the span range start to start + 2 covers
     * both chars.
     */
    private static final String PREFIX = "\uD83E\uDDE7";

    private GoldBeanNotice() {
    }

    /** Renders the prefix icon at the start of the displayed content. */
    public static SpannableString render(int contentType, String payload,
                                         String displayedContent, Drawable icon, int edge) {
        // Same as renderAt with start 0 and the body treated as visible.
        return renderAt(contentType, payload, displayedContent, 0, icon, edge, true);
    }

    /** Replaces the prefix found at {@code start} with the icon when the body is visible. */
    public static SpannableString renderAt(int contentType, String payload,
                                           CharSequence displayedContent, int start, Drawable icon,
                                           int edge, boolean bodyVisible) {
        // Each guard that fails returns this plain copy, so the caller always gets a new
        // SpannableString.
        SpannableString spannable = new SpannableString(displayedContent);
        if (!bodyVisible) return spannable;
        if (icon == null || edge <= 0) return spannable;
        // A start outside 0 to length gives an empty tail, which fails the prefix check; for
        // example, start 5 on three characters of text renders nothing.
        String tail = start < 0 || start > displayedContent.length() ? "" :
                displayedContent.subSequence(start, displayedContent.length()).toString();
        if (!matches(contentType, payload, tail)) return spannable;
        int end = start + PREFIX.length();
        // Removes image spans already in the range, which the copy can carry over from a Spanned
        // input, so rendering again does not stack icons.
        for (ImageSpan old : spannable.getSpans(start, end, ImageSpan.class)) {
            spannable.removeSpan(old);
        }
        // The passed drawable's own bounds are set to an edge-by-edge square before it is wrapped.
        icon.setBounds(0, 0, edge, edge);
        spannable.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /** Rewrites historical brick receipt wording to gold-bean wording for display only. */
    public static String displayPayload(int contentType, String payload) {
        // Any other content type, or a null payload, passes through unchanged.
        if (contentType != RECEIPT_TYPE || payload == null) return payload;
        try {
            JSONObject json = new JSONObject(payload);
            if (!"BRICK".equals(json.optString("asset_type"))) return payload;
            String content = json.optString("content");
            String fixed = content;
            // Two known templates map to one replacement, and two more below map to another; the
            // check is exact string equality.
            if ("\uD83E\uDDE7{0}\u9886\u53d6\u4e86\u6676\u77f3\u7ea2\u5305".equals(
                    content) || "\uD83E\uDDE7{0}\u9886\u53d6\u4e86\u91d1\u8c46\u7ea2\u5305".equals(content)) {
                fixed = "\uD83E\uDDE7{0}\u9886\u53d6\u4e86\u91d1\u8c46";
            } else if ("\uD83E\uDDE7\u6676\u77f3\u7ea2\u5305\u5df2\u8fc7\u671f\uff0c\u672a\u9886\u53d6\u6676\u77f3\u5df2\u8fd4\u8fd8".equals(content)
                    || "\uD83E\uDDE7\u91d1\u8c46\u7ea2\u5305\u5df2\u8fc7\u671f\uff0c\u672a\u9886\u53d6\u91d1\u8c46\u5df2\u8fd4\u8fd8".equals(content)) {
                fixed = "\uD83E\uDDE7\u8d60\u9001\u5df2\u8fc7\u671f\uff0c\u672a\u9886\u53d6\u91d1\u8c46\u5df2\u8fd4\u8fd8";
            } else if (content.matches("\uD83E\uDDE7[0-9a-f]{32}\u9886\u53d6\u4e86\u6676\u77f3\u7ea2\u5305")
                    && (!json.has("extra") || isEmptyExtra(json))) {
                fixed = content.substring(0, content.length() - "\u6676\u77f3\u7ea2\u5305".length())
                        + "\u91d1\u8c46";
            }
            // When no branch applied, the original string is returned as is, rather than
            // reserialized JSON.
            if (fixed.equals(content)) return payload;
            json.put("content", fixed);
            return json.toString();
        } catch (JSONException e) { return payload; }
    }

    /**
     * An "extra" that is present but not an array, such as an object, yields null here and so
     * counts as non-empty, which blocks the third rewrite.
     */
    private static boolean isEmptyExtra(JSONObject json) {
        JSONArray extra = json.optJSONArray("extra");
        return extra != null && extra.length() == 0;
    }

    /**
     * Parses JSON only after the cheap checks pass; bad JSON counts as no match.
     */
    public static boolean matches(int contentType, String payload, String displayedContent) {
        if (contentType != RECEIPT_TYPE || payload == null
                || displayedContent == null
                || !displayedContent.startsWith(PREFIX)) return false;
        try {
            JSONObject json = new JSONObject(payload);
            return "BRICK".equals(json.optString("asset_type"))
                    && json.optString("content").startsWith(PREFIX);
        } catch (JSONException e) {
            return false;
        }
    }

}
