/*
 * Filesystem document store: each bucket is a directory under the root given to init, and each
 * document is a pair of files, id.content with the raw bytes and id.meta with newline-separated
 * id, MIME type and index strings. save validates the id, encodes the metadata, takes the
 * document's write lock, applies existence rules, updates the Lucene index through Indexer and
 * then writes content and meta. read takes the document's read lock and hands back an open stream
 * that stays locked until the caller calls release. Searches and count go through Indexer under
 * its shared read lock and map hits back to ids and stored fields. init must run first, since
 * getBucket refuses calls until started is set.
 */
package zdb.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;

import zdb.exceptions.BucketDoesNotExistException;
import zdb.exceptions.DocumentAlreadyExistsException;
import zdb.exceptions.DocumentDoesNotExistException;
import zdb.exceptions.InvalidNameException;
import zdb.exceptions.LockedException;
import zdb.exceptions.UnexpectedException;
import zdb.exceptions.ZDBException;

public class Store {

    static Logger logger = Logger.getLogger("zdb");
    /**
     * Root directory under which every bucket directory lives; set by init.
     */
    static File data;
    static boolean started = false;

    /**
     * If mkdirs fails the error is only logged; the store is still marked started and true is
     * returned.
     */
    public static boolean init(File data) {
        if (!data.exists()) {
            logger.info("Creating datastore at " + data.getAbsolutePath());
            if (!data.mkdirs()) {
                logger.error("Cannot init datastore at " + data.getAbsolutePath());
            }
        }
        Store.data = data;
        started = true;
        return true;
    }

    // -- SAVE --
    public static void save(String bucket, String id, InputStream data, String mimeType, List<String> indexes, Boolean update) {
        // update null skips existence checks, true requires the document to exist and false
        // requires it to be absent.
        try {
            // The suffixes are reserved for the two files per document, and the '_' prefix keeps
            // ids apart from the bucket's "_index" directory.
            if (id.endsWith(".meta")) {
                throw new InvalidNameException("Document id cannot ends with '.meta'");
            }
            if (id.endsWith(".content")) {
                throw new InvalidNameException("Document id cannot ends with '.content'");
            }
            if (id.startsWith("_")) {
                throw new InvalidNameException("Document id cannot starts with '_'");
            }
            File bucketDir = getBucket(bucket);
            File content = new File(bucketDir, id + ".content");
            File meta = new File(bucketDir, id + ".meta");
            // Canonical paths catch ids such as "../other/x" that would resolve outside the bucket
            // directory.
            if (!isWithin(bucketDir, content) || !isWithin(bucketDir, meta)) {
                throw new InvalidNameException("Invalid document id");
            }
            byte[] b_id = id.getBytes("utf-8");
            byte[] b_mimeType = mimeType.getBytes("utf-8");
            List<byte[]> b_indexes = new ArrayList<byte[]>();
            int indexesLength = 0;
            for (String index : indexes) {
                // Newlines separate the lines of the meta file, so an index string containing one
                // would split into extra lines.
                if (index.contains("\n")) {
                    throw new InvalidNameException("Index value cannot contains lineBreaks");
                }
                byte[] b_index = index.getBytes("utf-8");
                b_indexes.add(b_index);
                indexesLength += b_index.length;
            }
            // One newline byte follows the id, the MIME type and each index, hence +1, +1 and
            // +b_indexes.size(); e.g. id "a", MIME "text/plain" and index "INDEXED;t=x" need
            // 1+1+10+1+11+1 = 25 bytes.
            ByteBuffer metaData = ByteBuffer.allocate(b_id.length + 1 + b_mimeType.length + 1 + indexesLength + b_indexes.size());
            metaData.put(b_id);
            metaData.put("\n".getBytes("utf-8"));
            metaData.put(b_mimeType);
            metaData.put("\n".getBytes("utf-8"));
            for (byte[] b_index : b_indexes) {
                metaData.put(b_index);
                metaData.put("\n".getBytes("utf-8"));
            }
            // The lock is keyed by bucket and id; if it cannot be taken within one second the save
            // fails with LockedException.
            Lock lock = getLock(bucket, id).writeLock();
            try {
                if (!lock.tryLock(1, TimeUnit.SECONDS)) {
                    throw new LockedException();
                }
                try {
                    // Checked while holding the write lock, so two concurrent creates of the same
                    // id cannot both see the meta file as absent.
                    if (update != null) {
                        if (update) {
                            if (!meta.exists()) {
                                throw new DocumentDoesNotExistException(bucket, id);
                            }
                        } else {
                            if (meta.exists()) {
                                throw new DocumentAlreadyExistsException(bucket, id);
                            }
                        }
                    }
                    // storeToIndex replaces any earlier index entry for this id and refreshes the
                    // searcher, so searches see the new values once it returns.
                    Document document = Indexer.toDocument(id, indexes);
                    Indexer.storeToIndex(bucketDir, id, document);
                    // Copies the caller's stream in 100 KB chunks until read returns 0 or -1; save
                    // does not close that stream.
                    byte[] buffer = new byte[100 * 1024];
                    int read = -1;
                    FileOutputStream fos = new FileOutputStream(content);
                    try {
                        while ((read = data.read(buffer)) > 0) {
                            fos.write(buffer, 0, read);
                        }
                    } finally {
                        fos.close();
                    }
                    // Meta is written last; its presence is what read and the existence checks
                    // test.
                    fos = new FileOutputStream(meta);
                    fos.write(metaData.array());
                    fos.close();
                } catch (ZDBException e) {
                    throw e;

                } catch (Exception e) {
                    throw new UnexpectedException("Cannot write", e);
                } finally {
                    // Reached only after tryLock succeeded, since LockedException is thrown before
                    // this inner try.
                    lock.unlock();
                }
            } catch (InterruptedException e) {
                throw new UnexpectedException("Thread was interrupted while whaiting write lock", e);
            }
        } catch (UnsupportedEncodingException e) {
            throw new InvalidNameException("Invalid UTF-8 data ?");
        }
    }
    // -- READ --

    public static class ReadResult {

        public String id;
        public String mimeType;
        public long size;
        public InputStream inputStream;
        public Map<String, String> storedIndexes = new HashMap<String, String>();
        /**
         * The read lock taken in read; it stays held until release.
         */
        Lock lock;

        /**
         * Must be called once per successful read, on the thread that called read, because a
         * ReentrantReadWriteLock read hold belongs to that thread.
         */
        public void release() {
            try {
                inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            lock.unlock();
        }

        /**
         * One line each for id, MIME type and size, then one "key -> value" line per stored index.
         */
        @Override
        public String toString() {
            StringBuilder res = new StringBuilder();
            res.append("ID : " + id);
            res.append("\nMIME : " + mimeType);
            res.append("\nSIZE : " + size);
            for (String key : storedIndexes.keySet()) {
                res.append("\nSTORED : " + key + " -> " + storedIndexes.get(key));
            }
            return res.toString();
        }
    }

    /**
     * Returns with the read lock held and the content stream open, so saves of this id time out
     * until the caller calls release.
     */
    public static ReadResult read(String bucket, String id) {
        try {
            File bucketDir = getBucket(bucket);
            File content = new File(bucketDir, id + ".content");
            File meta = new File(bucketDir, id + ".meta");
            if (!isWithin(bucketDir, content) || !isWithin(bucketDir, meta)) {
                throw new InvalidNameException("Invalid document id");
            }
            // Checked before locking, so a missing document fails at once without waiting.
            if (!meta.exists()) {
                throw new DocumentDoesNotExistException(bucket, id);
            }
            Lock lock = getLock(bucket, id).readLock();
            try {
                if (!lock.tryLock(1, TimeUnit.SECONDS)) {
                    throw new LockedException();
                }
                try {
                    ReadResult result = new ReadResult();
                    result.lock = lock;
                    FileInputStream fis = new FileInputStream(meta);
                    // Reads the whole meta file into a buffer sized by its length; only the first
                    // two lines, id and MIME type, are used.
                    byte[] contentBuff = new byte[(int) meta.length()];
                    fis.read(contentBuff);
                    String textContent = new String(contentBuff, "utf-8");
                    String[] parts = textContent.split("\n");
                    assert (parts.length >= 2);
                    result.id = parts[0];
                    result.mimeType = parts[1];
                    fis.close();
                    result.size = content.length();
                    fis = new FileInputStream(content);
                    result.inputStream = fis;
                    return result;
                } catch (Exception e) {
                    lock.unlock();
                    throw new UnexpectedException("Cannot read", e);
                }
            } catch (InterruptedException e) {
                throw new UnexpectedException("Thread was interrupted while whaiting write lock", e);
            }
        } catch (ZDBException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidNameException("Invalid UTF-8 data ?");
        }
    }

    /**
     * The read lock is held until all hits are read, because Hits loads documents lazily from a
     * searcher that storeToIndex may close. Paging example: with 5 hits, offset 3 and limit 10
     * return hits 3 and 4; offset 5 returns an empty list.
     */
    public static List<Map<String, String>> search(String bucket, String query, List<String> retrieve, int offset, int limit) {
        Indexer.searching.readLock().lock();
        try {
            File bucketDir = getBucket(bucket);
            Hits hits = Indexer.search(bucketDir, query);
            // Hits is null while the bucket has no index yet, which counts as zero results.
            int l = hits == null ? 0 : hits.length();
            List<Map<String, String>> result = new ArrayList<Map<String, String>>(l);
            if (offset > l) {
                return result;
            }
            for (int i = offset; i < (offset + limit > l ? l : offset + limit); i++) {
                Map<String, String> searchResult = new HashMap<String, String>();
                Document document = hits.doc(i);
                // "_docID" is always included; a requested field the document does not store maps
                // to null.
                searchResult.put("_docID", document.get("_docID"));
                for (String index : retrieve) {
                    searchResult.put(index, document.get(index));
                }
                result.add(searchResult);
            }
            return result;
        } catch (ZDBException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("Corrupted index", e);
        } finally {
            Indexer.searching.readLock().unlock();
        }
    }

    /**
     * Same paging and locking as the search above, but returns only document ids.
     */
    public static List<String> search(String bucket, String query, int offset, int limit) {
        Indexer.searching.readLock().lock();
        try {
            File bucketDir = getBucket(bucket);
            Hits hits = Indexer.search(bucketDir, query);
            int l = hits == null ? 0 : hits.length();
            List<String> result = new ArrayList<String>(l);
            if (offset > l) {
                return result;
            }
            for (int i = offset; i < (offset + limit > l ? l : offset + limit); i++) {
                Document document = hits.doc(i);
                result.add(document.get("_docID"));
            }
            return result;
        } catch (ZDBException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("Corrupted index", e);
        } finally {
            Indexer.searching.readLock().unlock();
        }
    }

    /**
     * Unlike the searches, exceptions from Indexer propagate here without being wrapped.
     */
    public static int count(String bucket, String query) {
        File bucketDir = getBucket(bucket);
        Indexer.searching.readLock().lock();
        try {
            Hits hits = Indexer.search(bucketDir, query);
            return hits == null ? 0 : hits.length();
        } finally {
            Indexer.searching.readLock().unlock();
        }
    }

    /**
     * Does nothing for an existing bucket; an invalid name fails inside getBucket before any
     * directory is made.
     */
    public static void createBucket(String name) {
        try {
            getBucket(name);
        } catch (BucketDoesNotExistException e) {
            File bucketFile = new File(data, name);
            if (bucketFile.mkdirs()) {
                buckets.put(name, bucketFile);
            } else {
                throw new UnexpectedException("Cannot create bucket", e);
            }
        }
    }

    /**
     * Cached entries are returned without checking the disk again; uncached names are validated,
     * cached only if an existing directory, else BucketDoesNotExistException.
     */
    static File getBucket(String bucket) {
        if (!started) {
            throw new UnexpectedException("ZDB not started");
        }
        if (buckets.containsKey(bucket)) {
            return buckets.get(bucket);
        }
        File bucketDir = new File(data, bucket);
        if (!isWithin(data, bucketDir)) {
            throw new InvalidNameException("Invalid bucket name");
        }
        if (bucketDir.exists() && bucketDir.isDirectory()) {
            buckets.put(bucket, bucketDir);
            return bucketDir;
        }
        throw new BucketDoesNotExistException(bucket);
    }
    /**
     * Filled by getBucket and createBucket; never cleared.
     */
    static Map<String, File> buckets = new ConcurrentHashMap<String, File>();

    /**
     * Canonical paths resolve ".." and symbolic links; appending the separator stops "/data/bx"
     * matching base "/data/b" and makes the base itself fail, so bucket names like "." are
     * rejected. An IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    // ---- Locking

    static ReadWriteLock getLock(String bucket, String id) {
        // The first lookup avoids synchronizing on a hit; the second check under Store.class
        // ensures that threads racing on a new id share one lock.
        final String lockId = bucket + "/" + id;
        if (locks.containsKey(lockId)) {
            return locks.get(lockId);
        }
        synchronized (Store.class) {
            if (locks.containsKey(lockId)) {
                return locks.get(lockId);
            }
            ReadWriteLock lock = new ReentrantReadWriteLock();
            locks.put(lockId, lock);
            return lock;
        }

    }
    /**
     * Grows by one lock per bucket/id ever saved or read; entries are never removed.
     */
    static Map<String, ReadWriteLock> locks = new ConcurrentHashMap<String, ReadWriteLock>();
}
