// Stand-in for the io.jeo.carto.Carto the product imports: reads the CartoCSS subset the code
// writes, one or several blocks of
//   #id[cql][cql...], #id2 { prop: value; ... }
// ('*' selects every layer; several [..] are ANDed). Values are
// kept as text (quotes too) for Rule to read; the CQL goes to org.jeo's CQL (io.jeo:jeo).
package io.jeo.carto;

import io.jeo.map.Rule;
import io.jeo.map.RuleList;
import io.jeo.map.Selector;
import io.jeo.map.Style;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jeo.filter.Filter;
import org.jeo.filter.Logic;
import org.jeo.filter.cql.CQL;
import org.jeo.filter.cql.ParseException;

public class Carto {

    /**
     * Reads only flat blocks of selectors and properties, so a block nested inside another is
     * never parsed into a nested rule, unlike jeo's own Carto parser, whose nested rules
     * RuleList.flatten exists to unfold.
     */
    public static Style parse(String css) throws IOException {
        RuleList rules = new RuleList();
        int i = 0;
        while (true) {
            int open = find(css, '{', i);
            if (open < 0) {
                if (css.substring(i).trim().isEmpty()) break;
                throw new IOException("expected '{' after: " + css.substring(i).trim());
            }
            List<Selector> selectors = new ArrayList<Selector>();
            for (String sel : split(css.substring(i, open), ','))
                selectors.add(selector(sel.trim()));
            int close = find(css, '}', open + 1);
            if (close < 0) throw new IOException("missing '}' after: " + css.substring(open));
            Map<String, String> props = new LinkedHashMap<String, String>();
            for (String decl : split(css.substring(open + 1, close), ';')) {
                if (decl.trim().isEmpty()) continue;
                int colon = decl.indexOf(':');
                if (colon < 0) throw new IOException("expected 'name: value' in: " + decl.trim());
                props.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
            }
            rules.add(new Rule(selectors, props));
            i = close + 1;
        }
        return new Style(rules);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Selector selector(String text) throws IOException {
        int b = text.indexOf('[');
        String head = (b < 0 ? text : text.substring(0, b)).trim();
        String id;
        if (head.equals("*")) id = null;
        else if (head.startsWith("#") && head.length() > 1) id = head.substring(1);
        else throw new IOException("bad selector: " + text);
        List filters = new ArrayList();
        while (b >= 0) {
            int e = find(text, ']', b + 1);
            if (e < 0) throw new IOException("missing ']' in: " + text);
            try {
                filters.add(CQL.parse(text.substring(b + 1, e)));
            } catch (ParseException ex) {
                throw new IOException("bad filter in " + text + ": " + ex.getMessage(), ex);
            }
            b = text.indexOf('[', e);
        }
        Filter f = filters.isEmpty() ? null
                : filters.size() == 1 ? (Filter) filters.get(0) : new Logic(io.jeo.filter.Logic.Type.AND, filters);
        return new Selector(id, f);
    }

    /** Index of c at or after from, outside quotes (and outside [..] unless c is ']'); -1 if none. */
    private static int find(String s, char c, int from) {
        char quote = 0;
        int depth = 0;
        for (int i = from; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"') quote = ch;
            else if (ch == c && (depth == 0 || c == ']')) return i;
            else if (ch == '[' && c != ']') depth++;
            else if (ch == ']' && depth > 0) depth--;
        }
        return -1;
    }

    private static List<String> split(String s, char c) {
        List<String> out = new ArrayList<String>();
        int i = 0, j;
        while ((j = find(s, c, i)) >= 0) {
            out.add(s.substring(i, j));
            i = j + 1;
        }
        out.add(s.substring(i));
        return out;
    }
}
