package stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A self-signed certificate for the backend stand-in's HTTPS listeners on 127.0.0.1, made at start with the JDK's
 * keytool and kept in a temporary PKCS12 file (password "stand-in") that a test can trust.
 */
final class Tls {
    static final String STORE_PASSWORD = "stand-in";
    final File file;
    final KeyStore store;
    final SSLContext server;

    /** dname e.g. "CN=127.0.0.1", san e.g. "SAN=ip:127.0.0.1". */
    Tls(String alias, String dname, String san) throws Exception {
        file = File.createTempFile("stand-in-" + alias, ".p12");
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", dname, "-ext", san,
                "-keystore", file.getAbsolutePath(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        server = SSLContext.getInstance("TLS");
        server.init(keys.getKeyManagers(), null, null);
    }
}
