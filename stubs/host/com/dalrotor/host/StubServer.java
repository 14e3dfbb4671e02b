package com.dalrotor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Stands in for the analytics SDK's four servers that src/main/AndroidManifest.xml names, on
 * http://localhost:17080: the event collector (/analytics), the campaign polling, exec and info
 * servers (/campaign/...), and the campaign images (/images/<file>). The campaign answers and
 * images come from stubs/host/data.
 */
public final class StubServer {
    static final Path DATA = Paths.get("stubs/host/data");
    /** buildParams' common fields, left out of the collector's received lines (the kept events hold them). */
    static final List<String> COMMON = Arrays.asList("pv", "cid", "aid", "av", "pb", "rs", "did", "ip", "ts", "cc", "os",
            "app-uid", "uuid", "lc", "dnm", "cr", "osv", "tz", "store", "kv", "debug", "ua", "ex");

    static HttpServer server;
    static final List<String> received = new ArrayList<String>();
    static final List<JSONObject> events = new ArrayList<JSONObject>();
    static int collectorFailures;

    /** A server's answer to a request body; an exception answers 500. */
    interface Route {
        String answer(String path, String body) throws Exception;
    }

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 17080), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        route(server, "/analytics", (path, body) -> collect(new JSONObject(new String(Base64.getDecoder().decode(body),
                StandardCharsets.UTF_8))));
        route(server, "/campaign/polling", (path, body) -> campaigns("campaign polling", new JSONObject(body)));
        route(server, "/campaign/info", (path, body) -> campaigns("campaign info", new JSONObject(body)));
        route(server, "/campaign/exec", (path, body) -> {
            JSONObject exec = new JSONObject(body);
            keep("campaign exec promoId=" + exec.opt("promoId") + " campaignId=" + exec.opt("campaignId")
                    + " loggingUserId=" + exec.opt("loggingUserId"));
            return new JSONObject().put("header", exec.getJSONObject("header").put("isSuccessful", true)).toString();
        });
        server.createContext("/images/", exchange -> {
            Path file = DATA.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            keep("image " + file.getFileName());
            if (Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file), "image/png");
            } else {
                send(exchange, 404, new byte[0], "image/png");
            }
        });
        server.start();
    }

    /** What the server received since the last call, one line each, oldest first. */
    public static synchronized List<String> takeReceived() {
        List<String> lines = new ArrayList<String>(received);
        received.clear();
        return lines;
    }

    /** Every event the collector kept so far, with all its fields, oldest first. */
    public static synchronized List<JSONObject> events() {
        return new ArrayList<JSONObject>(events);
    }

    /** The collector answers the next {@code requests} events with 500 and keeps none of them. */
    public static synchronized void failCollector(int requests) {
        collectorFailures = requests;
    }

    static synchronized String collect(JSONObject event) {
        StringBuilder line = new StringBuilder("collector t=").append(event.opt("t"));
        TreeSet<String> keys = new TreeSet<String>();
        event.keys().forEachRemaining(keys::add);
        for (String key : keys) {
            if (!key.equals("t") && !COMMON.contains(key)) {
                line.append(' ').append(key).append('=').append(event.opt(key));
            }
        }
        if (collectorFailures > 0) {
            collectorFailures--;
            keep(line.append(" (refused)").toString());
            throw new IllegalStateException("refused");
        }
        keep(line.toString());
        events.add(event);
        return "{}";
    }

    static String campaigns(String server, JSONObject request) throws IOException {
        keep(server + " appId=" + request.opt("appId") + " loggingUserId=" + request.opt("loggingUserId")
                + " lastModifiedTime=" + request.opt("lastModifiedTime"));
        return new String(Files.readAllBytes(DATA.resolve("campaigns.json")), StandardCharsets.UTF_8);
    }

    static synchronized void keep(String line) {
        received.add(line);
    }

    /** Answers each POST to {@code path} on {@code server} with the route's JSON, 500 if it throws. */
    static void route(HttpServer server, String path, Route route) {
        server.createContext(path, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                send(exchange, 200, route.answer(exchange.getRequestURI().getPath(), body).getBytes(StandardCharsets.UTF_8),
                        "application/json");
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        });
    }

    static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
