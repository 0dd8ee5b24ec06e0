package com.chat.uikit.enity;

/** A help-center article; transfer_to_support 1 marks a topic that hands over to a support agent. */
public class HelpArticleEntity {
    public String question;
    public int transfer_to_support;
}
