// Stand-in for the io.jeo.map.RuleList the product imports: rules in style order. match() keeps
// the rules one of whose selectors passes and records, in currentSelector, the selector that
// passed in the last of them, the one whose values win in collapse() (later rules override).
package io.jeo.map;

import java.util.ArrayList;
import java.util.Collection;

public class RuleList extends ArrayList<Rule> {
    public Selector currentSelector;

    public RuleList() {
    }

    public RuleList(Collection<Rule> rules) {
        super(rules);
    }

    /** Rules with a selector of this id, and with wildcard also those with a '*' selector. */
    public RuleList selectById(String id, boolean wildcard) {
        RuleList out = new RuleList();
        for (Rule r : this)
            for (Selector s : r.getSelectors())
                if ((s.getId() == null && wildcard) || (s.getId() != null && s.getId().equals(id))) {
                    out.add(r);
                    break;
                }
        return out;
    }

    /** The parser builds no nested rules, so the flat list is a copy of this one. */
    public RuleList flatten() {
        return new RuleList(this);
    }

    public RuleList match(Object feature) {
        RuleList out = new RuleList();
        currentSelector = null;
        for (Rule r : this)
            for (Selector s : r.getSelectors())
                if (s.matches(feature)) {
                    out.add(r);
                    currentSelector = s;
                    break;
                }
        return out;
    }

    /** One rule holding every property, later rules overriding earlier ones; null when empty. */
    public Rule collapse() {
        return isEmpty() ? null : Rule.merge(this);
    }
}
