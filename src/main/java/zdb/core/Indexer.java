/*
 * Keeps one Lucene IndexWriter and one IndexSearcher per bucket directory, cached in static maps
 * keyed by the bucket File, with the index files under the bucket's "_index" subdirectory. Index
 * strings of the form "FLAG;...;key=value" become Lucene documents identified by an untokenized
 * "_docID" field. storeToIndex replaces the document for an id, flushes, and reopens the bucket's
 * searcher while holding the write lock of searching. search runs a query string, with an optional
 * trailing "order by field", on the cached searcher; callers hold the read lock of searching for
 * as long as they use the returned Hits.
 */
package zdb.core;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.FSDirectory;

import zdb.exceptions.InvalidQueryException;
import zdb.exceptions.UnexpectedException;

public class Indexer {

    /**
     * Read and filled only inside the synchronized getters; entries are never removed, so each
     * writer stays open until shutdown.
     */
    private static Map<File, IndexWriter> writers = new HashMap<File, IndexWriter>();
    private static Map<File, IndexSearcher> searchers = new HashMap<File, IndexSearcher>();
    // Searches hold the read lock while they use a searcher's hits; a refresh closes the old
    // searcher under the write lock.
    static final ReadWriteLock searching = new ReentrantReadWriteLock();

    /**
     * Opens the writer lazily on first use for a bucket and creates "_index" if needed; the
     * WhitespaceAnalyzer means tokenized values split only on whitespace.
     */
    private static synchronized IndexWriter getIndexWriterForBucket(File bucket) {
        try {
            if (!writers.containsKey(bucket)) {
                File indexRoot = new File(bucket, "_index");
                if (!indexRoot.exists()) {
                    indexRoot.mkdirs();
                }
                // A write.lock file left behind would block opening a new writer on this
                // directory, so it is deleted first.
                if (new File(indexRoot, "write.lock").exists()) {
                    new File(indexRoot, "write.lock").delete();
                }
                IndexWriter writer = new IndexWriter(FSDirectory.getDirectory(indexRoot), true, new WhitespaceAnalyzer());
                writers.put(bucket, writer);
            }
            return writers.get(bucket);
        } catch (Exception e) {
            throw new UnexpectedException("Cannot open index", e);
        }
    }

    /**
     * A searcher sees the index only as of its opening, so forceRefresh is needed after each
     * write; returns null while the bucket has no "_index" directory yet.
     */
    private static synchronized IndexSearcher getIndexSearcherForBucket(File bucket, boolean forceRefresh) {
        try {
            if (!searchers.containsKey(bucket) || forceRefresh) {
                // The old searcher is closed before being replaced so its files are released.
                if (searchers.containsKey(bucket)) {
                    searchers.get(bucket).close();
                }
                File indexRoot = new File(bucket, "_index");
                if (indexRoot.exists()) {
                    IndexSearcher indexSearcher = new IndexSearcher(FSDirectory.getDirectory(indexRoot));
                    searchers.put(bucket, indexSearcher);
                }
            }
            return searchers.get(bucket);
        } catch (Exception e) {
            throw new UnexpectedException("Cannot open index", e);
        }
    }

    /**
     * Splits on the first '=' only, so the value may itself contain '='; e.g.
     * "STORED;INDEXED;title=a=b" gives {"title", true, true, "a=b"}. Unknown flags are ignored,
     * and "title=x" yields both flags false. With assertions disabled, a string without '=' makes
     * substring throw.
     */
    public static Object[] parseIndex(String index) {
        int i = index.indexOf("=");
        assert (i > 0) : "BAD Index key";
        String declaration = index.substring(0, i);
        String value = index.substring(i + 1);
        String[] parts = declaration.split(";");
        boolean stored = false;
        boolean indexed = false;
        for (String part : parts) {
            if (part.equals("STORED")) {
                stored = true;
            }
            if (part.equals("INDEXED")) {
                indexed = true;
            }
        }
        // The key is the last ';' segment, so flags must come before it.
        String key = parts[parts.length - 1];
        return new Object[]{key, stored, indexed, value};
    }

    /**
     * "_docID" is stored and untokenized so it can be read back from hits and matched exactly when
     * deleting; each INDEXED value is tokenized, otherwise it is not indexed.
     */
    public static Document toDocument(String id, List<String> indexes) {
        Document luceneDoc = new Document();
        luceneDoc.add(new Field("_docID", id, Field.Store.YES, Field.Index.UN_TOKENIZED));
        for (String index : indexes) {
            Object[] pi = parseIndex(index);
            luceneDoc.add(new Field(pi[0].toString(), pi[3].toString(), (Boolean) pi[1] ? Field.Store.YES : Field.Store.NO, (Boolean) pi[2] ? Field.Index.TOKENIZED : Field.Index.NO));
        }
        return luceneDoc;
    }

    /**
     * Delete-then-add replaces any earlier document with this id; the flush comes before the
     * refresh so the new searcher sees the change. Holding the write lock waits for every search
     * still reading Hits from the searcher that is about to be closed.
     */
    public static void storeToIndex(File bucket, String id, Document document) throws Exception {
        IndexWriter indexWriter = getIndexWriterForBucket(bucket);
        indexWriter.deleteDocuments(new Term("_docID", id));
        indexWriter.addDocument(document);
        indexWriter.flush();
        searching.writeLock().lock();
        try {
            getIndexSearcherForBucket(bucket, true);
        } finally {
            searching.writeLock().unlock();
        }
    }

    public static Hits search(File bucket, String query) {
        try {
            // Drops the 7-character prefix "( ) AND", so "( ) AND title:x" becomes " title:x".
            if (query != null && query.startsWith("( ) AND")) {
                query = query.substring(7);
            }
            IndexSearcher searcher = getIndexSearcherForBucket(bucket, false);
            Query q = new MatchAllDocsQuery();
            if (query != null) {
                // The default field is the empty string, so terms without a "field:" prefix search
                // field ""; only the text before "order by" is parsed.
                q = new QueryParser("", new WhitespaceAnalyzer()).parse(splitOrderBy(query)[0]);
            }
            Sort sort = Sort.INDEXORDER;
            if (query != null) {
                // The sort applies only when "order by" is followed by a single non-whitespace
                // token at the very end, e.g. "t:x order by date" sorts by the string values of
                // field date; otherwise results keep index order.
                Matcher matcher = Pattern.compile(".*order by ([^\\s]+)$").matcher(query);
                if (matcher.matches()) {
                    String by = matcher.group(1);
                    sort = new Sort(new SortField(by, SortField.STRING));
                }
            }
            // Checked after parsing, so a malformed query still throws InvalidQueryException even
            // when the bucket has no index.
            if (searcher == null) {
                return null;
            }
            return searcher.search(q, null, sort);
        } catch (ParseException e) {
            throw new InvalidQueryException(query);
        } catch (IOException e) {
            throw new UnexpectedException("IO error", e);
        }
    }

    /**
     * Matches the first case-sensitive "order by"; the second part keeps that phrase, e.g. "a:b
     * order by c" gives {"a:b ", "order by c"}, and no match gives {query, ""}.
     */
    public static String[] splitOrderBy(String query) {
        int i = query.indexOf("order by");
        if (i > -1) {
            return new String[]{query.substring(0, i), query.substring(i, query.length())};
        }
        return new String[]{query, ""};
    }

    /**
     * Closes every cached writer and searcher but leaves them in the maps.
     */
    public static void shutdown() throws Exception {
        for (IndexWriter writer : writers.values()) {
            writer.close();
        }
        for (IndexSearcher searcher : searchers.values()) {
            searcher.close();
        }
    }
}
