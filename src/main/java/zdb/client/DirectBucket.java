/*
 * Implements the bucket operations by calling the static Store methods with this bucket's name.
 * The constructor asks Store to create the bucket. get wraps the stored bytes in a stream that
 * releases the Store read result when closed. search resolves each matching id through get.
 */
package zdb.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import zdb.core.Store;

public class DirectBucket extends Bucket {
    
    /**
     * This name is the bucket argument to every Store call.
     */
    public String name;
    
    public DirectBucket(String name) {
        this.name = name;
        Store.createBucket(name);
    }
    
    @Override
    @SneakyThrows
    public Document get(String id) {
        final Store.ReadResult readResult = Store.read(name, id);
        Document document = new Document();
        document.id = readResult.id;
        document.mimeType = readResult.mimeType;
        // Bytes are read one at a time from the Store stream. Closing this wrapper, as
        // Document.release and content() do, releases the read result.
        document.readIs = new InputStream() {
            @Override
            public int read() throws IOException {
                return readResult.inputStream.read();
            }
            @Override // The client has to close the inputStream
            public void close() throws IOException {
                super.close();
                readResult.release();
            }
        };
        return document;
    }
    
    @Override
    public int count(String luceneQuery) {
        return Store.count(this.name, luceneQuery);
    }

    @Override
    public void put(final Document document) {
        assert(document.id != null) : "ID must be set";
        assert(document.mimeType != null) : "mimeType must be set";
        assert(document.writeIs != null) : "No content to write";
        Store.save(name, document.id, document.writeIs, document.mimeType, document.serializeIndexes(), null);
    }

    @Override
    public List<Document> search(String luceneQuery, int offset, int limit) {
        // Store returns only ids. Each one is loaded through get, so every returned document holds
        // an open read until its content is read or it is released.
        List<String> ids = Store.search(name, luceneQuery, offset, limit);
        List<Document> result = new ArrayList<Document>();
        for (String id : ids) {
            result.add(get(id));
        }
        return result;    
    }

    @Override
    public List<Map<String, String>> query(String luceneQuery, int offset, int limit, String... fields) {
        // Returns the field maps straight from Store, without loading any document content.
        return Store.search(name, luceneQuery, Arrays.asList(fields), offset, limit);
    }
    
}
