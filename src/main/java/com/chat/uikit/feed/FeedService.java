package com.chat.uikit.feed;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The feed API: one page of items, newest first. */
public interface FeedService {
    @GET("social/feed")
    Observable<List<FeedItem>> getFeedList(@Query("page_index") int page, @Query("page_size") int pageSize);
}
