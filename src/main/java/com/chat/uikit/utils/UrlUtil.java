/*
 * Parses a URL's query string into a map of decoded keys and values.
 */
package com.chat.uikit.utils;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {

    public static Map<String, String> getGetUrlParams(String url) {
        Map<String, String> paramMap = new HashMap<>();
        try {
            Uri uri = Uri.parse(url);
            // A URL with no query makes getEncodedQuery return null. The resulting exception is
            // caught and an empty map is returned.
            String params[] = uri.getEncodedQuery().split("&");
            for (String param : params) {
                // Splitting the still-encoded query before decoding keeps escaped & and = inside
                // values. Limit 2 turns "a=b=c" into a → "b=c", a bare key maps to "", and a
                // repeated key keeps its last value.
                String keValue[] = param.split("=", 2);
                paramMap.put(Uri.decode(keValue[0]), keValue.length > 1 ? Uri.decode(keValue[1]) : "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramMap;
    }

}
