/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The errors found by {@link DFTermExpression#validate}, by wrong term. */
public final class TermErrors {

    private final Map<DFTerm, List<String>> errors = new LinkedHashMap<>();

    public void add(DFTerm term, String message) {
        errors.computeIfAbsent(term, k -> new ArrayList<String>()).add(message);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<DFTerm> getWrongTerms() {
        return new ArrayList<>(errors.keySet());
    }

    public List<String> getErrorsFor(DFTerm term) {
        List<String> l = errors.get(term);
        return l == null ? Collections.<String>emptyList() : Collections.unmodifiableList(l);
    }

    @Override
    public String toString() {
        return "TermErrors" + errors.values();
    }
}
