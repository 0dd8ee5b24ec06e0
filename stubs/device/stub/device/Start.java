package stub.device;

import stub.server.BackendServer;

/**
 * The start command's main: starts the backend stand-in on 127.0.0.1 (unless -Dwk.api.url and -Dwk.im.addr name a
 * running one), points the app at it, then boots the app on the device stand-in.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        if (System.getProperty("wk.api.url") == null) {
            BackendServer server = BackendServer.start(0);
            System.setProperty("wk.api.url", server.apiUrl());
            System.setProperty("wk.im.addr", server.imAddress());
        }
        // The fixed addresses that the network code names (route pool, CF seeds) point at this machine.
        for (String setting : new String[]{"wk.direct.ip", "wk.cf.seeds"}) {
            if (System.getProperty(setting) == null) System.setProperty(setting, "127.0.0.1");
        }
        Device.main(args);
    }
}
