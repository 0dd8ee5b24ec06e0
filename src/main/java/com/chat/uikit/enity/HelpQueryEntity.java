package com.chat.uikit.enity;

import java.util.List;

/** The help center's answer to a question, with the support agent to hand over to and more articles. */
public class HelpQueryEntity {
    public String answer;
    public String support_uid;
    public int transfer_to_support;
    public List<HelpArticleEntity> suggestions;
}
