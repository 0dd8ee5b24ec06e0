/*
 * Fixed time limits for a connection attempt; the configured route-selection time is clamped into
 * the 8 to 15 second range.
 */
package com.lorvevan.wukongim.message;

public final class ConnectionAttemptBudget {
    public static final int MIN_ROUTE_SELECTION_MS = 8_000;
    public static final int MAX_ROUTE_SELECTION_MS = 15_000;
    public static final long ADDRESS_RESPONSE_TIMEOUT_SECONDS = 16L;

    private ConnectionAttemptBudget() {
    }

    public static int routeSelectionMillis(int configuredMs) {
        // Example: 3000 gives 8000, 20000 gives 15000.
        return Math.max(MIN_ROUTE_SELECTION_MS, Math.min(MAX_ROUTE_SELECTION_MS, configuredMs));
    }
}
