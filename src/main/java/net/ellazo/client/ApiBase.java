/*
 * Holds the base URL and timeout that every client shares through static fields, plus a helper
 * that reads a whole response body. Subclasses append an endpoint name and query string to
 * baseUrl.
 */
package net.ellazo.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public abstract class ApiBase {
    private static boolean useHttps = true;

    public static String buildUrl(String host) {
        String httpOrHttps = useHttps ? "https" : "http";
        return String.format("%s://%s/", httpOrHttps, host);
    }

    public static String baseUrl = buildUrl("backend.example");

    public static void setBaseHost(String hostname) {
        baseUrl = buildUrl(hostname);
    }

    public static int timeoutMillis = 3000;

    protected String readBody(HttpURLConnection conn) throws IOException {
        // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
        try {
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        }
        finally {
            reader.close();
        }
    }
}
