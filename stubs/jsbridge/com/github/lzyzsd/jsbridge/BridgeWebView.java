// Stand-in for JsBridge (com.github.lzyzsd:jsbridge, not served here). A WebView that keeps named
// native handlers and passes messages with the page in both directions:
// - page -> native: the page side (SCRIPT, injected when a page finishes) queues
//   {handlerName, data, callbackId} and signals with a yy:// navigation; the native side drains the
//   queue and runs the named handler, whose answer goes back as {responseId, responseData};
// - native -> page: callHandler sends {handlerName, data, callbackId}; the page's answer comes back
//   through the queue as {responseId, responseData} and runs the stored callback.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeWebView extends WebView {
    static final String SCHEME = "yy://";
    static final String SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var queue=[],handlers={},callbacks={},seq=0,fallback=null,frame=document.createElement('iframe');"
            + "frame.style.display='none';document.documentElement.appendChild(frame);"
            + "function post(m){queue.push(m);frame.src='" + SCHEME + "__QUEUE_MESSAGE__/'+(++seq);}"
            + "window.WebViewJavascriptBridge={"
            + "init:function(h){fallback=h;},"
            + "registerHandler:function(n,h){handlers[n]=h;},"
            + "callHandler:function(n,d,cb){var m={handlerName:n,data:d};"
            + "if(typeof cb==='function'){m.callbackId='js_'+(++seq);callbacks[m.callbackId]=cb;}post(m);},"
            + "_fetchQueue:function(){var q=queue;queue=[];return q;},"
            + "_handleMessageFromNative:function(s){var m=JSON.parse(s);"
            + "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];if(cb)cb(m.responseData);return;}"
            + "var h=handlers[m.handlerName]||fallback;"
            + "var reply=function(r){if(m.callbackId)post({responseId:m.callbackId,responseData:r});};"
            + "if(h)h(m.data,reply);}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(e);"
            + "})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    /** Messages to the page held until the page side has been injected. */
    private List<JSONObject> startupMessages = new ArrayList<>();
    private long callbackSequence;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (callBack != null) {
                String id = "native_" + (++callbackSequence) + "_" + System.currentTimeMillis();
                responseCallbacks.put(id, callBack);
                message.put("callbackId", id);
            }
        } catch (JSONException ignored) {
            return;
        }
        queueToPage(message);
    }

    /** Injects the page side and sends what was held for it; called by BridgeWebViewClient. */
    void onBridgePageFinished() {
        evaluateJavascript(SCRIPT, null);
        List<JSONObject> held = startupMessages;
        startupMessages = null;
        if (held != null) {
            for (JSONObject message : held) {
                sendToPage(message);
            }
        }
    }

    /** Drains the page's queue after its yy:// signal. */
    void flushMessageQueue() {
        evaluateJavascript("window.WebViewJavascriptBridge&&JSON.stringify(WebViewJavascriptBridge._fetchQueue())",
                value -> {
                    if (value == null || "null".equals(value)) {
                        return;
                    }
                    try {
                        // The result comes as a JS string literal holding the queue's JSON.
                        dispatchMessages(new JSONArray("[" + value + "]").getString(0));
                    } catch (JSONException ignored) {
                    }
                });
    }

    /** Runs the page's messages: answers to earlier native calls, then calls of native handlers. */
    void dispatchMessages(String queueJson) throws JSONException {
        JSONArray messages = new JSONArray(queueJson);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String responseId = message.optString("responseId", "");
            if (!responseId.isEmpty()) {
                CallBackFunction callBack = responseCallbacks.remove(responseId);
                if (callBack != null) {
                    callBack.onCallBack(text(message.opt("responseData")));
                }
                continue;
            }
            BridgeHandler handler = handlers.get(message.optString("handlerName"));
            if (handler == null) {
                continue;
            }
            String callbackId = message.optString("callbackId", "");
            handler.handler(text(message.opt("data")), callbackId.isEmpty() ? data -> { } : data -> {
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", data);
                } catch (JSONException ignored) {
                    return;
                }
                queueToPage(response);
            });
        }
    }

    private void queueToPage(JSONObject message) {
        if (startupMessages != null) {
            startupMessages.add(message);
        } else {
            sendToPage(message);
        }
    }

    private void sendToPage(JSONObject message) {
        String script = "window.WebViewJavascriptBridge&&WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(message.toString()) + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            post(() -> evaluateJavascript(script, null));
        }
    }

    private static String text(Object value) {
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }
}
