/*
 * Raised when a bucket/id already holds a document, as when saving with update false.
 */
package zdb.exceptions;

public class DocumentAlreadyExistsException extends ZDBException {

    public DocumentAlreadyExistsException(String bucket, String id) {
        super("Document already exists: " + bucket + "/" + id);
    }
}
