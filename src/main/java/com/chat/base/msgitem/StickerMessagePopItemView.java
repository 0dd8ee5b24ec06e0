/*
 * Builds a fixed-height strip that holds a horizontal RecyclerView of up to ten emoji, which
 * EmojiManager returns for the type "0_". The whole view is built once in the constructor, and the
 * list is not reloaded after that. Tapping an emoji only writes a debug log entry; no selection is
 * passed on to any listener or caller.
 */
package com.chat.base.msgitem;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chat.base.emoji.EmojiAdapter;
import com.chat.base.emoji.EmojiManager;
import com.chat.base.utils.LayoutHelper;
import com.chat.base.utils.WKLogUtils;

import java.util.ArrayList;
import java.util.List;

public class StickerMessagePopItemView extends FrameLayout {

    public StickerMessagePopItemView(@NonNull Context context) {
        super(context);
        initView(context);
    }


    private void initView(Context context) {
        RecyclerView recyclerView = new RecyclerView(context);
        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        List<String> emoticonList = EmojiManager.getInstance().getEmojiWithType("0_");
        // Shows at most the first ten emoji of type "0_".
        List<String> list = emoticonList.subList(0, Math.min(10, emoticonList.size()));

        // The adapter starts with an empty list, which setList replaces right away.
        EmojiAdapter emojiAdapter = new EmojiAdapter(new ArrayList<>(),30);
        emojiAdapter.setList(list);
        // The click handler only logs; the tapped position is not used.
        emojiAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                WKLogUtils.d("消息弹框倍点击");
            }
        });
        recyclerView.setAdapter(emojiAdapter);
        // The list fills the width, with a height of 40 passed to LayoutHelper, and is centred
        // vertically in the frame.
        addView(recyclerView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 40, Gravity.CENTER_VERTICAL));
    }

}
