package zdb.exceptions;

/**
 * Base of the store's errors; unchecked, since no method declares them.
 */
public class ZDBException extends RuntimeException {

    /**
     * Callers can catch this one type to handle every store error.
     */
    public ZDBException(String message) {
        super(message);
    }

    public ZDBException(String message, Throwable cause) {
        super(message, cause);
    }
}
