/*
 * Creates a ticket from one user to another, with optional text sent Base64-encoded in the query,
 * and returns the ticket name. The outcome comes from the JSON body's status field rather than the
 * HTTP status, so the body is read first. Failures, including having no Base64 encoder, end in
 * result.error.
 */
package net.ellazo.client;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;
import app.hashing.HashAndNetUtil;

public class TicketCreateClient extends ApiBase {
    public class TicketCreateResult extends ApiResult {
        public String ticketName;
    }

    // tries the Base64 encoders of JAXB, java.util and Android in turn
    private static String encodeBase64(byte[] input) {
        Class<byte[]> byteArrayClass = byte[].class;
        try {
            // Each step uses reflection, so the class still loads where some of these classes are
            // absent. A ClassNotFoundException or NoSuchMethodException moves on to the next
            // encoder.
            Class<?> typeConverter = Class.forName("javax.xml.bind.DatatypeConverter");
            Method printBase64Binary = typeConverter.getMethod("printBase64Binary", byteArrayClass);
            // The target is null because printBase64Binary is static.
            return (String) printBase64Binary.invoke(null, input);
        } catch (Exception e) {
            try {
                Class<?> base64Type = Class.forName("java.util.Base64");
                Object encoder = base64Type.getMethod("getEncoder").invoke(null);
                Method encoderToString = encoder.getClass().getMethod("encodeToString", byteArrayClass);
                return (String) encoderToString.invoke(encoder, input);
            } catch (Exception e2) {
                try {
                    // Android
                    Class<?> base64Type = Class.forName("android.util.Base64");
                    Method encodeToString = base64Type.getMethod("encodeToString", byteArrayClass, int.class);
                    return (String)encodeToString.invoke(base64Type, input, 0);
                } catch (Exception e3) {
                    // Reached only when all three encoders fail; createTicket catches this into
                    // result.error.
                    throw new RuntimeException(e3);
                }
            }
        }
    }

    public TicketCreateResult createTicket(String uuid, String username, String toUsername, String text, boolean sendEmail) {
        TicketCreateResult result = new TicketCreateResult();
        try {
            if (HashAndNetUtil.isNullOrEmpty(uuid))
                throw new IllegalArgumentException("uuid is empty");

            // Null or empty text drops the parameter. Otherwise the UTF-8 bytes are Base64-encoded
            // and then URL-encoded, since Base64 can contain +, / and =, e.g. "hi" becomes aGk=
            // and then aGk%3D.
            String textEncoded = !HashAndNetUtil.isNullOrEmpty(text) ? "&text=" + HashAndNetUtil.urlEncode(encodeBase64(text.getBytes(Charset.forName("utf-8")))) : "";

            String url = String.format(
                    "%sTicketCreate?uuid=%s&username=%s&toUsername=%s&sendEmail=%s%s&callback=json",
                    baseUrl, uuid, HashAndNetUtil.urlEncode(username), HashAndNetUtil.urlEncode(toUsername), sendEmail, textEncoded.trim()
            );

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            // The read timeout is twice the shared one, 6000 ms with the default 3000.
            connection.setReadTimeout(timeoutMillis * 2);

            // The body is read before any status check. An HTTP error status makes getInputStream
            // throw, which ends in the catch.
            String responseBody = readBody(connection);

            JSONObject json = new JSONObject(responseBody);
            result.responseCode = json.getInt("status");

            if (result.responseCode == 200) {
                // content.name must be present, or the JSONException is stored as the error.
                result.ticketName = json.getJSONObject("content").getString("name");
            } else {
                result.responseMessage = json.getString("message");
            }

        } catch (Throwable e) {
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
