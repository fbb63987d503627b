/*
 * Fetches the current version string from the VersionGet endpoint for a uuid and user name. The
 * body is parsed as JSON only on a 200.
 */
package net.ellazo.client;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import app.hashing.HashAndNetUtil;

public class VersionClient extends ApiBase {
    public class VersionResult extends ApiResult {
        public String version;
    }

    public VersionResult getVersion(String uuid, String userName) {
        VersionResult result = new VersionResult();
        try {
            if (HashAndNetUtil.isNullOrEmpty(uuid))
                throw new IllegalArgumentException("uuid is empty");

            // userName is URL-encoded; uuid is not.
            String url = String.format("%sVersionGet?uuid=%s&name=%s", baseUrl, uuid, HashAndNetUtil.urlEncode(userName));

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            result.responseCode = connection.getResponseCode();
            result.responseMessage = connection.getResponseMessage();

            if (result.responseCode == 200) {
                // Reading only after a 200 avoids the exception getInputStream raises for error
                // statuses. A body without a string version throws JSONException into
                // result.error.
                String jsonString = readBody(connection);
                JSONObject json = new JSONObject(jsonString);
                result.version = json.getString("version");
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
