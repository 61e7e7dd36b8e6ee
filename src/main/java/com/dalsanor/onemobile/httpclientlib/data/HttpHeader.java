/*
 * Value holder for the API key, authorization and content type used for request headers, with a
 * fluent Builder that copies each field into a new instance on build. Fields are mutable and null
 * until set, and nothing here validates or requires any of them.
 */
package com.dalsanor.onemobile.httpclientlib.data;

public class HttpHeader {

    private String xApiKey;
    private String authorization;
    private String contentType;

    public String getXApiKey() {
        return xApiKey;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getContentType() {
        return contentType;
    }

    public void setXApiKey(String xApiKey) {
        this.xApiKey = xApiKey;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Each with-method returns the same builder for chaining. build can be called repeatedly, each
     * time producing an independent HttpHeader with the current values.
     */
    public static class Builder {
        private String xApiKey;
        private String authorization;
        private String contentType;

        public Builder whthXApiKey(String key) {
            this.xApiKey = key;
            return this;
        }

        public Builder withAuthorization(String key) {
            this.authorization = key;
            return this;
        }

        public Builder withContentType(String key) {
            this.contentType = key;
            return this;
        }

        public HttpHeader build() {
            HttpHeader header = new HttpHeader();
            header.setAuthorization(this.authorization);
            header.setContentType(this.contentType);
            header.setXApiKey(this.xApiKey);
            return header;
        }
    }
}
