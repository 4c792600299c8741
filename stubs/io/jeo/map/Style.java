// Stand-in for the io.jeo.map.Style the product imports: the rules Carto.parse read.
package io.jeo.map;

public class Style {
    private final RuleList rules;

    public Style(RuleList rules) {
        this.rules = rules;
    }

    public RuleList getRules() {
        return rules;
    }

    @Override
    public String toString() {
        return rules.toString();
    }
}
