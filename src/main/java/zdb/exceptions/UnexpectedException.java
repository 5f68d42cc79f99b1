/*
 * Wraps unforeseen failures, such as a document whose content file has vanished, optionally with a
 * cause.
 */
package zdb.exceptions;

public class UnexpectedException extends ZDBException {

    public UnexpectedException(String message) {
        super(message);
    }

    public UnexpectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
