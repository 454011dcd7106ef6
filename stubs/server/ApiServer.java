// Stand-in for the workshop's server, which is not part of the project. It serves the app's
// three calls from its own small data in stubs/server/data and keeps what it receives.
// Run: see the README (org.json on the class path; port 8080 by default, from the project root)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    /** Rows per page of api_1.php, fewer than its data holds. */
    static final int PAGE = 2;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, Paths.get("stubs/server/data"), Paths.get("stubs/server/received"));
        System.out.println("ApiServer on http://localhost:" + port + "/");
    }

    /** Serves data's tables and keeps what it receives under received; port 0 takes a free one. */
    public static HttpServer start(int port, Path data, Path received) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api_1.php", ex -> {
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            long lastId = Long.parseLong(form.getOrDefault("last_id", "0"));
            String aksi = form.getOrDefault("aksi", "");
            if (aksi.equals("synccustomer")) reply(ex, page(data.resolve("customers.tsv"), "id_bengkel", lastId));
            else if (aksi.equals("syncwilayah")) reply(ex, page(data.resolve("wilayah.tsv"), "idm_kab", lastId));
            else reply(ex, "{\"hasil\":\"gagal\",\"msg\":" + JSONObject.quote("aksi tidak dikenal: " + aksi) + "}");
        });
        server.createContext("/api_sync.php", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                StringBuilder msg = new StringBuilder("Diterima");
                for (String t : new String[]{"ws_bayar", "ws_jasa", "ws_part", "ws_antrian", "ws_header"}) {
                    msg.append(' ').append(t).append('=').append(json.getJSONArray(t).length());
                }
                Files.createDirectories(received);
                Files.write(received.resolve("sync_" + System.nanoTime() + ".json"), body);
                reply(ex, "{\"status\":\"OK\",\"msg\":" + JSONObject.quote(msg.toString()) + "}");
            } catch (JSONException e) {
                reply(ex, "{\"status\":\"GAGAL\",\"msg\":" + JSONObject.quote("data tidak terbaca") + "}");
            }
        });
        server.createContext("/api_upload.php", ex -> {
            Map<String, byte[]> parts = new HashMap<>();
            String file = multipart(ex, parts);
            String batch = parts.containsKey("batch_key") ? new String(parts.get("batch_key"), StandardCharsets.UTF_8) : "";
            if (file == null || batch.isEmpty() || file.contains("/") || batch.contains("/")) {
                reply(ex, "{\"status\":\"GAGAL\"}");
                return;
            }
            Path dir = Files.createDirectories(received.resolve("upload").resolve(batch));
            Files.write(dir.resolve(file), parts.get("file"));
            reply(ex, "{\"status\":\"OK\"}");
        });
        server.start();
        return server;
    }

    /** The rows whose key is above lastId, in key order, at most one page. */
    static String page(Path tsv, String key, long lastId) throws IOException {
        List<String> lines = Files.readAllLines(tsv, StandardCharsets.UTF_8);
        String[] cols = lines.get(0).split("\t");
        List<String[]> rows = new ArrayList<>();
        for (String l : lines.subList(1, lines.size())) if (!l.isEmpty()) rows.add(l.split("\t", -1));
        int k = List.of(cols).indexOf(key);
        rows.sort((a, b) -> Long.compare(Long.parseLong(a[k]), Long.parseLong(b[k])));
        StringBuilder data = new StringBuilder();
        int n = 0;
        for (String[] r : rows) {
            if (Long.parseLong(r[k]) <= lastId || n == PAGE) continue;
            data.append(n++ == 0 ? "{" : ",{");
            for (int i = 0; i < cols.length; i++) data.append(i == 0 ? "" : ",").append(JSONObject.quote(cols[i])).append(':').append(JSONObject.quote(r[i]));
            data.append('}');
        }
        return "{\"hasil\":\"ok\",\"total\":" + rows.size() + ",\"data\":[" + data + "]}";
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Splits a multipart/form-data body into its fields; gives the file's name, or null. */
    static String multipart(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) return null;
        byte[] body = ex.getRequestBody().readAllBytes();
        // ISO-8859-1 maps each byte to one char, so offsets stay byte offsets
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String sep = "--" + type.substring(b + 9).replace("\"", "");
        String fileName = null;
        for (int at = s.indexOf(sep); at >= 0; ) {
            int head = at + sep.length() + 2, next = s.indexOf("\r\n" + sep, head);
            int end = s.indexOf("\r\n\r\n", head);
            if (next < 0 || end < 0 || end > next) break;
            String h = s.substring(head, end);
            String name = attr(h, "name"), file = attr(h, "filename");
            byte[] value = java.util.Arrays.copyOfRange(body, end + 4, next);
            if (file != null) {
                fileName = file;
                parts.put("file", value);
            } else if (name != null) {
                parts.put(name, value);
            }
            at = next + 2;
        }
        return fileName;
    }

    static String attr(String header, String name) {
        int i = header.indexOf("; " + name + "=\"");
        if (i < 0) return null;
        int from = i + name.length() + 4;
        return header.substring(from, header.indexOf('"', from));
    }

    static void reply(HttpExchange ex, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
