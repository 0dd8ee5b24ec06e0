package com.chat.base.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The registry that modules call each other through: by name, by category in sort order, and removal. */
public class EndpointManagerTest {
    private final EndpointManager manager = EndpointManager.getInstance();

    @Test
    public void invokeRunsTheLatestHandlerOfANameUntilRemoved() {
        manager.setMethod("emt_echo", param -> "first " + param);
        manager.setMethod("emt_echo", param -> "second " + param);
        assertEquals("second x", manager.invoke("emt_echo", "x"));
        manager.remove("emt_echo");
        assertNull(manager.invoke("emt_echo", "x"));
        assertNull(manager.invoke(null, "x"));
    }

    @Test
    public void invokesRunsACategoryHighestSortFirstAndDropsNulls() {
        manager.setMethod("emt_low", "emt_menu", 1, param -> "low " + param);
        manager.setMethod("emt_high", "emt_menu", 9, param -> "high " + param);
        manager.setMethod("emt_none", "emt_menu", 5, param -> null);
        manager.setMethod("emt_mid", "emt_menu", 5, param -> "mid " + param);
        manager.setMethod("emt_other", "emt_other", 7, param -> "other");
        manager.setMethod("emt_plain", param -> "plain");
        List<String> results = manager.invokes("emt_menu", "p");
        assertEquals(Arrays.asList("high p", "mid p", "low p"), results);

        // A name registered again leaves its old category; a removed one is gone from it.
        manager.setMethod("emt_high", "emt_other", 9, param -> "moved");
        manager.remove("emt_low");
        assertEquals(Arrays.asList("mid p"), manager.invokes("emt_menu", "p"));
        assertEquals(Arrays.asList("moved", "other"), manager.invokes("emt_other", "p"));
        assertEquals(0, manager.invokes("", "p").size());
    }
}
