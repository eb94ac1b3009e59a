// Stand-in for a class of the maker's library, which can't be had here: only the members this project calls.
package com.experitest.cloudagent.api;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GlobalTrustConf {
    private static final GlobalTrustConf INSTANCE = new GlobalTrustConf();

    public static GlobalTrustConf instance() {
        return INSTANCE;
    }

    /**
     * Loads the trust store named by javax.net.ssl.trustStore, when set, and makes it the default SSLContext.
     */
    public synchronized void readTrustStore() {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            return;
        }
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        try (InputStream in = new FileInputStream(path)) {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(in, password == null ? null : password.toCharArray());
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            SSLContext.setDefault(context);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the trust store " + path, e);
        }
    }
}
