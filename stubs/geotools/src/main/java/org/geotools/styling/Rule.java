/*
 * Stand-in for GeoTools' Rule, which is not available here: symbolizers used for the features its
 * filter accepts (no filter accepts all), or, for an else rule, for those no other rule took.
 */
package org.geotools.styling;

import java.util.ArrayList;
import java.util.List;

import org.opengis.filter.Filter;

public class Rule {

    private final List<Symbolizer> symbolizers = new ArrayList<>();
    private Filter filter;
    private boolean elseFilter;

    Rule() {
    }

    /** The live, ordered list. */
    public List<Symbolizer> symbolizers() {
        return symbolizers;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public boolean isElseFilter() {
        return elseFilter;
    }

    public void setElseFilter(boolean elseFilter) {
        this.elseFilter = elseFilter;
    }
}
