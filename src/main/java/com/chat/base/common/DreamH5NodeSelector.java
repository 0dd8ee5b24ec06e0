/*
 * Picks an HTTPS origin for the Dream H5 content from a fetched node manifest and hands it,
 * possibly null, to a Callback posted on the main thread. selectInternal asks for the manifest
 * under an 8-second main-thread deadline. When it arrives, the round either defers to the "dream"
 * CF candidate pool, takes the first non-excluded node in primary/backup order, or probes every
 * eligible node twice in parallel and keeps the best one. Each Selection owns its pending manifest
 * request, futures, open connections and deadline, so cancel or delivery tears them down together.
 * Its closed flag lets at most one of cancel or delivery win. Work passes from the manifest
 * callback to the single COORDINATOR thread, probes run on PROBES, and the result returns through
 * MAIN and CFWebViewTunnel before delivery.
 */
package com.chat.base.common;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.chat.base.WKBaseApplication;
import com.chat.base.customer.CustomerDiagnostics;
import com.chat.base.entity.DreamH5Nodes;
import com.chat.base.net.CFCandidatePool;
import com.chat.base.net.CFWebViewTunnel;
import com.chat.base.net.DreamCFQualityTest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/** Selects a Dream H5 origin from the node manifest. */
public final class DreamH5NodeSelector {
    /**
     * origin is null when nothing usable was found; measured is true when a manifest node or CF
     * candidate produced it, false for timeouts and fallbacks.
     */
    public interface Callback {
        void onSelected(@Nullable String origin, boolean measured);
    }

    /**
     * Mutable state of one selection round; closed is flipped exactly once, by whichever of cancel
     * or deliver gets there first.
     */
    public static final class Selection {
        private final AtomicBoolean closed = new AtomicBoolean();
        private final List<Future<?>> work = new ArrayList<>();
        private final Set<HttpURLConnection> connections = new HashSet<>();
        private final CustomerDiagnostics.Session diagnostics = new CustomerDiagnostics.Session();
        /**
         * Tags every diagnostics event of this round so the events can be grouped.
         */
        private final String round = UUID.randomUUID().toString();
        private final long started = System.nanoTime();
        private Runnable cancelGet;
        private Runnable deadline;
        private String configuredFallback;
        private boolean priority;
        private boolean cfEnabled;
        private String version = "unknown";

        private void log(String event, @Nullable String origin, Object... fields) {
            Map<String, Object> values = new HashMap<>();
            values.put("round_id", round);
            values.put("manifest_version", version);
            String host = "";
            if (origin != null) {
                try {
                    URI uri = new URI(origin);
                    host = uri.getHost();
                    values.put("scheme", uri.getScheme());
                    values.put("port", uri.getPort() < 0 ? 443 : uri.getPort());
                } catch (Exception ignored) {
                }
            }
            for (int i = 0; i + 1 < fields.length; i += 2) values.put((String) fields[i], fields[i + 1]);
            diagnostics.dream(event, host, values);
        }

        /**
         * Shares the compareAndSet with deliver, so after a successful cancel the callback is
         * never invoked.
         */
        public void cancel() {
            if (closed.compareAndSet(false, true)) {
                log("dream_cancelled", null, "reason", "cancelled");
                release();
            }
        }

        /**
         * Synchronized with the own methods, so anything registered concurrently is either in
         * these collections now or is cancelled on arrival by own once closed is set. cancel(true)
         * interrupts probe threads blocked in I/O or Future.get.
         */
        private synchronized void release() {
            if (deadline != null) MAIN.removeCallbacks(deadline);
            if (cancelGet != null) cancelGet.run();
            for (Future<?> item : work) item.cancel(true);
            for (HttpURLConnection item : connections) item.disconnect();
            work.clear();
            connections.clear();
        }

        /**
         * A manifest request that returns after the round closed is cancelled immediately instead
         * of being kept.
         */
        private synchronized void ownGet(Runnable cancel) {
            if (closed.get()) cancel.run();
            else cancelGet = cancel;
        }

        private synchronized void own(Future<?> item) {
            if (closed.get()) item.cancel(true);
            else work.add(item);
        }

        /**
         * Returning false tells probe to abandon the request because the round is already closed.
         */
        private synchronized boolean own(HttpURLConnection item) {
            if (closed.get()) {
                item.disconnect();
                return false;
            }
            connections.add(item);
            return true;
        }

        private synchronized void forget(HttpURLConnection item) {
            connections.remove(item);
        }

        /**
         * Runs on COORDINATOR and finishes on the main thread. In CF mode the passed origin is
         * ignored and replaced by the pool's fastest candidate, or null. Outside CF mode the pool
         * is marked by failSelected.
         */
        private void complete(@Nullable String selected, boolean measured, Callback callback) {
            own(COORDINATOR.submit(() -> {
                if (closed.get()) return;
                CFCandidatePool candidates = CFCandidatePool.get("dream");
                CFCandidatePool.Candidate candidate = null;
                String origin = selected;
                if (cfEnabled) {
                    candidates.initialize(WKBaseApplication.getInstance().getContext());
                    candidates.refreshAsync();
                    long routeStarted = System.nanoTime();
                    if (CFWebViewTunnel.supported()) {
                        // Candidates are only used when the WebView tunnel is supported; otherwise
                        // origin becomes null.
                        candidate = candidates.fastest();
                    }
                    origin = candidate == null ? null : candidate.origin();
                    log("dream_selection", origin, "mode", "cf_candidates",
                        "reason", candidate == null ? "cf_unavailable" : "cf_selected",
                        "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - routeStarted));
                } else {
                    candidates.failSelected();
                }
                // Pool initialization and lookup can take time, so a cancel during them is
                // honoured here.
                if (closed.get()) return;
                String result = origin;
                // A CF candidate counts as measured even when the node path did not measure
                // anything.
                boolean result_measured = measured || candidate != null;
                CFCandidatePool.Candidate result_candidate = candidate;
                // Tunnel prepare/clear start on the main thread, and delivery continues only from
                // their completion callbacks.
                MAIN.post(() -> {
                    if (closed.get()) return;
                    if (result_candidate != null) {
                        candidates.selected(result_candidate);
                        CFWebViewTunnel.prepare(result_candidate,
                            () -> deliver(result, result_measured, callback));
                    } else {
                        CFWebViewTunnel.clear(() -> deliver(result, result_measured, callback));
                    }
                });
            }));
        }

        /**
         * compareAndSet makes delivery and cancel mutually exclusive; release then stops leftover
         * probes and connections before the callback runs.
         */
        private void deliver(@Nullable String selected, boolean measured, Callback callback) {
            MAIN.post(() -> {
                if (!closed.compareAndSet(false, true)) return;
                release();
                callback.onSelected(fallback(selected), measured);
            });
        }

        /**
         * The configured fallback is used only in plain direct mode. Priority mode, CF mode and
         * selectExcluding (which passes null) never get it.
         */
        private @Nullable String fallback(@Nullable String selected) {
            if (selected == null && !priority && !cfEnabled && configuredFallback != null) {
                log("dream_fallback", configuredFallback, "reason", "configured_fallback");
                return configuredFallback;
            }
            return selected;
        }

        /**
         * Main-thread handler for a manifest that did not arrive within 8000 ms. release cancels
         * the request, and cfEnabled is recomputed from the quality test alone. priority stays
         * false, so a null result can still fall back to the configured origin.
         */
        private void timeout(Callback callback) {
            if (closed.get()) return;
            release();
            log("dream_manifest", null, "reason", "manifest_timeout", "elapsed_ms", 8000);
            cfEnabled = DreamCFQualityTest.enabled(WKBaseApplication.getInstance().getContext());
            complete(null, false, callback);
        }
    }

    /**
     * A single thread serializes selection and completion for all rounds. A fastestNode waiting on
     * probes delays other rounds' complete steps.
     */
    private static final ExecutorService COORDINATOR = Executors.newSingleThreadExecutor();
    /**
     * Two probes per eligible node, so more than 16 eligible nodes queue behind the 32 threads.
     */
    private static final ExecutorService PROBES = Executors.newFixedThreadPool(32);
    /**
     * Schedules the hard 4-second disconnect of each probe.
     */
    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static Selection select(@Nullable String configuredFallback, Callback callback) {
        return selectInternal(Collections.emptySet(), configuredFallback, callback);
    }

    /**
     * With no configured fallback, excluding every node yields a null origin.
     */
    public static Selection selectExcluding(Set<String> excluded, Callback callback) {
        return selectInternal(excluded, null, callback);
    }

    private static Selection selectInternal(Set<String> excluded, @Nullable String configuredFallback,
                                            Callback callback) {
        // Copied, so later changes to the caller's set do not affect this round.
        Set<String> unavailable = new HashSet<>(excluded);
        CFCandidatePool.get("dream")
            .initialize(WKBaseApplication.getInstance().getContext());
        Selection selection = new Selection();
        selection.configuredFallback = configuredFallback;
        selection.deadline = () -> selection.timeout(callback);
        // The deadline is armed before the manifest request starts, so a request that never calls
        // back still ends the round.
        MAIN.postDelayed(selection.deadline, 8000L);
        selection.ownGet(WKCommonModel.getInstance().getDreamH5Nodes(nodes -> {
            if (selection.closed.get()) return;
            MAIN.removeCallbacks(selection.deadline);
            // CF mode is on when either the manifest flag or the local quality test enables it.
            selection.priority = nodes != null && "priority".equals(nodes.entryMode);
            selection.cfEnabled = nodes != null && nodes.cfCandidatePoolEnabled
                || DreamCFQualityTest.enabled(WKBaseApplication.getInstance().getContext());
            selection.version = nodes == null || nodes.version == null ? "unknown" : nodes.version;
            selection.log("dream_manifest", null,
                "manifest_count", nodes == null || nodes.nodes == null ? 0 : nodes.nodes.size(),
                "reason", nodes == null ? "manifest_error" : "received");
            // CF mode skips manifest node selection entirely.
            if (selection.cfEnabled) {
                selection.complete(null, false, callback);
                return;
            }
            // In priority mode an empty node list still reaches priorityNode, which rejects it
            // because the primary id is unknown. The result is null with no configured fallback.
            if (nodes == null || nodes.nodes == null
                || (nodes.nodes.isEmpty() && !selection.priority)) {
                selection.complete(null, false, callback);
                return;
            }
            selection.own(COORDINATOR.submit(() -> {
                if (selection.closed.get()) return;
                String selectedOrigin = "priority".equals(nodes.entryMode)
                    ? priorityNode(nodes, unavailable, selection) : fastestNode(nodes, unavailable, selection);
                // measured is true whenever a manifest node URL was returned.
                selection.complete(selectedOrigin, selectedOrigin != null, callback);
            }));
        }));
        return selection;
    }

    /**
     * The whole manifest is all-or-nothing. Every node must pass validNode, have a positive unique
     * id, a probe path of exactly /node-probe.json and a unique origin. The primary and backup ids
     * must be positive, distinct and present. Nodes not listed in that order are allowed but never
     * chosen. Example: primary 3, backups [1, 2], with node 3's origin unavailable, gives node 1.
     */
    private static @Nullable String priorityNode(DreamH5Nodes nodes, Set<String> unavailable,
                                                 Selection log) {
        Map<Long, DreamH5Nodes.Node> ids = new HashMap<>();
        Set<String> origins = new HashSet<>();
        boolean valid = nodes.primaryNodeId > 0 && nodes.backupNodeIds != null;
        for (DreamH5Nodes.Node node : nodes.nodes) {
            if (!validNode(node) || node.id <= 0
                || !"/node-probe.json".equals(URI.create(node.probeUrl).getRawPath())
                || ids.put(node.id, node) != null || !origins.add(DreamH5FailoverState.origin(node.url))) {
                valid = false;
                break;
            }
        }
        List<Long> ordered = new ArrayList<>();
        ordered.add(nodes.primaryNodeId);
        // The null check is needed because the order is built even when validation already failed.
        if (nodes.backupNodeIds != null) ordered.addAll(nodes.backupNodeIds);
        Set<Long> seen = new HashSet<>();
        for (Long id : ordered) {
            if (id == null || id <= 0 || !seen.add(id) || !ids.containsKey(id)) {
                valid = false;
                break;
            }
        }
        DreamH5Nodes.Node selected = null;
        if (valid) {
            for (Long id : ordered) {
                DreamH5Nodes.Node candidate = ids.get(id);
                // Valid guarantees every ordered id is in ids, so candidate is non-null.
                if (!unavailable.contains(DreamH5FailoverState.origin(candidate.url))) {
                    selected = candidate;
                    break;
                }
            }
        }
        log.log("dream_selection", selected == null ? null : selected.url,
            "mode", "priority_direct", "node_id", selected == null ? 0 : selected.id,
            "manifest_count", nodes.nodes.size(), "measured_count", 0,
            "reason", !valid ? "invalid_priority_manifest" : selected == null
                ? "no_candidate" : "priority_direct");
        return selected == null ? null : selected.url;
    }

    /**
     * Keeps the first valid node per origin, then probes each one twice. All futures are submitted
     * before any is collected, so samples run concurrently. Excluded nodes are still probed and
     * logged but cannot win.
     */
    private static @Nullable String fastestNode(DreamH5Nodes nodes, Set<String> unavailable,
                                                Selection log) {
        List<DreamH5Nodes.Node> eligible = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (DreamH5Nodes.Node node : nodes.nodes) {
            if (!validNode(node)) continue;
            if (!seen.add(DreamH5FailoverState.origin(node.url))) continue;
            eligible.add(node);
        }
        if (eligible.isEmpty()) {
            log.log("dream_selection", null, "manifest_count", nodes.nodes.size(), "measured_count", 0,
                "rejected_count", nodes.nodes.size(), "reason", "no_candidate");
            return null;
        }
        try {
            List<Future<ProbeResult>> probes = new ArrayList<>();
            for (int sample = 0; sample < 2; ++sample) {
                for (DreamH5Nodes.Node node : eligible) {
                    // Futures already submitted stay owned by the round and are cancelled by
                    // release.
                    if (log.closed.get() || Thread.currentThread().isInterrupted()) return null;
                    int attempt = sample + 1;
                    Future<ProbeResult> future = PROBES.submit(() -> probe(node, log, attempt));
                    log.own(future);
                    probes.add(future);
                }
            }
            Map<String, Long> totals = new HashMap<>();
            Map<String, Integer> successes = new HashMap<>();
            Map<String, DreamH5Nodes.Node> byOrigin = new HashMap<>();
            int measuredCount = 0;
            // Collected in submission order. get blocks until each probe ends, which is bounded by
            // the 4-second probe timer. Failed, cancelled and abandoned (null) probes are skipped
            // without counting.
            for (Future<ProbeResult> probe : probes) {
                if (log.closed.get() || Thread.currentThread().isInterrupted()) return null;
                if (probe.isCancelled()) continue;
                ProbeResult result;
                try {
                    result = probe.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw e;
                } catch (Exception ignored) {
                    continue;
                }
                if (result == null) continue;
                ++measuredCount;
                String origin = result.node.url;
                boolean excludedNode = unavailable.contains(DreamH5FailoverState.origin(origin));
                log.log("dream_probe", origin, "node_id", result.node.id,
                    "attempt", result.attempt, "success", result.success ? 1 : 0,
                    "excluded", excludedNode ? 1 : 0, "elapsed_ms", result.millis,
                    "http_status", result.status, "error_code", result.error, "reason", result.reason);
                // Totals are keyed by node URL; one node can contribute at most two samples.
                if (result.success && !excludedNode) {
                    totals.put(origin, totals.getOrDefault(origin, 0L) + result.millis);
                    successes.put(origin, successes.getOrDefault(origin, 0) + 1);
                    byOrigin.put(origin, result.node);
                }
            }
            DreamH5Nodes.Node winner = null;
            int bestSuccess = 0;
            double bestAverage = Double.MAX_VALUE;
            // Ranking is most successes, then lower mean milliseconds, then lower sort, then the
            // lexicographically smaller URL, so HashMap iteration order cannot change the winner.
            // Example: A has 2 successes averaging 120 ms and B has 2 averaging 90 ms, so B wins;
            // C with 1 success at 40 ms loses to both.
            for (DreamH5Nodes.Node node : byOrigin.values()) {
                int success = successes.get(node.url);
                // Every origin in byOrigin has at least one success, so the division is never by
                // zero.
                double average = totals.get(node.url).doubleValue() / success;
                if (success > bestSuccess
                    || success == bestSuccess && (average < bestAverage
                    || average == bestAverage && (winner == null || node.sort < winner.sort
                    || node.sort == winner.sort && node.url.compareTo(winner.url) < 0))) {
                    winner = node;
                    bestSuccess = success;
                    bestAverage = average;
                }
            }
            int excludedEligible = 0;
            for (DreamH5Nodes.Node node : eligible) {
                if (unavailable.contains(DreamH5FailoverState.origin(node.url))) ++excludedEligible;
            }
            log.log("dream_selection", winner == null ? null : winner.url, "node_id", winner == null ? 0 : winner.id,
                "success_count", bestSuccess, "sample_count", 2,
                "manifest_count", nodes.nodes.size(), "eligible_count", eligible.size() - excludedEligible,
                "excluded_count", excludedEligible,
                "rejected_count", nodes.nodes.size() - eligible.size(),
                "measured_count", measuredCount / 2,
                "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - log.started),
                "reason", winner == null ? "no_candidate"
                : bestSuccess == 2 ? "stable_fastest" : "degraded_fastest");
            return winner == null ? null : winner.url;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static boolean validNode(DreamH5Nodes.Node node) {
        if (node == null || node.url == null || node.probeUrl == null) return false;
        try {
            URI origin = new URI(node.url);
            URI probe = new URI(node.probeUrl);
            return "https".equalsIgnoreCase(origin.getScheme())
                && origin.getHost() != null && origin.getUserInfo() == null
                && (origin.getRawPath() == null || origin.getRawPath().isEmpty())
                && origin.getRawQuery() == null && origin.getRawFragment() == null
                && "https".equalsIgnoreCase(probe.getScheme())
                && origin.getHost().equalsIgnoreCase(probe.getHost())
                && origin.getPort() == probe.getPort()
                && probe.getUserInfo() == null
                && probe.getRawPath() != null && !probe.getRawPath().isEmpty()
                && probe.getRawQuery() == null && probe.getRawFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * One HTTP GET against the probe URL. It returns null only when the round is closed, the
     * thread is interrupted or the connection cannot be registered. Success needs status 200, a
     * body of 1 to 1024 bytes that parses as JSON with app "dream-h5", and under 4 seconds in
     * total.
     */
    private static ProbeResult probe(DreamH5Nodes.Node node, Selection log, int attempt) {
        long started = System.nanoTime();
        ProbeResult result = new ProbeResult(node, attempt);
        HttpURLConnection connection = null;
        Future<?> timer = null;
        AtomicBoolean timedOut = new AtomicBoolean();
        try {
            if (log.closed.get() || Thread.currentThread().isInterrupted()) return null;
            // validNode guarantees probeUrl has no query, so appending "?" is well-formed. The
            // random value keeps each request distinct, which together with no-cache avoids cached
            // answers.
            URL url = new URL(node.probeUrl + "?__dream_probe=" + UUID.randomUUID());
            connection = (HttpURLConnection) url.openConnection();
            if (!log.own(connection)) return null;
            HttpURLConnection expiring = connection;
            // The 3-second connect and read timeouts apply per phase and could add up. This timer
            // caps the whole request by disconnecting it.
            timer = DEADLINES.schedule(() -> {
                timedOut.set(true);
                expiring.disconnect();
            }, 4000L, TimeUnit.MILLISECONDS);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // Redirects are not followed, so any 3xx status ends as http_error.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            result.status = connection.getResponseCode();
            if (result.status != HttpURLConnection.HTTP_OK) {
                result.reason = "http_error";
                return result;
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[256];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // Checked per 256-byte chunk so cancellation and the deadline stop the read
                    // early.
                    if (log.closed.get() || Thread.currentThread().isInterrupted()) return null;
                    if (timedOut.get()) {
                        result.reason = "deadline";
                        return result;
                    }
                    body.write(buffer, 0, count);
                    // Reading stops as soon as the body passes 1024 bytes rather than draining a
                    // large response.
                    if (body.size() > 1024) {
                        result.reason = "invalid_response";
                        return result;
                    }
                }
                if (body.size() == 0) {
                    result.reason = "invalid_response";
                    return result;
                }
                // A body that is not a JSON object throws and is classified in the catch block as
                // network_error.
                JSONObject json = new JSONObject(body.toString("UTF-8"));
                if (!"dream-h5".equals(json.optString("app"))) {
                    result.reason = "invalid_response";
                    return result;
                }
            }
            // The timer may fire after the last read, and the elapsed check covers a slow run
            // whose timer has not fired yet.
            if (timedOut.get() || System.nanoTime() - started >= TimeUnit.SECONDS.toNanos(4L)) {
                result.reason = "deadline";
                return result;
            }
            result.success = true;
            result.reason = "ok";
            return result;
        } catch (Exception e) {
            // A disconnect forced by the timer surfaces as an ordinary I/O exception; timedOut is
            // what classifies it as deadline.
            if (timedOut.get() || e instanceof SocketTimeoutException) {
                result.reason = "deadline";
            } else if (e instanceof SSLException) {
                result.reason = "tls_error";
            } else if (e instanceof UnknownHostException) {
                result.reason = "dns_error";
            } else {
                result.reason = "network_error";
            }
            // error stays 0 on success and on http_error or invalid_response results.
            result.error = "deadline".equals(result.reason) ? -1001 : -1;
            return result;
        } finally {
            // Runs on every return, including null ones, so timing is recorded and the connection
            // is unregistered before it is closed.
            result.millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
            if (timer != null) timer.cancel(false);
            if (connection != null) {
                log.forget(connection);
                connection.disconnect();
            }
        }
    }

    /**
     * Mutable outcome of one probe; status stays 0 when no response code was read.
     */
    private static final class ProbeResult {
        final DreamH5Nodes.Node node;
        final int attempt;
        boolean success;
        int status;
        String reason = "network_error";
        long millis;
        int error;

        ProbeResult(DreamH5Nodes.Node node, int attempt) {
            this.node = node;
            this.attempt = attempt;
        }
    }
}
