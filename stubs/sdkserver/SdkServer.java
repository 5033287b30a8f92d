// Stand-in for the SDK's registration and status server (the VoC API under /Anaina/), which cannot be
// had here: a plain HTTP server on 127.0.0.1 over the JDK's com.sun.net.httpserver. Requests are
// form-encoded POSTs, replies JSON. Registration checks the licence key against the licences this
// server holds, and it holds none, so every registration is refused with a message. Unregistration
// is acknowledged for any vocId and changes nothing, as no registration is kept. The rest is served from the data folder: the status post answers with
// a notification whose times are those of the data files (config.json, policies.json and each
// manifest/<name>.json) and whose disable flag is set for the vocIds listed in disabled.txt; config,
// policies and manifests are served as GETs (a manifest's "${server}" becomes this server's address,
// and If-Modified-Since is honoured), content/<file> as plain files; feed status posts and the MAP
// SDK's analytics posts (mapstatus) are kept per vocId. The network-quality probe (the congestion
// server) is a TCP line service on its own port: each query line is answered with the cell load the
// data folder's cellload.properties holds for the query's Cellid (else its "default" entry; 0,
// meaning unknown, without one). A manifest request
// (contentmanifest: the contents the SDK was asked to download) is answered with the manifests' feeds
// of those contents, named provider_contentId as the SDK stores requested items, and with only the
// streams of the requested quality when a feed has such streams.
// Run: java -cp target/classes:<gson jar> sdkserver.SdkServer [port] [data folder] [probe port]
package sdkserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class SdkServer {

    private final HttpServer server;
    private final File dataDir;
    private final Map<String, String> feedStatus = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> mapStatus = new ConcurrentHashMap<>();

    public SdkServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Anaina/v1/register", this::register);
        server.createContext("/Anaina/v1/unregister", this::unregister);
        server.createContext("/Anaina/v1/status", this::status);
        server.createContext("/Anaina/v1/feedstatus", this::postFeedStatus);
        server.createContext("/Anaina/v1/mapstatus", this::postMapStatus);
        server.createContext("/Anaina/v1/contentmanifest", this::contentManifest);
        server.createContext("/Anaina/v1/config", e -> serveFile(e, new File(dataDir, "config.json"), false));
        server.createContext("/Anaina/v1/policies", e -> serveFile(e, new File(dataDir, "policies.json"), false));
        server.createContext("/Anaina/v1/manifest/", e -> serveFile(e,
                new File(dataDir, "manifest/" + new File(e.getRequestURI().getPath()).getName() + ".json"), true));
        server.createContext("/content/", e -> serveFile(e,
                new File(dataDir, "content/" + new File(e.getRequestURI().getPath()).getName()), false));
    }

    public static void main(String[] args) throws IOException {
        SdkServer server = new SdkServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/sdkserver/data"));
        server.start();
        server.startProbe(args.length > 2 ? Integer.parseInt(args[2]) : 50000);
        System.out.println("SDK server stand-in on 127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        closeProbe();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null) {
            return;
        }
        String key = form.getOrDefault("licenseKey", "");
        reply(exchange, key.isEmpty() ? 400 : 403,
                "{\"message\":\"" + (key.isEmpty() ? "Licence key missing" : "Licence key not valid") + "\"}");
    }

    private void unregister(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null) {
            return;
        }
        if (form.getOrDefault("vocId", "").isEmpty()) {
            reply(exchange, 400, "{\"message\":\"Not registered\"}");
        } else {
            reply(exchange, 200, "{\"status\":\"unregistered\"}");
        }
    }

    /** The last feed status the SDK with this vocId posted, or null. */
    public String feedStatus(String vocId) {
        return feedStatus.get(vocId);
    }

    /** Answers a status post with the notification built from the data folder. */
    private void status(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null) {
            return;
        }
        String vocId = form.getOrDefault("vocId", "");
        if (vocId.isEmpty()) {
            reply(exchange, 400, "{\"message\":\"Not registered\"}");
            return;
        }
        StringBuilder segments = new StringBuilder();
        File[] manifests = new File(dataDir, "manifest").listFiles((dir, name) -> name.endsWith(".json"));
        for (File manifest : manifests == null ? new File[0] : manifests) {
            segments.append(segments.length() == 0 ? "" : ",").append("{\"name\":\"")
                    .append(manifest.getName().replace(".json", "")).append("\",\"ts\":")
                    .append(manifest.lastModified()).append("}");
        }
        File disabledList = new File(dataDir, "disabled.txt");
        boolean disabled = disabledList.exists() && Files.readAllLines(disabledList.toPath()).contains(vocId);
        reply(exchange, 200, "{\"vocId\":\"" + vocId + "\",\"configuration\":"
                + new File(dataDir, "config.json").lastModified() + ",\"policy\":"
                + new File(dataDir, "policies.json").lastModified() + ",\"segments\":[" + segments
                + "],\"disable\":" + disabled + "}");
    }

    private void postFeedStatus(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null) {
            return;
        }
        feedStatus.put(form.getOrDefault("vocId", ""), form.getOrDefault("feedStatus", ""));
        reply(exchange, 200, "{}");
    }

    /** The fields (http, userEvents, logEvents, status) of the last analytics post of this vocId, or null. */
    public Map<String, String> mapStatus(String vocId) {
        return mapStatus.get(vocId);
    }

    private void postMapStatus(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null) {
            return;
        }
        mapStatus.put(form.getOrDefault("vocId", ""), form);
        reply(exchange, 200, "{}");
    }

    /**
     * Answers a manifest request (items [{contentId, providerId?}], prefs [{contentId, quality}])
     * with {"feeds": [...]}: the feeds of the data folder's manifests that hold those contents.
     */
    private void contentManifest(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null) {
            return;
        }
        if (form.getOrDefault("vocId", "").isEmpty()) {
            reply(exchange, 400, "{\"message\":\"Not registered\"}");
            return;
        }
        Map<String, Integer> quality = new HashMap<>();
        for (JsonElement pref : JsonParser.parseString(form.getOrDefault("prefs", "[]")).getAsJsonArray()) {
            quality.put(pref.getAsJsonObject().get("contentId").getAsString(), pref.getAsJsonObject().get("quality").getAsInt());
        }
        JsonArray answer = new JsonArray();
        File[] manifests = new File(dataDir, "manifest").listFiles((dir, name) -> name.endsWith(".json"));
        for (JsonElement item : JsonParser.parseString(form.getOrDefault("items", "[]")).getAsJsonArray()) {
            String contentId = item.getAsJsonObject().get("contentId").getAsString();
            JsonElement providerId = item.getAsJsonObject().get("providerId");
            for (File manifest : manifests == null ? new File[0] : manifests) {
                String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8)
                        .replace("${server}", "http://" + exchange.getRequestHeaders().getFirst("Host"));
                for (JsonElement element : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("feeds")) {
                    JsonObject feed = element.getAsJsonObject();
                    String provider = feed.get("provider").getAsString();
                    if (!feed.has("contentUniqueId") || !contentId.equals(feed.get("contentUniqueId").getAsString())
                            || (providerId != null && !providerId.getAsString().equals(provider))) {
                        continue;
                    }
                    feed.addProperty("uniqueId", provider + "_" + contentId);
                    JsonArray streams = new JsonArray();
                    for (JsonElement stream : feed.has("streams") ? feed.getAsJsonArray("streams") : new JsonArray()) {
                        if (quality.containsKey(contentId) && stream.getAsJsonObject().get("quality").getAsInt() == quality.get(contentId)) {
                            streams.add(stream);
                        }
                    }
                    if (streams.size() > 0) {
                        feed.add("streams", streams);
                    }
                    answer.add(feed);
                }
            }
        }
        JsonObject feeds = new JsonObject();
        feeds.add("feeds", answer);
        reply(exchange, 200, feeds.toString());
    }

    /** GET of a data file: 404 when missing, 304 when not modified since the request's time. */
    private void serveFile(HttpExchange exchange, File file, boolean manifest) throws IOException {
        if (!file.isFile()) {
            reply(exchange, 404, "{\"message\":\"Not found\"}");
            return;
        }
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (since != null && file.lastModified() / 1000 <= httpDate.parse(since).getTime() / 1000) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
        } catch (ParseException e) {
            // an unreadable time asks for the whole file
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (manifest) {
            bytes = new String(bytes, StandardCharsets.UTF_8)
                    .replace("${server}", "http://" + exchange.getRequestHeaders().getFirst("Host"))
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The POSTed form's fields (the last value of a repeated one), or null after answering 405. */
    private Map<String, String> readForm(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"message\":\"POST only\"}");
            return null;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private ServerSocket probe;

    /** Starts the network-quality probe on port (0 picks a free one) and returns its port. */
    public int startProbe(int port) throws IOException {
        probe = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!probe.isClosed()) {
                try {
                    Socket socket = probe.accept();
                    Thread answer = new Thread(() -> answerProbe(socket));
                    answer.setDaemon(true);
                    answer.start();
                } catch (IOException ignored) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return probe.getLocalPort();
    }

    private void closeProbe() {
        try {
            if (probe != null) {
                probe.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Answers each "Message=AVCQ,...,Cellid=N,..." line with "Cellload=L,ServerTS=ms". */
    private void answerProbe(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                Properties loads = new Properties();
                File file = new File(dataDir, "cellload.properties");
                if (file.exists()) {
                    try (InputStream fin = new FileInputStream(file)) {
                        loads.load(fin);
                    }
                }
                String cell = "default";
                for (String field : line.split(",")) {
                    if (field.startsWith("Cellid=") && loads.containsKey(field.substring(7))) {
                        cell = field.substring(7);
                    }
                }
                out.write("Cellload=" + loads.getProperty(cell, "0").trim() + ",ServerTS="
                        + System.currentTimeMillis() + "\n");
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }
}
