package com.chat.uikit.moment;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a new moment. The server creates one moment per client_request_id, so a retry with the same id
 * returns the first moment. media_urls are the paths the media upload returned.
 */
public class MomentCreateRequest {
    public String client_request_id;
    public String content;
    public int media_type;
    public List<String> media_urls = new ArrayList<>();
    public int visibility;
    public List<String> audience_uids = new ArrayList<>();
}
