package vn.com.velvaro.pwa.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the ERP's update server (https://erp.example, port 443). It holds at most one
 * release per app key, as its publisher uploads it, and serves the release manifest and the APK.
 * It listens on 127.0.0.1:443; the build's surefire settings point erp.example at this machine
 * (jdk.net.hosts.file) and trust its certificate (javax.net.ssl.trustStore), which the build makes
 * with keytool into erp.example.keyStore.
 */
public final class ErpUpdateServer implements AutoCloseable {
    private static final class Release {
        final File apk;
        final long code;
        final String versionName;
        final int minAndroid;
        final String signer;
        final String notes;

        Release(File apk, long code, String versionName, int minAndroid, String signer,
                String notes) {
            this.apk = apk; this.code = code; this.versionName = versionName;
            this.minAndroid = minAndroid; this.signer = signer; this.notes = notes;
        }
    }

    private final Map<String, Release> releases = new HashMap<>();
    private final HttpsServer server;

    public ErpUpdateServer() throws Exception {
        char[] password = System.getProperty("erp.example.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("erp.example.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/mobile/", this::handle);
        server.start();
    }

    /** Uploads the release for an app key, replacing the one it held. */
    public synchronized void publish(String key, File apk, long code, String versionName,
            int minAndroid, String signerSha256, String notes) {
        releases.put(key, new Release(apk, code, versionName, minAndroid, signerSha256, notes));
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            // /mobile/<key>/android/<file>
            String[] path = exchange.getRequestURI().getPath().split("/");
            boolean android = path.length == 5 && "android".equals(path[3]);
            Release release;
            synchronized (this) {
                release = android ? releases.get(path[2]) : null;
            }
            if (android && "app-version.json".equals(path[4])) {
                send(exchange, 200, manifest(path[2], release).toString()
                        .getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (release != null && "download".equals(path[4])
                    && ("version_code=" + release.code).equals(exchange.getRequestURI().getQuery())) {
                send(exchange, 200, Files.readAllBytes(release.apk.toPath()),
                        "application/vnd.android.package-archive");
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static JSONObject manifest(String key, Release release) throws Exception {
        JSONObject manifest = new JSONObject().put("ok", true).put("available", release != null);
        if (release == null) return manifest;
        byte[] apk = Files.readAllBytes(release.apk.toPath());
        StringBuilder digest = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk))
            digest.append(String.format("%02x", value & 0xff));
        return manifest.put("package_name", "vn.com.velvaro.pwa." + key)
                .put("version_name", release.versionName).put("version_code", release.code)
                .put("size_bytes", (long) apk.length).put("min_android", release.minAndroid)
                .put("sha256", digest.toString()).put("signer_sha256", release.signer)
                .put("apk_url", "https://erp.example/mobile/" + key
                        + "/android/download?version_code=" + release.code)
                .put("notes", release.notes);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type)
            throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override public void close() {
        server.stop(0);
    }
}
