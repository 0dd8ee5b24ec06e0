/*
 * Holds one process-wide RuntimeState that says whether the Aliyun license is usable, and builds
 * player bridges that report it. initialize reads the license key and file from the manifest
 * metadata once. If both are present, it starts asynchronous verification: configLicense, then
 * checkLicense, whose callbacks advance the state only if their generation is still current.
 * retryInitialization restarts a finished, failed verification at most once per second.
 * createBridge wires a player control factory, a media prefetcher and the caller's event sink into
 * a ShortDramaPlayerBridge.
 */
package com.chat.base.player;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.aliyun.common.AlivcLicense;
import com.aliyun.player.AliPlayerFactory;

import java.io.IOException;
import java.io.InputStream;

/** Process-wide Aliyun setup. */
public final class AliyunPlayerRuntime {
    private static final boolean LAYOUT_PROTOCOL_VERIFIED = true;
    private static final String LICENSE_KEY_META = "com.aliyun.alivc_license.licensekey";
    private static final String LICENSE_FILE_META = "com.aliyun.alivc_license.licensefile";
    /**
     * Created once by initialize under the class lock and never reset.
     */
    private static RuntimeState processState;

    private AliyunPlayerRuntime() { }

    static boolean isLayoutProtocolVerified() {
        // Card positions are reported as the child's true bounds; window
        // ownership is supplied separately.
        return LAYOUT_PROTOCOL_VERIFIED;
    }

    public static ShortDramaPlayerBridge createBridge(Context context,
                                                      String hostVersion,
                                                      ViewGroup surfaceHost,
                                                      AliyunPlayerAdapter.BackendEventSink eventSink) {
        ShortDramaPlayerBridge.RuntimeStatus runtime = initialize(context);
        AliyunMediaPrefetcher prefetcher = new AliyunMediaPrefetcher();
        // The single-element array lets the event lambda reach a bridge that is assigned only
        // after the backend exists; the null check covers events that arrive before that.
        ShortDramaPlayerBridge[] reference = new ShortDramaPlayerBridge[1];
        Handler main = new Handler(Looper.getMainLooper());
        AliyunPlayerAdapter.BackendFactory backend = AliyunPlayerAdapter.realBackendFactory(
                new AliyunPlayerControlFactory(context, surfaceHost), event -> {
                    // Buffering on the audio-owning player stops any running
                    // prefetch so it does not compete for bandwidth.
                    if ("bufferingStart".equals(event.name)) {
                        main.post(() -> {
                            if (reference[0] != null && reference[0].ownsAudio(event.token)) {
                                prefetcher.cancel();
                            }
                        });
                    }
                    // Every event, buffering included, is still forwarded to the caller's sink on
                    // the thread it arrived on.
                    eventSink.onEvent(event);
                });
        reference[0] = ShortDramaPlayerBridge.sdkBackend(hostVersion,
                AliPlayerFactory.getSdkVersion(), runtime,
                isLayoutProtocolVerified(), backend).withMediaPrefetcher(prefetcher);
        return reference[0];
    }

    /**
     * synchronized so concurrent callers share one state and start verification only once.
     */
    public static synchronized ShortDramaPlayerBridge.RuntimeStatus initialize(Context context) {
        if (processState != null) {
            return processState;
        }
        LicenseConfig config = readLicenseConfiguration(context);
        // Without a configuration the reason stays LICENSE_NOT_CONFIGURED, and retryable never
        // allows a retry.
        processState = new RuntimeState(config != null);
        if (config != null) {
            startLicense(context, config, processState);
        }
        return processState;
    }

    public static synchronized ShortDramaPlayerBridge.RuntimeStatus retryInitialization(Context c) {
        ShortDramaPlayerBridge.RuntimeStatus runtime = initialize(c);
        long now = SystemClock.elapsedRealtime();
        // The cast holds because initialize only ever returns a RuntimeState.
        if (!((RuntimeState) runtime).retryable(now)) {
            return runtime;
        }
        LicenseConfig config = readLicenseConfiguration(c);
        if (config != null) {
            startLicense(c, config, (RuntimeState) runtime);
        }
        return runtime;
    }

    private static void startLicense(Context context, LicenseConfig config, RuntimeState state) {
        long generation = state.begin(SystemClock.elapsedRealtime());
        try {
            verifyLicense(context.getApplicationContext(), config, state, generation);
        } catch (Throwable failure) {
            // A synchronous SDK fault must not leave the runtime
            // permanently stuck in NOT_INITIALIZED.
            state.complete(generation, false);
        }
    }

    private static void verifyLicense(Context context, LicenseConfig config, RuntimeState state,
                                      long generation) {
        AlivcLicense.configLicense(context, config.key, config.file,
                new AlivcLicense.LicenseCallback() {
                    @Override
                    public void onConfigResult(boolean configured, String message) {
                        // False means the callback is stale or configuration failed, and a failure
                        // has already completed the state; only a current success goes on to
                        // checkLicense.
                        if (!state.configured(generation, configured) || !configured) {
                            return;
                        }
                        AlivcLicense.checkLicense(new AlivcLicense.LicenseCallback() {
                            @Override
                            public void onCheckResult(boolean valid, String checkMessage) {
                                state.complete(generation, valid);
                            }
                        });
                    }
                });
    }

    private static LicenseConfig readLicenseConfiguration(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String key = meta == null ? null : meta.getString(LICENSE_KEY_META);
            String file = meta == null ? null : meta.getString(LICENSE_FILE_META);
            if (isBlank(key) || isBlank(file)) {
                return null;
            }
            // The "assets/" prefix is stripped only to open the asset, for example "assets/x.crt"
            // opens "x.crt"; the unchanged string is what the SDK receives.
            String asset = file.startsWith("assets/") ? file.substring("assets/".length()) : file;
            // Opening the asset proves it is packaged; if it is missing, an IOException makes the
            // result null.
            try (InputStream license = context.getAssets().open(asset)) {
                // The license file must be packaged as a readable asset.
                if (license.available() < 0) {
                    return null;
                }
            }
            return new LicenseConfig(key, file);
        } catch (PackageManager.NameNotFoundException | IOException
                | RuntimeException invalid) {
            return null;
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static final class LicenseConfig {
        final String key;
        final String file;

        LicenseConfig(String key, String file) {
            this.key = key;
            this.file = file;
        }
    }

    private static final class RuntimeState implements ShortDramaPlayerBridge.RuntimeStatus {
        private final boolean configured;
        private volatile boolean ready;
        private volatile String reason;
        /**
         * Incremented by each begin; callbacks carry the value from their own attempt.
         */
        private long generation;
        private long lastStarted;
        // 0=finished/failed, 1=configLicense in flight, 2=checkLicense in flight.
        private int stage;

        RuntimeState(boolean configured) {
            this.configured = configured;
            this.reason = configured ? "NOT_INITIALIZED" : "LICENSE_NOT_CONFIGURED";
        }

        /**
         * Example: with generation 1 this returns 2, and later callbacks from attempt 1 fail the
         * generation check.
         */
        synchronized long begin(long now) {
            lastStarted = now;
            stage = 1;
            ready = false;
            reason = "NOT_INITIALIZED";
            return ++generation;
        }

        /**
         * Example: a failed attempt started at 10000 ms elapsed cannot retry at 10500 but can at
         * 11000; an attempt still in flight (stage 1 or 2) is never restarted.
         */
        synchronized boolean retryable(long now) {
            // Retry only after a finished, failed attempt, at most once per second.
            return configured && !ready && stage == 0 && now - lastStarted >= 1_000L;
        }

        /**
         * Only the current attempt in stage 1 is accepted; a failure finishes it as
         * LICENSE_INVALID.
         */
        synchronized boolean configured(long value, boolean success) {
            if (value != generation || stage != 1) {
                return false;
            }
            if (!success) {
                complete(value, false);
                return false;
            }
            stage = 2;
            return true;
        }

        /**
         * Stale or already finished attempts are ignored; a valid result sets the reason to NONE
         * and an invalid one to LICENSE_INVALID.
         */
        synchronized void complete(long value, boolean valid) {
            if (value != generation || stage == 0) {
                return;
            }
            stage = 0;
            ready = valid;
            reason = !valid ? "LICENSE_INVALID" : ready ? "NONE" : "UNSUPPORTED_HOST";
        }

        /**
         * ready and reason are volatile, so these getters read them without taking the lock.
         */
        @Override public boolean ready() { return ready; }
        @Override public String unavailableReason() { return reason; }
    }
}
