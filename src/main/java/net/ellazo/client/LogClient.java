/*
 * Sends key–value pairs as a GET query to the Log endpoint and reports the status. Every failure
 * is stored in the result instead of being thrown.
 */
package net.ellazo.client;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LogClient extends ApiBase {
    public ApiResult sendLog(Object... objects) {
        ApiResult result = new ApiResult();
        try {
            // An odd count throws here and ends up in result.error.
            if (objects.length % 2 != 0)
                throw new IllegalArgumentException("expecting even number of params");

            StringBuilder params = new StringBuilder();

            for (int i = 0; i < objects.length; i += 2) {
                // Keys go in unencoded and only values are URL-encoded. A null key or value throws
                // NullPointerException, which is caught into result.error.
                params.append(objects[i].toString());
                params.append('=');
                params
                    .append(URLEncoder.encode(objects[i+1].toString(), "utf-8"))
                    .append('&');
            }

            // time is always the last parameter, e.g. sendLog("a", 1, "b", "x y") gives
            // a=1&b=x+y&time=<millis>.
            params
                .append("time=")
                .append(System.currentTimeMillis());

            final String url = String.format("%sLog?%s", baseUrl, params.toString());

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);

            // getResponseCode is what actually sends the request.
            result.responseCode = connection.getResponseCode();
            result.responseMessage = connection.getResponseMessage();
            connection.disconnect();
        } catch (Throwable e) {
            result.error = e;
        }
        return result;
    }
}
