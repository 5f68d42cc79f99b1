/*
 * Unchecked error naming a bucket that was asked for but does not exist.
 */
package zdb.exceptions;

public class BucketDoesNotExistException extends ZDBException {

    public BucketDoesNotExistException(String bucket) {
        super("Bucket does not exist: " + bucket);
    }
}
