/*
 * Shows a help screen that behaves like a small chat. Each question, typed or tapped, is echoed as
 * a right-aligned bubble and sent through UserModel.helpQuery; the answer comes back as a
 * left-aligned bubble. On start, suggested questions load from helpArticles, and each later answer
 * replaces them with its own suggestions. The sending flag blocks a new query until the previous
 * callback arrives. The support button opens a personal chat with supportUID, which an answer may
 * replace and may visually emphasize when the reply asks for a transfer.
 */
package com.chat.uikit.user;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.databinding.ActHelpCenterLayoutBinding;
import com.chat.uikit.enity.HelpArticleEntity;
import com.chat.uikit.enity.HelpQueryEntity;
import com.chat.uikit.user.service.UserModel;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.Collections;
import java.util.List;

public class HelpCenterActivity extends WKBaseActivity<ActHelpCenterLayoutBinding> {

    /**
     * Default support channel, used until an answer supplies a non-empty support_uid.
     */
    private String supportUID = "u_10002";
    /**
     * True from the moment a query is dispatched until its helpQuery callback runs, so neither the
     * send button nor a suggestion tap can start an overlapping query.
     */
    private boolean sending;

    @Override
    protected ActHelpCenterLayoutBinding getViewBinding() {
        return ActHelpCenterLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.help_center);
    }

    @Override
    protected void initView() {
        // Clearing the tint list keeps the buttons' background drawables from being recolored by a
        // theme tint.
        wkVBinding.supportBtn.setBackgroundTintList(null);
        wkVBinding.sendBtn.setBackgroundTintList(null);
        // The welcome bubble is added before the suggestions request starts, so it is always the
        // first message.
        appendBotMessage(getString(R.string.help_welcome));
    }

    @Override
    protected void initPresenter() {}

    @Override
    protected void initListener() {
        wkVBinding.sendBtn.setOnClickListener(v -> sendInput());
        wkVBinding.questionEt.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter key reports both down and up events; sending only on ACTION_DOWN
            // avoids asking the same question twice. Returning true consumes the event either way.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            sendInput();
            return true;
        });
        wkVBinding.supportBtn.setOnClickListener(v -> openSupportChat());
    }

    @Override
    protected void initData() {
        // On a non-200 code, the server message, or a fallback string, appears as a bot bubble. A
        // null list is treated as empty, which hides the suggestion title.
        UserModel.getInstance().helpArticles((code, msg, articles) -> {
            if (code != 200) {
                appendBotMessage(TextUtils.isEmpty(msg) ? getString(R.string.help_load_failed) : msg);
                return;
            }
            renderSuggestions(articles == null ? Collections.emptyList() : articles);
        });
    }

    private void sendInput() {
        String question = wkVBinding.questionEt.getText() == null
                ? "" : wkVBinding.questionEt.getText().toString().trim();
        // The question is trimmed first, so "a " becomes "a" (length 1) and is rejected with a
        // toast.
        if (question.length() < 2) {
            WKToastUtils.getInstance().showToast(getString(R.string.help_question_too_short));
            return;
        }
        askQuestion(question);
    }

    private void askQuestion(String question) {
        // Suggestion taps call this directly and skip the length check in sendInput.
        if (sending) return;
        sending = true;
        wkVBinding.sendBtn.setEnabled(false);
        // The input is cleared and the question bubble added before the request, so the question
        // stays visible even if the query fails.
        wkVBinding.questionEt.setText("");
        hideKeyboard();
        appendUserMessage(question);
        UserModel.getInstance().helpQuery(question, (code, msg, result) -> {
            // The flag and the button are reset in every callback path, including failures, before
            // the result is checked.
            sending = false;
            wkVBinding.sendBtn.setEnabled(true);
            if (code != 200 || result == null) {
                appendBotMessage(TextUtils.isEmpty(msg) ? getString(R.string.help_query_failed) : msg);
                return;
            }
            renderQueryResult(result);
        });
    }

    private void renderQueryResult(HelpQueryEntity result) {
        // An empty support_uid keeps the previously known support channel.
        if (!TextUtils.isEmpty(result.support_uid)) {
            supportUID = result.support_uid;
        }
        appendBotMessage(result.answer);
        // Nothing resets the emphasized style, so once an answer asks for a transfer, the button
        // stays emphasized for the rest of the screen's life.
        if (result.transfer_to_support == 1) {
            wkVBinding.supportBtn.setText(R.string.help_transfer_now);
            wkVBinding.supportBtn.setBackgroundResource(R.drawable.help_support_emphasis);
            wkVBinding.supportBtn.setTextColor(0xffffffff);
            wkVBinding.supportHintTv.setText(R.string.help_sensitive_notice);
        }
        renderSuggestions(result.suggestions == null ? Collections.emptyList() : result.suggestions);
    }

    private void renderSuggestions(List<HelpArticleEntity> articles) {
        wkVBinding.suggestionContainer.removeAllViews();
        int visible = 0;
        for (HelpArticleEntity article : articles) {
            // Skipped articles do not count toward the limit of four, so later valid articles can
            // fill their slots.
            if (article == null || article.transfer_to_support == 1 || TextUtils.isEmpty(article.question)) {
                continue;
            }
            TextView button = new TextView(this);
            button.setText(article.question);
            button.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            button.setTextSize(14);
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setMinHeight(dp(48));
            button.setPadding(dp(16), dp(8), dp(16), dp(8));
            button.setBackgroundResource(R.drawable.help_suggestion_background);
            button.setOnClickListener(v -> askQuestion(article.question));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only buttons after the first get an 8dp gap, so the list starts flush under its
            // title.
            params.topMargin = visible == 0 ? 0 : dp(8);
            wkVBinding.suggestionContainer.addView(button, params);
            visible++;
            // Show at most four suggestions
            if (visible == 4) break;
        }
        // The title is hidden when every article was filtered out or the list was empty.
        wkVBinding.suggestionTitleTv.setVisibility(visible == 0 ? View.GONE : View.VISIBLE);
    }

    private void appendBotMessage(String message) {
        // Empty answers are dropped without showing an empty bubble.
        if (TextUtils.isEmpty(message)) return;
        TextView bubble = messageBubble(message, false);
        wkVBinding.conversationContainer.addView(bubble, bubbleParams(false));
        scrollToBottom();
    }

    private void appendUserMessage(String message) {
        TextView bubble = messageBubble(message, true);
        wkVBinding.conversationContainer.addView(bubble, bubbleParams(true));
        scrollToBottom();
    }

    private TextView messageBubble(String message, boolean mine) {
        TextView bubble = new TextView(this);
        bubble.setText(message);
        bubble.setTextSize(15);
        bubble.setTextColor(mine ? 0xffffffff : ContextCompat.getColor(this, R.color.black));
        bubble.setLineSpacing(0, 1.25f);
        bubble.setPadding(dp(15), dp(12), dp(15), dp(12));
        bubble.setBackgroundResource(mine ? R.drawable.help_user_bubble : R.drawable.help_bot_bubble);
        return bubble;
    }

    private LinearLayout.LayoutParams bubbleParams(boolean mine) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = mine ? Gravity.END : Gravity.START;
        // The opposite-side margins keep bubbles from spanning the full width: user bubbles are
        // inset 58dp on the left, bot bubbles 42dp on the right.
        params.leftMargin = mine ? dp(58) : 0;
        params.rightMargin = mine ? 0 : dp(42);
        params.topMargin = dp(10);
        return params;
    }

    private void scrollToBottom() {
        // Posting defers the scroll until after the new bubble is laid out; scrolling right away
        // would stop short of it.
        wkVBinding.helpScrollView.post(() ->
                wkVBinding.helpScrollView.fullScroll(View.FOCUS_DOWN));
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(wkVBinding.questionEt.getWindowToken(), 0);
        }
    }

    private void openSupportChat() {
        Intent intent = new Intent(this, ChatActivity.class);
        // Falls back to the default channel if supportUID is empty.
        intent.putExtra("channelID", TextUtils.isEmpty(supportUID) ? "u_10002" : supportUID);
        intent.putExtra("channelType", WKChannelType.PERSONAL);
        startActivity(intent);
    }

    private int dp(float value) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 48dp at density
        // 1.5 gives 72 + 0.5 = 72.5, which becomes 72; 8dp at density 2.75 gives 22.5, which
        // becomes 22.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
