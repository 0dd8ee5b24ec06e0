package com.chat.uikit.user.collection;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

/** A collected item; type is the message type (1 text, 9 note, 2 image, 5 video, 4 audio, 8 file). */
public class CollectionEntity implements Serializable, MultiItemEntity {
    public String unique_key;
    public String payload;
    public String channel_id;
    public byte channel_type;
    public String author_name;
    public String created_at;
    public int type;

    @Override
    public int getItemType() {
        return type;
    }
}
