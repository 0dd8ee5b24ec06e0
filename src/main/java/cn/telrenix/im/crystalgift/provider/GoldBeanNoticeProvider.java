package cn.telrenix.im.crystalgift.provider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.telrenix.im.crystalgift.R;

import com.chat.base.config.WKConfig;
import com.chat.base.msgitem.GoldBeanNotice;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gold-bean notices (content type 1011): the payload's "content" with each {i} filled by the i-th name of
 * "extra" ("你" for the signed-in user), worded and led by the gift icon as GoldBeanNotice decides.
 */
public class GoldBeanNoticeProvider extends WKChatBaseProvider {
    private static final int TYPE = 1011;

    @Override
    public int getItemViewType() {
        return TYPE;
    }

    @Override
    protected View getChatViewItem(ViewGroup parentView, WKChatIteMsgFromType from) {
        return new TextView(context);
    }

    @Override
    protected void setData(int adapterPosition, View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity,
                           WKChatIteMsgFromType from) {
        TextView textView = (TextView) parentView;
        String payload = GoldBeanNotice.displayPayload(TYPE, uiChatMsgItemEntity.wkMsg.content);
        String text = "";
        try {
            JSONObject json = new JSONObject(payload);
            text = json.optString("content");
            JSONArray extra = json.optJSONArray("extra");
            for (int i = 0; extra != null && i < extra.length(); i++) {
                JSONObject user = extra.optJSONObject(i);
                if (user == null) continue;
                String name = user.optString("uid").equals(WKConfig.getInstance().getUid()) ? "你" : user.optString("name");
                text = text.replace("{" + i + "}", name);
            }
        } catch (Exception ignored) {
            // A payload that is not JSON shows as an empty notice.
        }
        textView.setText(GoldBeanNotice.render(TYPE, payload, text,
                ContextCompat.getDrawable(context, R.drawable.ic_crystal_gift), (int) textView.getTextSize()));
    }
}
