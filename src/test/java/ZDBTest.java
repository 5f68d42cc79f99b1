/*
 * Exercises the client end to end. Each test gets a fresh store root, opens a bucket with
 * ZDB.getBucket, writes Email objects or raw Documents with put, and then checks get, search,
 * count and query, including the exceptions raised by bad input. Typed calls given Email.class
 * only see documents stored from Email objects, while untyped calls see every document whose
 * indexes match. One test runs puts and queries from four threads at once. The last test moves the
 * store to a fixed root and captures standard output.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zdb.client.Bucket;
import zdb.client.Document;
import zdb.client.ZDB;
import zdb.core.Store;
import zdb.exceptions.DocumentDoesNotExistException;
import zdb.exceptions.InvalidNameException;
import zdb.exceptions.InvalidQueryException;

/**
 * The jobs, through Store, ZDB and the Bucket methods as a program joins them.
 */
public class ZDBTest {

    /**
     * JUnit creates a new folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void init() {
        // This runs before every test, so each one starts from an empty root. It also undoes the
        // switch to /tmp/zdb made by the last test.
        Store.init(folder.getRoot());
    }

    /**
     * A null id makes put generate one, which putAndGetObject relies on.
     */
    static Email email(String id, String subject, long time) {
        Email email = new Email();
        email.setId(id);
        email.setSubject(subject);
        email.setDate(new Date(time));
        return email;
    }

    @Test
    public void openBucket() {
        ZDB.getBucket("job/open");
        // A slash in a bucket name produces nested directories under the root.
        assertTrue(new File(folder.getRoot(), "job/open").isDirectory());
        try {
            // A name that climbs out of the root is refused rather than opened.
            ZDB.getBucket("../x");
            fail();
        } catch (InvalidNameException expected) {
        }
    }

    @Test
    public void putAndGetDocument() throws Exception {
        Bucket bucket = ZDB.getBucket("job/document");
        Document document = new Document("d1", "text/plain", "hello\nworld");
        document.addIndex("tag", true, true, "note");
        bucket.put(document);
        Document read = bucket.get("d1");
        assertEquals("d1", read.id);
        assertEquals("text/plain", read.mimeType);
        // Content comes back with a trailing newline, so "hello\nworld" reads as "hello\nworld\n".
        assertEquals("hello\nworld\n", read.content());
        try {
            bucket.get("no-such-id");
            fail();
        } catch (DocumentDoesNotExistException expected) {
        }
    }

    @Test
    public void putAndGetObject() {
        Bucket bucket = ZDB.getBucket("job/object");
        Email email = email("e1", "café", 1700000000123L);
        bucket.put(email);
        // Lombok's equals compares id, subject and date, so this shows the non-ASCII subject and
        // the millisecond time both survive the round trip.
        assertEquals(email, bucket.get("e1", Email.class));
        bucket.put(email(null, "generated", 1L));
        // The generated id is unknown, so the email is found through its subject instead.
        Email generated = bucket.searchOne("subject:generated", Email.class);
        assertNotNull(generated.getId());
        assertEquals(new Date(1L), generated.getDate());
    }

    @Test
    public void search() {
        Bucket bucket = ZDB.getBucket("job/search");
        assertTrue(bucket.search("subject:hello", Email.class).isEmpty());
        bucket.put(email("s1", "hello late", 3000L));
        bucket.put(email("s2", "hello early", 1000L));
        bucket.put(email("s3", "bye", 2000L));
        bucket.put(new Document("plain", "text/plain", "not an email"));
        // Untyped search with paging arguments 0 and 10. The plain document has no subject index,
        // so only s1 and s2 match.
        List<Document> raw = bucket.search("subject:hello", 0, 10);
        assertEquals(2, raw.size());
        for (Document document : raw) {
            // A read keeps its document locked until released, as StoreTest shows; without this, a
            // later put of the same id would throw LockedException.
            document.release();
        }
        assertEquals(2, bucket.search("subject:hello", Email.class).size());
        // A blank typed query matches every Email document (s1, s2, s3) but not the plain
        // document.
        assertEquals(3, bucket.search(" ", Email.class).size());
        // order by date sorts ascending: s2 at 1000 comes before s1 at 3000.
        List<Email> ordered = bucket.search("subject:hello order by date", Email.class);
        assertEquals("s2", ordered.get(0).getId());
        assertEquals("s1", ordered.get(1).getId());
        assertEquals("s3", bucket.searchOne("subject:bye", Email.class).getId());
        try {
            // The unbalanced parenthesis makes the query unparsable.
            bucket.search("subject:(", 0, 10);
            fail();
        } catch (InvalidQueryException expected) {
        }
    }

    @Test
    public void count() {
        Bucket bucket = ZDB.getBucket("job/count");
        assertEquals(0, bucket.count("subject:a"));
        bucket.put(email("c1", "a b", 1L));
        bucket.put(email("c2", "a", 2L));
        Document plain = new Document("plain", "text/plain", "x");
        // The plain document gets its own subject index, so it matches untyped queries on subject.
        plain.addIndex("subject", false, true, "a");
        bucket.put(plain);
        // Untyped, c1, c2 and plain give 3. Typed to Email, plain drops out and leaves 2, and
        // "subject:b" matches only c1's "a b".
        assertEquals(3, bucket.count("subject:a"));
        assertEquals(2, bucket.count("subject:a", Email.class));
        assertEquals(1, bucket.count("subject:b", Email.class));
        // An empty query and a null query both count every document of the type.
        assertEquals(2, bucket.count("", Email.class));
        assertEquals(2, bucket.count(null, Email.class));
    }

    @Test
    public void query() {
        Bucket bucket = ZDB.getBucket("job/query");
        bucket.put(email("q1", "stored", 1L));
        // Date is indexed but not stored in Email, so it comes back null while subject has a
        // value.
        List<Map<String, String>> typed = bucket.query("subject:stored", Email.class, "subject", "date");
        assertEquals(1, typed.size());
        assertEquals("q1", typed.get(0).get("_docID"));
        assertEquals("stored", typed.get(0).get("subject"));
        assertNull(typed.get(0).get("date"));
        // The untyped form and the type-only form, which takes no query at all, return the same
        // kind of rows.
        assertEquals("stored", bucket.query("subject:stored", "subject").get(0).get("subject"));
        assertEquals("q1", bucket.query(Email.class, "subject").get(0).get("_docID"));
        assertEquals(1, bucket.query("", Email.class, "subject").size());
    }

    @Test
    public void concurrentPutsAndSearches() throws Exception {
        final Bucket bucket = ZDB.getBucket("job/concurrent");
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        List<Thread> threads = new ArrayList<Thread>();
        // Four threads each make 30 puts with ids "n-i" that are unique across threads, giving 120
        // documents. The queries between puts check that reading while others write throws
        // nothing.
        for (int t = 0; t < 4; t++) {
            final int n = t;
            threads.add(new Thread() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < 30; i++) {
                            bucket.put(email(n + "-" + i, "same", i));
                            bucket.query("subject:same", "subject");
                        }
                    } catch (Throwable e) {
                        // An exception thrown inside a thread would not fail the test, so it is
                        // collected and asserted afterwards.
                        errors.add(e);
                    }
                }
            });
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Comparing against "[]" puts any collected errors into the failure message.
        assertEquals("[]", errors.toString());
        assertEquals(120, bucket.count("subject:same", Email.class));
    }

    @Test
    public void clientTestPrintsTheEmailDate() throws Exception {
        // This uses the same root, bucket and id as Example, so ClientTest reads this email. The
        // next test's init resets the root.
        Store.init(new File("/tmp/zdb"));
        Email email = email("0213842b-fb6f-4032-a663-18f083bb2b9f", "client", 1700000000000L);
        ZDB.getBucket("emails/demo").put(email);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The captured stream autoflushes, and System.out is restored in finally so later output
        // survives a failure.
        System.setOut(new PrintStream(printed, true));
        try {
            ClientTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // ClientTest must print nothing but the email's Date.toString(); trim removes the line
        // ending.
        assertEquals(email.getDate().toString(), printed.toString().trim());
    }
}
