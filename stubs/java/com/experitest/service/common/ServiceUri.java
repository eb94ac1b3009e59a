// Stand-in for a class of the maker's library, which can't be had here: only the members this project calls.
package com.experitest.service.common;

import java.net.URI;
import java.net.URISyntaxException;

public class ServiceUri {
    private final boolean secured;
    private final String host;
    private final int port;
    private final String path;

    public ServiceUri(boolean secured, String host, int port, String path) {
        this.secured = secured;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    public URI toURI() {
        try {
            return new URI(secured ? "https" : "http", null, host, port, path, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
