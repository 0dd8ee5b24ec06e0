package cn.telrenix.im.crystalgift.entity;

/** The envelope behind a gift: who sent it, what is left and where it was posted. */
public class BrickEnvelope {
    public String id;
    public String sender_uid;
    public String remark;
    public int envelope_type;
    public String status;
    public int remaining_count;
    public String remaining_quantity;
    public String expires_at;
    public String channel_id;
    public int channel_type;
}
