package com.chat.uikit.moment;

import java.util.List;

/**
 * One moment as the moment API returns it. media_type: 0 text, 1 images, 2 video; visibility: 0 friends,
 * 1 only me, 2 chosen friends, 3 all but chosen friends. created_at is shown as it comes.
 */
public class MomentItem {
    public long id;
    public Author author;
    public String content;
    public String created_at;
    public String location_name;
    public int media_type;
    public List<String> media_urls;
    public String video_url;
    public String cover_url;
    public long duration_ms;
    public String media_status;
    public long media_expires_at;
    public int visibility;
    public boolean liked_by_me;
    public boolean can_delete;
    public List<Like> likes;
    public List<Comment> comments;

    public static class Author {
        public String uid;
        public String name;
        public String avatar;
    }

    public static class Like {
        public String uid;
        public String name;
    }

    public static class Comment {
        public long id;
        public Author author;
        public String reply_name;
        public String content;
    }
}
