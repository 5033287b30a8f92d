// Stand-in for the Urban Crawl backend (api.demo-service.example, not reachable here): a small HTTP
// server on 127.0.0.1 that answers the app's api/ calls from a JSON data file (stubs/backend/data.json)
// of cities, places and media, filtered by the ids asked.
// Run: mvn -B compile exec:java -Dexec.args="8080 stubs/backend/data.json"
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class UrbanCrawlBackend {

    private final JsonObject data;
    private final HttpServer server;

    public UrbanCrawlBackend(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        JsonObject answer = new JsonObject();
        switch (exchange.getRequestURI().getPath()) {
            case "/api/cities/getAllCities":
                answer.add("cities", data.get("cities"));
                break;
            case "/api/cities/getCityDetails": {
                JsonObject city = byId("cities", "id", query.get("id"));
                if (city != null) {
                    city = city.deepCopy();
                    city.add("places", filter("places", "cityId", query.get("id"), null));
                    answer.add("cityDetails", city);
                }
                break;
            }
            case "/api/places/getPlaceDetails": {
                JsonObject place = byId("places", "id", query.get("id"));
                if (place != null) answer.add("placeDetails", place);
                break;
            }
            case "/api/media/getAllMediaByPlaceId":
                if (byId("places", "id", query.get("placeid")) != null)
                    answer.add("media", filter("media", "placeid", query.get("placeid"), query.get("type")));
                break;
            default:
        }
        int status = 200;
        if (answer.size() == 0) {
            status = 404;
            JsonObject error = new JsonObject();
            error.addProperty("name", "Error");
            error.addProperty("message", "Not found: " + exchange.getRequestURI());
            error.addProperty("statusCode", status);
            answer.add("error", error);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject byId(String table, String key, String value) {
        JsonArray found = filter(table, key, value, null);
        return found.size() > 0 ? found.get(0).getAsJsonObject() : null;
    }

    private JsonArray filter(String table, String key, String value, String type) {
        JsonArray found = new JsonArray();
        for (JsonElement row : data.getAsJsonArray(table)) {
            JsonObject obj = row.getAsJsonObject();
            if (obj.get(key).getAsString().equals(value)
                    && (type == null || obj.get("type").getAsString().equals(type)))
                found.add(obj);
        }
        return found;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dataFile = args.length > 1 ? args[1] : "stubs/backend/data.json";
        new UrbanCrawlBackend(port, dataFile);
        System.out.println("Urban Crawl backend stand-in on http://127.0.0.1:" + port + "/api/ (data "
                + dataFile + ")");
    }
}
