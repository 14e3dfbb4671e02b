/*
 * Posts a campaign JSON payload and returns the response body, using the same connection setup as
 * EventRequest but with no encoding or queue handling. The payload is always written unchanged.
 * Any status other than 200 raises an exception naming the code and reason, and the body is read
 * only on success. Failures are logged and rethrown to the caller, and the connection is
 * disconnected on every path.
 */
package com.pridalio.android.analytics.request;

import android.annotation.SuppressLint;

import com.pridalio.android.analytics.callback.Request;
import com.pridalio.android.analytics.util.Logger;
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
public final class PromotionRequest implements Request {
    JsonPayload session;
    String url;
    HttpURLConnection connection;
    HttpsURLConnection httpsConnection;

    public PromotionRequest(JsonPayload s, String u) {
        session = s;
        url = u;
    }

    @Override
    public final String execute() throws Exception {
        StringBuilder result = new StringBuilder();

        OutputStream os = null;
        BufferedWriter wr = null;

        try {
            // After cancel, url is null and URL construction here throws, so a cancelled instance
            // cannot be executed again.
            URL u = new URL(url);
            if (u.getProtocol().equals("https")) {
                httpsConnection = (HttpsURLConnection)u.openConnection();
                httpsConnection.setHostnameVerifier(hostnameVerifier);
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

            // session and its json must be non-null, or the write throws before any status is
            // read; the exception is logged and rethrown.
            wr.write(session.json);

            wr.flush();

            wr.close();
            os.close();

            // For example, status 404 yields the message PromotionRequestException 404 Not Found,
            // which the catch logs before rethrowing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("PromotionRequestException" + " " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }

            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line + "\n");
            }
            rd.close();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result.toString();
    }

    @Override
    public final void cancel() {
        // On HTTPS both fields refer to the same connection, so the second disconnect repeats the
        // first.
        if (connection != null) connection.disconnect();
        if (httpsConnection != null) httpsConnection.disconnect();
        connection = null;
        httpsConnection = null;
        url = null;
    }

    static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
}
