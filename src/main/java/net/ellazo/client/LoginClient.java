/*
 * Logs a user in by sending a hashed challenge instead of the key, and returns the session id that
 * the server answers with. Validation failures, I/O errors and parse errors are all caught and
 * stored in the result. A 403, or the matching authentication exception, becomes the message
 * "Wrong username or password".
 */
package net.ellazo.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.hashing.HashAndNetUtil;
import net.common.hashing.InputValidator;

public class LoginClient extends ApiBase {
    /**
     * Inner non-static class, so it needs a LoginClient instance to be created.
     */
    public class LoginResult extends ApiResult {
        public long sessionId;
    }

    public LoginResult login(String uuid, String userName, String key, String grid) {
        LoginResult result = new LoginResult();
        try {
            if (HashAndNetUtil.isNullOrEmpty(uuid))
                throw new IllegalArgumentException("Empty uuid");

            if (!InputValidator.isValidUsername(userName))
                throw new IllegalArgumentException("Invalid username: " + userName);

            if (HashAndNetUtil.isNullOrEmpty(key))
                throw new IllegalArgumentException("Empty userkey");

            // The current time in millis is the challenge, and chkey is sha1Hex of its decimal
            // text joined with the key, e.g. challenge 123 and key k hash "123k".
            final long challenge = System.currentTimeMillis();
            final String chKey = HashAndNetUtil.sha1Hex(challenge + key);
            String url = String.format(
                    "%sLogin?uuid=%s&name=%s&challenge=%s&chkey=%s",
                    baseUrl, uuid, HashAndNetUtil.urlEncode(userName), challenge, chKey
            );
            // grid is optional and left out when null or empty.
            if (!HashAndNetUtil.isNullOrEmpty(grid))
                url += "&grid=" + HashAndNetUtil.urlEncode(grid);

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            result.responseCode = connection.getResponseCode();
            result.responseMessage = connection.getResponseMessage();

            if (result.responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                    // Only the first body line is read. A missing or non-numeric line throws and
                    // is stored as the error.
                    result.sessionId = Long.parseLong(reader.readLine());
                } finally {
                    reader.close();
                }
            } else if (result.responseCode == 403) {
                result.responseMessage = "Wrong username or password";
            }
            connection.disconnect();

        } catch (Throwable e) {
            // Matches the exception's full string exactly; any other wording falls through to
            // result.error.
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
