/*
 * Grants at most one audio lease at a time, tied to a session token. It refuses a lease whose id
 * was revoked before, or whose transition id is older than the last grant. grant fills the token
 * and lease only while they are empty, and canPlay checks a candidate against them. revoke,
 * revokeMedia and revokeAll empty them through clear, which remembers the lease id; only reset
 * forgets revoked ids and the transition floor.
 */
package com.chat.base.player;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tracks the single granted audio lease and a bounded set of already revoked lease ids.
 */
public final class PlayerAudioOwner {
    private static final int MAX_REVOKED_LEASES = 128;
    private PlayerSession.Token token;
    private String leaseId;
    /**
     * Starts at -1 so the one-argument grant first uses transition 0; clear never lowers it.
     */
    private long authorizedAtTransition = -1L;
    private final Set<String> revokedLeaseIds = new LinkedHashSet<>();

    public synchronized boolean grant(PlayerSession.Token nextToken, String nextLeaseId) {
        // Uses the next transition after the last grant, so after a grant at 4 this tries 5.
        return grant(nextToken, nextLeaseId, authorizedAtTransition + 1L);
    }

    public synchronized boolean grant(
            PlayerSession.Token nextToken,
            String nextLeaseId,
            long transitionId
    ) {
        // A held lease must be revoked first; an equal transition id is accepted, and a revoked id
        // stays refused until reset.
        if (nextToken == null || !nextToken.isValid()
                || nextLeaseId == null || nextLeaseId.trim().isEmpty()
                || leaseId != null || transitionId < authorizedAtTransition
                || revokedLeaseIds.contains(nextLeaseId)) {
            return false;
        }
        token = nextToken;
        leaseId = nextLeaseId;
        authorizedAtTransition = transitionId;
        return true;
    }

    public synchronized boolean canPlay(PlayerSession.Token candidateToken, String candidateLeaseId) {
        return token != null && token.sameMedia(candidateToken)
                && leaseId != null && leaseId.equals(candidateLeaseId);
    }

    public synchronized boolean revoke(PlayerSession.Token candidateToken, String candidateLeaseId) {
        if (!canPlay(candidateToken, candidateLeaseId)) {
            return false;
        }
        clear();
        return true;
    }

    /**
     * Revokes the lease held for this token's media without needing the lease id.
     */
    synchronized boolean revokeMedia(PlayerSession.Token candidateToken) {
        if (token == null || !token.sameMedia(candidateToken)) {
            return false;
        }
        clear();
        return true;
    }

    synchronized String ownerLeaseId() {
        return leaseId;
    }

    synchronized void revokeAll() {
        clear();
    }

    synchronized void reset() {
        token = null;
        leaseId = null;
        authorizedAtTransition = -1L;
        revokedLeaseIds.clear();
    }

    private void clear() {
        if (leaseId != null) {
            revokedLeaseIds.add(leaseId);
            // The set keeps insertion order, so the iterator's first element is the oldest revoked
            // id and the set never exceeds 128.
            if (revokedLeaseIds.size() > MAX_REVOKED_LEASES) {
                revokedLeaseIds.remove(revokedLeaseIds.iterator().next());
            }
        }
        token = null;
        leaseId = null;
    }
}
