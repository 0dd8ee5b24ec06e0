/*
 * Network layer for discover entries: each method builds a FindService call through createService
 * and runs it with the inherited request helper. It then turns the typed result into a callback
 * carrying a code, a message and, for the list, the entries. Failures are always reported as code
 * 400, so callers can tell success from failure but never see the server's error code.
 */
package com.chat.uikit.find.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.enity.FindItemEntity;

import java.util.List;

public class FindModel extends WKBaseModel {

    private FindModel() {

    }

    /**
     * Holder class: the JVM creates the single instance the first time getInstance touches it, so
     * no locking is needed.
     */
    private static class FindModelBinder {
        final static FindModel findModel = new FindModel();
    }

    public static FindModel getInstance() {
        return FindModelBinder.findModel;
    }

    /**
     * 新建发现
     *
     * @param jsonObject JSONObject
     * @param iCommonListener
     */
    public void addDiscover(JSONObject jsonObject, ICommonListener iCommonListener) {
        request(this.createService(FindService.class).addDiscover(jsonObject), new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse entity) {
                // The code passed on is the response's own status, so callers that treat 200 as
                // success rely on the server setting it.
                iCommonListener.onResult(entity.status, "");
            }

            @Override
            public void onFail(int code, String msg) {
                // The original failure code is dropped and replaced by 400; only the message
                // survives.
                iCommonListener.onResult(400, msg);
            }
        });
    }

    /**
     * 删除发现
     * @param jsonObject JSONObject
     * @param iCommonListener iCommonListener
     */
    public void deleteDiscover(JSONObject jsonObject, ICommonListener iCommonListener) {
        request(this.createService(FindService.class).deleteDiscover(jsonObject), new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse entity) {
                iCommonListener.onResult(entity.status, "");
            }

            @Override
            public void onFail(int code, String msg) {
                iCommonListener.onResult(400, msg);
            }
        });
    }

    /**
     * 获取发现列表
     * @param iFindListListener iFindListListener
     */
    public void getDiscover(IFindListListener iFindListListener) {
        request(this.createService(FindService.class).getDiscover(), new IRequestResultListener<List<FindItemEntity>>() {
            @Override
            public void onSuccess(List<FindItemEntity> list) {
               // Success is reported as 200 whatever the response holds, and the list is passed on
               // as received.
               iFindListListener.onResult(200,"",list);
            }

            @Override
            public void onFail(int code, String msg) {
               // The list is null on failure, so listeners must check the code before using it.
               iFindListListener.onResult(400,msg,null);
            }
        });
    }

    public interface IFindListListener {
        void onResult(int code, String msg, List<FindItemEntity> list);
    }
}
