/*
 * Asks the Verify endpoint to check a peer's uuid, user name, local IP and signature against the
 * caller's uuid. It returns only the HTTP status and message; no body is read.
 */
package net.ellazo.client;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import app.hashing.HashAndNetUtil;

public class VerifyClient extends ApiBase {
    public ApiResult verify(String myUuid, String peerUuid, String peerUserName, String peerLocalIp, String peerSignature) {
        ApiResult result = new ApiResult();
        try {
            // All four identity fields must be non-empty before any request is made. The signature
            // is not checked, and a null one is formatted as the text null.
            if (HashAndNetUtil.isNullOrEmpty(myUuid))
                throw new IllegalArgumentException("Empty myUuid");

            if (HashAndNetUtil.isNullOrEmpty(peerUuid))
                throw new IllegalArgumentException("Empty peerUuid");

            if (HashAndNetUtil.isNullOrEmpty(peerUserName))
                throw new IllegalArgumentException("Empty peerUserName");

            if (HashAndNetUtil.isNullOrEmpty(peerLocalIp))
                throw new IllegalArgumentException("Empty peerIp");

            // Only the user name is URL-encoded; the other values are inserted as given.
            String url = String.format(Locale.US,
                    "%sVerify?myuuid=%s&uuid=%s&name=%s&ip=%s&sig=%s",
                    baseUrl, myUuid, peerUuid, HashAndNetUtil.urlEncode(peerUserName), peerLocalIp, peerSignature
            );

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            result.responseCode = connection.getResponseCode();
            result.responseMessage = connection.getResponseMessage();

        } catch (Throwable e) {
            // That exact authentication exception is reported as a 403 instead of an error.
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
