// Stand-in for the jeo variant the product imports (org.jeo.filter.Filter). Every org.jeo filter
// is also the io.jeo:jeo filter of the same kind, which does the testing.
package org.jeo.filter;

public interface Filter<T> {
    boolean test(T obj);
}
