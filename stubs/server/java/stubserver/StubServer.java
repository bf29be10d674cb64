/*
 * Stand-in for the app's backend server (and for its map API and its file storage), which can't be
 * had here. A small HTTP server on the JDK's com.sun.net.httpserver: every ApiInterface method is
 * POST /<methodName>, answered in the envelope {status, message, data} by Api from in-memory state
 * loaded from seed.json; PUT /<bucket>/<folder>/<file> stores a file, GET serves it back.
 * Run by itself: StubServer [port] (default 8080); tests: StubServer.start(0), baseUrl(), stop().
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private final HttpServer http;
    private final ExecutorService threads = Executors.newFixedThreadPool(4);
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Api api;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api = new Api(JsonParser.parseReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject(), this);
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server at " + server.baseUrl());
    }

    /** Stores bytes under a path and gives the URL that serves them back. */
    String store(String path, byte[] bytes) {
        String key = path.replaceAll("^/+", "");
        files.put(key, bytes);
        StringBuilder url = new StringBuilder(baseUrl());
        for (String segment : key.split("/")) url.append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20")).append('/');
        return url.substring(0, url.length() - 1);
    }

    /** True when the URL is one this server's storage serves. */
    boolean stored(String url) {
        return file(url) != null;
    }

    /** The bytes this server's storage serves at the URL, or null. */
    byte[] file(String url) {
        return url.startsWith(baseUrl()) ? files.get(URLDecoder.decode(url.substring(baseUrl().length()), StandardCharsets.UTF_8)) : null;
    }

    /** Prints a line of the server's log and keeps it. */
    void log(String line) {
        System.out.println(line);
        log.add(line);
    }

    /** The server's log so far: what a test reads of the messages it sent. */
    public List<String> log() {
        return List.copyOf(log);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).replaceAll("^/+", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            switch (ex.getRequestMethod()) {
                case "PUT" -> send(ex, 200, "application/json", Api.ok("File stored",
                        Api.obj("url", store(path, body))).toString().getBytes(StandardCharsets.UTF_8));
                case "GET" -> {
                    byte[] file = files.get(path);
                    String type = URLConnection.guessContentTypeFromName(path);
                    if (file == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    else send(ex, 200, type == null ? "application/octet-stream" : type, file);
                }
                case "POST" -> {
                    String method = path.substring(path.lastIndexOf('/') + 1);
                    JsonObject params = params(ex, body, method);
                    JsonObject reply;
                    synchronized (api) {
                        reply = api.call(method, params);
                    }
                    send(ex, 200, "application/json", Api.G.toJson(reply).getBytes(StandardCharsets.UTF_8));
                }
                default -> send(ex, 405, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Query string, url-encoded form, multipart parts and a JSON body merged into one dict. */
    private JsonObject params(HttpExchange ex, byte[] body, String method) {
        JsonObject p = new JsonObject();
        form(ex.getRequestURI().getRawQuery(), p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("multipart/")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p, method);
        } else if (type.contains("json") || text.trim().startsWith("{")) {
            if (!text.isBlank()) JsonParser.parseString(text).getAsJsonObject().entrySet()
                    .forEach(e -> p.add(e.getKey(), value(e.getValue())));
        } else {
            form(text, p);
        }
        return p;
    }

    private static void form(String raw, JsonObject p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.add(key, value(Api.G.toJsonTree(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8))));
        }
    }

    private void multipart(byte[] body, String boundary, JsonObject p, String method) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4).replaceAll("\r\n$", "");
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (name == null) continue;
            if (fileName != null) {
                p.addProperty(name, store("uploads/" + method + "/" + System.nanoTime() + "_" + fileName,
                        content.getBytes(StandardCharsets.ISO_8859_1)));
            } else {
                p.add(name, value(Api.G.toJsonTree(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8))));
            }
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** A string holding a JSON object or array becomes that JSON; org.json wrappers are unwrapped. */
    static JsonElement value(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString().trim();
            if (s.startsWith("{") || s.startsWith("[")) {
                try {
                    return value(JsonParser.parseString(s));
                } catch (RuntimeException notJson) {
                    return e;
                }
            }
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.size() == 1 && o.has("nameValuePairs")) return value(o.get("nameValuePairs"));
            if (o.size() == 1 && o.has("values") && o.get("values").isJsonArray()) return value(o.get("values"));
            JsonObject copy = new JsonObject();
            o.entrySet().forEach(en -> copy.add(en.getKey(), value(en.getValue())));
            return copy;
        } else if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            e.getAsJsonArray().forEach(x -> copy.add(value(x)));
            return copy;
        }
        return e;
    }
}
