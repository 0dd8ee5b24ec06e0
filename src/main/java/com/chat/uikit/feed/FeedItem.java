package com.chat.uikit.feed;

import java.util.List;

/** One item of the feed ("快讯") as the feed list returns it. media_expires_at is in epoch seconds (0 = never). */
public class FeedItem {
    public long id;
    public String publisher_name;
    public String publisher_avatar;
    public String created_at;
    public String content;
    public List<String> imgs;
    public String video_url;
    public String cover_url;
    public long duration_ms;
    public String media_status;
    public long media_expires_at;
    public String link_url;
    public String link_title;
}
