/*
 * Carries one record between a bucket and the store: id, mime type, a list of index entries, and
 * content as input streams. setContent encodes text as UTF-8 into the write stream, which the
 * bucket's put consumes. The bucket's get sets the read stream, and content() drains it into a
 * string and then releases both streams, so content can be read once. serializeIndexes turns each
 * entry into a flag-prefixed name=value string for the store.
 */
package zdb.client;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import zdb.exceptions.UnexpectedException;

public class Document {
    
    public String id;
    public String mimeType;
    List<Index> indexes = new ArrayList<Index>();
    /**
     * writeIs is filled by setContent for saving, while readIs is filled by the bucket's get for
     * loading.
     */
    InputStream writeIs;
    InputStream readIs;
    
    protected Document() {
    }
    
    public Document(String id, String mimeType, String content) {
        this.id = id;
        this.mimeType = mimeType;
        setContent(content);
    }
    
    public void setContent(String text) {
        try {
            writeIs = new ByteArrayInputStream(text.getBytes("utf-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new UnexpectedException("Invalid encoding", ex);
        }
    }
    
    /**
     * Each stream is closed and then nulled, so a second call does nothing. If close fails, the
     * error is printed and that stream is kept.
     */
    public void release() {
        if(writeIs != null) {
            try {
                writeIs.close();
                writeIs = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if(readIs != null) {
            try {
                readIs.close();
                readIs = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public String content() throws IOException {
        try {
            // Line endings are normalised, with each line getting a trailing "\n", so "a\r\nb"
            // comes back as "a\nb\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(readIs, "utf-8"));
            StringBuilder content = new StringBuilder();
            String line = null;
            while((line = reader.readLine()) != null) {
                content.append(line);
                content.append("\n");
            }
            return content.toString();
        } finally {
            release();
        }
    }
    
    public void addIndex(String name, boolean stored, boolean indexed , String value) {
        Index index = new Index(name, value, stored, indexed);
        this.indexes.add(index);
    }

    /**
     * Flags come before the name, so an indexed and stored entry named date with value x becomes
     * "INDEXED;STORED;date=x".
     */
    protected List<String> serializeIndexes() {
        List<String> result = new ArrayList<String>();
        for (Index index : indexes) {
            StringBuilder ii = new StringBuilder();
            if(index.indexed) {
                ii.append("INDEXED;");
            }
            if(index.stored) {
                ii.append("STORED;");
            }
            ii.append(index.name);
            ii.append("=");
            ii.append(index.value);    
            result.add(ii.toString());
        }
        return result;
    }
    
    static class Index {
        String name;
        String value;
        boolean stored;
        boolean indexed;

        public Index(String name, String value, boolean stored, boolean indexed) {
            this.name = name;
            // Newlines turn into spaces so that a value stays on one serialized line. value must
            // not be null.
            this.value = value.replace("\n", " ");
            this.stored = stored;
            this.indexed = indexed;
        }
    }
}
