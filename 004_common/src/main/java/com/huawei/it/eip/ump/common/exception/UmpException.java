/*
 * A checked exception for this program's own failures, with the four usual constructor forms.
 */
package com.huawei.it.eip.ump.common.exception;

public class UmpException extends Exception {
    /**
     * A fixed value keeps serialized instances readable by the same class.
     */
    private static final long serialVersionUID = 5755356574640041094L;

    public UmpException() { }

    public UmpException(String message) {
        super(message);
    }

    public UmpException(Throwable cause) {
        super(cause);
    }

    public UmpException(String message, Throwable cause) {
        super(message, cause);
    }
}
