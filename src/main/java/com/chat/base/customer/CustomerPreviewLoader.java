/*
 * Supplies the views for a full-screen image viewer over a list of chat messages, where the viewer
 * position indexes the list. A missing message, or one whose media access is refused, closes the
 * viewer. Unprotected images go to the inherited Glide loader. Protected ones get a hand-built
 * PhotoView with a retry label, passed with the message id to CustomerImageLoader.bind.
 */
package com.chat.base.customer;

import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.chat.base.R;
import com.lxj.xpopup.core.ImageViewerPopupView;
import com.lxj.xpopup.photoview.PhotoView;
import com.lxj.xpopup.util.SmartGlideImageLoader;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKMsg;

import java.util.List;

public final class CustomerPreviewLoader extends SmartGlideImageLoader {
    private final List<WKMsg> messages;

    public CustomerPreviewLoader(List<WKMsg> messages) { this.messages = messages; }

    @Override
    public View loadImage(int position, Object source, ImageViewerPopupView popup,
                          PhotoView placeholder, ProgressBar progress) {
        // Out-of-range positions yield null rather than throwing.
        WKMsg message = position >= 0 && position < messages.size() ? messages.get(position) : null;
        if (message == null || !WKIM.getInstance().getMsgManager().canAccessMessageMedia(message)) {
            progress.setVisibility(View.GONE);
            // Posting defers the dismiss until after loadImage returns; the empty FrameLayout
            // still gives the viewer a non-null view.
            popup.post(popup::dismiss);
            return new FrameLayout(popup.getContext());
        }

        String sourceUrl = source instanceof String ? (String) source : "";
        // A source counts as protected when it parses as a chat file URL, or when the message's
        // channelID or fromUID equals "u_10002".
        boolean protectedUrl = !CustomerMediaUrl.fileId(sourceUrl).isEmpty()
                || (message != null && ("u_10002".equals(message.channelID)
                || "u_10002".equals(message.fromUID)));
        if (!protectedUrl) return super.loadImage(position, source, popup, placeholder, progress);

        PhotoView image = new PhotoView(popup.getContext());
        image.setOnClickListener(view -> popup.dismiss());
        // Consumes the long press and forwards it to the popup's listener, if one is set, with the
        // same position.
        image.setOnLongClickListener(view -> {
            if (popup.longPressListener != null) popup.longPressListener.onLongPressed(popup, position);
            return true;
        });
        // Copies each zoom or pan change onto the placeholder so the two stay aligned.
        if (placeholder != null) {
            image.setOnMatrixChangeListener(rect -> {
                Matrix matrix = new Matrix();
                image.getSuppMatrix(matrix);
                placeholder.setSuppMatrix(matrix);
            });
        }

        FrameLayout content = new FrameLayout(popup.getContext());
        // -1 is MATCH_PARENT, so the image fills the frame, while the retry label below wraps its
        // text and sits centred on top.
        content.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView retry = new TextView(popup.getContext());
        retry.setText(R.string.customer_image_retry);
        retry.setTextColor(Color.WHITE);
        retry.setBackgroundColor(0xCC222222);
        // 12 dp in pixels; at density 2.0 this is 24.
        int padding = (int) (12 * popup.getResources().getDisplayMetrics().density);
        retry.setPadding(padding, padding, padding, padding);
        content.addView(retry, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        progress.setVisibility(View.GONE);
        String messageId = message != null ? message.messageID : "";
        // Falls back to clientMsgNO when messageID is null or empty.
        if ((messageId == null || messageId.isEmpty()) && message != null) messageId = message.clientMsgNO;
        // SIZE_ORIGINAL asks Glide for the image at its full resolution, which zooming needs.
        CustomerImageLoader.bind(sourceUrl, messageId, image, retry, Target.SIZE_ORIGINAL,
                Target.SIZE_ORIGINAL, "preview");
        return content;
    }
}
