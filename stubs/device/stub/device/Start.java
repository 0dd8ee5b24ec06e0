package stub.device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stub.server.BackendServer;

/**
 * The start command's main: starts the backend stand-in on 127.0.0.1 (or, when -Dwk.api.url names one that runs,
 * asks it at /admin/device-settings), points every setting of the app at it (API, IM, short drama, media CDN, RTC,
 * the network pool's fixed addresses; a setting given with -D stays), trusts its TLS listener, then boots the app on
 * the device stand-in.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new LinkedHashMap<>();
        String api = System.getProperty("wk.api.url");
        if (api == null) {
            // The server's threads are its own: a failure there is the server's, not a crash of the app.
            ThreadGroup serverThreads = new ThreadGroup("backend-stand-in") {
                @Override
                public void uncaughtException(Thread thread, Throwable error) {
                    error.printStackTrace();
                }
            };
            BackendServer[] server = new BackendServer[1];
            Exception[] failure = new Exception[1];
            Thread starter = new Thread(serverThreads, () -> {
                try {
                    server[0] = BackendServer.start(0);
                    settings.putAll(server[0].deviceSettings());
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            starter.start();
            starter.join();
            if (failure[0] != null) throw failure[0];
        } else {
            try (InputStream in = URI.create(api).resolve("/admin/device-settings").toURL().openStream()) {
                JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                answer.keySet().forEach(key -> settings.put(key, answer.get(key).getAsString()));
            }
        }
        String certificate = settings.remove("tls.certificate");
        settings.forEach((key, value) -> {
            if (System.getProperty(key) == null) System.setProperty(key, value);
        });
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("backend-stand-in", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate))));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // The JDK's TLS tables are set up now: once the app runs, Robolectric's Conscrypt provider comes first, and
        // the JDK cannot build them from it.
        tls.createSSLEngine();
        System.err.println("backend stand-in: " + settings);
        Device.main(args);
    }
}
