package stub.server;

import com.google.gson.JsonObject;

/**
 * The backend stand-in's common endpoints: the launch configuration that MainActivity fetches and the app
 * configuration (WKAPPConfig: the smart-net tab and its modules, short drama, call stability). Both are held in
 * memory and given by POST /admin/launch-config and POST /admin/appconfig (or the setters). The launch image is
 * off until given; the app configuration starts with the smart-net tab on and its modules' links on this server.
 */
public final class CommonApi {
    private static final String[] MODULES = {"dream_factory", "star_chain", "drama", "zhixuan", "live",
            "business_alliance", "international"};
    private volatile JsonObject launchConfig = new JsonObject();
    private volatile JsonObject appConfig = new JsonObject();

    CommonApi(BackendServer server) {
        launchConfig.addProperty("enabled", 0);
        appConfig.addProperty("zhiwang_tab_on", 1);
        JsonObject links = new JsonObject();
        for (String key : MODULES) links.addProperty(key, "http://127.0.0.1:" + server.port() + "/web/zhiwang/" + key);
        appConfig.add("zhiwang_links", links);
        server.route("GET", "/v1/common/launch-config", call -> launchConfig);
        server.route("POST", "/admin/launch-config", call -> launchConfig = call.json());
        server.route("GET", "/v1/common/appconfig", call -> appConfig);
        server.route("POST", "/admin/appconfig", call -> appConfig = call.json());
    }
}
