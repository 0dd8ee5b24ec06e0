/*
 * Wraps the collection endpoints in a single shared instance: listing, adding, deleting,
 * converting to a note and editing. List results are turned into an (code, msg, result) callback,
 * and the other calls go through commonRequest with the caller's listener. Add and edit build
 * their JSON bodies here.
 */
package com.chat.uikit.user.collection;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;


/** The user's collections on the server. */
public class CollectionModel extends WKBaseModel {
    private static final CollectionModel instance = new CollectionModel();

    private CollectionModel() {
    }

    public static CollectionModel getInstance() {
        return instance;
    }

    public interface IGetCollections {
        void onResult(int code, String msg, CollectionResult result);
    }

    /** Collections of one type (0 all) whose content or author holds the keyword, newest first. */
    public void getCollections(String keyword, int type, String pageIndex, String pageSize, IGetCollections listener) {
        // Success is reported as code 200 with an empty message and the page. A failure passes the
        // server code and message with a null result, so listeners must check the code before
        // reading the result.
        request(service().getCollections(keyword, type, pageIndex, pageSize), new IRequestResultListener<CollectionResult>() {
            @Override
            public void onSuccess(CollectionResult result) {
                listener.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg, null);
            }
        });
    }

    /**
     * Every argument goes into the body under its snake_case key, nulls included, and the server
     * assigns nothing the caller must keep.
     */
    public void collectionsAdd(String channelID, byte channelType, int type, String uniqueKey, String authorName,
                               String authorUid, String payload, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("channel_id", channelID);
        body.put("channel_type", channelType);
        body.put("type", type);
        body.put("unique_key", uniqueKey);
        body.put("author_name", authorName);
        body.put("author_uid", authorUid);
        body.put("payload", payload);
        commonRequest(service().collectionsAdd(body), listener);
    }

    public void collectionsDel(String uniqueKey, ICommonListener listener) {
        commonRequest(service().collectionsDel(uniqueKey), listener);
    }

    /** Turns a text collection into a note. */
    public void collectionsConvert(String uniqueKey, ICommonListener listener) {
        commonRequest(service().collectionsConvert(uniqueKey), listener);
    }

    /**
     * Only the payload can be edited; the item is chosen by its unique key in the path.
     */
    public void collectionsEdit(String uniqueKey, String payload, ICommonListener listener) {
        JSONObject body = new JSONObject();
        body.put("payload", payload);
        commonRequest(service().collectionsEdit(uniqueKey, body), listener);
    }

    /**
     * A service is obtained from createService on each call rather than being kept in a field.
     */
    private CollectionService service() {
        return createService(CollectionService.class);
    }
}
