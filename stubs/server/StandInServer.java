// Stand-in for the app's backend, which can't be had here: a small JDK-only HTTP server for this
// machine that answers the registration flow's requests from its data files (config.json,
// questions.json beside it) and what it was sent, keeping users and their uploads in memory and a
// temporary folder. Run from the project root: java stubs/server/StandInServer.java [port]
// (the port of R.string.server_url, 8686); the tests start it in-process.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Path DATA = Paths.get("stubs", "server");
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static HttpServer server;

    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    private final Path uploads = Files.createTempDirectory("uploads");

    private StandInServer() throws IOException {
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8686);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", new StandInServer()::handle);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/uploads/")) {
            Path file = uploads.resolve(path.substring("/uploads/".length()).replace("/", ""));
            send(ex, Files.exists(file) ? 200 : 404, "image/jpeg", Files.exists(file) ? Files.readAllBytes(file) : new byte[0]);
            return;
        }
        Map<String, Object> params = parse(ex);
        String uid = String.valueOf(params.get("uid"));
        Map<String, String> user = users.computeIfAbsent(uid, k -> new ConcurrentHashMap<>());
        String data;
        switch (path) {
            case "/app/misc/config.php":
                data = read("config.json");
                break;
            case "/app/user/upload.php":
                byte[] image = params.get("image") instanceof byte[] ? (byte[]) params.get("image") : new byte[0];
                if (image.length == 0) {
                    data = "{\"result\":0}";
                    break;
                }
                String name = uid + "_" + System.nanoTime() + ".jpg";
                Files.write(uploads.resolve(name), image);
                user.put("head_image", "http://" + ex.getRequestHeaders().getFirst("Host") + "/uploads/" + name);
                data = "{\"result\":1,\"msg\":{\"head_image\":" + str(user.get("head_image")) + "}}";
                break;
            case "/app/user/perfectInfo.php":
                for (String key : new String[]{"job", "education", "income", "height", "marry", "sex"}) {
                    user.put(key, String.valueOf(params.getOrDefault(key, "")));
                }
                data = "{\"result\":1,\"msg\":{\"id\":" + str(uid) + ",\"sex\":" + str(user.get("sex"))
                        + ",\"head_image\":" + str(user.getOrDefault("head_image", ""))
                        + ",\"height\":" + str(user.get("height")) + ",\"income\":" + str(user.get("income"))
                        + ",\"marry\":" + str(user.get("marry")) + ",\"vip\":\"0\",\"ext\":{\"job\":" + str(user.get("job"))
                        + ",\"education\":" + str(user.get("education")) + "}},\"questions\":"
                        + (user.containsKey("purpose") ? "{}" : read("questions.json")) + "}";
                break;
            case "/app/user/question.php":
                for (String key : new String[]{"purpose", "idea", "hope", "hope_place"}) {
                    user.put(key, String.valueOf(params.getOrDefault(key, "")));
                }
                data = "{\"result\":1}";
                break;
            default:
                send(ex, 200, "application/json", "{\"code\":404,\"desc\":\"接口不存在\"}".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(ex, 200, "application/json", ("{\"code\":200,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** Query, urlencoded and multipart parameters: text as String, file parts as byte[]. */
    private static Map<String, Object> parse(HttpExchange ex) throws IOException {
        Map<String, Object> params = new HashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        decode(ex.getRequestURI().getRawQuery(), params);
        if (type.startsWith("multipart/form-data")) {
            // ISO-8859-1 keeps every byte as one char, so file parts come back unchanged
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part);
                if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                    continue;
                }
                byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                boolean isFile = part.substring(0, headerEnd).contains("filename=");
                params.put(name.group(1), isFile ? content : new String(content, StandardCharsets.UTF_8));
            }
        } else {
            decode(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void decode(String form, Map<String, Object> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String read(String dataFile) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(dataFile)), StandardCharsets.UTF_8);
    }

    private static String str(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
