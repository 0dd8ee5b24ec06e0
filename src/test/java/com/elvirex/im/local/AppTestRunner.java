package com.elvirex.im.local;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stub.server.BackendServer;

/**
 * Robolectric with the backend stand-in: the server classes stay outside the sandbox, so that the tests and the
 * app share one server per JVM, and the app is pointed at it ("wk.api.url") before it starts.
 */
public class AppTestRunner extends RobolectricTestRunner {
    static {
        try {
            System.setProperty("wk.api.url", BackendServer.shared().apiUrl());
            System.setProperty("wk.im.addr", BackendServer.shared().imAddress());
            // The network pool's direct address and the CF seeds point at this machine, not at fixed outside IPs.
            System.setProperty("wk.direct.ip", "127.0.0.1");
            System.setProperty("wk.cf.seeds", "127.0.0.1");
            // The web pages (the report page) are served by the stand-in's TLS listener. The JDK's TLS tables are set
            // up now, as the start command does: inside the sandbox Robolectric's Conscrypt provider comes first.
            System.setProperty("wk.web.url", BackendServer.shared().web.httpsOrigin() + "/web/");
            BackendServer.shared().web.trust().createSSLEngine();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stub.server")
                .build();
    }
}
