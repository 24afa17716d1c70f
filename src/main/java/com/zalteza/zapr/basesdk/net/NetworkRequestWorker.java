/*
 * Runs one HTTP request on the thread that calls run and reports the outcome to its listener. A
 * status from 200 to 299 yields the body decoded as UTF-8. Any other status yields a NetworkError
 * with that status and its reason phrase. An IOException while opening, connecting or reading
 * yields a NetworkError with code -1. The connection is disconnected on every path.
 */
package com.zalteza.zapr.basesdk.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one GenericHttpRequest and tells the listener the body of a 2xx response, or a
 * NetworkError for any other status or a failed connection.
 */
public class NetworkRequestWorker implements Runnable {

    private static final int TIMEOUT_MS = 15000;

    private final GenericHttpRequest request;
    private final NetworkRequestListener listener;

    public NetworkRequestWorker(GenericHttpRequest request, NetworkRequestListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.requestBaseUrl).openConnection();
            connection.setRequestMethod(request.httpMethod != null ? request.httpMethod : "GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            int status = connection.getResponseCode();
            // A 404, for example, becomes NetworkError(404, the reason phrase), and its body is
            // never read.
            if (status < 200 || status > 299) {
                listener.onNetworkErrorOccurred(new NetworkError(status, connection.getResponseMessage()), request);
                return;
            }

            GenericHttpResponse response = new GenericHttpResponse();
            response.responseData = readBody(connection.getInputStream());
            listener.onNetworkRequestComplete(response, request);
        } catch (IOException e) {
            // Reached when no status came back, such as an unknown host or no answer within 15
            // seconds. Also reached when reading a 2xx body fails after the status arrived.
            listener.onNetworkErrorOccurred(new NetworkError(-1, e.toString()), request);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
