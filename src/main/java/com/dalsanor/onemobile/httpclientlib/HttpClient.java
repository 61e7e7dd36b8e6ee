/*
 * Static factory that hands out an OkHttp-backed IHttpClient kept in one shared field: create
 * always replaces it, while getInstance builds one only on first use and ignores later options.
 */
package com.dalsanor.onemobile.httpclientlib;

import com.dalsanor.onemobile.httpclientlib.data.HttpOptions;

public abstract class HttpClient implements IHttpClient {

    protected static HttpClient instance;

    public HttpClient() {
    }

    protected HttpClient(HttpOptions options) {
    }

    public static IHttpClient create(HttpOptions options) {
        instance = new OKClient(options);
        return instance;
    }

    public static IHttpClient getInstance(HttpOptions options) {
        if (instance == null) {
            instance = new OKClient(options);
        }
        return instance;
    }
}
