/*
 * Runs the client once against a store rooted at /tmp/zdb. It saves two Email objects and a
 * plain-text note into one bucket, then prints a date-ordered search, a count, a stored-field
 * query and the note's content.
 */
import java.io.File;
import java.util.Date;
import java.util.Map;

import zdb.client.Bucket;
import zdb.client.Document;
import zdb.client.ZDB;
import zdb.core.Indexer;
import zdb.core.Store;

public class Example {

    public static void main(String[] args) throws Exception {
        // Store.init has to run before ZDB.getBucket, because buckets are directories under this
        // root: "emails/demo" becomes /tmp/zdb/emails/demo.
        Store.init(new File("/tmp/zdb"));

        Bucket bucket = ZDB.getBucket("emails/demo");

        // The Email that ClientTest reads
        Email email = new Email();
        email.setId("0213842b-fb6f-4032-a663-18f083bb2b9f");
        email.setSubject("Meeting on monday");
        email.setDate(new Date(1700000000000L));
        bucket.put(email);

        // No id: a new one is generated
        email = new Email();
        email.setSubject("Lunch on friday");
        email.setDate(new Date(1690000000000L));
        bucket.put(email);

        // A plain text document with an index of its own
        Document note = new Document("note-1", "text/plain", "Remember the meeting");
        note.addIndex("tag", true, true, "reminder");
        bucket.put(note);

        // Passing Email.class leaves the note out of the results. Matching emails print in
        // ascending date order, the same way the tests order them.
        for (Email e : bucket.search("subject:on order by date", Email.class)) {
            System.out.println(e.getDate() + " " + e.getSubject());
        }
        System.out.println("Emails about a meeting: " + bucket.count("subject:Meeting", Email.class));
        // Each row holds "_docID" plus the requested fields, but only those indexed as stored.
        // Subject qualifies; date would come back null.
        for (Map<String, String> row : bucket.query("subject:Lunch", Email.class, "subject")) {
            System.out.println(row.get("_docID") + " -> " + row.get("subject"));
        }
        // This uses print, not println, because content() already ends with a newline.
        System.out.print(bucket.get("note-1").content());

        Indexer.shutdown();
    }

}
