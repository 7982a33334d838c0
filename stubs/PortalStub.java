// Stand-in for the Lumina portal (https://portal.example/), which can't be had here: HTTPS on
// 127.0.0.1:443 with the self-signed certificate in stubs/portal.p12, serving the update API that
// AppUpdateManager asks and the APK of the one release that it was started with.
// Run from the project folder: java stubs/PortalStub.java VERSION VERSION_CODE APK_FILE NOTES
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {
    private static final char[] PASSWORD = "lumina".toCharArray();

    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1]), Path.of(args[2]), args[3]);
    }

    public static HttpsServer start(String version, int versionCode, Path apk, String notes) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/portal.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String apkPath = "/download/" + apk.getFileName();
        String json = "{\"status\":\"success\",\"data\":{\"version\":" + quote(version)
                + ",\"versionCode\":" + versionCode
                + ",\"downloadUrl\":" + quote("https://portal.example" + apkPath)
                + ",\"releaseNotes\":" + quote(notes) + "}}";
        server.createContext("/api/app_update.php", exchange -> send(exchange, json.getBytes(StandardCharsets.UTF_8)));
        server.createContext(apkPath, exchange -> send(exchange, Files.readAllBytes(apk)));
        server.start();
        return server;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
