package com.huawei.it.eip.ump.client.http;

/**
 * The file service answered with a status other than 200; the producer retries an upload on 400
 * and 500.
 */
public class FsErrorRespException extends Exception {
    private final int statusCode;

    public FsErrorRespException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
