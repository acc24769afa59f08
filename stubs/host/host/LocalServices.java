package host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the services that can't be had here: one HTTPS server per JVM on 127.0.0.1:443.
 * The hosts file (stubs/hosts, set by -Djdk.net.hosts.file) points api.weixin.qq.com and
 * purchase.example at this machine, so the app reaches it through its own URLs. The key store is
 * made by the build (keytool) and trusted through javax.net.ssl.trustStore.
 */
public final class LocalServices {

    private static HttpsServer server;

    private LocalServices() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            char[] pass = "standin".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.jks"))) {
                keyStore.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/sns/", new WeChatApi());
            server.createContext("/", new PaymentServer());
            server.start();
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("local services failed to start", e);
        }
    }
}
