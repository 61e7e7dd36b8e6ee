/*
 * Contract for HTTP calls whose outcome goes to a listener instead of a return value: each verb
 * takes a path, an optional body, per-call options, the listener and a tag that
 * cancelRequestWithId later matches to cancel the call.
 */
package com.dalsanor.onemobile.httpclientlib;

import com.dalsanor.onemobile.httpclientlib.data.HttpOptions;

public interface IHttpClient {

    void get(String url, String body, HttpOptions options, final IHttpResponseListener responseListener, Object tag);

    void patch(String url, String body, HttpOptions options, final IHttpResponseListener responseListener, Object tag);

    void post(String url, String body, HttpOptions options, final IHttpResponseListener responseListener, Object tag);

    void put(String url, String body, HttpOptions options, final IHttpResponseListener responseListener, Object tag);

    void delete(String url, String body, HttpOptions options, final IHttpResponseListener responseListener, Object tag);

    void cancelRequestWithId(String requestTAG);
}
