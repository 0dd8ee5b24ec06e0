package com.chat.base.ui.components;

/** The text a clickable span stands for, with its kind. */
public class NormalClickableContent {
    public enum NormalClickableTypes {
        Other
    }

    public final NormalClickableTypes type;
    public final String content;

    public NormalClickableContent(NormalClickableTypes type, String content) {
        this.type = type;
        this.content = content;
    }
}
