// Stand-in for the jeo variant the product imports (org.jeo.filter.cql.ParseException).
package org.jeo.filter.cql;

public class ParseException extends Exception {
    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
