/*
 * Stand-in for the company server behind https://<signature>/API-FP08.php, which is not here.
 * A small HTTPS server on 127.0.0.1 (a port of its own) for the acts the app sends: it keeps what
 * it receives in memory and answers from it; what it cannot read gets an HTTP error status.
 * Its key is made at build time (pom.xml, test-tls; system property stub.tls.keystore) and the
 * test JVM trusts it through javax.net.ssl.trustStore: the app's client is left as it is.
 */
package server;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    /** What it holds: fingerprints (with its own fingerPrintID and image path), clockings, positions. */
    public final List<JsonObject> fingerprints = new CopyOnWriteArrayList<>();
    public final List<JsonObject> clockings = new CopyOnWriteArrayList<>();
    public final List<JsonObject> positions = new CopyOnWriteArrayList<>();
    /** Base64 images by the path given back as filepathImg / imgFingerPrint. */
    public final Map<String, String> images = new ConcurrentHashMap<>();
    private HttpsServer server;

    /** Starts a server and points the app's "signature" setting at it, as a user would in Settings. */
    public static ApiServer startFor(Context context) throws Exception {
        ApiServer api = new ApiServer();
        int port = api.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("signature", "127.0.0.1:" + port).commit();
        return api;
    }

    public int start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!exchange.getRequestURI().getPath().equals("/API-FP08.php")) {
                status = 404;
                reply = "{\"error\":\"not found\"}";
            } else {
                JsonObject answer = new JsonObject();
                answer.add("data", answer(exchange.getRequestMethod(), fields(exchange.getRequestURI().getRawQuery()), body));
                reply = answer.toString();
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = "{\"error\":\"cannot read the request\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject answer(String method, Map<String, String> query, String body) {
        JsonObject data = new JsonObject();
        switch (method + " " + query.get("act")) {
            case "POST enrol": {
                JsonObject fingerprint = new JsonParser().parse(body).getAsJsonObject();
                JsonObject content = new JsonObject();
                content.addProperty("filepathImg", store(fingerprint, "imgFingerPrint"));
                content.addProperty("idFingerPrint", fingerprint.get("fingerPrintID").getAsInt());
                data.add("content", content);
                break;
            }
            case "POST enrol_batch": {
                JsonArray ids = new JsonArray();
                for (JsonElement each : new JsonParser().parse(body).getAsJsonArray()) {
                    ids.add(each.getAsJsonObject().get("fingerPrintID").getAsString());
                    store(each.getAsJsonObject(), "imgFingerData");
                }
                data.addProperty("etat", "SUCCESS_BATCH");
                data.add("synced_ids", ids);
                break;
            }
            case "POST saveHistory_batch":
                data.add("synced_ids", keep(clockings, fields(body).get("data_list"), "clockingIDHistory"));
                break;
            case "POST savePosition_batch":
                data.add("synced_ids", keep(positions, fields(body).get("data_list"), "DevicePositionID"));
                break;
            case "GET get_by_matricule":
                data.add("content", held("employeeID", query.get("employeeID")));
                break;
            case "GET get_by_device":
                data.add("content", held("enrolled_on", query.get("deviceName")));
                break;
            default:
                throw new IllegalArgumentException("unknown act");
        }
        return data;
    }

    /** Keeps one fingerprint under a new id, its image (taken from imageKey) under a path; returns the path. */
    private String store(JsonObject fingerprint, String imageKey) {
        fingerprint.get("employeeID").getAsString();
        int id = fingerprints.size() + 1;
        String path = "img/" + id + ".png";
        JsonElement image = fingerprint.remove(imageKey);
        images.put(path, image == null ? "" : image.getAsString());
        fingerprint.remove("act");
        fingerprint.addProperty("fingerPrintID", id);
        fingerprint.addProperty("imgFingerPrint", path);
        fingerprints.add(fingerprint);
        return path;
    }

    /** Keeps each row of a JSON list and returns their ids (idKey) as strings. */
    private static JsonArray keep(List<JsonObject> rows, String jsonList, String idKey) {
        JsonArray ids = new JsonArray();
        for (JsonElement each : new JsonParser().parse(jsonList).getAsJsonArray()) {
            ids.add(each.getAsJsonObject().get(idKey).getAsString());
            rows.add(each.getAsJsonObject());
        }
        return ids;
    }

    private JsonArray held(String key, String value) {
        JsonArray found = new JsonArray();
        for (JsonObject fingerprint : fingerprints) {
            if (fingerprint.has(key) && fingerprint.get(key).getAsString().equals(value)) {
                found.add(fingerprint);
            }
        }
        return found;
    }

    /** Query string or form body into name → value. */
    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                fields.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
