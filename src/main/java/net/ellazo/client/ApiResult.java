/*
 * Common outcome of one request: an HTTP or server status, a message, and any caught error.
 */
package net.ellazo.client;

public class ApiResult {
    public int responseCode;
    public String responseMessage = "Not initialized";
    public Throwable error;

    public String describe()
    {
        if (error == null)
            return responseMessage;
        else
            return error.toString();
    }

    public boolean isSuccess() {
        // A 200 that also carries an error still counts as failure.
        return responseCode == 200 && error == null;
    }
}
