/*
 * Posts one JSON payload to a URL over HTTP or HTTPS and returns the response body. execute opens
 * the connection and writes the payload, either through StringUtils.encode or as raw JSON
 * depending on the constructor used. On status 200 it reads the body and removes the payload from
 * SQLRequestQueue; any other status throws. cancel disconnects the connection and clears it along
 * with the URL. HeartbeatRequest subclasses this class and shares its fields.
 */
package com.pridalio.android.analytics.request;

import android.annotation.SuppressLint;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.core.SQLRequestQueue;
import com.pridalio.android.analytics.callback.Request;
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

@SuppressLint("TrulyRandom")
public class EventRequest implements Request {
    JsonPayload session;
    String url;
    /**
     * True writes the payload through StringUtils.encode; false writes session.json unchanged.
     */
    boolean encoded;
    HttpURLConnection connection;
    HttpsURLConnection httpsConnection;

    public EventRequest(JsonPayload s, String u) {
        session = s;
        url = u;
        encoded = true;
    }

    /**
     * The byte argument's value is not read; choosing this overload is what selects raw, unencoded
     * JSON.
     */
    public EventRequest(JsonPayload s, String u, byte encoding) {
        session = s;
        url = u;
        encoded = false;
    }

    @Override
    public String execute() throws Exception {

        StringBuilder result = new StringBuilder();
        OutputStream os = null;
        BufferedWriter wr = null;

        try {
            URL u = new URL(url);
            if (u.getProtocol().equals("https")) {
                httpsConnection = (HttpsURLConnection)u.openConnection();
                httpsConnection.setHostnameVerifier(hostnameVerifier);
                connection = httpsConnection;
            } else {
                connection = (HttpURLConnection)u.openConnection();
            }

            // Connect and read each give up after 10 seconds; the resulting exception is logged
            // and rethrown.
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

            if (encoded) wr.write(StringUtils.encode(session.json)); else wr.write(session.json);

            wr.flush();

            wr.close();
            os.close();

            // The payload is removed from the queue only after a 200 response whose body was fully
            // read; any other status skips the removal and reaches the throw below.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    // Each line gets a trailing newline, so a body with lines a and b returns as
                    // a\nb\n.
                    result.append(line + "\n");
                }
                rd.close();

                if (session != null) {
                    SQLRequestQueue.getInstance().remove(session);
                }
            }

            // The messages are built but the logger calls take none.
            new StringBuilder().append(String.format("client request (%d)\n", session.seqId))
                    .append(JsonUtils.formatJson(session.json));
            AnalyticsLogger.debug();
            new StringBuilder().append(String.format("server response (%d) : ", session.seqId))
                    .append(connection.getResponseCode()).append(" ").append(connection.getResponseMessage()).append("  ").append(url)
                    .append("\n");
            AnalyticsLogger.debug();

            // Checked after the debug steps, so they run for every status before the throw. The
            // exception has no message, so the catch passes null to Logger.logError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            throw e;
        } finally {
            // Runs on success and failure, so the connection is released either way.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result.toString();
    }

    @Override
    public void cancel() {
        if (connection != null) connection.disconnect();
        if (httpsConnection != null) httpsConnection.disconnect();
        connection = null;
        httpsConnection = null;
        url = null;
    }

    /**
     * Delegates to the platform's default HttpsURLConnection hostname verifier, so hostname
     * matching behaves as with no custom verifier.
     */
    static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
}
