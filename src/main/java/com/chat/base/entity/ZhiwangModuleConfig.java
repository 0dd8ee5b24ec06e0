/*
 * One entry of WKAPPConfig's zhiwang_modules list, held as plain public fields.
 */
package com.chat.base.entity;

public class ZhiwangModuleConfig {
    public String key;
    public String name;
    public String icon;
    public String url;
    public int enabled;
    public int sort;
}
