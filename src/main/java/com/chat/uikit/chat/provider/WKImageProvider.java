/*
 * Draws image message rows as a fixed 160dp square through CustomerImageLoader, which also
 * receives the message ID and the retry view. A tap collects every image message currently in the
 * adapter, in adapter order, together with its display URL. It finds the tapped message's position
 * with CustomerImageSelection.indexOf, using the message IDs and client numbers. It then opens an
 * XPopup image viewer at that position, with a CustomerPreviewLoader over the same messages.
 */
package com.chat.uikit.chat.provider;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chat.base.config.WKApiConfig;
import com.chat.base.customer.CustomerImageLoader;
import com.chat.base.customer.CustomerImageSelection;
import com.chat.base.customer.CustomerPreviewLoader;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.base.utils.AndroidUtilities;
import com.chat.uikit.databinding.ChatItemImgBinding;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKImageContent;
import com.lxj.xpopup.XPopup;

import java.util.ArrayList;
import java.util.List;

/** Image messages (type 2): loaded through CustomerImageLoader, with its retry; a tap opens the chat's images in the viewer at this one. */
public class WKImageProvider extends WKChatBaseProvider {

    @Override
    public int getItemViewType() {
        // This provider handles view type 2.
        return 2;
    }

    @Override
    protected View getChatViewItem(ViewGroup parentView, WKChatIteMsgFromType from) {
        return ChatItemImgBinding.inflate(LayoutInflater.from(context), parentView, false).getRoot();
    }

    @Override
    protected void setData(int adapterPosition, View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity,
                           WKChatIteMsgFromType from) {
        ChatItemImgBinding binding = ChatItemImgBinding.bind(parentView);
        WKMsg msg = uiChatMsgItemEntity.wkMsg;
        // Received images sit at the start edge and sent images at the end edge; START and END
        // follow the layout direction.
        binding.contentLayout.setGravity(from == WKChatIteMsgFromType.RECEIVED ? Gravity.START : Gravity.END);
        // Converts 160dp to pixels for the screen density; the same value is used for both width
        // and height.
        int size = AndroidUtilities.dp(160);
        CustomerImageLoader.bind(url(msg), msg.messageID, binding.imageView, binding.customerImageRetry, size, size, "chat");
        // The listener is set on each bind, so it captures this row's current message and not one
        // from an earlier use of a recycled row.
        binding.imageView.setOnClickListener(v -> showImages(binding.imageView, msg));
        addLongClick(binding.imageView, uiChatMsgItemEntity);
    }

    private static String url(WKMsg msg) {
        // Casts the content to WKImageContent and passes its stored url through
        // WKApiConfig.getShowUrl to get the address that is loaded and shown.
        return WKApiConfig.getShowUrl(((WKImageContent) msg.baseContentMsgModel).url);
    }

    private void showImages(ImageView anchor, WKMsg tapped) {
        List<WKMsg> messages = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        for (WKUIChatMsgItemEntity item : getAdapter().getData()) {
            // Non-image rows are skipped, so messages and urls stay aligned index by index.
            if (item.wkMsg.baseContentMsgModel instanceof WKImageContent) {
                messages.add(item.wkMsg);
                urls.add(url(item.wkMsg));
            }
        }
        // Position i in messageIds, clientNos, urls and messages refers to the same message.
        // Example: for rows text, image A, text, image B, the arrays hold A then B, and tapping B
        // should give index 1.
        String[] messageIds = new String[messages.size()];
        String[] clientNos = new String[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            messageIds[i] = messages.get(i).messageID;
            clientNos[i] = messages.get(i).clientMsgNO;
        }
        // Both identifiers of the tapped message are passed along with the arrays, and the result
        // is used directly as the viewer's starting page.
        int index = CustomerImageSelection.indexOf(messageIds, clientNos, tapped.messageID, tapped.clientMsgNO);
        // The tapped image view is the viewer's source view; null means there is no listener to
        // update the source view while paging.
        new XPopup.Builder(context).asImageViewer(anchor, index, urls, null, new CustomerPreviewLoader(messages)).show();
    }
}
