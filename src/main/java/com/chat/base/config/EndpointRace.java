/*
 * Probes network nodes concurrently within a time budget and collects their measurements. Nodes
 * are split into a primary and a fallback tier, and each tier into a domain phase and a direct
 * phase. Each phase submits probes to the worker matching the node and takes results in finish
 * order until its deadline, then cancels the rest. Unless exhaustive, ineligible nodes are skipped
 * and measuring stops after the first phase that yields a healthy result.
 */
package com.chat.base.config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class EndpointRace {

    /**
     * Result of one probe; a probe may return a subclass, and a null return is dropped.
     */
    public static class Measurement {
        public final NetworkDirectory.Node node;
        public final boolean healthy;
        public final long ms;

        public Measurement(NetworkDirectory.Node node, boolean healthy, long ms) {
            this.node = node;
            this.healthy = healthy;
            this.ms = ms;
        }
    }

    private static final int PRIMARY_MAX_MS = 2500;
    private static final int FALLBACK_RESERVE_MS = 5500;

    private EndpointRace() {
    }

    public static <T extends Measurement> List<T> measure(List<NetworkDirectory.Node> nodes,
            Predicate<NetworkDirectory.Node> eligible,
            Function<NetworkDirectory.Node, T> probe,
            ExecutorService domainWorker,
            ExecutorService directWorker,
            int budgetMs, boolean exhaustive) {
        // Without a separate worker, independent nodes share the domain worker.
        return measure(nodes, eligible, probe, domainWorker, directWorker,
                domainWorker, budgetMs, exhaustive);
    }

    public static <T extends Measurement> List<T> measure(List<NetworkDirectory.Node> nodes,
            Predicate<NetworkDirectory.Node> eligible,
            Function<NetworkDirectory.Node, T> probe,
            ExecutorService domainWorker,
            ExecutorService directWorker,
            ExecutorService independentWorker,
            int budgetMs, boolean exhaustive) {
        List<T> result = new ArrayList<>();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMs);
        boolean backupEligible = nodes.stream()
                .anyMatch(n -> n.fallback() && (exhaustive || eligible.test(n)));
        for (boolean fallbackTier : new boolean[]{false, true}) {
            List<NetworkDirectory.Node> tier = nodes.stream()
                    .filter(n -> n.fallback() == fallbackTier).collect(Collectors.toList());
            // Each tier gets what is left of the overall deadline, so time the primary tier spent
            // is lost to the fallback tier.
            int tierBudget = (int) Math.max(0, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
            if (tier.stream().noneMatch(n -> exhaustive || eligible.test(n))) continue;
            // Primary tier leaves time for the fallback tier when one is usable
            if (!fallbackTier && backupEligible) {
                // With 10000 ms left the primary tier gets 2500; with 4000 (below 6000) it gets
                // 2000; with 1 it gets max(1, 0) = 1.
                tierBudget = tierBudget >= 6000
                        ? Math.min(PRIMARY_MAX_MS, tierBudget - FALLBACK_RESERVE_MS)
                        : Math.max(1, tierBudget / 2);
            }
            if (tierBudget > 0) {
                result.addAll(measureTier(tier, eligible, probe, domainWorker,
                        directWorker, independentWorker, tierBudget, exhaustive));
            }
            // A healthy primary result skips the fallback tier; in exhaustive mode both tiers run.
            if (!exhaustive && result.stream().anyMatch(m -> m.healthy)) break;
        }
        return result;
    }

    private static <T extends Measurement> List<T> measureTier(List<NetworkDirectory.Node> nodes,
            Predicate<NetworkDirectory.Node> eligible,
            Function<NetworkDirectory.Node, T> probe,
            ExecutorService domainWorker,
            ExecutorService directWorker,
            ExecutorService independentWorker,
            int budgetMs, boolean exhaustive) {
        List<T> result = new ArrayList<>();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMs);
        boolean directEligible = nodes.stream()
                .anyMatch(n -> n.direct() && (exhaustive || eligible.test(n)));
        for (boolean directTier : new boolean[]{false, true}) {
            // The domain phase gets at most half the tier budget when a direct node follows, e.g.
            // 2500 ms gives 1250 ms; the direct phase then runs to the tier deadline.
            long phaseDeadline = !directTier && directEligible
                    ? Math.min(deadline, System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(budgetMs / 2))
                    : deadline;
            // All probes of a phase complete into one shared queue, so results are taken in finish
            // order regardless of submit order.
            BlockingQueue<Future<T>> completed = new LinkedBlockingQueue<>();
            List<Future<T>> futures = new ArrayList<>();
            for (NetworkDirectory.Node node : nodes) {
                if (node.direct() != directTier || !exhaustive && !eligible.test(node)) continue;
                // Independent nodes go to their own worker in either phase; other nodes go to the
                // direct or domain worker by phase.
                ExecutorService worker = node.independent() ? independentWorker : directTier ? directWorker : domainWorker;
                futures.add(new ExecutorCompletionService<T>(worker, completed)
                        .submit(() -> probe.apply(node)));
            }
            try {
                for (int index = 0; index < futures.size(); index++) {
                    long remaining = phaseDeadline - System.nanoTime();
                    // A zero or negative remaining time still polls without blocking, picking up
                    // any result already finished.
                    Future<T> finished = completed.poll(Math.max(0, remaining), TimeUnit.NANOSECONDS);
                    // A timeout ends the phase, and the loop bound stops it from waiting for more
                    // results than were submitted.
                    if (finished == null) break;
                    try {
                        T measurement = finished.get();
                        if (measurement != null) result.add(measurement);
                    } catch (ExecutionException ignored) {
                        // a failed probe yields no measurement
                    }
                }
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored for the caller, and the results gathered so far
                // are returned at once.
                Thread.currentThread().interrupt();
                return result;
            } finally {
                // Probes that missed the deadline are cancelled with interruption; cancelling a
                // finished one has no effect.
                for (Future<T> future : futures) future.cancel(true);
            }
            if (!exhaustive && result.stream().anyMatch(m -> m.healthy)) break;
        }
        return result;
    }
}
