// Stand-in for the jeo variant the product imports (org.jeo.data.Cursor): a one-pass, closeable
// stream of items, iterable with for-each.
package org.jeo.data;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class Cursor<T> implements Iterable<T>, Closeable {

    public abstract boolean hasNext() throws IOException;

    public abstract T next() throws IOException;

    @Override
    public void close() throws IOException {
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            public boolean hasNext() {
                try {
                    return Cursor.this.hasNext();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public T next() {
                if (!hasNext()) throw new NoSuchElementException();
                try {
                    return Cursor.this.next();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
