/*
 * Keeps a pool of API and IM routes from a NetworkDirectory, probes them in parallel, and hands
 * out the fastest healthy one. Failed routes go into a per-node cooldown. A generation counter,
 * bumped on every connectivity change, makes probes that were in flight on the old network throw
 * away their results. initialize loads the cached directory, registers for connectivity callbacks
 * and starts a first select on the control thread. select refetches the directory when it is
 * stale, races the API nodes, ranks them with best and sets active. selectIM does the same for IM
 * nodes on its own thread: it stores imPending and posts the choice to the main thread, and
 * imConnected later confirms that route.
 */
package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorvevan.wukongim.message.ConnectionAttemptBudget;
import com.lorvevan.wukongim.message.WKConnection;
import com.lorvevan.wukongim.message.WssConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Singleton reached through get(). The private constructor seeds managedHosts from the bootstrap
 * directory, so manages() can answer before initialize has run.
 */
public final class WKNetworkPool {

    private static final WKNetworkPool INSTANCE = new WKNetworkPool();

    /**
     * Runs the background selections from initialize and networkChanged one at a time.
     */
    private final ExecutorService control = Executors.newSingleThreadExecutor();
    /**
     * Runs at most one IM selection task at a time; the previous one is cancelled through
     * imSelection.
     */
    private final ExecutorService imControl = Executors.newSingleThreadExecutor();
    private final ExecutorService pagesProbes = Executors.newFixedThreadPool(2);
    /**
     * probes and directProbes run non-direct and direct nodes respectively, both for first() and
     * for the API races in EndpointRace.
     */
    private final ExecutorService probes = Executors.newFixedThreadPool(3);
    private final ProbeFailureDiagnostics probeFailures = new ProbeFailureDiagnostics();
    private final ExecutorService directProbes = Executors.newFixedThreadPool(3);
    private final ExecutorService imDomainProbes = Executors.newFixedThreadPool(2);
    private final ExecutorService imDirectProbes = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps a node key to its cooldown expiry. Its monitor also guards generation, the recovery
     * windows and the checks that read them. Snapshot logic compares Cooldown objects by identity,
     * so replacing an entry invalidates any snapshot taken earlier.
     */
    private final Map<String, Cooldown> failedUntil = new ConcurrentHashMap<>();
    /**
     * One client per node key, so connection pools are reused. The client and its DNS override are
     * built from the first node seen under that key.
     */
    private final Map<String, OkHttpClient> clients = new ConcurrentHashMap<>();
    /**
     * In-flight calls from read and track, kept so cancelCalls can abort them.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * Only grows: it holds the API hosts of every directory accepted so far.
     */
    private final Set<String> managedHosts = ConcurrentHashMap.newKeySet();

    private volatile boolean enabled;
    private volatile boolean initialized;
    private volatile NetworkDirectory directory = NetworkDirectory.bootstrap();
    private volatile NetworkDirectory.Node active;
    private volatile NetworkDirectory.Node imPending;
    private volatile NetworkDirectory.Node imConnectedRoute;
    private volatile long selectedAt;
    private volatile long fetchedAt;
    /**
     * Operations capture this value and drop their results if it changes before they finish.
     */
    private volatile long generation;
    private SharedPreferences prefs;
    /**
     * Last owner that asked for an IM selection. A repeat request by the same owner treats the
     * still-pending route as failed.
     */
    private String imOwner = "";
    private final AtomicLong imSelectionGeneration = new AtomicLong();
    private final Object imSelectionLock = new Object();
    private Future<?> imSelection;
    /**
     * Earliest elapsed time at which another cooldown-recovery round may run for IM routes, and
     * for API routes on the next line. Each round pushes the value 5 s ahead.
     */
    private long imRecoveryAfter;
    private long apiRecoveryAfter;

    public static WKNetworkPool get() {
        return INSTANCE;
    }

    private WKNetworkPool() {
        rememberHosts(directory);
    }

    /**
     * The enabled flag is updated on every call, but loading and callback registration happen only
     * on the first enabled call. A later call with false turns off manages() and selectIM routing.
     */
    public synchronized void initialize(Context context, boolean enabled) {
        this.enabled = enabled;
        if (!enabled || initialized) {
            return;
        }
        initialized = true;
        prefs = context.getApplicationContext().getSharedPreferences("network_directory", Context.MODE_PRIVATE);
        try {
            // If the stored JSON is missing or fails to parse, the bootstrap directory stays in
            // place.
            directory = NetworkDirectory.parse(prefs.getString("directory", ""));
            rememberHosts(directory);
        } catch (RuntimeException ignored) {
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    networkChanged();
                }

                @Override
                public void onLost(Network network) {
                    networkChanged();
                }
            });
        }
        // The first selection runs off the caller's thread. A failure is ignored because the next
        // select call tries again.
        control.execute(() -> {
            try {
                select(false, Collections.emptySet());
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * Clears all route state under the monitor, so stale probes see a new generation and discard
     * their results. Cooldowns from the previous network are dropped as no longer meaningful.
     */
    private void networkChanged() {
        synchronized (failedUntil) {
            generation++;
            imConnectedRoute = null;
            selectedAt = 0;
            fetchedAt = 0;
            failedUntil.clear();
            imRecoveryAfter = 0;
            apiRecoveryAfter = 0;
        }
        control.execute(() -> {
            try {
                select(false, Collections.emptySet());
            } catch (IOException ignored) {
            }
        });
    }

    private void rememberHosts(NetworkDirectory value) {
        for (NetworkDirectory.Node node : value.api) managedHosts.add(node.host);
    }

    /**
     * Only HTTPS URLs whose host appeared in some accepted API directory are routed through the
     * pool.
     */
    public boolean manages(HttpUrl url) {
        return enabled && "https".equals(url.scheme()) && managedHosts.contains(url.host());
    }

    private List<NetworkDirectory.Node> cfNodes() {
        return Collections.emptyList();
    }

    public NetworkDirectory directory() {
        return directory.addingApi(cfNodes());
    }

    public boolean enabled() {
        return enabled;
    }

    public NetworkDirectory.Node current() {
        return active;
    }

    /**
     * True when the active API route is independent, or when the connected IM route is independent
     * and is still the endpoint WKConnection authenticated to.
     */
    public boolean usesIndependentPages() {
        NetworkDirectory.Node api = active;
        NetworkDirectory.Node im = imConnectedRoute;
        return enabled && ((api != null && api.independent())
                || (im != null && im.independent()
                && im.origin.equals(WKConnection.getInstance().getAuthenticatedEndpoint())));
    }

    /**
     * Cools the node down for directory.cooldownSeconds; for example, 30 gives now + 30000 ms.
     * Zeroing fetchedAt forces a directory refetch on the next select. Zeroing selectedAt for the
     * active node stops select from returning it from cache.
     */
    public void failed(NetworkDirectory.Node node) {
        if (node != null) {
            synchronized (failedUntil) {
                failedUntil.put(node.key(), new Cooldown(now() + (long) directory.cooldownSeconds * 1000L));
                fetchedAt = 0;
                if (active != null && active.key().equals(node.key())) {
                    selectedAt = 0;
                }
            }
        }
    }

    /**
     * Re-probes the node in the background and marks it failed only if neither the generation nor
     * its cooldown entry changed meanwhile. This keeps a slow probe from overwriting a newer
     * failure or recovery.
     */
    public void failedIfUnhealthy(NetworkDirectory.Node node) {
        if (node == null) {
            return;
        }
        long operationGeneration;
        Cooldown snapshot;
        synchronized (failedUntil) {
            operationGeneration = generation;
            snapshot = failedUntil.get(node.key());
        }
        (node.direct() ? directProbes : probes).execute(() -> {
            Result result = probe(node, false);
            synchronized (failedUntil) {
                if (operationGeneration != generation || snapshot != failedUntil.get(node.key())) {
                    return;
                }
                if (!result.healthy) {
                    failed(node);
                }
            }
        });
    }

    private void recover(List<Result> probes, long operationGeneration, Map<String, Cooldown> snapshots) {
        synchronized (failedUntil) {
            if (operationGeneration != generation) {
                return;
            }
            for (Result probe : probes) {
                if (probe.healthy) {
                    Cooldown snapshot = snapshots.get(probe.node.key());
                    if (snapshot != null) {
                        failedUntil.remove(probe.node.key(), snapshot);
                    }
                }
            }
        }
    }

    private boolean available(NetworkDirectory.Node node, Set<String> excluded) {
        // A node whose id starts with "cf-" counts only while cfNodes lists its key.
        if (node.id.startsWith("cf-") && cfNodes().stream().noneMatch(item -> item.key().equals(node.key()))) {
            return false;
        }
        Cooldown cooldown = failedUntil.get(node.key());
        // A node is usable when it is not excluded and its cooldown is absent or has expired
        // (until <= now).
        return !excluded.contains(node.key()) && (cooldown == null || cooldown.until <= now());
    }

    /**
     * Returns the cached active node if refresh is false, the node is still available and it was
     * chosen within ttlSeconds. For example, with a 300 s TTL and selection 100 s ago, no probing
     * happens. Otherwise it refetches the directory when forced, stale or never fetched, then
     * races every API node. Throws IOException if the network changed during the race or no
     * healthy node remains.
     */
    public synchronized NetworkDirectory.Node select(boolean refresh, Set<String> excluded) throws IOException {
        NetworkDirectory.Node current = active;
        if (!refresh && current != null && available(current, excluded) && selectedAt > 0
                && now() - selectedAt < (long) directory.ttlSeconds * 1000L) {
            return current;
        }
        long operationGeneration = generation;
        if (refresh || now() - fetchedAt >= (long) directory.ttlSeconds * 1000L || fetchedAt == 0) {
            refreshDirectory();
        }
        NetworkDirectory value = directory();
        List<Result> probes = probeAutomatically(
                value.api, excluded, false, ConnectionAttemptBudget.routeSelectionMillis(value.selectionTimeoutMs));
        synchronized (failedUntil) {
            // Drops nodes that entered cooldown or were excluded while the race was running.
            probes.removeIf(probe -> !available(probe.node, excluded));
            NetworkDirectory.Node preferred = best(probes, current);
            if (operationGeneration != generation) {
                throw new IOException("网络已变化，请重新连接");
            }
            if (preferred == null) {
                throw new IOException("暂时没有可用线路，请稍后重试");
            }
            active = preferred;
            selectedAt = now();
            return preferred;
        }
    }

    /**
     * Ranking puts non-fallback before fallback, then lower latency, then lower priority value.
     * The preferred node stays if it is in the same fallback and direct class as the fastest and
     * within 150 ms of it. For example, with the fastest at 80 ms, a current node at 200 ms is
     * kept (200 <= 230) and one at 240 ms is replaced.
     */
    private NetworkDirectory.Node best(List<Result> probes, NetworkDirectory.Node preferred) {
        Result fastest = null;
        Result current = null;
        for (Result probe : probes) {
            if (!probe.healthy) {
                continue;
            }
            if (fastest == null || (fastest.node.fallback() && !probe.node.fallback())
                    || fastest.node.fallback() == probe.node.fallback()
                    && (probe.ms < fastest.ms || probe.ms == fastest.ms && probe.node.priority < fastest.node.priority)) {
                fastest = probe;
            }
            if (preferred != null && probe.node.key().equals(preferred.key())) {
                current = probe;
            }
        }
        if (current != null && fastest != null
                && current.node.fallback() == fastest.node.fallback()
                && current.node.direct() == fastest.node.direct()
                && current.ms <= fastest.ms + 150) {
            return current.node;
        }
        return fastest == null ? null : fastest.node;
    }

    private void refreshDirectory() {
        // Candidates are the current directory plus bootstrap nodes whose keys are not already
        // present. Even a bad cached directory can therefore be replaced from bootstrap nodes.
        List<NetworkDirectory.Node> candidates = new ArrayList<>(directory().api);
        Set<String> seen = new HashSet<>();
        for (NetworkDirectory.Node node : candidates) {
            seen.add(node.key());
        }
        for (NetworkDirectory.Node node : NetworkDirectory.bootstrap().api) {
            if (seen.add(node.key())) {
                candidates.add(node);
            }
        }
        String json = null;
        // Non-direct nodes are asked first. Direct nodes are tried only if no non-direct node
        // returned a parseable directory within 3.5 s.
        for (boolean direct : new boolean[]{false, true}) {
            List<Callable<String>> tasks = new ArrayList<>();
            for (NetworkDirectory.Node node : candidates) {
                if (node.direct() == direct) {
                    tasks.add(() -> {
                        try {
                            String value = read(node, "/v1/common/network-nodes", directory.probeTimeoutMs);
                            // Parsing inside the task means first() returns only bodies that
                            // parse.
                            NetworkDirectory.parse(value);
                            return value;
                        } catch (Exception ignored) {
                            return null;
                        }
                    });
                }
            }
            json = first(tasks, 3500, direct);
            if (json != null) {
                break;
            }
        }
        if (json != null) {
            NetworkDirectory parsed = NetworkDirectory.parse(json);
            // A directory with a lower version than the current one is ignored.
            if (parsed.version >= directory.version) {
                directory = parsed;
                rememberHosts(parsed);
                if (prefs != null) {
                    prefs.edit().putString("directory", json).apply();
                }
                // The active node is dropped if the new directory no longer lists it, which forces
                // the next select to probe.
                if (active != null
                        && parsed.addingApi(cfNodes()).api.stream()
                        .noneMatch(item -> item.key().equals(active.key()))) {
                    active = null;
                }
            }
        }
        // Set even when the fetch failed, so another fetch waits for the TTL unless failed()
        // clears it.
        fetchedAt = now();
    }

    /**
     * Returns the first non-null task result before one shared deadline. A task that throws, an
     * expired deadline or an interruption ends the wait with null, and an interruption also
     * restores the thread's interrupt flag. The finally block cancels every future, interrupting
     * reads that are still running.
     */
    private <T> T first(List<Callable<T>> tasks, int timeout, boolean direct) {
        ExecutorCompletionService<T> completion = new ExecutorCompletionService<>(direct ? directProbes : probes);
        List<java.util.concurrent.Future<T>> futures = new ArrayList<>();
        for (Callable<T> task : tasks) {
            futures.add(completion.submit(task));
        }
        long deadline = now() + timeout;
        try {
            for (int i = 0; i < futures.size(); ++i) {
                try {
                    java.util.concurrent.Future<T> done = completion.poll(Math.max(0, deadline - now()), TimeUnit.MILLISECONDS);
                    if (done == null) {
                        return null;
                    }
                    T value = done.get();
                    if (value != null) {
                        return value;
                    }
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return null;
                } catch (Exception ignored) {
                    return null;
                }
            }
        } finally {
            for (java.util.concurrent.Future<T> future : futures) {
                future.cancel(true);
            }
        }
        return null;
    }

    private List<Result> probeGroups(List<NetworkDirectory.Node> nodes, Set<String> excluded,
                                     boolean independent, boolean cancelLosers, int timeout) {
        return EndpointRace.measure(nodes, node -> available(node, excluded), node -> probe(node, independent),
                independent ? imDomainProbes : probes, independent ? imDirectProbes : directProbes,
                pagesProbes, timeout, cancelLosers);
    }

    /**
     * Races the available nodes first. If none is healthy and some nodes were cooling down when
     * the call started, the rest of the budget goes to re-probing those nodes; for example, a 3000
     * ms budget with a 1200 ms primary race leaves 1800 ms. A recovered node leaves cooldown only
     * if its entry is still the snapshotted object. Recovery rounds are spaced at least 5 s apart
     * per kind.
     */
    private List<Result> probeAutomatically(List<NetworkDirectory.Node> nodes, Set<String> excluded,
                                            boolean independent, int timeout) {
        long started = now();
        long startedGeneration = generation;
        Map<String, Cooldown> snapshots = new HashMap<>();
        synchronized (failedUntil) {
            // Snapshots are taken only when the recovery window is open; otherwise snapshots stays
            // empty and the primary result is returned as is.
            long after = independent ? imRecoveryAfter : apiRecoveryAfter;
            if (started >= after) {
                for (NetworkDirectory.Node node : nodes) {
                    Cooldown snapshot = failedUntil.get(node.key());
                    if (!excluded.contains(node.key()) && snapshot != null && snapshot.until > started) {
                        snapshots.put(node.key(), snapshot);
                    }
                }
            }
        }
        List<Result> primary = probeGroups(nodes, excluded, independent, false, timeout);
        if (primary.stream().anyMatch(probe -> probe.healthy && available(probe.node, excluded)) || snapshots.isEmpty()) {
            return primary;
        }
        int remaining = (int) Math.max(0, timeout - (now() - started));
        if (remaining == 0) {
            return primary;
        }
        synchronized (failedUntil) {
            // Skips recovery if the network changed or another round ran within the last 5 s.
            // Claiming the window here keeps concurrent callers from probing together.
            if (startedGeneration != generation || now() < (independent ? imRecoveryAfter : apiRecoveryAfter)) {
                return primary;
            }
            if (independent) {
                imRecoveryAfter = now() + 5000;
            } else {
                apiRecoveryAfter = now() + 5000;
            }
        }
        List<Result> recovery = EndpointRace.measure(
                nodes, node -> snapshots.containsKey(node.key()) && !excluded.contains(node.key()),
                node -> probe(node, independent), independent ? imDomainProbes : probes,
                independent ? imDirectProbes : directProbes, pagesProbes, remaining, false);
        synchronized (failedUntil) {
            for (Result probe : recovery) {
                // remove(key, value) succeeds only if no newer failure replaced the snapshotted
                // Cooldown, so a recovery never clears a fresher cooldown.
                if (startedGeneration == generation && probe.healthy
                        && failedUntil.remove(probe.node.key(), snapshots.get(probe.node.key()))
                        && available(probe.node, excluded)) {
                    primary.add(probe);
                }
            }
        }
        return primary;
    }

    /**
     * In IM mode, a node is healthy if a WebSocket probe to its origin or a plain TCP connect
     * within probeTimeoutMs succeeds. In API mode, it must answer network-probe with app
     * "sampleapp", status "ok" and the random nonce it was sent, so a cached response or another
     * server does not count. Fallback nodes get 5000 ms. Latency is measured on failures as well.
     */
    private Result probe(NetworkDirectory.Node node, boolean independent) {
        long started = now();
        boolean ok = false;
        try {
            if (independent) {
                if (node.websocket()) {
                    ok = WssConnection.probe(node.origin);
                } else {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(node.host, node.port), directory.probeTimeoutMs);
                        ok = true;
                    }
                }
            } else {
                String nonce = UUID.randomUUID().toString();
                JSONObject object = JSON.parseObject(read(
                        node, "/v1/common/network-probe?nonce=" + nonce,
                        node.fallback() ? 5000 : directory.probeTimeoutMs));
                ok = "sampleapp".equals(object.getString("app"))
                        && "ok".equals(object.getString("status"))
                        && nonce.equals(object.getString("nonce"));
                if (!ok) {
                    probeFailures.identityMismatch(false, node.direct());
                }
            }
        } catch (Exception failure) {
            probeFailures.failure(independent, node.direct(), failure);
        }
        return new Result(node, ok, now() - started);
    }

    /**
     * Derives a per-call client with the given timeout from the cached client. Non-200 responses,
     * a missing body and a declared length over 65536 are rejected. peekBody(65537) reads at most
     * one character past the limit, so an undeclared oversized body shows up in the length check.
     * The call is tracked so cancelCalls can abort it.
     */
    private String read(NetworkDirectory.Node node, String path, int timeout) throws IOException {
        OkHttpClient client = client(node).newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        Call call = client.newCall(new Request.Builder()
                .url(node.origin + path)
                .header("Cache-Control", "no-store")
                .build());
        calls.add(call);
        try (Response response = call.execute()) {
            if (response.code() != 200 || response.body() == null || response.body().contentLength() > 65536) {
                throw new IOException("线路响应不可用");
            }
            String value = response.peekBody(65537).string();
            if (value.length() > 65536) {
                throw new IOException("线路响应无效");
            }
            return value;
        } finally {
            calls.remove(call);
        }
    }

    /**
     * Redirects and retries are off, so a route's failure surfaces instead of moving silently to
     * another address. When connectIP is set, node.host resolves to that IP and any other host
     * goes through system DNS.
     */
    public OkHttpClient client(NetworkDirectory.Node node) {
        return clients.computeIfAbsent(node.key(), key -> new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .dns(host -> !node.connectIP.isEmpty() && node.host.equalsIgnoreCase(host)
                        ? Collections.singletonList(InetAddress.getByName(node.connectIP))
                        : Dns.SYSTEM.lookup(host))
                .build());
    }

    public void track(Call call) {
        calls.add(call);
    }

    public void untrack(Call call) {
        calls.remove(call);
    }

    /**
     * Cancels the calls but leaves them in the set; read and untrack remove them.
     */
    public void cancelCalls() {
        for (Call call : calls) {
            call.cancel();
        }
    }

    /**
     * Promotes the pending route only if the authenticated endpoint matches its origin for
     * WebSocket nodes or its host otherwise. A mismatch leaves the route pending, and the next
     * selectIM by the same owner then puts it in cooldown.
     */
    public void imConnected() {
        NetworkDirectory.Node node = imPending;
        String endpoint = WKConnection.getInstance().getAuthenticatedEndpoint();
        if (node != null && (node.websocket() ? node.origin : node.host).equals(endpoint)) {
            imConnectedRoute = node;
            imPending = null;
        }
    }

    public void imDisconnected() {
        imConnectedRoute = null;
    }

    /**
     * Bumping the generation makes both a running task and its queued main-thread callback drop
     * their results; cancel(true) also interrupts the task.
     */
    public void cancelIMSelection() {
        synchronized (imSelectionLock) {
            imSelectionGeneration.incrementAndGet();
            if (imSelection != null) {
                imSelection.cancel(true);
            }
            imSelection = null;
        }
    }

    /**
     * Uses a request check that always holds.
     */
    public void selectIM(String owner, String defaultHost, int defaultPort, Consumer<NetworkDirectory.Node> callback) {
        selectIM(owner, defaultHost, defaultPort, callback, () -> true);
    }

    /**
     * Probes the IM routes and hands the chosen node to the callback on the main thread,
     * unless a newer selection has started or activeRequest no longer holds.
     */
    public void selectIM(String owner, String defaultHost, int defaultPort,
                         Consumer<NetworkDirectory.Node> callback, BooleanSupplier activeRequest) {
        synchronized (imSelectionLock) {
            if (!activeRequest.getAsBoolean()) {
                return;
            }
            // Cancelling inside the same lock means a newer call always supersedes this one before
            // reading the request number.
            cancelIMSelection();
            imDisconnected();
            long request = imSelectionGeneration.get();
            imSelection = imControl.submit(() -> {
            // With pooling disabled, the callback gets a legacy node built from the default host
            // and port, with no probing.
            if (!enabled) {
                main.post(() -> {
                    if (request == imSelectionGeneration.get() && activeRequest.getAsBoolean()) {
                        callback.accept(new NetworkDirectory.Node(
                                "legacy", "", "", defaultHost, defaultPort, 0));
                    }
                });
                return;
            }
            if (request != imSelectionGeneration.get() || !activeRequest.getAsBoolean()) {
                return;
            }
            // The previous pending route was never confirmed by imConnected for this owner, so it
            // is cooled down before the new race.
            NetworkDirectory.Node previous = imPending;
            if (previous != null && Objects.equals(imOwner, owner)) {
                failed(previous);
            }
            imOwner = owner;
            long operationGeneration = generation;
            List<Result> probes = probeAutomatically(
                    directory.im, Collections.emptySet(), true,
                    ConnectionAttemptBudget.routeSelectionMillis(directory.selectionTimeoutMs));
            NetworkDirectory.Node selected;
            synchronized (failedUntil) {
                probes.removeIf(probe -> !available(probe.node, Collections.emptySet()));
                if (request != imSelectionGeneration.get() || !activeRequest.getAsBoolean()) {
                    return;
                }
                long completedGeneration = generation;
                // If the network changed during probing, no node is selected.
                selected = operationGeneration == completedGeneration ? best(probes, null) : null;
                imPending = selected;
            }
            main.post(() -> {
                if (request == imSelectionGeneration.get() && activeRequest.getAsBoolean()) {
                    // The generation is checked again at delivery, so a network change after
                    // selection also yields null.
                    callback.accept(operationGeneration == generation ? selected : null);
                }
            });
            });
        }
    }

    /**
     * Elapsed realtime includes deep sleep and ignores wall-clock changes, so cooldowns and TTLs
     * stay consistent.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Probe outcome for one node: health flag and elapsed milliseconds.
     */
    public static final class Result extends EndpointRace.Measurement {
        Result(NetworkDirectory.Node node, boolean healthy, long ms) {
            super(node, healthy, ms);
        }
    }

    /**
     * Left with identity equality, which the snapshot comparisons rely on.
     */
    private static final class Cooldown {
        final long until;

        Cooldown(long until) {
            this.until = until;
        }
    }
}
