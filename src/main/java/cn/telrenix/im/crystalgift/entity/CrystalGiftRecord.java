/*
 * Holds one claim entry. Both fastjson and Gson accept the listed alternate keys when reading, but
 * write only the primary names claim_uid, claim_name and quantity.
 */
package cn.telrenix.im.crystalgift.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.SerializedName;

public class CrystalGiftRecord {
    @JSONField(name = "claim_uid", alternateNames = {"uid"})
    @SerializedName(value = "claim_uid", alternate = {"uid"})
    public String uid;
    @JSONField(name = "claim_name", alternateNames = {"user_name"})
    @SerializedName(value = "claim_name", alternate = {"user_name"})
    public String user_name;
    @JSONField(name = "quantity", alternateNames = {"claimed_quantity", "send_money"})
    @SerializedName(value = "quantity", alternate = {"claimed_quantity", "send_money"})
    public String quantity;
    /**
     * Has no alternates, so it binds only to created_at.
     */
    public String created_at;
}
