/*
 * Carries the caller's own message when a bucket name or document id is refused.
 */
package zdb.exceptions;

public class InvalidNameException extends ZDBException {

    public InvalidNameException(String message) {
        super(message);
    }
}
