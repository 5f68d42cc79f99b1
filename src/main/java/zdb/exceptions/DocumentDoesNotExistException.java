/*
 * Raised when a bucket/id holds no document, as on get or on an update-true save.
 */
package zdb.exceptions;

public class DocumentDoesNotExistException extends ZDBException {

    public DocumentDoesNotExistException(String bucket, String id) {
        super("Document does not exist: " + bucket + "/" + id);
    }
}
