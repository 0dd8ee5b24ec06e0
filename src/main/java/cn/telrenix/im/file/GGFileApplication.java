/*
 * Registers the file message type with the chat framework when init is called with a Context. init
 * sets and creates the app-specific directory that file downloads use on Android 10 and above. It
 * registers the content class and its item view under type 8, and adds endpoint handlers for that
 * type's message config and for a chat toolbar entry that opens a file picker. The holder class
 * creates the single instance on the first getInstance call.
 */
package cn.telrenix.im.file;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.telrenix.im.file.entity.GGFileContent;
import cn.telrenix.im.file.entity.GGFileProvider;

import com.chat.base.config.WKConstants;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatToolBarMenu;
import com.chat.base.endpoint.entity.MsgConfig;
import com.chat.base.msg.IConversationContext;
import com.chat.base.msgitem.WKMsgItemViewManager;
import com.chat.base.utils.WKFileUtils;
import com.lorvevan.wukongim.WKIM;

import java.util.Objects;

public class GGFileApplication {

    /**
     * Holder idiom: the JVM creates the instance the first time this class is touched, without
     * explicit locking.
     */
    private static final class VideoApplicationBinder {
        static final GGFileApplication Video = new GGFileApplication();
    }

    private GGFileApplication() {
    }

    public static GGFileApplication getInstance() {
        return VideoApplicationBinder.Video;
    }

    public void init(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, and
        // requireNonNull then throws. The trailing slash lets callers append names directly.
        WKConstants.fileDir =
                Objects.requireNonNull(context.getExternalFilesDir("wkVoices")).getAbsolutePath() + "/";
        WKFileUtils.getInstance().createFileDir(WKConstants.fileDir);
        WKIM.getInstance().getMsgManager().registerContentMsg(GGFileContent.class);
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(8, new GGFileProvider());

        // Type 8 messages can be collected but get no reactions.
        EndpointManager.getInstance().setMethod("msg_config8", o -> {
            MsgConfig msgConfig = new MsgConfig(true);
            msgConfig.isCanShowReaction = false;
            msgConfig.isCanCollection = true;
            return msgConfig;
        });
        // Selecting the toolbar item asks the current conversation to start its file picker;
        // deselecting does nothing.
        EndpointManager.getInstance().setMethod("wk_chat_tool_bar_file", "wk_chat_tool_bar",
                95, (object) -> new ChatToolBarMenu("gg_chat_toolbar_file", R.mipmap.icon_chat_toolbar_file, -1, null, (isSelected, iConversationContext) -> {
                    if (isSelected) {
                        chooseFile(iConversationContext);
                    }
                }));
    }

    private void chooseFile( IConversationContext iConversationContext) {
        iConversationContext.onFilePick();
    }

    private void bindFileTypeView(String fileType, FrameLayout fryFileType, ImageView ivFileType) {

    }
}
