/*
 * Stand-in for the vendor's web servers, which can't be had here (see README.md). One small HTTP
 * and HTTPS server on 127.0.0.1 that computes the pages the app asks for from its own data folder:
 * appcheck.txt, tutorial.txt, and soundbanks/ with a folder of GhostBox*.mp3 files per soundbank id
 * (or a ready soundbank<id>.zip). The JVM's hosts file points the app's host names here.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static HttpsServer https;
    private static HttpServer http;
    private static volatile File data;
    /**
     * The key the store signs purchases with; the vendor's server checks their signatures with it.
     */
    private static KeyPair storeKey;

    /**
     * Starts the server on ports 443 and 80, once; later calls only change its data folder. The
     * key store is the system property server.keystore (password changeit).
     */
    public static synchronized void start(File dataFolder) throws Exception {
        data = dataFolder;
        if (https != null)
            return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", StandInServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        File banks = new File(data, "soundbanks");
        byte[] body = null;
        if (path.equals("/verifysubscription.php")) {
            Map<String, String> posted = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean signed = posted.containsKey("signeddata") && posted.containsKey("signature")
                    && verify(posted.get("signeddata"), posted.get("signature"));
            body = text(signed ? "1" : "0");
        } else if (path.equals("/getevprecordertutorialvideolink.php")) {
            body = read(new File(data, "tutorial.txt"));
        } else if (path.equals("/websitecontroller/appcheck.php")) {
            body = read(new File(data, "appcheck.txt"));
        } else if (path.equals("/getlatestsoundbankforsg1.php")) {
            // empty when it holds no soundbank
            String latest = "";
            String[] names = banks.list();
            for (String name : names == null ? new String[0] : names) {
                String id = name.replaceAll("^soundbank|\\.zip$", "");
                if (id.matches("\\d+") && (latest.isEmpty() || Integer.parseInt(id) > Integer.parseInt(latest)))
                    latest = id;
            }
            body = text(latest);
        } else if (path.equals("/downloadsoundbank.php")) {
            String id = query.getOrDefault("soundbankid", "");
            boolean held = id.matches("\\d+") && (new File(banks, id).isDirectory() || new File(banks, "soundbank" + id + ".zip").isFile());
            body = text(held ? "soundbank" + id + ".zip" : "");
        } else if (path.matches("/soundbanks/soundbank\\d+\\.zip")) {
            File zip = new File(banks, path.substring("/soundbanks/".length()));
            File folder = new File(banks, zip.getName().replaceAll("\\D", ""));
            body = zip.isFile() ? read(zip) : folder.isDirectory() ? zip(folder) : null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static synchronized KeyPair storeKey() throws GeneralSecurityException {
        if (storeKey == null)
            storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        return storeKey;
    }

    /**
     * The store's signature of a purchase's JSON, for a test's store.
     */
    public static String sign(String json) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(storeKey().getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static boolean verify(String json, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(storeKey().getPublic());
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2)
                    fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] read(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File track : folder.listFiles((dir, name) -> name.startsWith("GhostBox") && name.endsWith(".mp3"))) {
                zip.putNextEntry(new ZipEntry(track.getName()));
                zip.write(Files.readAllBytes(track.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
