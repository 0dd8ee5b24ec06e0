/*
 * Checks two routing rules with plain JUnit. The first is an exact method-and-path allowlist for
 * requests made before login. The second is EndpointRace's tiered probing, where a fake probe
 * records each node it is asked about and reports health from a given set. Every race call reuses
 * one fixed pool of four workers.
 */
package com.chat.base.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chat.base.net.PreloginRoutePolicy;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/** The rules route selection rests on: which routes work before login, and the tiers of the probe race. */
public class RouteRulesTest {
    /**
     * The race test treats these three nodes as successive tiers in this order, and the last
     * constructor argument rises 0, 10, 100 along that order.
     */
    private static final NetworkDirectory.Node PRIMARY =
            new NetworkDirectory.Node("p", "https://api.chat.example", "", "api.chat.example", 443, 0);
    private static final NetworkDirectory.Node DIRECT =
            new NetworkDirectory.Node("d", "https://api.chat.example", "198.51.100.7", "api.chat.example", 443, 10);
    private static final NetworkDirectory.Node EDGE =
            new NetworkDirectory.Node("e", "https://api-edge.chat.example", "", "api-edge.chat.example", 443, 100);
    /**
     * Handed to EndpointRace.measure as both executor arguments in every race call.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(4);

    @Test
    public void preloginRoutesMatchExactly() {
        assertTrue(PreloginRoutePolicy.allows("POST", "/v1/user/login"));
        assertTrue(PreloginRoutePolicy.allows("GET", "/v1/common/appconfig"));
        // One trailing segment after login_authcode/ is accepted. An extra /x segment, a trailing
        // slash on login, or another method on a POST route is refused.
        assertTrue(PreloginRoutePolicy.allows("POST", "/v1/user/login_authcode/abc"));
        assertFalse(PreloginRoutePolicy.allows("POST", "/v1/user/login_authcode/abc/x"));
        assertFalse(PreloginRoutePolicy.allows("POST", "/v1/user/login/"));
        assertFalse(PreloginRoutePolicy.allows("GET", "/v1/user/login"));
        assertFalse(PreloginRoutePolicy.allows("PUT", "/v1/user/login"));
    }

    /** Probes the nodes, healthy as given, and answers the ids of those probed. */
    private List<String> race(Set<String> healthy, Set<String> probed) {
        // The node -> true filter admits every node. Each probe reports the same latency of 1, so
        // only the healthy flag decides which measurements survive the filter below.
        return EndpointRace.measure(Arrays.asList(PRIMARY, DIRECT, EDGE), node -> true, node -> {
            probed.add(node.id);
            return new EndpointRace.Measurement(node, healthy.contains(node.id), 1);
        }, workers, workers, 8000, false).stream().filter(m -> m.healthy).map(m -> m.node.id).collect(Collectors.toList());
    }

    @Test
    public void raceStopsAtTheFirstTierWithAHealthyNode() {
        Set<String> probed = ConcurrentHashMap.newKeySet();
        // With all nodes healthy only the first tier is probed, so d and e never reach the probe
        // function.
        assertEquals(List.of("p"), race(Set.of("p", "d", "e"), probed));
        assertEquals(Set.of("p"), probed);

        probed.clear();
        // With p down the race moves on to the second tier and stops there, never probing e.
        assertEquals(List.of("d"), race(Set.of("d", "e"), probed));
        assertEquals(Set.of("p", "d"), probed);

        probed.clear();
        assertEquals(List.of("e"), race(Set.of("e"), probed));
        assertEquals(Set.of("p", "d", "e"), probed);
    }
}
