/*
 * Turns a send error into user-facing text, but only for the definite rejections 400 and 422.
 * Other statuses, unparsable bodies and a missing msg all yield an empty string. An
 * insufficient-balance error code gets a fixed hint to apply for an exchange first.
 */
package cn.telrenix.im.crystalgift.service;

import com.alibaba.fastjson.JSONObject;

final class CrystalGiftSendFailure {
    private CrystalGiftSendFailure() {}

    static boolean isDefiniteRejection(int statusCode) {
        return statusCode == 400 || statusCode == 422;
    }

    static String message(int statusCode, String errorBody) {
        if (!isDefiniteRejection(statusCode)) return "";
        try {
            JSONObject body = JSONObject.parseObject(errorBody);
            if (body == null) return "";
            if ("CRYSTAL_INSUFFICIENT_BALANCE".equals(body.getString("error_code"))) {
                return "红包余额不足，请先申请兑换并等待审核到账";
            }
            String msg = body.getString("msg");
            return msg == null ? "" : msg;
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
