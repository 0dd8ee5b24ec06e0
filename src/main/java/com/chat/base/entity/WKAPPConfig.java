/*
 * Plain data holder for the served app configuration, with public fields that keep the server's
 * snake_case names and no logic.
 */
package com.chat.base.entity;

import java.util.List;
import java.util.Map;

/** The app configuration served by common/appconfig. */
public class WKAPPConfig {
    public int zhiwang_tab_on;
    public Map<String, String> zhiwang_links;
    public List<ZhiwangModuleConfig> zhiwang_modules;
    public Boolean shortdrama_enabled;
    public String shortdrama_url;
    public CallStabilityConfig call_stability;
}
