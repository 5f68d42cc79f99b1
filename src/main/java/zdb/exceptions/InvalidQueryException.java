/*
 * Reports a query string that could not be parsed, quoting it back.
 */
package zdb.exceptions;

public class InvalidQueryException extends ZDBException {

    public InvalidQueryException(String query) {
        super("Invalid query: " + query);
    }
}
