/*
 * Replaces Glide's loader from GlideUrl to InputStream with one that is registered for every
 * GlideUrl and creates a new Fetcher per load, bound to that address and to one spool directory
 * shared under the app cache. The Fetcher runs a blocking OkHttp call on Glide's worker thread and
 * hands Glide the stream from MediaCdnSpool. cleanup closes that stream after decoding, and cancel
 * may abort the call from another thread while loadData is still waiting.
 */
package com.chat.base.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;
import com.chat.base.net.MediaCdnSpool;
import com.chat.base.net.NetworkRouteInterceptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Glide's network images (named by the manifest): each address is fetched with its own headers
 * (GlideUtils gives API addresses the session's), routed through the network pool's nodes, and
 * the body is spooled by MediaCdnSpool, which accepts only a complete image of at most 256 MiB.
 */
public final class MediaCdnGlideModule implements GlideModule {
    /**
     * One static client serves every load, so all image fetches share its connection pool and each
     * request passes through NetworkRouteInterceptor.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(new NetworkRouteInterceptor())
            .build();

    /**
     * Nothing is changed here, so Glide's default cache sizes and decode settings stand.
     */
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // The spool directory lives under the cache dir, so the system may clear it; every fetcher
        // hands this same directory to MediaCdnSpool.
        File spool = new File(context.getCacheDir(), "media-cdn");
        // replace drops Glide's built-in loaders for this pair, so no network image bypasses this
        // fetcher.
        registry.replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl url, int width, int height, @NonNull Options options) {
                        // The GlideUrl is also the source key that Glide's caches use for this
                        // load.
                        return new LoadData<>(url, new Fetcher(url, spool));
                    }

                    @Override
                    public boolean handles(@NonNull GlideUrl url) {
                        // Accepting every GlideUrl means no other loader is ever tried for one.
                        return true;
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }

    private static final class Fetcher implements DataFetcher<InputStream> {
        private final GlideUrl url;
        private final File spool;
        /**
         * cancel runs on a different thread from loadData, and volatile makes the call assigned
         * there visible to it.
         */
        private volatile Call call;
        /**
         * Kept so that cleanup can close it once Glide has finished decoding.
         */
        private InputStream stream;

        Fetcher(GlideUrl url, File spool) {
            this.url = url;
            this.spool = spool;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            // The headers come from the GlideUrl, which is how the token and uid that
            // GlideUtils.model attaches to API addresses reach the server.
            Request.Builder request = new Request.Builder().url(url.toStringUrl());
            for (Map.Entry<String, String> header : url.getHeaders().entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            call = CLIENT.newCall(request.build());
            // try-with-resources closes the response when this block ends, so the stream passed to
            // Glide must come from the spool and must not rely on the body staying open.
            try (Response response = call.execute()) {
                // A non-2xx status becomes an IOException and goes to onLoadFailed, so Glide shows
                // the request's error drawable.
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                stream = MediaCdnSpool.completeImage(response.body(), spool);
                callback.onDataReady(stream);
            } catch (IOException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            // A failure while closing is ignored, since Glide has already received or abandoned
            // the data.
            try {
                if (stream != null) stream.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void cancel() {
            // Reading the field once means the null check and the cancel act on the same call.
            Call current = call;
            if (current != null) current.cancel();
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // REMOTE tells Glide the bytes came from the network, which its disk-cache strategy
            // takes into account.
            return DataSource.REMOTE;
        }
    }
}
