/*
 * Drives WKNetworkPool and CFCandidatePool against HTTPS nodes run by the shared BackendServer.
 * The first setUp in the JVM adds two nodes and points the JVM trust store at the server's PKCS12
 * store. Every setUp signs in, and the singleton pool is started once from a directory written
 * into the network_directory preferences. Tests map a route back to its server node by port, and
 * count hits on the launch-config path to tell which node served a call. A node's status or delay
 * is reset in finally, so later tests see healthy nodes.
 */
package com.chat.base.net;

import static com.elvirex.im.local.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.NetworkDirectory;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKNetworkPool;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.Response;
import stub.server.BackendServer;
import stub.server.NetApi;

/**
 * The route pool against the stand-in's HTTPS nodes (api.chat.example through the direct address,
 * which the tests point at 127.0.0.1): failover, session aborts, the stored directory, IM routes,
 * and the CF candidate pool.
 */
@RunWith(AppTestRunner.class)
public class RoutePoolTest {
    /**
     * Every call goes to this path, and served counts only hits on it, so other traffic to a node
     * leaves the counts alone.
     */
    private static final String PATH = "/v1/common/launch-config";
    /**
     * The first node added, kept static so the one-time setup runs once per JVM and the CF test
     * can point at its port.
     */
    private static NetApi.Node first;
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.shared();
        // Synchronized on the class, so the two nodes and the trust properties are set up only
        // once even if setUp runs concurrently.
        synchronized (RoutePoolTest.class) {
            if (first == null) {
                first = server.net.node();
                server.net.node();
                System.setProperty("javax.net.ssl.trustStore", server.net.trustStore());
                System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            }
        }
        app = RuntimeEnvironment.getApplication();
        WKBaseApplication.getInstance().init(app.getPackageName(), app);
        NetTestSupport.signIn();
        // The singleton is started only once; later tests reuse its state, including any route it
        // moved to earlier.
        if (!WKNetworkPool.get().enabled()) start(WKNetworkPool.get());
    }

    /** Points a pool at the stand-in through its own stored directory, then starts it. */
    private void start(WKNetworkPool pool) {
        // commit writes synchronously, so initialize reads the directory that was just stored.
        app.getSharedPreferences("network_directory", Context.MODE_PRIVATE).edit()
                .putString("directory", server.net.directory()).commit();
        pool.initialize(app, true);
    }

    private NetApi.Node node(NetworkDirectory.Node route) {
        // Matches by port alone; orElseThrow fails the test when no server node has that port.
        return server.net.nodes.stream().filter(n -> n.port == route.port).findFirst().orElseThrow();
    }

    private static long served(NetApi.Node node) {
        return node.served.stream().filter(PATH::equals).count();
    }

    private static Response call() throws IOException {
        // Uses the shared OkHttp client from OkHttpUtils, so the call takes whatever routing that
        // client carries.
        return OkHttpUtils.getInstance().getOkHttpClient()
                .newCall(new Request.Builder().url("https://api.chat.example" + PATH).build()).execute();
    }

    @Test
    public void managedCallMovesToNextNodeAfter503AndStays() throws Exception {
        WKNetworkPool pool = WKNetworkPool.get();
        // select(false, empty set) names the node the pool would use; forcing it to answer 503
        // makes the first call move on.
        NetApi.Node down = node(pool.select(false, Collections.emptySet()));
        down.status = 503;
        try {
            long before = served(down);
            try (Response response = call()) {
                assertEquals(200, response.code());
            }
            // After the 503, the current route names a different node, and the second call goes
            // straight there, so the down node is hit exactly once.
            NetApi.Node moved = node(pool.current());
            assertNotEquals(down, moved);
            long movedBefore = served(moved);
            try (Response response = call()) {
                assertEquals(200, response.code());
            }
            assertEquals(before + 1, served(down));
            assertEquals(movedBefore + 1, served(moved));
        } finally {
            down.status = 0;
        }
    }

    @Test
    public void tokenChangeAbortsSwitch() throws Exception {
        WKNetworkPool pool = WKNetworkPool.get();
        NetApi.Node slow = node(pool.select(false, Collections.emptySet()));
        slow.status = 503;
        // The 1500 ms delay keeps the failing call in flight when the token changes at 500 ms.
        slow.delayMs = 1500;
        // Total hits on all other nodes before the call; comparing this total afterwards shows no
        // other node was tried.
        long others = server.net.nodes.stream().filter(n -> n != slow).mapToLong(RoutePoolTest::served).sum();
        try {
            CompletableFuture<Response> result = CompletableFuture.supplyAsync(() -> {
                try {
                    return call();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            Thread.sleep(500);
            WKConfig.getInstance().setToken("another-session");
            try {
                result.get(10, TimeUnit.SECONDS).close();
                fail("the call went on after the token changed");
            } catch (java.util.concurrent.ExecutionException e) {
                // The cancellation arrives wrapped twice: an ExecutionException around the
                // RuntimeException from supplyAsync, around the IOException whose message is
                // checked.
                assertEquals("请求已取消", e.getCause().getCause().getMessage());
            }
            assertEquals(others, server.net.nodes.stream().filter(n -> n != slow).mapToLong(RoutePoolTest::served).sum());
        } finally {
            slow.status = 0;
            slow.delayMs = 0;
        }
    }

    @Test
    public void directorySurvivesRestart() throws Exception {
        // The private constructor, reached by reflection, gives pools separate from the singleton,
        // so a fresh instance acts as a restart.
        Constructor<WKNetworkPool> constructor = WKNetworkPool.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        WKNetworkPool running = constructor.newInstance();
        start(running);
        // A node added after start; select(true, …) is then called on the running pool.
        NetApi.Node added = server.net.node();
        running.select(true, Collections.emptySet());

        // The second instance is initialised without the preference write in start, so finding the
        // added node means the running pool stored its directory.
        WKNetworkPool restarted = constructor.newInstance();
        restarted.initialize(app, true);
        assertTrue(restarted.directory().api.stream().anyMatch(n -> n.port == added.port));
    }

    @Test
    public void imSelectionPicksReachableNode() throws Exception {
        AtomicReference<NetworkDirectory.Node> chosen = new AtomicReference<>();
        // selectIM answers through the callback on its own schedule, hence the await; the route
        // chosen must equal the server's IM address.
        WKNetworkPool.get().selectIM(WKConfig.getInstance().getUid(), "im.chat.example", 5100, chosen::set);
        await(() -> chosen.get() != null);
        assertEquals(server.imAddress(), chosen.get().host + ":" + chosen.get().port);
    }

    @Test
    public void signedPoolFromStandInIsRefusedAndFallbackUsed() throws Exception {
        // The wk.cf.port property points the candidate read at the first node, whose hit count on
        // the pool path is taken next.
        System.setProperty("wk.cf.port", String.valueOf(first.port));
        long asked = first.served.stream().filter("/v1/cf-candidates/dream"::equals).count();
        try {
            // validate must throw with the message signature for the pool the server serves.
            CFCandidatePool.validate(CFCandidatePool.read(CFCandidatePool.CONFIG_HOST, "127.0.0.1",
                    "/v1/cf-candidates/dream", 2400), "dream", System.currentTimeMillis());
            fail("a pool signed by another key was accepted");
        } catch (IOException e) {
            assertEquals("signature", e.getMessage());
        }
        CFCandidatePool pool = CFCandidatePool.get("dream");
        pool.initialize(app);
        pool.refreshAsync();
        // No valid pool is loaded, so fastest is null while the refresh runs.
        assertNull(pool.fastest());
        // At least three more requests for the pool show that refresh keeps retrying; afterwards
        // candidates stay empty and no signed pool is saved in the staging preferences.
        await(() -> first.served.stream().filter("/v1/cf-candidates/dream"::equals).count() >= asked + 3);
        assertTrue(pool.candidates().isEmpty());
        assertEquals("", app.getSharedPreferences("cf_candidates_staging_dream", Context.MODE_PRIVATE)
                .getString("signed_pool", ""));
    }
}
