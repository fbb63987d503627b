/*
 * Registers a new user by sending uuid, name, key, email and platform as query parameters to the
 * Register endpoint. It returns the registration id read from the first line of a 200 body. The
 * input checks run before any connection is opened, so bad input never reaches the network.
 */
package net.ellazo.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.hashing.HashAndNetUtil;
import net.common.hashing.InputValidator;

public class RegisterClient extends ApiBase {
    public class RegisterResult extends ApiResult {
        public long registrationId;
    }

    public RegisterResult register(String uuid, String userName, String key, String email, String platform) {
        RegisterResult result = new RegisterResult();
        try {
            if (HashAndNetUtil.isNullOrEmpty(uuid))
                throw new IllegalArgumentException("Empty uuid");

            if (!InputValidator.isValidUsername(userName))
                throw new IllegalArgumentException("Invalid username: " + userName);

            if (HashAndNetUtil.isNullOrEmpty(key))
                throw new IllegalArgumentException("Empty userkey");

            // InputValidator checks the email format; platform is not checked at all.
            if (!InputValidator.isValidEmail(email))
                throw new IllegalArgumentException("Invalid email: " + email);

            // Only name and email are URL-encoded. uuid, key and platform go in as given, and
            // verify=true is always sent.
            final String url = String.format("%sRegister?uuid=%s&name=%s&key=%s&email=%s&platform=%s&verify=true",
                            baseUrl, uuid, HashAndNetUtil.urlEncode(userName), key, HashAndNetUtil.urlEncode(email), platform);

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            result.responseCode = connection.getResponseCode();
            result.responseMessage = connection.getResponseMessage();

            if (result.responseCode == 200) {
                // 200 OK
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                    // A missing or non-numeric first line throws and is stored as the error.
                    result.registrationId = Long.parseLong(reader.readLine());
                } finally {
                    reader.close();
                }
            }

        } catch (Throwable e) {
            // Unlike the other clients, no exception is turned into a 403 here.
            result.error = e;
        }
        return result;
    }
}
