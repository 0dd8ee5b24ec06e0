/*
 * Holds the contact picker's limit and starting selection as public fields, together with the
 * IChooseBack callback that receives the picked channels.
 */
package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.entity.WKChannel;

import java.util.List;

/** Handed to "choose_contacts": how many people may be picked, who is picked already. */
public class ChooseContactsMenu {
    public int maxCount;
    public boolean isShowSaveLabelDialog;
    public boolean isCanDeselect;
    /**
     * Stores the caller's list reference rather than a copy, so later changes the caller makes to
     * that list show through here.
     */
    public List<WKChannel> defaultSelected;
    public IChooseBack iChooseBack;

    public ChooseContactsMenu(int maxCount, boolean isShowSaveLabelDialog, boolean isCanDeselect,
                              List<WKChannel> defaultSelected, IChooseBack iChooseBack) {
        this.maxCount = maxCount;
        this.isShowSaveLabelDialog = isShowSaveLabelDialog;
        this.isCanDeselect = isCanDeselect;
        this.defaultSelected = defaultSelected;
        this.iChooseBack = iChooseBack;
    }

    /**
     * Has a single method, so a lambda can serve as the callback.
     */
    public interface IChooseBack {
        void onBack(List<WKChannel> channels);
    }
}
