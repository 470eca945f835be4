/*
 * Stand-in for the community platform's alerts API, which can't be reached from here. It serves,
 * on loopback, the two calls the app makes, computed from alerts loaded from a file:
 *   GET  /profile/api/alerts/get/                  the alerts; 403 without a Cookie header
 *   POST /profile/api/alerts/markseen/<timestamp>/ alerts up to <timestamp> are no longer
 *                                                  emphasized; 403 unless the cookie's csrftoken
 *                                                  equals the X-CSRFToken header
 * Start: java stubs/AlertsServer.java stubs/alerts.tsv 8765
 * The file has one alert a line, tab-separated: id, timestamp, group, url, text. A url starting
 * with "/" is answered on the host that was asked; an empty column leaves that field out; lines
 * starting with "#" are comments.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlertsServer {
    private static final int COLUMNS = 5;
    private static final Pattern CSRF_TOKEN = Pattern.compile("(?:^|;\\s*)csrftoken=([^;]*)");

    private final List<String[]> alerts = new ArrayList<>();
    private double seenUpTo = Double.NEGATIVE_INFINITY;

    private AlertsServer(List<String> lines) {
        for (String line : lines) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] alert = new String[COLUMNS];
                Arrays.fill(alert, "");
                String[] cells = line.split("\t", COLUMNS);
                System.arraycopy(cells, 0, alert, 0, cells.length);
                alerts.add(alert);
            }
        }
    }

    /** Serves the alerts in the file on 127.0.0.1 at the port until the server is stopped. */
    public static HttpServer start(Path alertsFile, int port) throws IOException {
        AlertsServer stub = new AlertsServer(Files.readAllLines(alertsFile, StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/profile/api/alerts/get/", stub::get);
        server.createContext("/profile/api/alerts/markseen/", stub::markSeen);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + args[1]);
    }

    private synchronized void get(HttpExchange exchange) throws IOException {
        if (exchange.getRequestHeaders().getFirst("Cookie") == null) {
            answer(exchange, 403, "{\"error\": \"not logged in\"}");
            return;
        }
        double newest = 0;
        StringBuilder items = new StringBuilder();
        for (String[] alert : alerts) {
            double timestamp = Double.parseDouble(alert[1]);
            newest = Math.max(newest, timestamp);
            items.append(items.length() == 0 ? "" : ", ").append('{');
            field(items, "id", alert[0], false);
            field(items, "text", alert[4], true);
            field(items, "url", alert[3].startsWith("/") ? "http://" + exchange.getRequestHeaders().getFirst("Host") + alert[3] : alert[3], true);
            field(items, "group", alert[2], true);
            items.append("\"is_emphasized\": ").append(timestamp > seenUpTo).append('}');
        }
        answer(exchange, 200, "{\"data\": {\"newest_timestamp\": " + newest + ", \"items\": [" + items + "]}}");
    }

    private synchronized void markSeen(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher token = CSRF_TOKEN.matcher(cookie == null ? "" : cookie);
        if (!"POST".equals(exchange.getRequestMethod()) || !token.find()
                || !token.group(1).equals(exchange.getRequestHeaders().getFirst("X-CSRFToken"))) {
            answer(exchange, 403, "{\"error\": \"CSRF check failed\"}");
            return;
        }
        String timestamp = exchange.getRequestURI().getPath().substring("/profile/api/alerts/markseen/".length());
        try {
            seenUpTo = Math.max(seenUpTo, Double.parseDouble(timestamp.replaceAll("/$", "")));
        } catch (NumberFormatException e) {
            answer(exchange, 400, "{\"error\": \"bad timestamp\"}");
            return;
        }
        answer(exchange, 200, "{\"status\": \"ok\"}");
    }

    /** Appends "name": value, and a comma; an empty value leaves the field out. */
    private static void field(StringBuilder json, String name, String value, boolean quoted) {
        if (value.isEmpty()) {
            return;
        }
        json.append('"').append(name).append("\": ");
        if (quoted) {
            json.append('"');
            for (char c : value.toCharArray()) {
                if (c == '"' || c == '\\') {
                    json.append('\\').append(c);
                } else if (c < ' ') {
                    json.append(String.format("\\u%04x", (int) c));
                } else {
                    json.append(c);
                }
            }
            json.append('"');
        } else {
            json.append(value);
        }
        json.append(", ");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
