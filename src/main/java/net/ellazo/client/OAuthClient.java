/*
 * Polls the Oauth2response endpoint for a uuid and, on a 200, reads the JSON body into the user
 * name, key, challenge and server error fields of an OAuthResult. Non-200 responses leave those
 * fields at their defaults and record only the status line. Exceptions are stored in the result.
 */
package net.ellazo.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import app.hashing.HashAndNetUtil;

public class OAuthClient extends ApiBase {
    /**
     * Inner non-static result type holding the parsed JSON fields.
     */
    public class OAuthResult extends ApiResult {
        public String userName;
        public String key;
        public long challenge;
        public String serverError;
    }

    public OAuthResult fetch(String uuid) {
        OAuthResult result = new OAuthResult();
        try {
            if (HashAndNetUtil.isNullOrEmpty(uuid))
                throw new IllegalArgumentException("uuid is empty");

            String url = String.format(
                    "%sOauth2response?uuid=%s",
                    baseUrl, uuid
            );

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // getResponseCode sends the request and blocks for up to the configured timeouts.
            result.responseCode = connection.getResponseCode();
            result.responseMessage = connection.getResponseMessage();

            if (result.responseCode == 200) {
                // 200 OK
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                try {
                    StringBuilder sb = new StringBuilder();
                    // Lines are joined without separators before parsing.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    JSONObject json = new JSONObject(sb.toString());
                    // Absent keys give null, or 0 for challenge. A key present with the wrong type
                    // makes getString or getLong throw, which lands in result.error.
                    result.userName = json.has("name") ? json.getString("name") : null;
                    result.key = json.has("key") ? json.getString("key") : null;
                    result.challenge = json.has("challenge") ? json.getLong("challenge") : 0;
                    result.serverError = json.has("error") ? json.getString("error") : null;
                } finally {
                    reader.close();
                }
            }

        } catch (Throwable e) {
            // Same exact-message mapping to 403 as in the other clients.
            if (e.toString().equals("java.io.IOException: Received authentication challenge is null")) {
                result.responseCode = 403;
                result.responseMessage = "Wrong username or password";
            } else {
                result.error = e;
            }
        }
        return result;
    }
}
