// Stand-in for the SDK's registration and status server (the VoC API under /Anaina/), which cannot be
// had here: a plain HTTP server on 127.0.0.1 over the JDK's com.sun.net.httpserver. Requests are
// form-encoded POSTs, replies JSON. Registration checks the licence key against the licences this
// server holds, and it holds none, so every registration is refused with a message. Unregistration
// drops the vocId it is given. Later endpoints serve what the data folder holds.
// Run: java -cp target/classes sdkserver.SdkServer [port] [data folder]
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SdkServer {

    private final HttpServer server;
    private final File dataDir;

    public SdkServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Anaina/v1/register", this::register);
        server.createContext("/Anaina/v1/unregister", this::unregister);
    }

    public static void main(String[] args) throws IOException {
        SdkServer server = new SdkServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/sdkserver/data"));
        server.start();
        System.out.println("SDK server stand-in on 127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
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
}
