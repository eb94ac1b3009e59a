/*
 * Holds the outcome of a reservation call, built by of from an HTTP response. A 200 reply is
 * parsed as JSON whose data object carries url, reservation_left_in_seconds, token and a device
 * object with os and serialNumber; any other status gives a placeholder with empty strings and -1
 * seconds. Because the constructor is package-private, code in other packages can only get an
 * instance through of.
 */
package altavio;

import com.experitest.image.agent.InternalException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;

public class RemoteDebuggingResponse {
    private static final String DEVICE = "device";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String OS = "os";
    private final String url;
    private final long reservationLeftInSeconds;
    private final String token;
    private final String deviceudid;
    private final String deviceType;

    RemoteDebuggingResponse(final String url, final long reservationLeftInSeconds, final String token,
                            final String deviceType, final String deviceUdid) {
        this.reservationLeftInSeconds = reservationLeftInSeconds;
        this.url = url;
        this.token = token;
        this.deviceType = deviceType;
        this.deviceudid = deviceUdid;
    }

    public String getUrl() {
        return url;
    }

    public long getReservationLeftInSeconds() {
        return reservationLeftInSeconds;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceudid() {
        return deviceudid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        return "RemoteDebuggingResponse{" +
            "url='" + url + '\'' +
            ", reservation_left_in_seconds=" + reservationLeftInSeconds +
            ", token='" + token + '\'' +
            ", deviceudid='" + deviceudid + '\'' +
            ", deviceType='" + deviceType + '\'' +
            '}';
    }

    private static boolean isValidResponse(final CloseableHttpResponse response) {
        return response.getStatusLine().getStatusCode() == 200;
    }

    public static RemoteDebuggingResponse of(final CloseableHttpResponse response) throws IOException {
        if (!isValidResponse(response)) {
            // Callers have to check the status paired with this result to tell the placeholder
            // from a real reservation.
            return new RemoteDebuggingResponse("", -1, "", "", "");
        }
        // The whole body is read as UTF-8 before parsing; text that is not JSON, or JSON that is
        // not an object at the top level, makes Gson throw.
        String responseContent = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        JsonObject o = new JsonParser().parse(responseContent).getAsJsonObject();
        JsonElement data = o.get("data");
        if (data == null) {
            // Only a missing data member gets this message; a missing field inside data makes get
            // return null, and the chained call then throws a NullPointerException.
            throw new InternalException(null, "No token in data", "INTERNAL_ERROR");
        } else {
            // device.os becomes deviceType and device.serialNumber becomes the udid, so a device
            // object of {"os":"ios","serialNumber":"X1"} gives deviceType ios and udid X1.
            return new RemoteDebuggingResponse(data.getAsJsonObject().get(RemoteDebuggingRequests.URL).getAsString(),
                data.getAsJsonObject().get(RemoteDebuggingRequests.RESERVATION).getAsLong(),
                data.getAsJsonObject().get(RemoteDebuggingRequests.TOKEN).getAsString(),
                data.getAsJsonObject().get(RemoteDebuggingRequests.DEVICE).getAsJsonObject().get(OS).getAsString(),
                data.getAsJsonObject().get(RemoteDebuggingRequests.DEVICE).getAsJsonObject().get(SERIAL_NUMBER).getAsString());
        }
    }
}
