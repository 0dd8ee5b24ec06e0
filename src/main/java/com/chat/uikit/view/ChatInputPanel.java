/*
 * A vertical LinearLayout that inflates chat_input_panel into itself. It exposes the toolbar row,
 * the text box and the send button as public final fields for the chat screen to fill and wire.
 */
package com.chat.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.chat.uikit.R;

/** The chat screen's input: the toolbar entries modules register, the text box and the send button. */
public class ChatInputPanel extends LinearLayout {
    public final LinearLayout toolbarLayout;
    public final EditText editText;
    public final Button sendBtn;

    public ChatInputPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attaching to this view is what puts the inflated children under it. Without it, the
        // findViewById lookups below would return null.
        LayoutInflater.from(context).inflate(R.layout.chat_input_panel, this, true);
        toolbarLayout = findViewById(R.id.chatToolbarLayout);
        editText = findViewById(R.id.chatInputEt);
        sendBtn = findViewById(R.id.chatSendBtn);
    }
}
