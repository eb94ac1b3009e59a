/*
 * Static helpers for HTTP calls to the cloud: buildURL makes the endpoint URI, getHttpClient makes
 * a client for plain or TLS use, addAuthorization adds a bearer header and createRequestExec sets
 * up an invoker executor with timeouts. The static block runs once when the class is first
 * initialized, so the trust store read comes before any of these calls.
 */
package altavio;

import com.experitest.cloudagent.api.GlobalTrustConf;
import com.experitest.cloudserver.api.CloudAuthenticationSimpleHttpInvokerRequestExecutor;
import com.experitest.service.common.ServiceUri;

import java.net.URI;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class CloudRequestBuilder {

    static {
        GlobalTrustConf.instance().readTrustStore();
    }

    public static URI buildURL(boolean secured, String host, int port, String urlPostfix) {
        return new ServiceUri(secured, host, port, urlPostfix).toURI();
    }

    public static CloseableHttpClient getHttpClient(boolean secured) throws Exception {
        HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
        HttpClientBuilder httpClientBuilder;
        if (secured) {
            // A secured client uses the JVM default SSL context and checks the host name against the
            // certificate. An unsecured client gets neither.
            httpClientBuilder = HttpClients.custom().setSSLContext(SSLContext.getDefault()).setSSLHostnameVerifier(hostnameVerifier);
        } else {
            httpClientBuilder = HttpClientBuilder.create();
        }

        // This applies after either branch, so system properties such as proxy settings are
        // honored by secured and plain clients alike.
        httpClientBuilder.useSystemProperties();
        return httpClientBuilder.build();
    }

    public static void addAuthorization(HttpRequestBase httpRequestBase, String accessKey) {
        // addHeader appends rather than replaces, so calling this twice on one request sends two
        // Authorization headers; an accessKey of abc gives the value Bearer abc.
        httpRequestBase.addHeader("Authorization", "Bearer " + accessKey);
    }

    public static CloudAuthenticationSimpleHttpInvokerRequestExecutor createRequestExec(int connectTimeout, int readTimeout) {
        CloudAuthenticationSimpleHttpInvokerRequestExecutor requestExecutor =
            new CloudAuthenticationSimpleHttpInvokerRequestExecutor();
        requestExecutor.setConnectTimeout(connectTimeout);
        requestExecutor.setReadTimeout(readTimeout);
        return requestExecutor;
    }

}
