package stub.server;

import com.google.gson.JsonObject;

/**
 * The backend stand-in's common endpoints: the launch configuration that MainActivity fetches. The configuration
 * is held in memory and given by POST /admin/launch-config (or {@link #setLaunchConfig}); until then the launch
 * image is off.
 */
public final class CommonApi {
    private volatile JsonObject launchConfig = new JsonObject();

    CommonApi(BackendServer server) {
        launchConfig.addProperty("enabled", 0);
        server.route("GET", "/v1/common/launch-config", call -> launchConfig);
        server.route("POST", "/admin/launch-config", call -> {
            setLaunchConfig(call.json());
            return launchConfig;
        });
    }

    public void setLaunchConfig(JsonObject config) {
        launchConfig = config;
    }
}
