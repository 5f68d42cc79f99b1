/*
 * Drives Store directly, below the client: save with various ids and update flags, the lock a read
 * takes, and Indexer's parsing helpers. Store is initialised and the "store" bucket created once
 * for all tests.
 */
package zdb.core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zdb.exceptions.DocumentAlreadyExistsException;
import zdb.exceptions.DocumentDoesNotExistException;
import zdb.exceptions.InvalidNameException;
import zdb.exceptions.LockedException;
import zdb.exceptions.UnexpectedException;

/**
 * Store.save's refusals, its update flag and the lock; the index parsing that Store and Bucket use.
 */
public class StoreTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void init() {
        Store.init(folder.getRoot());
        Store.createBucket("store");
    }

    /**
     * A null update accepts both a new and an existing id, as the lock test's repeated saves of l1
     * show.
     */
    static void save(String id, Boolean update) {
        Store.save("store", id, new ByteArrayInputStream("x".getBytes()), "text/plain", Arrays.asList("INDEXED;k=v"), update);
    }

    @Test
    public void refusedIds() {
        // Refused ids include the .meta and .content suffixes, a leading underscore and a path
        // that climbs out.
        for (String id : new String[]{"a.meta", "a.content", "_a", "../a"}) {
            try {
                save(id, null);
                fail(id);
            } catch (InvalidNameException expected) {
            }
        }
    }

    @Test
    public void updateFlag() {
        try {
            // update true requires that the document already exists; update false requires that it
            // does not.
            save("u1", true);
            fail();
        } catch (DocumentDoesNotExistException expected) {
        }
        save("u1", false);
        save("u1", true);
        try {
            save("u1", false);
            fail();
        } catch (DocumentAlreadyExistsException expected) {
        }
        // One match after two saves shows that the update replaced the document rather than adding
        // a second one.
        assertEquals(1, Store.count("store", "k:v AND _docID:u1"));
    }

    @Test
    public void readLocksTheDocumentUntilReleased() {
        save("l1", null);
        Store.ReadResult read = Store.read("store", "l1");
        try {
            // Saving while the read is unreleased throws LockedException. The finally block
            // releases the read so later saves work.
            save("l1", null);
            fail();
        } catch (LockedException expected) {
        } finally {
            read.release();
        }
        save("l1", null);
        // Once its content file is deleted, reading the document fails with UnexpectedException;
        // the final save recreates it.
        new File(folder.getRoot(), "store/l1.content").delete();
        try {
            Store.read("store", "l1");
            fail();
        } catch (UnexpectedException expected) {
        }
        save("l1", null);
    }

    @Test
    public void parseIndexAndSplitOrderBy() {
        // The flag order does not matter, and the value is split at the first "=". With no flags,
        // both come back false.
        assertArrayEquals(new Object[]{"title", true, true, "a=b"}, Indexer.parseIndex("STORED;INDEXED;title=a=b"));
        assertArrayEquals(new Object[]{"title", false, false, "x"}, Indexer.parseIndex("title=x"));
        // The query part keeps its trailing space. Without "order by", the second part is empty.
        assertArrayEquals(new String[]{"a:b ", "order by c"}, Indexer.splitOrderBy("a:b order by c"));
        assertArrayEquals(new String[]{"a:b", ""}, Indexer.splitOrderBy("a:b"));
    }
}
