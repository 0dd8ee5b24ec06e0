/*
 * Runs a loopback HTTP CONNECT proxy and points WebView at it through the androidx proxy override.
 * Accepted CONNECTs to port 443 for allowed hosts are piped to the IP of the current route
 * candidate rather than to the address DNS would give. prepare sets the route, reopens the
 * listener only when the candidate key changes, installs the override and then calls ready; clear
 * removes the override. The volatile statics route and installed are shared between those
 * synchronized calls and the tunnel threads. Each connection reads route afresh, so a new
 * candidate with the same key takes effect without restarting the listener.
 */
package com.chat.base.net;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** 把浏览器主请求接到实测通过的优选 IP；只通道 443 端口的 CONNECT */
public final class CFWebViewTunnel {
    /**
     * Read without the lock by tunnel threads, hence volatile.
     */
    private static volatile CFCandidatePool.Candidate route;
    private static volatile boolean installed;
    private static ServerSocket listener;
    /**
     * With no queue, up to 32 threads, and AbortPolicy, work is rejected once every thread is
     * busy. Each tunnel holds two threads (one per direction), so roughly 16 tunnels fit at once.
     */
    private static final ExecutorService IO = new ThreadPoolExecutor(
            0,
            32,
            30L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            r -> {
                Thread thread = new Thread(r, "cf-web-tunnel");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );
    public static boolean supported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
                && WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS)
                && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
    }
    /**
     * A route counts as active only after the override is confirmed installed and while the
     * candidate has not expired.
     */
    public static CFCandidatePool.Candidate active() {
        CFCandidatePool.Candidate value = route;
        return installed && value != null && value.expires > System.currentTimeMillis() ? value : null;
    }
    /**
     * ready runs right away when the route is cleared, the features are missing or setup throws;
     * otherwise it runs from the override's completion callback.
     */
    public static synchronized void prepare(CFCandidatePool.Candidate value, Runnable ready) {
        CFCandidatePool.Candidate previous = route;
        route = value;
        if (value == null || !supported()) {
            ready.run();
            return;
        }
        try {
            // The same key reuses the open listener and its port; only the route field changes.
            if (listener == null || previous == null || !previous.key().equals(value.key())) {
                // Closing the old socket makes its accept thread's accept() throw, which ends that
                // thread.
                if (listener != null) listener.close();
                // Port 0 lets the OS pick a free port; the listener is bound to loopback only,
                // with a backlog of 16.
                listener = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
                // Captured so each accept thread watches only its own socket, not whatever
                // listener later points to.
                ServerSocket current = listener;
                Thread accept = new Thread(() -> {
                    while (!current.isClosed()) {
                        try {
                            Socket socket = current.accept();
                            try {
                                IO.execute(() -> tunnel(socket));
                            } catch (RejectedExecutionException pool) {
                                socket.close();
                            }
                        } catch (IOException ignored) {
                            return;
                        }
                    }
                }, "cf-web-accept");
                accept.setDaemon(true);
                accept.start();
            }
            ProxyConfig.Builder config = new ProxyConfig.Builder()
                    .addProxyRule("http://127.0.0.1:" + listener.getLocalPort())
                    .setReverseBypassEnabled(true);
            // With reverse bypass only these hosts go through the proxy: the ones tunnel() accepts
            // for this route, the candidate's own host and delta-node.example.
            String[] bypass = {value.host, "delta-node.example"};
            for (String domain : bypass) config.addBypassRule(domain);
            // installed is set before ready runs, so active() already sees the route inside the
            // callback.
            ProxyController.getInstance().setProxyOverride(config.build(), Runnable::run, () -> {
                installed = true;
                ready.run();
            });
        } catch (Exception ignored) {
            // Any socket or override failure drops the route, so active() and tunnel() both report
            // no route.
            route = null;
            ready.run();
        }
    }
    public static synchronized void clear(Runnable done) {
        route = null;
        // With no override installed, or no support for one, there is nothing to remove and done
        // runs at once.
        if (!installed || !supported()) {
            done.run();
            return;
        }
        ProxyController.getInstance().clearProxyOverride(Runnable::run, () -> {
            installed = false;
            done.run();
        });
    }
    private static void tunnel(Socket local) {
        Socket remote = null;
        try {
            // The 10 s limit bounds a client that never finishes its request header.
            local.setSoTimeout(10_000);
            InputStream input = local.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads one byte at a time and stops exactly at the blank line, so no tunneled bytes
            // are consumed; the header is capped at 8192 bytes.
            while (head.size() < 8192) {
                int one = input.read();
                if (one < 0) break;
                head.write(one);
                byte[] data = head.toByteArray();
                if (data.length >= 4
                        && data[data.length - 4] == '\r'
                        && data[data.length - 3] == '\n'
                        && data[data.length - 2] == '\r'
                        && data[data.length - 1] == '\n') break;
            }
            // Only the request line is parsed, e.g. "CONNECT host-d1.example:443 HTTP/1.1" gives
            // three parts.
            String line = new String(head.toByteArray(), StandardCharsets.US_ASCII).split("\\r\\n", 2)[0];
            String[] parts = line.split(" ");
            if (parts.length != 3 || !parts[0].equals("CONNECT")) {
                throw new IOException("CONNECT required");
            }
            int colon = parts[1].lastIndexOf(':');
            // Port is the text after the last colon; colon < 1 rejects an empty host, so
            // "host-d1.example:443" yields host "host-d1.example".
            if (colon < 1 || !parts[1].substring(colon + 1).equals("443")) throw new IOException("port");
            String host = parts[1].substring(0, colon);
            if (!CFCandidatePool.allowedHost("dream", host)
                    && !host.equals("delta-node.example")) {
                throw new IOException("host");
            }
            // Route is read once so all checks and the connect use the same candidate.
            CFCandidatePool.Candidate value = route;
            // delta-node.example may ride any live route's IP; other hosts must match the
            // candidate's host.
            if (value == null
                    || (!value.host.equals(host) && !host.equals("delta-node.example"))
                    || value.expires <= System.currentTimeMillis()) {
                throw new IOException("no live route");
            }
            remote = new Socket();
            // The client's bytes pass through unchanged, so its TLS handshake still names the
            // requested host while traffic goes to the candidate IP.
            remote.connect(new InetSocketAddress(value.ip, 443), 2_500);
            remote.setSoTimeout(120_000);
            local.setSoTimeout(120_000);
            // 200 is sent only after the upstream connect succeeds; any earlier failure closes the
            // local socket with no reply.
            local.getOutputStream().write(
                    "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            local.getOutputStream().flush();
            InputStream remoteInput = remote.getInputStream();
            OutputStream remoteOutput = remote.getOutputStream();
            Socket accepted = remote;
            // Client-to-server copy runs on a second pool thread; on EOF it half-closes the remote
            // so the server sees the end while its reply keeps flowing.
            Future<?> forward = IO.submit(() -> {
                try {
                    copy(input, remoteOutput);
                    accepted.shutdownOutput();
                } catch (Exception ignored) {
                    try {
                        accepted.close();
                    } catch (Exception ignoredAgain) {
                    }
                }
            });
            try {
                // When this server-to-client copy ends, the forward task is cancelled and finally
                // closes both sockets, which also unblocks its read.
                copy(remoteInput, local.getOutputStream());
            } finally {
                forward.cancel(true);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (remote != null) remote.close();
            } catch (Exception ignored) {
            }
            try {
                local.close();
            } catch (Exception ignored) {
            }
        }
    }
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] data = new byte[16_384];
        int count;
        while ((count = input.read(data)) != -1) {
            output.write(data, 0, count);
            // Each chunk is flushed immediately so small interactive TLS records are not held
            // back.
            output.flush();
        }
    }
}
