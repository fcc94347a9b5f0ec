package com.galvedex.utils;

import org.apache.commons.lang.StringUtils;

/**
 * An address on the portal, built from its public host, port, context path and a path within
 * it, for links in mails, reports and documents. The port is left out when it is the scheme's
 * default (80 for http, 443 for https).
 */
public class URL {

    private final String host;

    private final int port;

    private final String contextPath;

    private final String path;

    private final boolean secure;

    public URL(String host, int port, String contextPath, String path, boolean secure) {
        this.host = host;
        this.port = port;
        this.contextPath = contextPath;
        this.path = path;
        this.secure = secure;
    }

    /**
     * For example https://portal.example.com/portal/images or http://localhost:8080/portal.
     */
    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(secure ? "https://" : "http://");
        url.append(host);
        if (port > 0 && port != (secure ? 443 : 80)) {
            url.append(':').append(port);
        }
        // Parts are joined as given and no slash is added: path "images" after "/portal" gives
        // "/portalimages". A null part adds nothing.
        url.append(StringUtils.defaultString(contextPath));
        url.append(StringUtils.defaultString(path));
        return url.toString();
    }
}
