package com.dalrotor.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stands in for the two servers the code names by fixed https URLs, on 127.0.0.1:443 with the
 * build's self-signed certificate (the javax.net.ssl.keyStore of every run): the push server
 * https://api-push.cloud.pridalio.com (PushRegisterTask's token registration) and the heartbeat
 * https://heartbeat-api.example (HeartBeatThread).
 */
public final class HttpsStubServer {
    static HttpsServer server;
    static final List<String> received = new ArrayList<String>();
    /** The heartbeat interval the heartbeat server answers as ItvSec. */
    public static volatile int heartbeatSeconds = 60;

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StubServer.route(server, "/push/v1.3/appkey/", (path, body) -> {
            JSONObject registration = new JSONObject(body);
            String token = registration.isNull("token") ? "" : registration.getString("token");
            String uid = registration.isNull("uid") ? "" : registration.getString("uid");
            keep("push token appKey=" + path.split("/")[4] + " uid=" + uid + " token=" + token);
            return new JSONObject().put("header", new JSONObject().put("isSuccessful", !token.isEmpty() && !uid.isEmpty()))
                    .toString();
        });
        StubServer.route(server, "/analytics/v1/presence/heartbeat/", (path, body) -> {
            JSONObject heartbeat = new JSONObject(body);
            keep("heartbeat " + path.substring(path.lastIndexOf('/') + 1) + " appKey=" + heartbeat.opt("appKey")
                    + " did=" + heartbeat.opt("did") + " countryCode=" + heartbeat.opt("countryCode")
                    + " operatingSystem=" + heartbeat.opt("operatingSystem"));
            return new JSONObject().put("ItvSec", heartbeatSeconds).toString();
        });
        server.start();
    }

    /** What the server received since the last call, one line each, oldest first. */
    public static synchronized List<String> takeReceived() {
        List<String> lines = new ArrayList<String>(received);
        received.clear();
        return lines;
    }

    static synchronized void keep(String line) {
        received.add(line);
    }
}
