/*
 * Binds a file-message row in the chat list. setData finds the row's views, styles the bubble and
 * fills in the file name and a formatted size from the message's GGFileContent. It then wires
 * progress, click and long-press handling. Progress reaches the row through a listener registered
 * with WKProgressManager under the message's clientSeq, and the progress view's tag records which
 * message the row shows now. setData and resetCellBackground both call applyBubbleBackground, so
 * the bubble shape comes from the same previous, current and next messages in either path.
 */
package cn.telrenix.im.file.entity

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cn.telrenix.im.file.BindUtils
import cn.telrenix.im.file.FileDetailActivity
import cn.telrenix.im.file.FileSizeFormatter
import cn.telrenix.im.file.R

import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.msgitem.WKUIChatMsgItemEntity
import com.chat.base.net.ud.WKProgressManager
import com.chat.base.ui.Theme
import com.chat.base.utils.WKFileUtils
import com.chat.base.views.BubbleLayout
import com.chat.base.views.CircularProgressView
import com.luck.picture.lib.utils.ToastUtils

/**
 * GG 自定义文件消息 Provider。
 *
 * 【设计要点】
 * 1. 气泡样式：使用 wkbase 的 BubbleLayout + WKChatBaseProvider.getMsgBgType，
 *    由消息前后关系决定气泡样式（是否首尾气泡）。
 * 2. 文件类型色块：使用 BindUtils.bindFileTypeView，按文件名后缀绑定。
 * 3. 点击行为：点击整个气泡区域 → 打开 [FileDetailActivity]；APK 文件只提示 toast。
 * 4. 长按行为：交给 [addLongClick] 统一处理。
 */
class GGFileProvider : WKChatBaseProvider() {

    override fun getChatViewItem(parentView: ViewGroup, from: WKChatIteMsgFromType): View {
        return LayoutInflater.from(context).inflate(R.layout.chat_item_msg_file, parentView, false)
    }

    override fun setData(
        adapterPosition: Int,
        parentView: View,
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        val progressView = parentView.findViewById<CircularProgressView>(R.id.progressView)
        progressView.setProgColor(Theme.colorAccount)
        val bubbleLayout = parentView.findViewById<BubbleLayout>(R.id.fileBubbleLayout)
        val fryFileType = parentView.findViewById<FrameLayout>(R.id.fryFileType)
        val ivFileType = parentView.findViewById<ImageView>(R.id.ivFileType)
        val tvFileName = parentView.findViewById<TextView>(R.id.tvFileName)
        val tvFileSize = parentView.findViewById<TextView>(R.id.tvFileSize)

        applyBubbleBackground(parentView, uiChatMsgItemEntity, from)

        // Without a content model, binding stops after the bubble is styled, so no progress
        // listener or click handler is set for the row. The cast on the next line requires the
        // model to be a GGFileContent and throws otherwise.
        val baseContentMsgModel = uiChatMsgItemEntity.wkMsg.baseContentMsgModel ?: return
        val fileContent = baseContentMsgModel as GGFileContent

        tvFileName.text = fileContent.fileName
        // size stays 0 when fileSize is not a plain integer. For example, "12.5" fails toLong, the
        // exception is only printed, and the row shows the formatted size of 0 instead of the "0B"
        // literal used for an empty value.
        var size = 0L
        if (TextUtils.isEmpty(fileContent.fileSize)) {
            tvFileSize.text = "0B"
        } else {
            try {
                size = fileContent.fileSize.toLong()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            tvFileSize.text = FileSizeFormatter.formatFileSize(context, size)
        }

        // The listener is keyed by clientSeq and removes itself on success using the tag it
        // receives. The row's tag names the message it shows now, so a recycled row starts idle
        // and the listener of the message it showed before leaves it alone.
        progressView.tag = uiChatMsgItemEntity.wkMsg.clientSeq
        // Both views go back to the idle state before registering, because a recycled row may
        // still be showing the ring it had for another message.
        progressView.visibility = View.GONE
        ivFileType.visibility = View.VISIBLE
        WKProgressManager.getInstance()
            .registerProgress(uiChatMsgItemEntity.wkMsg.clientSeq,
                object : WKProgressManager.IProgress {
                    override fun onSuccess(tag: Any?, path: String?) {
                        // The ring is hidden only if the row still shows this message. The
                        // listener is unregistered in either case, using the tag passed to the
                        // callback.
                        if (progressView.tag == uiChatMsgItemEntity.wkMsg.clientSeq) {
                            progressView.visibility = View.GONE
                            ivFileType.visibility = View.VISIBLE
                        }
                        tag?.let { WKProgressManager.getInstance().unregisterProgress(it) }
                    }

                    override fun onFail(tag: Any?, msg: String?) {}
                    override fun onProgress(tag: Any?, progress: Int) {
                        // Updates apply only for Long tags and only while the row still shows this
                        // message. For example, progress 45 sets the ring to 45. Progress of 100
                        // or more resets the ring to 0 and hides it without waiting for onSuccess.
                        if (tag is Long && progressView.tag == uiChatMsgItemEntity.wkMsg.clientSeq) {
                            progressView.visibility = View.VISIBLE
                            ivFileType.visibility = View.INVISIBLE
                            if (tag == uiChatMsgItemEntity.wkMsg.clientSeq) {
                                if (progress >= 100) {
                                    progressView.setProgress(0)
                                    progressView.visibility = View.GONE
                                    ivFileType.visibility = View.VISIBLE
                                } else {
                                    progressView.setProgress(progress)
                                }
                            }
                        }
                    }
                })

        val fileType = WKFileUtils.getInstance().getFileTypeFromName(fileContent.fileName)
        BindUtils.bindFileTypeView(fileType, fryFileType, ivFileType)

        bubbleLayout.setOnClickListener {
            // APK 文件不跳详情页，只以 toast 提示。
            if (WKFileUtils.getInstance().isApkFile(fileContent.fileName)) {
                ToastUtils.showToast(context, context.getString(R.string.apk_not_supported))
                return@setOnClickListener
            }
            val intent = Intent(context, FileDetailActivity::class.java)
            // The detail screen gets the raw fileSize string, not the parsed number, along with
            // the local path and the remote url.
            intent.putExtra("fileName", fileContent.fileName)
            intent.putExtra("fileSize", fileContent.fileSize)
            intent.putExtra("localPath", fileContent.localPath)
            intent.putExtra("url", fileContent.url)
            context.startActivity(intent)
        }

        addLongClick(bubbleLayout, uiChatMsgItemEntity)
    }

    override fun getItemViewType(): Int {
        return 8
    }

    override fun resetCellBackground(
        parentView: View,
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        // Restyling goes through the same helper as setData, so the bubble shape is computed the
        // same way on bind and on reset.
        applyBubbleBackground(parentView, uiChatMsgItemEntity, from)
    }

    /**
     * 应用文件气泡背景：首尾气泡样式由 [WKChatBaseProvider.getMsgBgType] 决定，
     * 并去掉气泡内边距。
     */
    private fun applyBubbleBackground(
        parentView: View,
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        // A view without the bubble is left untouched.
        val bubbleLayout = parentView.findViewById<BubbleLayout>(R.id.fileBubbleLayout) ?: return
        val previousEntity = uiChatMsgItemEntity.previousMsg
        val wkMsg = uiChatMsgItemEntity.wkMsg
        val nextEntity = uiChatMsgItemEntity.nextMsg
        val bgType = getMsgBgType(previousEntity, wkMsg, nextEntity)
        bubbleLayout.setAll(bgType, from, 8)
        // Padding is cleared after setAll, so the file card sits against the bubble edges whatever
        // padding setAll applied.
        bubbleLayout.setPadding(0, 0, 0, 0)
    }
}
