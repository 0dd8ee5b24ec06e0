package com.chat.uikit.fragment;

/**
 * Turns two optional balance strings into display text: each null or blank value shows as "--".
 * One combined accessibility string has a fixed prefix and, for each asset, either a label
 * followed by its value or a fixed unavailable phrase.
 */
final class DreamAssetBalancePresentation {
    final String crystalText;
    final String emberText;
    final String accessibilityText;

    private DreamAssetBalancePresentation(String crystalText, String emberText, String accessibilityText) {
        this.crystalText = crystalText;
        this.emberText = emberText;
        this.accessibilityText = accessibilityText;
    }

    static DreamAssetBalancePresentation from(String crystalText, String emberText) {
        // Whitespace-only text counts as missing, but text that is present is kept untrimmed.
        boolean hasCrystalText = crystalText != null && !crystalText.trim().isEmpty();
        boolean hasEmberText = emberText != null && !emberText.trim().isEmpty();
        String visibleCrystalText = hasCrystalText ? crystalText : "--";
        String visibleEmberText = hasEmberText ? emberText : "--";
        String crystalAccessibility = hasCrystalText ? "金豆 " + crystalText : "金豆暂不可用";
        String emberAccessibility = hasEmberText ? "火种 " + emberText : "火种暂不可用";
        return new DreamAssetBalancePresentation(
                visibleCrystalText,
                visibleEmberText,
                "智网资产：" + crystalAccessibility + "，" + emberAccessibility
        );
    }
}
