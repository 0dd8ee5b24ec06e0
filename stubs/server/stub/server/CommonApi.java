package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The backend stand-in's common endpoints: the launch configuration that MainActivity fetches and the app
 * configuration (WKAPPConfig: the smart-net tab and its modules, short drama, call stability). Both are held in
 * memory and given by POST /admin/launch-config and POST /admin/appconfig. The launch image is
 * off until given; the app configuration starts with the smart-net tab on and its modules' links on this server's
 * HTTPS listener ({@link WebApi#httpsOrigin()}), which is also the one node of the dream H5 manifest
 * (common/dream-h5-nodes), answering its probe (/node-probe.json).
 */
public final class CommonApi {
    private static final String[] MODULES = {"dream_factory", "star_chain", "drama", "zhixuan", "live",
            "business_alliance", "international"};
    private volatile JsonObject launchConfig = new JsonObject();
    /** Null until first read or given. */
    private volatile JsonObject appConfig;

    CommonApi(BackendServer server) {
        launchConfig.addProperty("enabled", 0);
        server.route("GET", "/v1/common/launch-config", call -> launchConfig);
        server.route("POST", "/admin/launch-config", call -> launchConfig = call.json());
        server.route("GET", "/v1/common/appconfig", call -> {
            if (appConfig == null) {
                JsonObject config = new JsonObject(), links = new JsonObject();
                config.addProperty("zhiwang_tab_on", 1);
                for (String key : MODULES) links.addProperty(key, server.web.httpsOrigin() + "/web/zhiwang/" + key);
                config.add("zhiwang_links", links);
                appConfig = config;
            }
            return appConfig;
        });
        server.route("POST", "/admin/appconfig", call -> appConfig = call.json());
        server.route("GET", "/v1/common/dream-h5-nodes", call -> {
            String origin = server.web.httpsOrigin();
            JsonObject node = new JsonObject(), manifest = new JsonObject();
            node.addProperty("id", 1);
            node.addProperty("url", origin);
            node.addProperty("probeUrl", origin + "/node-probe.json");
            JsonArray nodes = new JsonArray();
            nodes.add(node);
            manifest.addProperty("entryMode", "fastest");
            manifest.addProperty("cfCandidatePoolEnabled", false);
            manifest.addProperty("version", "1");
            manifest.add("nodes", nodes);
            return manifest;
        });
        server.route("GET", "/node-probe.json", call -> Map.of("app", "dream-h5"));
    }
}
