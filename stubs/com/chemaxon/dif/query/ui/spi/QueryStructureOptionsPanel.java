/* Stand-in for the host application's query builder UI (not available): written from this project's callers. */
package com.chemaxon.dif.query.ui.spi;

import chemaxon.sss.search.JChemSearchOptions;

import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Options of a structure search. This plain panel edits the Chemical Terms filter; extra options
 * are kept as they were given.
 */
public class QueryStructureOptionsPanel extends JPanel {

    private final JTextField chemTermsField = new JTextField(30);
    private final Map<String, Object> extraOptions = new HashMap<>();

    public QueryStructureOptionsPanel() {
        super(new GridLayout(0, 1, 4, 4));
        add(new JLabel("Chemical Terms filter:"));
        add(chemTermsField);
    }

    public void initOptions(JChemSearchOptions options) {
        String ct = options.getChemTermsFilter();
        chemTermsField.setText(ct == null ? "" : ct);
    }

    public void initExtraOptions(Map<String, Object> options) {
        extraOptions.clear();
        extraOptions.putAll(options);
    }

    /** Writes the panel's choices into the options. */
    public void defineOptions(JChemSearchOptions options) {
        String ct = chemTermsField.getText().trim();
        options.setChemTermsFilter(ct.isEmpty() ? null : ct);
    }

    public Map<String, Object> getExtraOptions() {
        return new HashMap<>(extraOptions);
    }
}
