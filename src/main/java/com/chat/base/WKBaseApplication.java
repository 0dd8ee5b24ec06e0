package com.chat.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.chat.base.config.WKConfig;
import com.chat.base.config.WKConstants;
import com.chat.base.config.WKNetworkPool;
import com.chat.base.db.WKDBHelper;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.net.UndeliverableErrors;
import com.chat.base.utils.WindowInsetsActivityLifecycleCallbacks;
import com.lorvevan.wukongim.WKIM;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/**
 * The base module's hold on the app: the Application, its package and version, and the wiring
 * that only an Application can do, run once by init.
 */
public class WKBaseApplication {
    private static final String FILE_DIR = "wkIMFile";

    private static final class Holder {
        private static final WKBaseApplication INSTANCE = new WKBaseApplication();
    }

    public Application application;
    public String packageName;
    public String versionName = "";
    private WKDBHelper dbHelper;
    private boolean initialized;

    private WKBaseApplication() {
    }

    public static WKBaseApplication getInstance() {
        return Holder.INSTANCE;
    }

    public Context getContext() {
        return application;
    }

    /** The folder, below a storage root, where the app keeps the files it saves. */
    public String getFileDir() {
        return "/" + FILE_DIR;
    }

    public synchronized WKDBHelper getDbHelper() {
        if (dbHelper == null) dbHelper = new WKDBHelper(application);
        return dbHelper;
    }

    public synchronized void init(String packageName, Application application) {
        this.packageName = packageName;
        this.application = application;
        if (initialized) return;
        initialized = true;
        try {
            versionName = application.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Routing across the pool's nodes serves the production API; a base URL given by the
        // "wk.api.url" setting (a server on this machine) is called as it is.
        WKNetworkPool.get().initialize(application, System.getProperty("wk.api.url") == null);
        application.registerActivityLifecycleCallbacks(new WindowInsetsActivityLifecycleCallbacks());
        WKConstants.voiceDir = application.getFilesDir().getAbsolutePath() + "/voice/";
        WKConstants.chatDownloadFileDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + FILE_DIR + "/";
        // A request cancelled or interrupted after its observer left is no error; anything else
        // still reaches the thread's uncaught-exception handler as RxJava would send it.
        RxJavaPlugins.setErrorHandler(error -> {
            if (UndeliverableErrors.isCancelledTransport(error)) return;
            Thread thread = Thread.currentThread();
            Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
            if (handler != null) handler.uncaughtException(thread, error);
        });
        EndpointManager.getInstance().setMethod("wk_force_logout", object -> {
            forceLogout(object instanceof String ? (String) object : "");
            return null;
        });
    }

    /**
     * Ends the session the server refused, closes its IM connection and starts the app again from
     * its launcher, which sends a user without a token to the login screen. A token from an older
     * session changes nothing.
     */
    private void forceLogout(String token) {
        WKConfig config = WKConfig.getInstance();
        String current = config.getToken();
        if (TextUtils.isEmpty(current) || (!TextUtils.isEmpty(token) && !token.equals(current))) return;
        config.clearSession();
        WKIM.getInstance().getConnectionManager().disconnect();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            application.startActivity(intent);
        }
    }
}
