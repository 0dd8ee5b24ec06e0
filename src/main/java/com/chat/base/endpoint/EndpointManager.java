package com.chat.base.endpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lets modules call each other by name. A handler registered under a name replaces any earlier
 * one; a handler may also join a category, whose members invokes runs together, highest sort
 * first.
 */
public class EndpointManager {

    private static final class Endpoint {
        final String category;
        final int sort;
        final EndpointHandler handler;

        Endpoint(String category, int sort, EndpointHandler handler) {
            this.category = category;
            this.sort = sort;
            this.handler = handler;
        }
    }

    private static final class Holder {
        private static final EndpointManager INSTANCE = new EndpointManager();
    }

    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();

    private EndpointManager() {
    }

    public static EndpointManager getInstance() {
        return Holder.INSTANCE;
    }

    public void setMethod(String name, EndpointHandler handler) {
        setMethod(name, "", 0, handler);
    }

    public void setMethod(String name, String category, EndpointHandler handler) {
        setMethod(name, category, 0, handler);
    }

    public void setMethod(String name, String category, int sort, EndpointHandler handler) {
        if (name == null || handler == null) return;
        endpoints.put(name, new Endpoint(category == null ? "" : category, sort, handler));
    }

    /** Runs the handler of a name; null when nothing is registered under it. */
    public Object invoke(String name, Object param) {
        Endpoint endpoint = name == null ? null : endpoints.get(name);
        return endpoint == null ? null : endpoint.handler.invoke(param);
    }

    /**
     * Runs every handler of a category, highest sort first, and returns their non-null results
     * in that order.
     */
    @SuppressWarnings("unchecked")
    public <K> List<K> invokes(String category, Object param) {
        List<Endpoint> members = new ArrayList<>();
        for (Endpoint endpoint : endpoints.values()) {
            if (!endpoint.category.isEmpty() && endpoint.category.equals(category)) members.add(endpoint);
        }
        members.sort((a, b) -> Integer.compare(b.sort, a.sort));
        List<K> results = new ArrayList<>();
        for (Endpoint endpoint : members) {
            Object result = endpoint.handler.invoke(param);
            if (result != null) results.add((K) result);
        }
        return results;
    }

    public void remove(String name) {
        if (name != null) endpoints.remove(name);
    }
}
