/*
 * Serves the files map over HTTPS, answering a stored path with 200 and its bytes and any other
 * path with 404 and "not found".
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server: HTTPS on 127.0.0.1:443 with the certificate in
 * stubs/update-server.p12 (CN updates.example), serving whatever paths it is given. The run points
 * updates.example at 127.0.0.1 (stubs/hosts) and trusts stubs/update-trust.p12.
 */
public final class UpdateServer {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public UpdateServer(String keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keyStore)) {
            store.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 8);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) body = "not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(files.containsKey(exchange.getRequestURI().getPath()) ? 200 : 404, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
