/*
 * Captures the HTTP status code and reason phrase of a response as an immutable value, which
 * decides whether the reservation succeeded and formats a failure message.
 */
package altavio;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * The outcome of a reserve call, read from the status line only, so the body stays for RemoteDebuggingResponse.
 */
public class RemoteDebuggingResponseStatus {
    private final int statusCode;
    private final String reasonPhrase;

    private RemoteDebuggingResponseStatus(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Reads only the status line, so the entity stays unread and the response stays open for the
     * caller.
     */
    public static RemoteDebuggingResponseStatus of(final CloseableHttpResponse response) {
        StatusLine statusLine = response.getStatusLine();
        return new RemoteDebuggingResponseStatus(statusLine.getStatusCode(), statusLine.getReasonPhrase());
    }

    public boolean isReservationSuccess() {
        // Any other code counts as a failure, including other 2xx codes such as 201 or 204.
        return statusCode == 200;
    }

    public String getFailureString() {
        // For 404 with reason phrase Not Found this gives "Reservation failed with status 404 Not
        // Found"; a null phrase prints as null.
        return "Reservation failed with status " + statusCode + " " + reasonPhrase;
    }
}
