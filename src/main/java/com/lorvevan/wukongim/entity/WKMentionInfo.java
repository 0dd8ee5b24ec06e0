package com.lorvevan.wukongim.entity;

import java.util.List;

/** The members a message mentions. */
public class WKMentionInfo {
    public List<String> uids;
}
