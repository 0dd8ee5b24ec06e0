package stub.device;

import stub.server.BackendServer;

/**
 * The start command's main: starts the backend stand-in on 127.0.0.1 (unless -Dwk.api.url names a running one),
 * points the app at it, then boots the app on the device stand-in.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        if (System.getProperty("wk.api.url") == null) {
            System.setProperty("wk.api.url", BackendServer.start(0).apiUrl());
        }
        Device.main(args);
    }
}
