package zdb.client;

/**
 * Entry point of the client: hands out buckets of the store started by Store.init.
 */
public class ZDB {

    /**
     * Each call returns a new DirectBucket, and names that leave the store root are refused.
     */
    public static Bucket getBucket(String name) {
        return new DirectBucket(name);
    }
}
