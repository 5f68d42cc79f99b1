/*
 * Raised when a document is saved while a read still holds it.
 */
package zdb.exceptions;

public class LockedException extends ZDBException {

    public LockedException() {
        super("Document is locked");
    }
}
