package com.akamai.android.sdk.http;

/**
 * Represents the request body sent in the HTTP request.
 *
 */
public class RequestEntity {

    private String contentEncoding;
    private String contentType;
    private byte[] body;

    /**
     * Constructor to initialize the request body with the content-type header.

     * @param contentType Sets the content-type header
     */
    public RequestEntity(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Sets the content-encoding request header.
     * @param contentEncoding The encoding header value.
     */
    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * Gets the content-encoding request header.
     * @return Content-encoding request header value.
     */
    public String getContentEncoding() {
        return contentEncoding;
    }

    /**
     * Sets the request body.
     * @param body The request body.
     */
    public void setRequestBody(byte[] body) {
        this.body = body;
    }

    /**
     * Gets the content type.
     * @return The content-type header value.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Gets the request body.
     * @return The request body.
     */
    public byte[] getBody() {
        return body;
    }

}
