/*
 * Singleton network model that fetches one page of feed items through the FeedService API and
 * hands the result to the listener via the base model's request helper.
 */
package com.chat.uikit.feed;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;

import java.util.List;

/**
 * 快讯网络模型
 */
public class FeedModel extends WKBaseModel {

    private FeedModel() {}

    private static class Holder {
        private static final FeedModel INSTANCE = new FeedModel();
    }

    public static FeedModel getInstance() {
        return Holder.INSTANCE;
    }

    /** 获取快讯列表（分页） */
    public void getFeedList(int page, int pageSize, IRequestResultListener<List<FeedItem>> listener) {
        FeedService api = createService(FeedService.class);
        request(api.getFeedList(page, pageSize), listener);
    }
}
