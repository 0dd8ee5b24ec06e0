/*
 * Static rules for the short-drama web view: a standalone short drama uses normal caching while
 * any other page bypasses the cache, and only a user refresh or an error retry triggers a reload,
 * never a resume.
 */
package com.chat.base.act;

final class ShortDramaWebViewPolicy {

    private ShortDramaWebViewPolicy() {
    }

    static CachePolicy cachePolicy(boolean standaloneShortDrama) {
        return standaloneShortDrama
                ? CachePolicy.NORMAL : CachePolicy.NO_CACHE;
    }

    static boolean shouldReload(ReloadTrigger trigger) {
        return trigger == ReloadTrigger.USER_REFRESH
                || trigger == ReloadTrigger.ERROR_RETRY;
    }

    enum CachePolicy {
        NORMAL,
        NO_CACHE
    }

    enum ReloadTrigger {
        RESUME,
        USER_REFRESH,
        ERROR_RETRY
    }
}
