/*
 * Serves WeChat's OAuth paths and the payment paths from one local HTTPS server on port 443. The
 * server started by an earlier class loader is kept in a system property, and it is stopped first
 * so the new server can bind the same port.
 */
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

    /**
     * Starts the server once per class loader; later calls do nothing. Robolectric gives each test
     * configuration its own class loader, so a server that another one started is stopped first, and
     * the handlers (and their state) of the caller's class loader are the ones served.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            Object earlier = System.getProperties().get(LocalServices.class.getName());
            if (earlier instanceof HttpsServer) {
                ((HttpsServer) earlier).stop(0);
            }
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
            System.getProperties().put(LocalServices.class.getName(), server);
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("local services failed to start", e);
        }
    }
}
