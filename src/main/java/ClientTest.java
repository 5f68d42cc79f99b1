/*
 * Opens the store in a temporary directory, loads one email from one bucket by its id and prints
 * its date.
 */
import java.io.File;

import zdb.client.Bucket;
import zdb.client.ZDB;
import zdb.core.Store;

public class ClientTest {
    
    public static void main(String[] args) throws Exception {
        Store.init(new File("/tmp/zdb"));
        
        Bucket bucket = ZDB.getBucket("emails/demo");

        Email email = bucket.get("0213842b-fb6f-4032-a663-18f083bb2b9f", Email.class);
        System.out.println(email.getDate());

    }
    
}
