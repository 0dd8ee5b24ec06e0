package com.chat.base.endpoint.entity;

/** Registered in the "login_menus" category; the login screens run each one after a login. */
public class LoginMenu {
    public IMenuClick iMenuClick;

    public LoginMenu(IMenuClick iMenuClick) {
        this.iMenuClick = iMenuClick;
    }

    public interface IMenuClick {
        void onClick();
    }
}
