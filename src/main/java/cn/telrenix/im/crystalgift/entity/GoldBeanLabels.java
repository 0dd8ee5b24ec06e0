/*
 * Holds static, stateless text helpers. Each helper returns null for null input, except
 * envelopeTitle, which substitutes a default.
 */
package cn.telrenix.im.crystalgift.entity;

/**
 * Rewrites crystal and red-packet wording into gold bean labels for display.
 */
public final class GoldBeanLabels {
    private GoldBeanLabels() {
    }

    /**
     * Returns the title unchanged.
     */
    public static String packetTitle(String title) {
        return title;
    }

    public static String envelopeTitle(String title) {
        // Only null or empty titles get the default; a whitespace-only title is kept.
        return title == null || title.isEmpty() ? "金豆" : title;
    }

    public static String notice(String notice) {
        if (notice == null) return null;
        // Only exact whole-string matches are rewritten; any other notice is returned as is.
        switch (notice) {
            case "仅当前群成员可以发送金豆红包": return "仅当前群成员可以发送金豆";
            case "完成实名认证后才能领取金豆红包": return "完成实名认证后才能领取金豆";
            case "对方当前版本不支持金豆红包，请对方升级后再试": return "对方当前版本不支持金豆，请对方升级后再试";
            case "无权查看这个金豆红包": return "无权查看这份金豆";
            case "红包份数不能超过群成员数量": return "金豆份数不能超过群成员数量";
            default: return notice;
        }
    }

    public static String systemLabel(String label) {
        // Order matters: the first replace can create the compound term that the second one
        // removes, so "晶石红包" ends as "金豆". English phrases match only with an all-lowercase or a
        // capitalized first letter.
        return label == null ? null
                : label.replace("晶石", "金豆").replace("金豆红包", "金豆")
                .replace("Crystal packet", "Gold beans").replace("crystal packet", "gold beans")
                .replace("Gold bean packet", "Gold beans").replace("gold bean packet", "gold beans");
    }
}
