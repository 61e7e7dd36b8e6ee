/*
 * Callback that receives either a request's response body or a failure message as text.
 */
package com.dalsanor.onemobile.httpclientlib;

public interface IHttpResponseListener {

    void onHttpResponse(String response);
    void onHttpFailed(String error);
}
