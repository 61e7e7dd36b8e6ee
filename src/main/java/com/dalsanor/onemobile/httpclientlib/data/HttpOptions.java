/*
 * Carries settings for the client or a single call: headers, base URL, timeout in milliseconds and
 * whether request logging is on. OKClient reads them once in its constructor and again on each
 * request. On a request, only a non-null header, a non-empty base URL or a positive timeout takes
 * effect.
 */
package com.dalsanor.onemobile.httpclientlib.data;

public class HttpOptions {

    private HttpHeader header;
    private String baseURL;
    /**
     * 0 by default. Passed to OKClient's constructor, 0 disables OkHttp timeouts. On a single
     * call, 0 leaves the existing timeouts in place.
     */
    private int timeout;

    private boolean interceptorStatus = false;

    public boolean getInterceptorStatus() {
        return interceptorStatus;
    }

    public void setInterceptorStatus(boolean status) {
        this.interceptorStatus = status;
    }

    public HttpHeader getHeader() {
        return header;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setHeader(HttpHeader header) {
        this.header = header;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Unset fields stay null, 0 or false, and build copies them as they are.
     */
    public static class Builder {
        private HttpHeader header;
        private String baseURL;
        private int timeout;
        private boolean interceptorStatus = false;

        public Builder withHttpHeader(HttpHeader header) {
            this.header = header;
            return this;
        }

        public Builder withBaseURL(String url) {
            this.baseURL = url;
            return this;
        }

        public Builder withTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder withInterceptorStatus(boolean status) {
            this.interceptorStatus = status;
            return this;
        }

        public HttpOptions build() {
            HttpOptions options = new HttpOptions();
            options.setTimeout(this.timeout);
            options.setBaseURL(this.baseURL);
            options.setHeader(this.header);
            options.setInterceptorStatus(this.interceptorStatus);
            return options;
        }
    }
}
