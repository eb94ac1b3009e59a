/*
 * Sends the remote-debug HTTP calls: reserveDevice posts a reservation to a fixed path on the
 * cloud host, and getRemoteDebugStatus queries a session's status at a URL the caller supplies,
 * with isRemoteDebuggingSessionAlive built on it. Each call opens its own client through
 * CloudRequestBuilder, puts its parameters in the query string, adds the bearer header and closes
 * the client on exit. Any exception inside either call is rethrown as an InternalException with
 * the original as its cause.
 */
package altavio;

import com.experitest.commons.os.OsType;
import com.experitest.image.agent.InternalException;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class RemoteDebuggingRequests {
    private final static Logger log = Logger.getLogger(RemoteDebuggingRequests.class);

    public final static String RESERVE_ENDPOINT = "/api/v1/remote-debug/reserve";
    public final static String STATUS = "/remote-debug/status";

    public final static String CLIENT_OS = "client-os";
    public final static String DEVICE = "device";
    public final static String RESERVATION = "reservation_left_in_seconds";
    public final static String URL = "url";
    public final static String TOKEN = "token";
    public final static String UTF_8 = "utf-8";

    private RemoteDebuggingRequests() {
    }

    public static Pair<RemoteDebuggingResponseStatus, RemoteDebuggingResponse> reserveDevice(
        final URI uri,
        final String deviceUdid,
        final OsType clientOS,
        final String accessKey) {
        final boolean secured = "https".equalsIgnoreCase(uri.getScheme());
        try (CloseableHttpClient httpClient = CloudRequestBuilder.getHttpClient(secured)) {
            final URI url = CloudRequestBuilder
                .buildURL(secured, uri.getHost(), uri.getPort(), RESERVE_ENDPOINT);

            // Parameters keep insertion order, and format applies form encoding, so a device id of
            // ab c ends the query as device=ab+c.
            final List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair(CLIENT_OS, clientOS.name()));
            params.add(new BasicNameValuePair(DEVICE, deviceUdid));

            String paramString = URLEncodedUtils.format(params, UTF_8);
            HttpPost httpPostAPICall = new HttpPost(url.toString() + "?" + paramString);
            CloudRequestBuilder.addAuthorization(httpPostAPICall, accessKey);

            log.info("Reserving device for remote debugging: + " + deviceUdid);
            final CloseableHttpResponse response = httpClient.execute(httpPostAPICall);
            // The status and the parsed body both come from this one response;
            // RemoteDebuggingResponse.of reads the body before try-with-resources closes the
            // client, and a non-200 reply yields a placeholder rather than an exception.
            final RemoteDebuggingResponseStatus remoteDebuggingResponseStatus = RemoteDebuggingResponseStatus.of(response);

            return Pair.of(remoteDebuggingResponseStatus, RemoteDebuggingResponse.of(response));
        } catch (Exception e) {
            log.error("Got exception while trying to reserve device");
            throw new InternalException(e, "Got exception while trying to reserve device", "INTERNAL_ERROR");
        }
    }

    public static RemoteDebuggingStatus getRemoteDebugStatus(final String url, final String token,
                                                             final boolean secured, final String accessKey) {
        try (CloseableHttpClient httpClient = CloudRequestBuilder.getHttpClient(secured)) {

            final List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair(TOKEN, token));

            String paramString = URLEncodedUtils.format(params, UTF_8);
            HttpGet httpGetAPICall = new HttpGet(url + STATUS + "?" + paramString);
            CloudRequestBuilder.addAuthorization(httpGetAPICall, accessKey);

            log.trace("Verifying device remote debugging status");
            CloseableHttpResponse response = httpClient.execute(httpGetAPICall);
            // A non-200 reply throws here, inside the try, so it is caught below and rewrapped
            // under the session-status message.
            verifyResponse(response);
            return RemoteDebuggingStatus.of(response);
        } catch (Exception e) {
            String errorMsg = "Got exception while trying to get session status";
            log.error(errorMsg);
            throw new InternalException(e, errorMsg, "INTERNAL_ERROR");
        }
    }

    private static void verifyResponse(CloseableHttpResponse response) {
        int responseCode = response.getStatusLine().getStatusCode();
        if (responseCode != 200) {
            String errorMessage = "Response: " + response.getStatusLine();
            log.error(errorMessage);
            throw new InternalException(null, errorMessage, "INTERNAL_ERROR");
        }
    }

    public static boolean isRemoteDebuggingSessionAlive(final String url, final String token,
                                                        final boolean secured, final String accessKey) {
        // Any status other than RESERVATION_ENDED, null included, counts as alive; a failed
        // request throws instead of returning false.
        return !"RESERVATION_ENDED".equals(getRemoteDebugStatus(url, token, secured, accessKey).getStatus());
    }
}
