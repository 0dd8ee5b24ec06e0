/*
 * Pairs a gift status code with its display name and an inactive flag for drawing a gift card.
 * Every status except claimable and processing is marked inactive, including unknown codes.
 */
package cn.telrenix.im.crystalgift.entity;

public final class CrystalGiftCardPresentation {
    public final String statusName;
    public final boolean inactive;

    private CrystalGiftCardPresentation(String statusName, boolean inactive) {
        this.statusName = statusName;
        this.inactive = inactive;
    }

    public static CrystalGiftCardPresentation forStatus(int status) {
        return new CrystalGiftCardPresentation(CrystalGiftStatus.name(status),
                status != CrystalGiftStatus.CLAIMABLE && status != CrystalGiftStatus.PROCESSING);
    }
}
