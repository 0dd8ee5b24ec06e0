/*
 * Describes one personal-center row through public fields set by the constructor, including an
 * icon resource, two texts and a no-argument click callback.
 */
package com.chat.base.endpoint.entity;

/** A row of the personal center, from the "personal_center" category. */
public class PersonalInfoMenu {
    public int imgResourceID;
    public String text;
    public String subText;
    public IPersonalInfoMenuClick iPersonalInfoMenuClick;

    public PersonalInfoMenu(int imgResourceID, String text, String subText,
                            IPersonalInfoMenuClick iPersonalInfoMenuClick) {
        this.imgResourceID = imgResourceID;
        this.text = text;
        this.subText = subText;
        this.iPersonalInfoMenuClick = iPersonalInfoMenuClick;
    }

    /**
     * Takes no arguments, so a callback that needs the row or the screen must capture them itself.
     */
    public interface IPersonalInfoMenuClick {
        void onClick();
    }
}
