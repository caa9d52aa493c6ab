/*
 * Checked exception that carries only a caller-supplied message.
 */
package cn.dornetec.etl.Exception;

public class DirectoryNotFoudException extends Exception {
    public DirectoryNotFoudException(String msg) {
        super(msg);

    }
}
