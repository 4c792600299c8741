// Stand-in for the jeo variant the product imports (org.jeo.filter.cql.CQL): io.jeo:jeo's CQL
// parser parses, and its filter tree is rebuilt from the org.jeo kinds (kinds without one, such
// as spatial filters, keep io.jeo's node behind a small adapter).
package org.jeo.filter.cql;

import java.util.ArrayList;
import java.util.List;

import org.jeo.filter.Comparison;
import org.jeo.filter.Expression;
import org.jeo.filter.Filter;
import org.jeo.filter.Id;
import org.jeo.filter.In;
import org.jeo.filter.Like;
import org.jeo.filter.Literal;
import org.jeo.filter.Logic;
import org.jeo.filter.Null;
import org.jeo.filter.Property;
import org.jeo.filter.TypeOf;

public class CQL {

    /**
     * io.jeo's lexer takes non-ASCII text only inside quotes, so attribute names holding such
     * characters (Chinese field names) are double-quoted first; the quotes come off again in the
     * rebuilt Property.
     */
    public static Filter parse(String cql) throws ParseException {
        try {
            return filter(io.jeo.filter.cql.CQL.parse(quoteNames(cql)));
        } catch (io.jeo.filter.cql.ParseException | RuntimeException e) {
            throw new ParseException(e.getMessage(), e);
        }
    }

    static String quoteNames(String cql) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = cql.length(); i < n; ) {
            char c = cql.charAt(i);
            int j = i + 1;
            if (c == '\'' || c == '"') {
                while (j < n && cql.charAt(j) != c) j++;
                sb.append(cql, i, j = java.lang.Math.min(n, j + 1));
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(cql.charAt(j)) || cql.charAt(j) == '_')) j++;
                String word = cql.substring(i, j);
                sb.append(word.chars().anyMatch(ch -> ch > 127) ? "\"" + word + "\"" : word);
            } else
                sb.append(c);
            i = j;
        }
        return sb.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Filter filter(io.jeo.filter.Filter f) {
        if (f instanceof io.jeo.filter.Logic) {
            io.jeo.filter.Logic l = (io.jeo.filter.Logic) f;
            List parts = new ArrayList();
            for (Object p : l.parts()) parts.add(filter((io.jeo.filter.Filter) p));
            return new Logic(l.type(), parts);
        }
        if (f instanceof io.jeo.filter.Comparison) {
            io.jeo.filter.Comparison c = (io.jeo.filter.Comparison) f;
            return new Comparison(c.type(), expr(c.left()), expr(c.right()));
        }
        if (f instanceof io.jeo.filter.Id) return new Id(exprs(((io.jeo.filter.Id) f).ids()));
        if (f instanceof io.jeo.filter.In) {
            io.jeo.filter.In in = (io.jeo.filter.In) f;
            return new In((Property) expr(in.property()), exprs(in.values()), in.negated());
        }
        if (f instanceof io.jeo.filter.Like) {
            io.jeo.filter.Like l = (io.jeo.filter.Like) f;
            return new Like((Property) expr(l.property()), expr(l.match()), l.negated());
        }
        if (f instanceof io.jeo.filter.Null) {
            io.jeo.filter.Null n = (io.jeo.filter.Null) f;
            return new Null((Property) expr(n.property()), n.negated());
        }
        if (f instanceof io.jeo.filter.TypeOf) {
            io.jeo.filter.TypeOf t = (io.jeo.filter.TypeOf) f;
            return new TypeOf(expr(t.expression()), t.type());
        }
        return new Other(f);
    }

    static List exprs(List<?> list) {
        List out = new ArrayList();
        for (Object e : list) out.add(expr((io.jeo.filter.Expression) e));
        return out;
    }

    static Expression expr(io.jeo.filter.Expression e) {
        if (e instanceof io.jeo.filter.Property)
            return new Property(((io.jeo.filter.Property) e).property().replaceAll("^\"(.*)\"$", "$1"));
        if (e instanceof io.jeo.filter.Literal) return new Literal(e.evaluate(null));
        if (e instanceof io.jeo.filter.Math) {
            io.jeo.filter.Math m = (io.jeo.filter.Math) e;
            return new org.jeo.filter.Math(m.operator(), expr(m.left()), expr(m.right()));
        }
        return new OtherExpression(e);
    }

    /** An io.jeo expression kind with no org.jeo class, evaluated by io.jeo. */
    static final class OtherExpression implements Expression {
        final io.jeo.filter.Expression e;

        OtherExpression(io.jeo.filter.Expression e) {
            this.e = e;
        }

        public Object evaluate(Object obj) {
            return e.evaluate(obj);
        }

        public <R> R accept(io.jeo.filter.FilterVisitor<R> v, Object obj) {
            return e.accept(v, obj);
        }
    }

    /** An io.jeo filter kind with no org.jeo class, tested by io.jeo. */
    static final class Other<T> extends io.jeo.filter.Filter<T> implements Filter<T> {
        final io.jeo.filter.Filter<T> f;

        Other(io.jeo.filter.Filter<T> f) {
            this.f = f;
        }

        @Override
        public boolean test(T obj) {
            return f.test(obj);
        }

        @Override
        public String toString() {
            return f.toString();
        }
    }
}
