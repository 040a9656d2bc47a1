/*
 * Sends JSON POST requests to a shared base URL on a new thread and reports the outcome through a
 * ResultListener. post optionally waits, then opens a connection through openConnection, which
 * sets the timeouts. It writes the body and, on HTTP 200, reads the whole response. A
 * ResponseHandler, if given, turns the JSON into a typed object via DataUtils.toObject and then
 * into the string passed to onResult. Every other status and every exception goes to onError with
 * a numeric code. Listeners run on the worker thread.
 */
package com.belvalin.om.util;

import android.util.Log;

import com.belvalin.om.AuthInfo;
import com.belvalin.om.JZAuth;
import com.belvalin.om.JZAuthException;
import com.belvalin.om.ResultListener;
import com.belvalin.om.callback.ResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    /**
     * setBaseUrl affects only connections opened afterwards. api paths are appended as they are,
     * so they carry their own leading slash.
     */
    private static String baseUrl = "http://auth-server.example:10010";

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        HttpClient.baseUrl = baseUrl;
    }

    /**
     * Returns at once. delay is in milliseconds, and zero or less skips the wait.
     */
    public static void post(String api, Map<String, String> headers, JSONObject body, ResultListener listener, ResponseHandler responseHandler, long delay) {
        new Thread(() -> {
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    if (JZAuth.getInstance().DEBUG()) {
                        e.printStackTrace();
                    }
                    listener.onError(new JZAuthException(1, e.getMessage()));
                }
            }
            int responseCode;
            HttpURLConnection httpURLConnection = null;
            BufferedReader bufferedReader = null;
            StringBuilder builder = new StringBuilder();
            try {
                httpURLConnection = openConnection(api);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setInstanceFollowRedirects(true);
                // Custom headers replace the default completely, so callers that pass headers must
                // set Content-Type themselves.
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        httpURLConnection.setRequestProperty(key, headers.get(key));
                    }
                } else {
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                }
                if (body != null) {
                    if (JZAuth.getInstance().DEBUG()) {
                        Log.d(JZAuth.TAG, "Body:" + AuthInfo.getInstance().toString());
                    }
                }
                httpURLConnection.connect();
                if (body != null) {
                    OutputStreamWriter writer = new OutputStreamWriter(httpURLConnection.getOutputStream(), StandardCharsets.UTF_8);
                    writer.write(body.toString());
                    writer.flush();
                    writer.close();
                }
                // getResponseCode blocks until the status arrives or the read timeout expires.
                switch (responseCode = httpURLConnection.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        InputStream is = httpURLConnection.getInputStream();
                        bufferedReader = new BufferedReader(new InputStreamReader(is));
                        String input = null;
                        // readLine drops line breaks, so the lines are joined without separators
                        // before parsing.
                        while ((input = bufferedReader.readLine()) != null) {
                            builder.append(input);
                        }
                        String result = builder.toString();
                        if (responseHandler != null) {
                            Class resultType = responseHandler.getResultType();
                            // A body that isn't a JSON object raises JSONException, which is
                            // reported with code 4.
                            result = responseHandler.parseResponse(DataUtils.toObject(new JSONObject(builder.toString()), resultType));
                        }
                        if (JZAuth.getInstance().DEBUG()) {
                            Log.d(JZAuth.TAG, "response result:" + result);
                        }
                        listener.onResult(result);
                        break;
                    default:
                        if (JZAuth.getInstance().DEBUG()) {
                            Log.e(JZAuth.TAG, "Http response code is " + responseCode);
                        }
                        // Any status but 200, including other 2xx codes, is reported with code 1
                        // and a message containing the status.
                        listener.onError(new JZAuthException(1, "网络错误,请求返回码code为:" + responseCode));
                }
            } catch (ProtocolException e) {
                // ProtocolException is a subclass of IOException, so it must be caught first. The
                // codes are 2 for protocol, 3 for I/O, 4 for JSON and -1 for anything else. A
                // JZAuthException is passed on unchanged.
                listener.onError(new JZAuthException(2, e));
            } catch (IOException e) {
                listener.onError(new JZAuthException(3, e));
            } catch (JSONException e) {
                listener.onError(new JZAuthException(4, e));
            } catch (JZAuthException e) {
                listener.onError(e);
            } catch (Exception e) {
                listener.onError(new JZAuthException(-1, e));
            } finally {
                // Close errors are swallowed so that disconnect still runs.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Exception e) {
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }).start();
    }

    private static HttpURLConnection openConnection(String path) throws IOException {
        URL url = new URL(baseUrl + path);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        //设置连接超时
        httpURLConnection.setConnectTimeout(10000);
        //设置读取超时时间
        httpURLConnection.setReadTimeout(30000);
        return httpURLConnection;
    }
}
