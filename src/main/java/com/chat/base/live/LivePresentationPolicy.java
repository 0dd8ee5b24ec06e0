/*
 * Accepts a Boolean presentation request; turning it on also requires a route path of /rooms/ plus
 * a UUID, with an optional trailing slash, and a malformed route counts as no room.
 */
package com.chat.base.live;

import java.net.URI;

public final class LivePresentationPolicy {
    private LivePresentationPolicy() {}
    public static boolean request(Object request, String routePath) {
        if (!(request instanceof Boolean)) throw new IllegalArgumentException("INVALID_REQUEST");
        boolean on = (Boolean) request;
        if (on && !isRoom(routePath)) throw new IllegalArgumentException("INVALID_REQUEST");
        return on;
    }
    public static boolean isRoom(String route) { try { String path = new URI(route).getRawPath(); return path != null && path.matches("/rooms/[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}/?"); } catch (Exception e) { return false; } }
}
