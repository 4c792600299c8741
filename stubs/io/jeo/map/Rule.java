// Stand-in for the io.jeo.map.Rule the product imports: selectors plus the property text of one
// Carto block. The text null (quoted or not) means no value, since callers write missing values
// that way.
package io.jeo.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Rule {
    private final List<Selector> selectors;
    final Map<String, String> props;

    public Rule(List<Selector> selectors, Map<String, String> props) {
        this.selectors = selectors;
        this.props = new LinkedHashMap<String, String>(props);
    }

    public List<Selector> getSelectors() {
        return selectors;
    }

    /** The raw property text (quotes kept), or def when unset or null. */
    public String string(Object feature, String key, String def) {
        String v = props.get(key);
        if (v == null || v.isEmpty() || v.equals("null") || v.equals("'null'") || v.equals("\"null\"")) return def;
        return v;
    }

    public int number(Object feature, String key, int def) {
        Double d = number(string(feature, key, null));
        return d == null ? def : (int) java.lang.Math.round(d);
    }

    public float number(Object feature, String key, float def) {
        Double d = number(string(feature, key, null));
        return d == null ? def : d.floatValue();
    }

    public RGB color(Object feature, String key, RGB def) {
        RGB c = RGB.parse(string(feature, key, null));
        return c == null ? def : c;
    }

    private static Double number(String v) {
        if (v == null) return null;
        try {
            return Double.valueOf(v.replaceAll("^['\"]|['\"]$|px$", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return selectors.size() + " selector(s) " + props;
    }

    static Rule merge(List<Rule> rules) {
        Map<String, String> props = new LinkedHashMap<String, String>();
        List<Selector> sels = new ArrayList<Selector>();
        for (Rule r : rules) {
            props.putAll(r.props);
            sels.addAll(r.selectors);
        }
        return new Rule(sels, props);
    }
}
