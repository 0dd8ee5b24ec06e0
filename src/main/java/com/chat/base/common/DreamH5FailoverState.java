/*
 * Tracks failover selection of an H5 entry origin. A round begins automatically (at most twice,
 * and not after an entry succeeded) or manually (clearing all history), and each begin returns a
 * new generation token, with 0 meaning no round started. finish accepts only the token of the
 * round still in progress, so a round superseded by succeeded, invalidate or a later begin is
 * dropped. Origins that failed in automatic rounds are exposed as a copied exclusion set.
 */
package com.chat.base.common;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class DreamH5FailoverState {

    private final Set<String> failed = new HashSet<>();
    private int attempts;
    private int generation;
    private boolean selecting;
    private boolean entered;

    public static String origin(String url) {
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null) return "";
            // Origins are normalized to scheme, lower-case host and explicit port, so an https URL
            // without a port and the same host with port 443 compare equal; non-https or
            // unparsable URLs give an empty string.
            int port = uri.getPort() == -1 ? 443 : uri.getPort();
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
                    + ":" + port;
        } catch (Exception ignored) {
            return "";
        }
    }

    public int beginAutomatic(String entryUrl, String failedUrl) {
        if (entered || selecting || attempts >= 2) return 0;
        failed.add(origin(entryUrl));
        failed.add(origin(failedUrl));
        attempts++;
        selecting = true;
        return ++generation;
    }

    public int beginManual() {
        if (selecting) return 0;
        failed.clear();
        entered = false;
        attempts = 0;
        selecting = true;
        return ++generation;
    }

    public boolean finish(int token) {
        if (!selecting || token != generation) return false;
        selecting = false;
        return true;
    }

    public int automaticAttempts() {
        return attempts;
    }

    public boolean isSelecting() {
        return selecting;
    }

    public boolean hasEntered() {
        return entered;
    }

    public Set<String> exclusions() {
        return Collections.unmodifiableSet(new HashSet<>(failed));
    }

    public void succeeded() {
        entered = true;
        selecting = false;
        generation++;
    }

    public void invalidate() {
        selecting = false;
        generation++;
    }
}
