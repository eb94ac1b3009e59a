/*
 * Reads a response body as UTF-8, parses it as JSON and keeps the string found at data.status, or
 * null where data or status is absent.
 */
package altavio;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * The status of a reservation, from a body shaped {"data":{"status":"RESERVED"}}; null when the body has none.
 */
public class RemoteDebuggingStatus {
    private final String status;

    private RemoteDebuggingStatus(String status) {
        this.status = status;
    }

    public static RemoteDebuggingStatus of(final CloseableHttpResponse response) throws IOException {
        // Consumes the entity stream, so the body cannot be read again from this response.
        String content = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        // Throws IllegalStateException when the top level is not a JSON object, such as an array;
        // a data member that is not an object throws the same way below.
        JsonElement data = JsonParser.parseString(content).getAsJsonObject().get("data");
        JsonElement status = data == null ? null : data.getAsJsonObject().get("status");
        // {"data":{"status":"RESERVED"}} yields RESERVED, and a status that is an object or array
        // throws from getAsString.
        return new RemoteDebuggingStatus(status == null ? null : status.getAsString());
    }

    public String getStatus() {
        return status;
    }
}
