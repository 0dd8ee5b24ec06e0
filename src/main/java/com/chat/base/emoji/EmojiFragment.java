/*
 * Builds its view in code: an eight-column grid of the "0_" emoji set, with a 40dp delete button
 * pinned over its bottom-right corner. Every tap goes through click, which forwards the emoji's
 * name, or "" for delete, to the listener, and drops the tap when no listener is set.
 * setDeleteIvDismiss has to be called before the view is created, because the visibility is read
 * only in onCreateView.
 */
package com.chat.base.emoji;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.R;
import com.chat.base.utils.AndroidUtilities;

/**
 * A grid of the built-in emoji; a tap hands the emoji's name on, the delete button hands on "".
 */
public class EmojiFragment extends Fragment {
    public interface IEmojiClick {
        void onEmojiClick(String emojiName);
    }

    private IEmojiClick onEmojiClick;
    /**
     * Defaults to VISIBLE and takes the View visibility constants.
     */
    private int deleteIvVisibility = View.VISIBLE;

    public void setOnEmojiClick(IEmojiClick onEmojiClick) {
        this.onEmojiClick = onEmojiClick;
    }

    /** Shows or hides the grid's own delete button (a host with its own one hides it). */
    public void setDeleteIvDismiss(int visibility) {
        deleteIvVisibility = visibility;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        RecyclerView recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 8));
        EmojiAdapter adapter = new EmojiAdapter(EmojiManager.getInstance().getEmojiWithType("0_"), AndroidUtilities.dp(32));
        // click reads the listener field when the tap happens, not when the view is built, so a
        // listener set later still takes effect.
        adapter.setOnItemClickListener((a, view, position) -> click(adapter.getItem(position)));
        recyclerView.setAdapter(adapter);
        root.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView deleteIv = new ImageView(requireContext());
        deleteIv.setImageResource(R.mipmap.passcode_delete);
        deleteIv.setVisibility(deleteIvVisibility);
        deleteIv.setOnClickListener(v -> click(""));
        // Added after the grid, so it is drawn above it and takes the taps in its corner.
        root.addView(deleteIv, new FrameLayout.LayoutParams(AndroidUtilities.dp(40), AndroidUtilities.dp(40), Gravity.END | Gravity.BOTTOM));
        return root;
    }

    private void click(String name) {
        if (onEmojiClick != null) onEmojiClick.onEmojiClick(name);
    }
}
