package zdb.client;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.lucene.document.DateTools;

import zdb.client.annotations.ID;
import zdb.core.Indexer;
import zdb.exceptions.UnexpectedException;

public abstract class Bucket {

    // Abstract methods implemented by concrete buckets (ie DirectBucket)
    
    public abstract Document get(String id);
    
    public abstract void put(Document document);
    
    public abstract List<Document> search(String luceneQuery, int offset, int limit);
    
    public abstract List<Map<String, String>> query(String luceneQuery, int offset, int limit, String...fields);
    
    public abstract int count(String luceneQuery);
    
    // Convenience methods
    
    public List<Document> search(String luceneQuery) {
        // Offset 0 with Integer.MAX_VALUE as the limit asks for every match.
        return search(luceneQuery, 0, Integer.MAX_VALUE);
    }

    // Count matching records of the given type
    public <T> int count(String luceneQuery, Class<T> clazz) {
        // clazz must carry the Document annotation, because the next line dereferences it without
        // a null check.
        zdb.client.annotations.Document documentAnnotation = clazz.getAnnotation(zdb.client.annotations.Document.class);
        String type = documentAnnotation.type();
        // A type of "_" is replaced by the simple class name, so a class Email is filed under type
        // Email.
        if (type.equals("_")) {
            type = clazz.getSimpleName();
        }
        if(luceneQuery != null && luceneQuery.trim().length() != 0){
            // The first part of the query is wrapped in parentheses so that OR terms in it cannot
            // bind to the type clause alone. The second part from splitOrderBy goes after the type
            // clause.
            luceneQuery = "(" + Indexer.splitOrderBy(luceneQuery)[0] + ") AND _type:\"" + type + "\" " + Indexer.splitOrderBy(luceneQuery)[1];
        } else {
            // A null or blank query counts every record of the type.
            luceneQuery = " _type:\"" + type + "\"";
        }
        return count(luceneQuery);
    }

    public <T> List<T> search(String luceneQuery, Class<T> clazz) {
        return search(luceneQuery, clazz, 0, Integer.MAX_VALUE);
    }

    public <T> List<T> search(String luceneQuery, Class<T> clazz, int offset, int limit) {
        zdb.client.annotations.Document documentAnnotation = clazz.getAnnotation(zdb.client.annotations.Document.class);
        String type = documentAnnotation.type();
        if (type.equals("_")) {
            type = clazz.getSimpleName();
        }
        
        if(luceneQuery != null && luceneQuery.trim().length() != 0){
            luceneQuery = "(" + Indexer.splitOrderBy(luceneQuery)[0] + ") AND _type:\"" + type + "\" " + Indexer.splitOrderBy(luceneQuery)[1];
        } else {
            luceneQuery = " _type:\"" + type + "\"";
        }
        
        List<T> result = new ArrayList<T>();
        // Each hit goes through toObject, which reads the document's content stream and releases
        // it.
        for (Document document : search(luceneQuery, offset, limit)) {
            result.add(toObject(document, clazz));
        }
        return result;
    }
    
    public List<Map<String, String>> query(String luceneRequest, String... fields) {
        return query(luceneRequest, 0, Integer.MAX_VALUE, fields);
    }

    /**
     * Narrows the query by type in the same way as count, then returns all matching rows.
     */
    public <T> List<Map<String, String>> query(String luceneRequest, Class<T> clazz, String... fields) {
        zdb.client.annotations.Document documentAnnotation = clazz.getAnnotation(zdb.client.annotations.Document.class);
        String type = documentAnnotation.type();
        if (type.equals("_")) {
            type = clazz.getSimpleName();
        }
        if(luceneRequest != null && luceneRequest.trim().length() != 0){
            luceneRequest = "(" + Indexer.splitOrderBy(luceneRequest)[0] + ") AND _type:\"" + type + "\" " + Indexer.splitOrderBy(luceneRequest)[1];
        } else {
            luceneRequest = " _type:\"" + type + "\"";
        }
        return query(luceneRequest, 0, Integer.MAX_VALUE, fields);
    }

    /**
     * With no query of its own, this overload matches every record of the type.
     */
    public <T> List<Map<String, String>> query(Class<T> clazz, String... fields) {
        zdb.client.annotations.Document anno = clazz.getAnnotation(zdb.client.annotations.Document.class);
        String type = anno.type();
        if (type.equals("_")) {
            type = clazz.getSimpleName();
        }
        String query = "_type:\"" + type + "\"";
        return query(query, 0, Integer.MAX_VALUE, fields);
    }

    public Document searchOne(String luceneQuery) {
        // A limit of 1 fetches at most one document, and null is returned when nothing matches.
        List<Document> documents = search(luceneQuery, 0, 1);
        if (documents.size() == 0) {
            return null;
        }
        return documents.get(0);
    }

    public <T> T searchOne(String luceneQuery, Class<T> clazz) {
        // search adds the type clause, so an empty query returns the first record of the type.
        List<T> documents = search(luceneQuery, clazz, 0, 1);
        if (documents.size() == 0) {
            return null;
        }
        return documents.get(0);
    }

    public void put(Object object) {
        Document document = toDocument(object);
        put(document);
        document.release();
    }

    // Object to document
    @SuppressWarnings("unchecked")
    public Document toDocument(Object object) {
        // Reflection failures from field reads or method invocation are rethrown as
        // UnexpectedException.
        try {
            // This object must be a document
            zdb.client.annotations.Document documentAnnotation = object.getClass().getAnnotation(zdb.client.annotations.Document.class);
            String docType = documentAnnotation.type();
            if (docType.equals("_")) {
                docType = object.getClass().getSimpleName();
            }
            // First serialize the object
            String serializedObject = null;
            try {
                // Let's see if there is a toJSON method
                Method m = object.getClass().getMethod("toJSON");
                m.setAccessible(true);
                serializedObject = m.invoke(object).toString();
            } catch (java.lang.NoSuchMethodException noSuchMethodException) {
                // JSON serialisation
                serializedObject = JSONSerializer.toJSON(object).toString();
            }
            // Now create the document. Index the _type field in any case
            String id = null;
            // The content is marked as JSON, and _type is always stored and indexed so that the
            // typed searches above can filter on it.
            Document document = new Document();
            document.mimeType = "text/json";
            document.setContent(serializedObject);
            document.addIndex("_type", true, true, docType);
            // Now let's found the others indexed fields
            for (Field field : object.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(zdb.client.annotations.Index.class)) {
                    zdb.client.annotations.Index indexAnnotation = field.getAnnotation(zdb.client.annotations.Index.class);
                    String indexName = indexAnnotation.name();
                    if (indexName.equals("_")) {
                        indexName = field.getName();
                    }
                    field.setAccessible(true);

                    Object value = field.get(object);
                    String indexedValue = "";
                    // A null field value adds no index entry.
                    if (value != null) {
                        // Each array element becomes a separate entry under the same index name.
                        if (value.getClass().isArray()) {
                            Object[] values = (Object[]) value;
                            for (int i = 0; i < values.length; i++) {
                                if (values[i] instanceof java.util.Date) {
                                    // Dates are written by DateTools at millisecond resolution, as
                                    // fixed-width GMT digit strings, so they sort and range-match
                                    // as text.
                                    indexedValue = DateTools.dateToString((java.util.Date) values[i], DateTools.Resolution.MILLISECOND);
                                } else {
                                    indexedValue = values[i].toString();
                                }
                                document.addIndex(indexName, indexAnnotation.stored(), indexAnnotation.indexed(), indexedValue);
                            }
                        } else {
                            if (value instanceof java.util.Date) {
                                indexedValue = DateTools.dateToString((java.util.Date) value, DateTools.Resolution.MILLISECOND);
                            } else {
                                indexedValue = value.toString();
                            }
                            document.addIndex(indexName, indexAnnotation.stored(), indexAnnotation.indexed(), indexedValue);
                        }
                    }

                }
                // The ID field's toString becomes the document id. A null value leaves id unset so
                // that a UUID is used below.
                if (field.isAnnotationPresent(ID.class)) {
                    field.setAccessible(true);
                    if (field.get(object) != null) {
                        id = field.get(object).toString();
                    }
                }
            }
            // getMethods lists public methods, including inherited ones. Only annotated methods
            // that take no parameters are indexed.
            for (Method method : object.getClass().getMethods()) {
                if (method.isAnnotationPresent(zdb.client.annotations.Index.class) && method.getParameterTypes().length == 0) {
                    zdb.client.annotations.Index indexAnnotation = method.getAnnotation(zdb.client.annotations.Index.class);
                    String indexName = indexAnnotation.name();
                    if (indexName.equals("_")) {
                        indexName = method.getName();
                        // Without an explicit name, a get prefix is dropped and the next letter
                        // lower-cased, so getDate becomes date. A method named just get keeps its
                        // name.
                        if (indexName.startsWith("get") && indexName.length() > 3) {
                            indexName = indexName.substring(3);
                            indexName = indexName.substring(0, 1).toLowerCase() + indexName.substring(1);
                        }
                    }
                    method.setAccessible(true);
                    Object value = method.invoke(object);
                    String indexedValue = "";
                    if (value != null) {
                        if (value instanceof java.util.Date) {
                            indexedValue = DateTools.dateToString((java.util.Date) value, DateTools.Resolution.MILLISECOND);
                        } else {
                            indexedValue = value.toString();
                        }
                    }
                    // Unlike a null field, a getter returning null still adds an entry, with an
                    // empty value.
                    document.addIndex(indexName, indexAnnotation.stored(), indexAnnotation.indexed(), indexedValue);

                }
            }
            // ID must not be null
            if (id == null) {
                // An object with no ID value gets a new random id on every call, and the id is not
                // written back into the object.
                id = UUID.randomUUID().toString();
            }
            document.id = id;
            return document;
        } catch (IllegalAccessException e) {
            throw new UnexpectedException("OOps", e);
        } catch (InvocationTargetException e) {
            throw new UnexpectedException("OOps", e);
        }
    }

    // Document to object
    public <T> T toObject(Document document, Class<T> clazz) {
        try {
            // This check runs only when the JVM has assertions enabled.
            assert(document.mimeType.equals("text/json"));
            // Try to load
            T bean = null;
            try {
                // Let's try search for the fromJSON
                Method m = clazz.getMethod("fromJSON", String.class);
                m.setAccessible(true);
                bean = (T) m.invoke(null, document.content());
            } catch (java.lang.NoSuchMethodException noSuchMethodException) {
                JSONObject json = JSONObject.fromObject(document.content());
                bean = (T) JSONObject.toBean(json, clazz);
            } catch (IllegalAccessException e) {
                throw new UnexpectedException("OOps", e);
            } catch (InvocationTargetException e) {
                throw new UnexpectedException("OOps", e);
            }
            // content() has already released the document. This second call does nothing, because
            // release nulls the streams it closes.
            document.release();
            // Add the id
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(ID.class)) {
                    field.setAccessible(true);
                    try {
                        field.set(bean, document.id);
                    } catch (IllegalArgumentException e) {
                        throw new UnexpectedException("ID", e);
                    } catch (IllegalAccessException e) {
                        throw new UnexpectedException("ID", e);
                    }
                }
            }
            return bean;
        } catch (IOException e) {
            throw new UnexpectedException("Cannot read object", e);
        }
    }

    public <T> T get(String id, Class<T> clazz) {
        Document document = get(id);
        if (document == null) {
            return null;
        }
        return toObject(document, clazz);
    }
}
