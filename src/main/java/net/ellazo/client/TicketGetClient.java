/*
 * Looks up a ticket by name and returns the connection details stored with it: user, computer,
 * uuid, public and internal IP, and port. The body is read first and the status taken from its
 * JSON status field. On 200 the content fields are copied; otherwise the message is.
 */
package net.ellazo.client;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import app.hashing.HashAndNetUtil;

public class TicketGetClient extends ApiBase {
    public class TicketGetResult extends ApiResult {
        public String userName;
        public String computerName;
        public String uuid;
        public String ip;
        public String internalIp;
        public int port;

        @Override
        public String toString() {
            // Null fields print as null.
            return String.format("TicketGetResult u: %s, c: %s, %s, %s, %s, %s", userName, computerName, uuid, ip, internalIp, port);
        }
    }

    public TicketGetResult getTicket(String uuid, String userName, String ticketName) {
        TicketGetResult result = new TicketGetResult();
        try {
            if (HashAndNetUtil.isNullOrEmpty(uuid))
                throw new IllegalArgumentException("uuid is empty");

            // Only userName is URL-encoded; uuid and ticketName go in as given.
            String url = String.format(
                    "%sTicketGet?uuid=%s&username=%s&name=%s&callback=json",
                    baseUrl, uuid, HashAndNetUtil.urlEncode(userName), ticketName
            );

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);

            String responseBody = readBody(connection);

            JSONObject json = new JSONObject(responseBody);
            result.responseCode = json.getInt("status");

            if (result.responseCode == 200) {
                // Every key is required, and getString or getInt throws JSONException when its key
                // is missing. Fields read before the failure stay set, the rest stay null, and the
                // error goes to result.error. E.g. a missing ip keeps userName, uuid and
                // computerName.
                JSONObject jo = json.getJSONObject("content");

                // parse json
                result.userName = jo.getString("userName");
                result.uuid = jo.getString("uuid");
                result.computerName = jo.getString("computerName");
                result.ip = jo.getString("ip");
                result.internalIp = jo.getString("internalIp");
                result.port = jo.getInt("port");
            } else {
                result.responseMessage = json.getString("message");
            }

        } catch (Throwable e) {
            // An exact-message match turns that authentication exception into a 403.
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
