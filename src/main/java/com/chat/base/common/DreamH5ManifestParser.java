/*
 * Parses a node manifest JSON payload into DreamH5Nodes. An unparsable or null payload gives null.
 * In priority entry mode the primary id, every backup id and each node's id must be positive whole
 * numbers; any violation yields a priority-mode object with empty node and backup lists rather
 * than null, so callers still see priority mode but have no node to pick.
 */
package com.chat.base.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.entity.DreamH5Nodes;

import java.math.BigDecimal;
import java.util.Collections;

public final class DreamH5ManifestParser {

    private DreamH5ManifestParser() {}

    public static DreamH5Nodes parse(String payload) {
        final JSONObject root;
        try {
            root = JSON.parseObject(payload);
        } catch (Exception ignored) {
            return null;
        }
        if (root == null) return null;
        // A present cfCandidatePoolEnabled must be a real boolean; the string "true" is rejected
        // as an invalid priority manifest even when entryMode is not priority.
        if (root.containsKey("cfCandidatePoolEnabled")
                && !(root.get("cfCandidatePoolEnabled") instanceof Boolean)) {
            return invalidPriority();
        }
        boolean priority = "priority".equals(root.get("entryMode"));
        try {
            if (priority) {
                positiveInteger(root.get("primaryNodeId"));
                Object backupIds = root.get("backupNodeIds");
                Object nodes = root.get("nodes");
                if (!(backupIds instanceof JSONArray)
                        || !(nodes instanceof JSONArray)) {
                    return invalidPriority();
                }
                for (Object id : (JSONArray) backupIds) positiveInteger(id);
                for (Object item : (JSONArray) nodes) {
                    if (!(item instanceof JSONObject)) return invalidPriority();
                    positiveInteger(((JSONObject) item).get("id"));
                }
            }
            return JSON.toJavaObject(root, DreamH5Nodes.class);
        } catch (Exception ignored) {
            // A mapping failure outside priority mode gives null; in priority mode it gives the
            // empty priority object.
            return priority ? invalidPriority() : null;
        }
    }

    private static long positiveInteger(Object value) {
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("numeric ID required");
        }
        // longValueExact throws for fractions or values beyond long range, such as 2.5 or 1e30,
        // while 3.0 passes as 3; every throw here falls to the catch in parse.
        long result = new BigDecimal(value.toString()).longValueExact();
        if (result <= 0) {
            throw new IllegalArgumentException("positive ID required");
        }
        return result;
    }

    private static DreamH5Nodes invalidPriority() {
        DreamH5Nodes nodes = new DreamH5Nodes();
        nodes.entryMode = "priority";
        nodes.nodes = Collections.emptyList();
        nodes.backupNodeIds = Collections.emptyList();
        return nodes;
    }
}
