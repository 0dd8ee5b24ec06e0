/*
 * Holds one claim row as four strings set once by the constructor; quantity stays text, so nothing
 * here parses numbers.
 */
package cn.telrenix.im.crystalgift.adapter;

/** One claim row of the gift detail list. */
public class CrystalGiftRecordItem {
    public String createTime;
    public String uid;
    public String username;
    public String quantity;

    public CrystalGiftRecordItem(String createTime, String uid, String username, String quantity) {
        this.createTime = createTime;
        this.uid = uid;
        this.username = username;
        this.quantity = quantity;
    }
}
