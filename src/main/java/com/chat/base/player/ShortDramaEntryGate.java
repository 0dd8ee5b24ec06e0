/*
 * Issues random UUID capabilities, each redeemable once through consume; the set is static, so all
 * callers share it. Once 32 are pending, issue drops the oldest first, so the 33rd issue voids the
 * first unused one.
 */
package com.chat.base.player;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** One-shot admission capabilities; the oldest are dropped once the pending limit is reached. */
public final class ShortDramaEntryGate {
    private static final int MAX_PENDING = 32;
    private static final Set<String> pending = new LinkedHashSet<>();

    private ShortDramaEntryGate() {}

    public static synchronized String issue() {
        while (pending.size() >= MAX_PENDING) {
            Iterator<String> iterator = pending.iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
        }
        String capability = UUID.randomUUID().toString();
        pending.add(capability);
        return capability;
    }

    public static synchronized boolean consume(String capability) {
        // Null, unknown, used or dropped capabilities all return false.
        return capability != null && pending.remove(capability);
    }
}
