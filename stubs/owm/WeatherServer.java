// Stand-in for the OpenWeatherMap server (not the real service): a small replacement on a loopback
// port that answers the app's five requests (find, weather by q and by lat/lon, group, forecast)
// from the city table in cities.csv beside this file. start() sets the JVM's http.proxyHost and
// http.proxyPort so that the app's own HttpURLConnection reaches it; stop() clears them.
package owm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WeatherServer {
    private static final String TABLE = "stubs/owm/cities.csv";
    private static final int SLOTS = 40, SLOT_SECONDS = 3 * 3600;
    private final HttpServer server;
    private final List<String[]> cities = new ArrayList<>();

    private WeatherServer() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(TABLE));
        for (String line : lines.subList(1, lines.size()))
            cities.add(line.split(",", -1));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WeatherServer start() throws IOException {
        WeatherServer ws = new WeatherServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ws.server.getAddress().getPort()));
        return ws;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * Only the path and these parsed keys choose the answer. Parameters such as appid or units are
     * never read, whereas the service refuses requests without a valid appid and converts
     * temperatures for units.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JSONObject body;
        try {
            body = answer(exchange.getRequestURI().getPath(), query, System.currentTimeMillis() / 1000);
        } catch (JSONException | RuntimeException e) {
            body = null;
        }
        int code = 200;
        if (body == null) {
            code = 404;
            body = new JSONObject(Map.of("cod", "404", "message", "city not found"));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to one request, or null for an unknown city or request. */
    private JSONObject answer(String path, Map<String, String> query, long now) throws JSONException {
        JSONArray list = new JSONArray();
        switch (path) {
            case "/data/2.5/find": {
                String q = query.get("q");
                int comma = q.lastIndexOf(',');
                String name = q.substring(0, comma).trim().toLowerCase(), cc = q.substring(comma + 1).trim();
                for (String[] c : cities)
                    if (c[2].equalsIgnoreCase(cc) && c[1].toLowerCase().contains(name))
                        list.put(reading(c, now, 0, c[14]));
                // The service's find reply also carries cod, count and message; only list is given
                // here.
                return new JSONObject().put("list", list);
            }
            case "/data/2.5/weather": {
                String[] found = null;
                if (query.containsKey("q")) {
                    // Only the name before the first comma is matched. The country code in q is
                    // ignored, and the last row with that name wins.
                    String name = query.get("q").split(",")[0].trim();
                    for (String[] c : cities)
                        if (c[1].equalsIgnoreCase(name))
                            found = c;
                } else {
                    double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
                    double best = Double.MAX_VALUE;
                    for (String[] c : cities) {
                        double d = Math.pow(num(c[3]) - lat, 2) + Math.pow(num(c[4]) - lon, 2);
                        if (d < best) {
                            best = d;
                            found = c;
                        }
                    }
                }
                return found == null ? null : reading(found, now, 0, found[14]);
            }
            case "/data/2.5/group": {
                List<String> ids = List.of(query.get("id").split(","));
                for (String[] c : cities)
                    if (ids.contains(c[0]))
                        list.put(reading(c, now, 0, c[14]));
                return new JSONObject().put("cnt", list.length()).put("list", list);
            }
            case "/data/2.5/forecast": {
                for (String[] c : cities)
                    if (c[0].equals(query.get("id"))) {
                        long first = (now / SLOT_SECONDS + 1) * SLOT_SECONDS;
                        for (int i = 0; i < SLOTS; i++) {
                            long dt = first + (long) i * SLOT_SECONDS;
                            // The local hour from the longitude: the warmest at 15:00, the coldest at 03:00.
                            double hour = ((dt % 86400) / 3600.0 + num(c[4]) / 15 + 24) % 24;
                            String icon = c[14].substring(0, 2) + (hour >= 6 && hour < 18 ? "d" : "n");
                            list.put(reading(c, dt, 4 * Math.sin(2 * Math.PI * (hour - 9) / 24), icon));
                        }
                        // The service's forecast reply also has a city object and a dt_txt in each
                        // entry, and this produces neither.
                        return new JSONObject().put("cnt", SLOTS).put("list", list);
                    }
                return null;
            }
            default:
                return null;
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /** The city's reading at time dt, its temperatures moved by shift kelvin. */
    private static JSONObject reading(String[] c, long dt, double shift, String icon) throws JSONException {
        JSONObject o = new JSONObject()
                .put("id", Long.parseLong(c[0]))
                .put("name", c[1])
                .put("dt", dt)
                .put("coord", new JSONObject().put("lat", num(c[3])).put("lon", num(c[4])))
                .put("main", new JSONObject().put("temp", num(c[5]) + shift).put("temp_min", num(c[6]) + shift)
                        .put("temp_max", num(c[7]) + shift).put("pressure", num(c[8])).put("humidity", num(c[9])))
                .put("wind", new JSONObject().put("speed", num(c[10])).put("deg", num(c[11])))
                .put("clouds", new JSONObject().put("all", num(c[12])))
                .put("sys", new JSONObject().put("country", c[2]))
                .put("weather", new JSONArray().put(new JSONObject().put("description", c[13]).put("icon", icon)));
        // Rain and snow always come under 3h here, while the current-weather service can report 1h
        // as well.
        if (!c[15].isEmpty())
            o.put("rain", new JSONObject().put("3h", num(c[15])));
        if (!c[16].isEmpty())
            o.put("snow", new JSONObject().put("3h", num(c[16])));
        return o;
    }
}
