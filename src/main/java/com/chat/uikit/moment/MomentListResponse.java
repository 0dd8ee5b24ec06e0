package com.chat.uikit.moment;

import java.util.List;

/** One page of moments; next_before_id is the cursor of the next page, 0 when there is none. */
public class MomentListResponse {
    public List<MomentItem> list;
    public long next_before_id;
}
