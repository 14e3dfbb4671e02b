/*
 * Sends a heartbeat JSON payload by POST and returns the response body, reusing EventRequest's
 * fields but replacing execute and cancel. The constructor takes the byte overload, so the payload
 * is always written as raw JSON. Unlike EventRequest, it checks the status before reading the body
 * and never removes the payload from SQLRequestQueue. It has its own hostname verifier with the
 * same delegating behaviour.
 */
package com.pridalio.android.analytics.request;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.util.JsonUtils;
import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.util.StringUtils;
import com.pridalio.android.analytics.log.JsonPayload;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class HeartbeatRequest extends EventRequest {
    public HeartbeatRequest(JsonPayload s, String u) {
        super(s, u, (byte) 0);
    }

    @Override
    public final void cancel() {
        // On HTTPS, connection holds the same object as httpsConnection, so one disconnect covers
        // both; the httpsConnection field itself stays set.
        if (connection != null) connection.disconnect();
        connection = null;
        url = null;
    }

    @Override
    public final String execute() throws Exception {
        StringBuilder result = new StringBuilder();

        OutputStream os = null;
        BufferedWriter wr = null;

        try {
            URL u = new URL(url);
            if (u.getProtocol().equals("https")) {
                httpsConnection = (HttpsURLConnection)u.openConnection();
                httpsConnection.setHostnameVerifier(hostnameVerifier2);
                connection = httpsConnection;
            } else {
                connection = (HttpURLConnection)u.openConnection();
            }
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            os = connection.getOutputStream();
            wr = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            // encoded is always false here because of the constructor, so only the raw branch
            // runs.
            if (encoded) wr.write(StringUtils.encode(session.json)); else wr.write(session.json);

            wr.flush();

            wr.close();
            os.close();

            // The messages are built but the logger calls take none.
            new StringBuilder().append(String.format("heartbeat client request (%d)\n", session.seqId))
                    .append(JsonUtils.formatJson(session.json));
            AnalyticsLogger.debug();
            String.format("heartbeat server response (%d) - %d %s %s",
                    session.seqId,
                    connection.getResponseCode(),
                    connection.getResponseMessage(),
                    url);
            AnalyticsLogger.debug();

            // The message has no separator after the prefix, so a 503 gives
            // HeartbeatRequestException503 Service Unavailable. The catch below logs and rethrows
            // it.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HeartbeatRequestException" + connection.getResponseCode() + " " + connection.getResponseMessage());
            }

            // Reached only on status 200; each line is joined with a trailing newline.
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line + "\n");
            }
            rd.close();
        } catch (Exception e){
            Logger.logError(e.getMessage());
            throw e;
        } finally {
            // Disconnects on every path, including the rethrow above.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result.toString();
    }

    static HostnameVerifier hostnameVerifier2 = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
}
