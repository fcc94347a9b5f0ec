/*
 * Builds one shared Apache HttpClient when the class loads and hands out per-call clients that
 * reuse its pooled connection manager, parameters and redirect strategy. The pool registers plain
 * http on port 80 and https on 443 using the library's default SSL socket factory. Redirects are
 * never followed: the shared params turn redirect handling off and the strategy's isRedirectable
 * always returns false, so a 3xx response reaches the caller unchanged.
 */
package com.galvedex.service.impl;

import com.galvedex.service.HttpClientService;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.springframework.stereotype.Service;

@Service("httpClientService")
/**
 * HttpClient with per route and per client max connections support.
 * 
 */
public class HttpClientServiceImpl implements HttpClientService {

    private static DefaultHttpClient httpClient;

    static {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
        HttpParams params = new BasicHttpParams();
        params.setParameter("MAX_CONNECTIONS_PER_ROUTE", 2);
        params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
        params.setParameter(ClientPNames.MAX_REDIRECTS, 0);
        @SuppressWarnings("deprecation")
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);
        // Caps pooled connections at five across all routes together; further requests wait until
        // one is released.
        cm.setMaxTotal(5);
        httpClient = new DefaultHttpClient(cm, params);
        httpClient.setRedirectStrategy(new DefaultRedirectStrategy() {
            @Override
            public boolean isRedirectable(String method) {
                return false;
            }
        });
    }

    @Override
    public DefaultHttpClient getHttpClient() {
        // Each caller gets its own client and cookie store over the shared connection pool, so
        // one request's session stays out of another's.
        DefaultHttpClient client = new DefaultHttpClient(httpClient.getConnectionManager(), httpClient.getParams());
        // Copying the strategy keeps the no-redirect override, which a fresh DefaultHttpClient
        // would otherwise replace with its default.
        client.setRedirectStrategy(httpClient.getRedirectStrategy());
        return client;
    }
}
