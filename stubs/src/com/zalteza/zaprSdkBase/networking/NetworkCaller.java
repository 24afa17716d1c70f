// Stand-in for the Zapr SDK base's NetworkCaller (the real SDK is not served by any registry):
// a multipart/form-data POST with the SDK's device Authorization header.
package com.zalteza.zaprSdkBase.networking;

import android.util.Log;

import com.zalteza.zaprSdkBase.utils.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Collects form fields and posts them as multipart/form-data to one url. After finish(),
 * responseResult tells whether a 2xx response came and response holds its body.
 */
public class NetworkCaller {

    private static final String TAG = "NetworkCaller";
    private static final String LINE_END = "\r\n";
    private static final int TIMEOUT_MS = 15000;

    /**
     * True once finish() got a 2xx response.
     */
    public boolean responseResult = false;

    /**
     * The body of a 2xx response; null otherwise.
     */
    public String response;

    private final String requestURL;
    private final String charset;
    private final String deviceID;
    private final String packageName;
    private final String boundary;
    private final StringBuilder body = new StringBuilder();

    /**
     * @param flag            kept for the callers' form; the stand-in does not use it
     * @param settingsManager kept for the callers' form; the stand-in does not use it
     */
    public NetworkCaller(String requestURL, String charset, String deviceID, String packageName,
            boolean flag, SettingsManager settingsManager) {
        this.requestURL = requestURL;
        this.charset = charset;
        this.deviceID = deviceID;
        this.packageName = packageName;
        this.boundary = "===" + System.currentTimeMillis() + "===";
    }

    public void addFormField(String name, String value) {
        body.append("--").append(boundary).append(LINE_END);
        body.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_END);
        body.append("Content-Type: text/plain; charset=").append(charset).append(LINE_END);
        body.append(LINE_END);
        body.append(value).append(LINE_END);
    }

    /**
     * Sends the fields and reads the response into responseResult and response. Connection
     * errors leave responseResult false and are only logged.
     */
    public void finish() {
        responseResult = false;
        response = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(requestURL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Authorization", "ZAPR_DEVICE device_id=" + deviceID
                    + "&package_name=" + packageName + "&locale=" + Locale.getDefault().getLanguage());

            String content = body.toString() + "--" + boundary + "--" + LINE_END;
            OutputStream out = connection.getOutputStream();
            try {
                out.write(content.getBytes(charset));
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            if (status >= 200 && status <= 299) {
                response = readAll(connection.getInputStream());
                responseResult = true;
            } else {
                Log.e(TAG, "POST to " + requestURL + " answered " + status);
            }
        } catch (IOException e) {
            Log.e(TAG, "POST to " + requestURL + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString(charset);
        } finally {
            in.close();
        }
    }
}
