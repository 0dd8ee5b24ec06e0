/*
 * Sends requests whose URL the network pool manages to the pool's nodes, rewriting scheme, host
 * and port while keeping the path and query. Each attempt asks the pool for a node given the keys
 * already tried, and builds a per-node client whose listener records when header writing begins. A
 * shared scheduler cancels the node call if the outer call is cancelled or the captured token or
 * uid changes. checkSession applies the same test, plus the logout check, between steps. A
 * returned body is wrapped so polling and pool tracking end only when it is fully read, fails or
 * is closed.
 */
package com.chat.base.net;

import com.chat.base.config.NetworkDirectory;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKNetworkPool;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Routes managed requests through the network pool's nodes, switching to another node on
 * failure or on a transient gateway response when the request may be replayed.
 */
public final class NetworkRouteInterceptor implements Interceptor {

    /**
     * A single thread shared by every attempt of every request. Each attempt's polling task is
     * cancelled in the finally block or by the wrapped body's finish.
     */
    private static final ScheduledExecutorService CANCELLATION =
            Executors.newSingleThreadScheduledExecutor();

    @Override
    public Response intercept(Chain chain) throws IOException {
        WKNetworkPool pool = WKNetworkPool.get();
        Request original = chain.request();
        if (!pool.manages(original.url())) {
            return chain.proceed(original);
        }
        // Captured once, so any later change of user or token aborts the request instead of
        // finishing it under another session.
        String capturedToken = WKConfig.getInstance().getToken();
        String capturedUid = WKConfig.getInstance().getUid();
        Set<String> tried = new HashSet<>();
        // Attempts run from 0 to maxSwitches inclusive, so a maxSwitches of 2 allows up to three
        // attempts.
        int maxSwitches = pool.directory().maxSwitches;
        for (int attempt = 0; attempt <= maxSwitches; attempt++) {
            checkSession(chain, capturedToken, capturedUid);
            // The flag is true only on attempt 1. tried holds the keys of nodes used by earlier
            // attempts.
            NetworkDirectory.Node node = pool.select(attempt == 1, tried);
            checkSession(chain, capturedToken, capturedUid);
            tried.add(node.key());
            HttpUrl replicaUrl = HttpUrl.get(node.origin);
            // Host is removed so OkHttp derives it from the rewritten URL rather than sending the
            // original host.
            Request request = original.newBuilder()
                    .removeHeader("Host")
                    .url(original.url().newBuilder()
                            .scheme(replicaUrl.scheme())
                            .host(replicaUrl.host())
                            .port(replicaUrl.port())
                            .build())
                    .build();
            // A non-GET/HEAD request that fails after this flag is set is not replayed, because
            // the node may already have received it.
            AtomicBoolean headerWriteStarted = new AtomicBoolean();
            Call call = pool.client(node).newBuilder()
                    .eventListener(new EventListener() {
                        @Override
                        public void requestHeadersStart(Call call) {
                            headerWriteStarted.set(true);
                        }
                    })
                    .build()
                    .newCall(request);
            // Untracked either in the finally block or by the wrapped body's finish, depending on
            // whether the response reached the caller.
            pool.track(call);
            boolean handedOff = false;
            // Cancels the node call once the outer call is cancelled or the session changes.
            ScheduledFuture<?> cancellation = CANCELLATION.scheduleAtFixedRate(() -> {
                if (chain.call().isCanceled() || !Objects.equals(capturedToken, WKConfig.getInstance().getToken())
                        || !Objects.equals(capturedUid, WKConfig.getInstance().getUid())) {
                    call.cancel();
                }
            }, 0, 100, TimeUnit.MILLISECONDS);
            try {
                Response response = call.execute();
                try {
                    // Re-checked because the session may change while execute blocks. The response
                    // is closed before rethrowing so its connection is released.
                    checkSession(chain, capturedToken, capturedUid);
                } catch (IOException sessionChanged) {
                    response.close();
                    throw sessionChanged;
                }
                // Only GET and HEAD gateway errors move to another node. On the last attempt the
                // 5xx response is returned to the caller.
                if ((response.code() == 502 || response.code() == 503 || response.code() == 504)
                        && safeMethod(request.method()) && attempt < maxSwitches) {
                    response.close();
                    continue;
                }
                ResponseBody body = response.body();
                // With no body there is nothing to stream, so the finally block cleans up at once.
                if (body == null) {
                    return response;
                }
                BufferedSource source = body.source();
                BufferedSource tracked = Okio.buffer(new ForwardingSource(source) {
                    // done makes finish run once, although end of stream, a read failure and close
                    // can each call it.
                    private boolean done;

                    private void finish() {
                        if (!done) {
                            done = true;
                            cancellation.cancel(false);
                            pool.untrack(call);
                        }
                    }

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        try {
                            long read = super.read(sink, byteCount);
                            if (read == -1) {
                                finish();
                            }
                            return read;
                        } catch (IOException failure) {
                            finish();
                            throw failure;
                        }
                    }

                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            finish();
                        }
                    }
                });
                // From here the finally block skips cleanup and finish takes it over. The caller
                // must therefore read the body to the end or close it.
                handedOff = true;
                return response.newBuilder().body(new ResponseBody() {
                    @Override
                    public MediaType contentType() {
                        return body.contentType();
                    }

                    @Override
                    public long contentLength() {
                        return body.contentLength();
                    }

                    @Override
                    public BufferedSource source() {
                        return tracked;
                    }
                }).build();
            } catch (IOException failure) {
                // A session change turns a transport failure into the cancellation error instead
                // of a retry.
                checkSession(chain, capturedToken, capturedUid);
                pool.failedIfUnhealthy(node);
                // For example, a POST that failed before headers started is retried on another
                // node, while one that failed after is not. A GET is retried unless this is the
                // last attempt.
                if (attempt == maxSwitches || !canReplay(original.method(), headerWriteStarted.get())) {
                    throw new IOException("连接暂时不可用，请重新检测线路后重试");
                }
            } finally {
                if (!handedOff) {
                    cancellation.cancel(false);
                    pool.untrack(call);
                }
            }
        }
        // Reached only when maxSwitches is negative, since every final attempt returns or throws
        // inside the loop.
        throw new IOException("暂时没有可用线路，请重新检测");
    }

    /** Whether a failed request may be sent again to another node. */
    public static boolean canReplay(String method, boolean headerWriteStarted) {
        // For example, ("POST", false) gives true, ("POST", true) gives false, and ("GET", true)
        // gives true.
        return safeMethod(method) || !headerWriteStarted;
    }

    private static boolean safeMethod(String method) {
        return "GET".equals(method) || "HEAD".equals(method);
    }

    /**
     * Throws if the outer call is cancelled, if a logout is in progress and the route is not a
     * prelogin route, or if the token or uid differs from the captured value. Objects.equals lets
     * a null captured value match a null current one.
     */
    private static void checkSession(Chain chain, String capturedToken, String capturedUid)
            throws IOException {
        String path = chain.request().url().encodedPath();
        boolean prelogin = PreloginRoutePolicy.allows(chain.request().method(), path);
        if (chain.call().isCanceled() || (!prelogin && WKConfig.getInstance().isLoggingOut()) || !Objects.equals(capturedToken, WKConfig.getInstance().getToken())
                || !Objects.equals(capturedUid, WKConfig.getInstance().getUid())) {
            throw new IOException("请求已取消");
        }
    }
}
