/*
 * Pins down ShortDramaTrust's rules for share links and titles, origins, media URLs, entry pages
 * and configuration precedence, plus ShortDramaManifestFlight's run ownership and exact-form
 * parsing of drama links. Most cases set a near-miss input that must come back null or false
 * beside one that passes.
 */
package com.chat.uikit.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chat.base.webview.RongYanShortDramaLinks;

import org.junit.Test;

import java.util.Set;

/** The short-drama entry's trust rules, its manifest flight, and shared drama links. */
public class ShortDramaRulesTest {
    @Test
    public void shareLinksAndTitlesRefuseWhatCouldInjectOrLeak() {
        // An 18-digit id with episode 1 becomes a player route added as a hash fragment to ENTRY.
        assertEquals(ShortDramaTrust.ENTRY + "#/pages/player/index?id=123456789012345678&episode_id=1",
                ShortDramaTrust.shareLink("123456789012345678", "1"));
        // A 19-digit id is refused, and so is the episode "042" for "42": only exact decimal forms
        // pass.
        assertNull(ShortDramaTrust.shareLink("1234567890123456789", "1"));
        assertNull(ShortDramaTrust.shareLink("42", "042"));
        // An empty title falls back to the default name, while a title containing the passed
        // token, or a line break, is refused rather than cleaned.
        assertEquals("融言短剧", ShortDramaTrust.shareTitle("", "tok"));
        assertNull(ShortDramaTrust.shareTitle("watch tok now", "tok"));
        assertNull(ShortDramaTrust.shareTitle("a\nb", null));
        // 120 characters is the longest accepted title; 121 is refused, not truncated.
        assertEquals(120, ShortDramaTrust.shareTitle("x".repeat(120), null).length());
        assertNull(ShortDramaTrust.shareTitle("x".repeat(121), null));
    }

    @Test
    public void originsAndMediaMustBeBareHttpsAndTheEntryServesMediaOnlyBelowItsPath() {
        // Upper-case host, default port 443 and a trailing slash normalise away; any path or a
        // non-default port makes the origin null.
        assertEquals("https://cdn.example", ShortDramaTrust.canonicalOrigin("https://CDN.example:443/"));
        assertNull(ShortDramaTrust.canonicalOrigin("https://cdn.example/x"));
        assertNull(ShortDramaTrust.canonicalOrigin("https://cdn.example:8443"));
        Set<String> trusted = Set.of(ShortDramaTrust.ORIGIN, "https://cdn.example");
        // Any path on the listed CDN origin is media, query included, but on the entry's own
        // origin only URLs below ENTRY are; http is refused even for a listed host.
        assertTrue(ShortDramaTrust.allowedMedia("https://cdn.example/v.m3u8?sig=1", trusted));
        assertTrue(ShortDramaTrust.allowedMedia(ShortDramaTrust.ENTRY + "v.mp4", trusted));
        assertFalse(ShortDramaTrust.allowedMedia(ShortDramaTrust.ORIGIN + "/other/v.mp4", trusted));
        assertFalse(ShortDramaTrust.allowedMedia("http://cdn.example/v.mp4", trusted));
    }

    @Test
    public void anExplicitConfigurationWinsOverTheManifestAndOnlyExactValuesCount() {
        // With a null first argument the third decides; a non-null first argument overrides it, so
        // both later cases give false.
        assertTrue(ShortDramaTrust.effective(null, null, true));
        assertFalse(ShortDramaTrust.effective(true, ShortDramaTrust.ORIGIN, true));
        assertFalse(ShortDramaTrust.effective(false, null, true));
        // Only a real Boolean counts as a valid manifest flag; the string "true" does not.
        assertFalse(ShortDramaTrust.manifestValid("true", ShortDramaTrust.ENTRY));
        assertTrue(ShortDramaTrust.manifestValid(Boolean.TRUE, ShortDramaTrust.ENTRY));
    }

    @Test
    public void entryPagesMustStayNormalizedBelowTheEntryPath() {
        // A hash route under ENTRY passes; encoded dots, a climbing dot-dot segment, a query on
        // ENTRY and user info in the authority all fail.
        assertTrue(ShortDramaTrust.allowed(ShortDramaTrust.ENTRY + "#/pages/index"));
        assertFalse(ShortDramaTrust.allowed(ShortDramaTrust.ENTRY + "%2e%2e/admin"));
        assertFalse(ShortDramaTrust.allowed(ShortDramaTrust.ENTRY + "a/../../admin"));
        assertFalse(ShortDramaTrust.allowed(ShortDramaTrust.ENTRY + "?x=1"));
        assertFalse(ShortDramaTrust.allowed("https://user@api.drama.example/shortdrama/"));
    }

    @Test
    public void oneManifestRunFliesAtATimeAndACancelledRunCannotFinish() {
        ShortDramaManifestFlight flight = new ShortDramaManifestFlight();
        int first = flight.begin();
        // A second begin while a run is open returns 0.
        assertEquals(0, flight.begin());
        // cancel frees the slot so a new begin succeeds; the cancelled run's finish then returns
        // false, and finishing the live run returns true and ends its ownership.
        flight.cancel();
        int second = flight.begin();
        assertFalse(flight.finish(first));
        assertTrue(flight.finish(second));
        assertFalse(flight.owns(second));
    }

    @Test
    public void sharedLinksYieldTheirIdsOnlyInTheirExactForm() {
        String link = "https://api.drama.example/shortdrama/#/pages/player/index?id=12&episode_id=3";
        // destination yields id and episode from exactly this form, and canonical rebuilds the
        // same link from a variant with :443 and no trailing slash.
        assertArrayEquals(new String[]{"12", "3"}, RongYanShortDramaLinks.destination(link));
        assertEquals(link, RongYanShortDramaLinks.canonical(RongYanShortDramaLinks.destination(
                "https://api.drama.example:443/shortdrama#/pages/player/index?id=12&episode_id=3")));
        // A query on the entry path, a leading-zero id or plain http each make destination return
        // null.
        assertNull(RongYanShortDramaLinks.destination(link.replace("shortdrama/", "shortdrama/?a=1")));
        assertNull(RongYanShortDramaLinks.destination(link.replace("id=12", "id=012")));
        assertNull(RongYanShortDramaLinks.destination(link.replace("https:", "http:")));
        assertNull(RongYanShortDramaLinks.canonical(null));
    }
}
