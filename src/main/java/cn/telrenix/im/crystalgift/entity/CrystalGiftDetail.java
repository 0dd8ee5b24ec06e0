package cn.telrenix.im.crystalgift.entity;

import java.util.List;

/**
 * A gift as the server describes it (send, open and detail replies). status is a number (202 while a
 * send is unconfirmed) or the saga's text such as "PENDING".
 */
public class CrystalGiftDetail {
    public Object status;
    public String gift_id;
    public String request_id;
    public String uid;
    public String title;
    public String describe;
    public int gift_type;
    public int my_gift_status;
    public Integer my_claim_status;
    public String my_gift_status_name;
    public int schema_version;
    public String my_quantity;
    public String my_quantity_title;
    public String record_title;
    public String end_desc;
    public BrickEnvelope envelope;
    public List<CrystalGiftRecord> record_list;
    public List<CrystalGiftRecord> claims;
}
