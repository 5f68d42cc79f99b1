package zdb.client;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.List;

import lombok.Data;
import net.sf.json.JSONObject;

import org.apache.lucene.document.DateTools;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zdb.client.annotations.ID;
import zdb.client.annotations.Index;
import zdb.core.Store;

/**
 * The indexes and content that Bucket.toDocument gives an annotated object.
 */
public class ToDocumentTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both tests share this bucket; init sets it once.
     */
    static Bucket bucket;

    @BeforeClass
    public static void init() {
        Store.init(folder.getRoot());
        bucket = ZDB.getBucket("todocument");
    }

    @Data
    @zdb.client.annotations.Document(type = "note")
    public static class Note {
        @ID
        String id;
        @Index
        String[] tags;
        /**
         * The given name replaces the field name, so the index is called "when" and is also
         * stored.
         */
        @Index(name = "when", stored = true)
        Date date;
        /**
         * This field stays null in the test and adds no index, which leaves the 5 counted: _type,
         * two tags, when and title.
         */
        @Index
        String empty;

        /**
         * An annotated getter is indexed too, named "title" after getTitle.
         */
        @Index
        public String getTitle() {
            return "t";
        }
    }

    @zdb.client.annotations.Document
    public static class Custom {
        @ID
        String id;
        String text;

        public String toJSON() {
            return "{\"custom\":\"" + text + "\"}";
        }

        public static Custom fromJSON(String json) {
            Custom custom = new Custom();
            // The "from " prefix lets the test tell that fromJSON built the object read back.
            custom.text = "from " + JSONObject.fromObject(json).getString("custom");
            return custom;
        }
    }

    @Test
    public void indexes() {
        Note note = new Note();
        note.tags = new String[]{"a", "b"};
        note.date = new Date(1234L);
        List<String> indexes = bucket.toDocument(note).serializeIndexes();
        // The _type index comes first, and its value is the type given in Note's Document
        // annotation.
        assertEquals("INDEXED;STORED;_type=note", indexes.get(0));
        assertTrue(indexes.contains("INDEXED;tags=a"));
        assertTrue(indexes.contains("INDEXED;tags=b"));
        // Dates are indexed as DateTools strings at millisecond resolution.
        assertTrue(indexes.contains("INDEXED;STORED;when=" + DateTools.dateToString(new Date(1234L), DateTools.Resolution.MILLISECOND)));
        assertTrue(indexes.contains("INDEXED;title=t"));
        assertEquals(5, indexes.size());
        bucket.put(note);
        assertEquals(1, bucket.count("tags:b", Note.class));
        // The same tag query counts 0 under Custom, because typed counts filter on _type.
        assertEquals(0, bucket.count("tags:b", Custom.class));
    }

    @Test
    public void toJSONAndFromJSON() throws Exception {
        Custom custom = new Custom();
        custom.id = "c1";
        custom.text = "x";
        Document document = bucket.toDocument(custom);
        assertEquals("c1", document.id);
        // A class with toJSON is stored as text/json content.
        assertEquals("text/json", document.mimeType);
        bucket.put(document);
        Custom read = bucket.get("c1", Custom.class);
        assertEquals("c1", read.id);
        assertEquals("from x", read.text);
    }
}
