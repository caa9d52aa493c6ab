/*
 * Checked exception carrying a message, optionally wrapping the lower-level exception that caused
 * it.
 */
package com.huawei.it.eip.ump.client.http;

class FsException extends Exception {
    public FsException(String s, Exception e) {
        super(s, e);
    }

    public FsException(String illegalSha256Integer) {
        super(illegalSha256Integer);
    }
}
