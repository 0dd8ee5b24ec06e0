/*
 * Persists one CrystalGiftState per gift and message pair as a fastjson string in a private
 * SharedPreferences file, so a message's status outlives the process. save writes an entry,
 * getState reads one back, and getStatesForGift gathers a gift's entries by scanning key prefixes.
 */
package cn.telrenix.im.crystalgift.DB;

import android.content.Context;
import android.content.SharedPreferences;

import cn.telrenix.im.crystalgift.entity.CrystalGiftState;

import com.alibaba.fastjson.JSON;
import com.chat.base.WKBaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 本地缓存每条水晶礼物消息的状态，用 SharedPreferences 存储，
 * 键为「礼物ID:消息ID」。
 */
public final class CrystalGiftStateStore {
    private static final String STORE_NAME = "crystal_gift_state";

    private static class Holder {
        private static final CrystalGiftStateStore INSTANCE = new CrystalGiftStateStore();
    }

    public static CrystalGiftStateStore getInstance() {
        return Holder.INSTANCE;
    }

    private CrystalGiftStateStore() {
    }

    private SharedPreferences store() {
        return WKBaseApplication.getInstance().application
                .getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Example: gift g1 and message m7 give the key g1:m7, which getStatesForGift finds through the
     * g1: prefix.
     */
    private String key(String giftId, String messageId) {
        return giftId + ":" + messageId;
    }

    public CrystalGiftState getState(String giftId, String messageId) {
        String json = store().getString(key(giftId, messageId), null);
        return json != null ? JSON.parseObject(json, CrystalGiftState.class) : null;
    }

    /**
     * Walks every entry in the file and keeps String values whose key starts with giftId plus a
     * colon, in no set order; a gift with no entries gives an empty list, not null.
     */
    public List<CrystalGiftState> getStatesForGift(String giftId) {
        List<CrystalGiftState> list = new ArrayList<>();
        String prefix = giftId + ":";
        SharedPreferences sp = store();
        Map<String, ?> all = sp.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                CrystalGiftState state = JSON.parseObject((String) entry.getValue(), CrystalGiftState.class);
                if (state != null) {
                    list.add(state);
                }
            }
        }
        return list;
    }

    public boolean save(String giftId, int status, String statusName, String messageId) {
        CrystalGiftState state = new CrystalGiftState();
        state.giftId = giftId;
        state.status = status;
        state.statusName = statusName;
        state.messageId = messageId;
        // commit writes synchronously and returns whether the write succeeded; saving the same
        // pair again overwrites the earlier state.
        return store().edit().putString(key(giftId, messageId), JSON.toJSONString(state)).commit();
    }
}
