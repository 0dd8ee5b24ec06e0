package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.entity.WKChannel;

import java.util.List;

/** What to do with the chats the user picks. */
public class ChatChooseContacts {
    public IChoose iChoose;

    public ChatChooseContacts(IChoose iChoose) {
        this.iChoose = iChoose;
    }

    public interface IChoose {
        void onResult(List<WKChannel> list);
    }
}
