/*
 * Tests how the dream node manifest is parsed, how a node is chosen by priority, and the failover
 * state that limits automatic retries. priority() reaches the private static priorityNode method
 * by reflection. It gives that method a parsed manifest, a set of excluded origins and a fresh
 * Selection, and returns the chosen node URL or null.
 */
package com.chat.base.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chat.base.entity.DreamH5Nodes;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Method;
import java.util.Set;

/** The dream entry's node manifest, its priority selection and the failover state. */
@RunWith(AppTestRunner.class)
public class DreamH5RulesTest {
    /**
     * Two nodes whose probe URLs sit on their own hosts under node-probe.json; the tests change
     * this list to break one rule at a time.
     */
    private static final String NODES = "\"nodes\":[{\"id\":1,\"url\":\"https://a.example\",\"probeUrl\":\"https://a.example/node-probe.json\"},"
            + "{\"id\":2,\"url\":\"https://b.example\",\"probeUrl\":\"https://b.example/node-probe.json\"}]";

    @Test
    public void aPriorityManifestWithABadIdTurnsIntoAnEmptyPriorityOne() {
        assertNull(DreamH5ManifestParser.parse("{not json"));
        // A manifest without nodes parses to an empty node list; only text that is not JSON gives
        // null.
        assertEquals(0, DreamH5ManifestParser.parse("{\"cfCandidatePoolEnabled\":\"yes\"}").nodes.size());
        // primaryNodeId 1.5 is not a whole number, so the manifest keeps its priority mode but has
        // no nodes, while 1.0 below is read as id 1.
        DreamH5Nodes fraction = DreamH5ManifestParser.parse("{\"entryMode\":\"priority\",\"primaryNodeId\":1.5,\"backupNodeIds\":[2]," + NODES + "}");
        assertEquals("priority", fraction.entryMode);
        assertEquals(0, fraction.nodes.size());
        DreamH5Nodes whole = DreamH5ManifestParser.parse("{\"entryMode\":\"priority\",\"primaryNodeId\":1.0,\"backupNodeIds\":[2]," + NODES + "}");
        assertEquals(1, whole.primaryNodeId);
        assertEquals(2, whole.nodes.size());
    }

    private static String priority(String manifest, Set<String> excluded) throws Exception {
        Method pick = DreamH5NodeSelector.class.getDeclaredMethod("priorityNode", DreamH5Nodes.class, Set.class, DreamH5NodeSelector.Selection.class);
        pick.setAccessible(true);
        return (String) pick.invoke(null, DreamH5ManifestParser.parse(manifest), excluded, new DreamH5NodeSelector.Selection());
    }

    @Test
    public void priorityTakesTheFirstListedNodeNotExcludedAndARepeatedIdVoidsTheManifest() throws Exception {
        String manifest = "{\"entryMode\":\"priority\",\"primaryNodeId\":1,\"backupNodeIds\":[2]," + NODES + "}";
        assertEquals("https://a.example", priority(manifest, Set.of()));
        // Exclusions are origins with an explicit port, so excluding node 1's origin on port 443
        // leaves the backup as the pick.
        assertEquals("https://b.example", priority(manifest, Set.of("https://a.example:443")));
        // A backup id listed twice leaves no node to pick.
        assertNull(priority(manifest.replace("[2]", "[2,2]"), Set.of()));
        // A probe URL not ending in node-probe.json also leaves no node.
        assertNull(priority(manifest.replace("b.example/node-probe.json", "b.example/probe.json"), Set.of()));
    }

    @Test
    public void automaticFailoverStopsAfterTwoAttemptsOrEntryAndAManualStartResetsIt() {
        // The host is lower-cased and the default 443 port added; an http URL gives "".
        assertEquals("https://a.example:443", DreamH5FailoverState.origin("https://A.example/x"));
        assertEquals("", DreamH5FailoverState.origin("http://a.example"));
        DreamH5FailoverState state = new DreamH5FailoverState();
        // Returns a nonzero attempt id; while that attempt is open, another automatic start
        // returns 0.
        int first = state.beginAutomatic("https://a.example", "https://b.example:8443");
        assertEquals(0, state.beginAutomatic("https://a.example", "https://c.example"));
        assertTrue(state.finish(first));
        // A second automatic attempt is allowed once the first has finished; a third is refused
        // with 0.
        assertTrue(state.finish(state.beginAutomatic("https://a.example", "https://c.example")));
        assertEquals(0, state.beginAutomatic("https://a.example", "https://d.example"));
        // Each accepted attempt added both of its origins, which gives three distinct origins
        // after two attempts.
        assertEquals(Set.of("https://a.example:443", "https://b.example:8443", "https://c.example:443"), state.exclusions());

        int manual = state.beginManual();
        // beginManual clears the exclusions.
        assertEquals(Set.of(), state.exclusions());
        state.succeeded();
        // After succeeded, finishing the manual attempt returns false, and automatic attempts stay
        // refused.
        assertEquals(false, state.finish(manual));
        assertEquals(0, state.beginAutomatic("https://a.example", "https://b.example"));
    }
}
