/*
 * Renders one cell of a matrix table as a panel in a GridBagLayout: the structure component sits
 * on top, and each extra field adds a row below it with a bold name beside the field's value.
 * setExtraFields pairs fields with renderers and binds them. Each render call reuses the
 * components the renderers return and swaps a child only when a renderer hands back a different
 * instance. Selection is read from a shared SelectionDescription by flat cell index, not from the
 * JTable. createViewer builds the same layout in a new panel from print components.
 */
package com.im.ijc.widgets.molmatrix;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.renderers.IJCWidgetRenderer;
import com.im.ijc.core.api.renderers.IJCWidgetRendererViewable;
import com.im.ijc.core.api.renderers.RenderersRegistry;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.font.TextAttribute;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

public class MultipleCellRenderer extends JPanel implements
                TableCellRenderer, IJCWidgetRendererViewable {

    /**
     * Must be set before the first render; createViewer and getPreferredViewerSize also cast it to
     * IJCWidgetRendererViewable.
     */
    private TableCellRenderer structureRenderer;
    /**
     * The structure child currently added to this panel, compared by identity so an unchanged
     * component is not removed and re-added.
     */
    private Component structureComponent;
    private SelectionDescription selectionDescription;
    /**
     * Parallel to extraRenderers: setExtraFields enforces equal sizes, and index i of each list
     * belongs to the same field.
     */
    private List<? extends DFField> extraFields = Lists.newArrayList();
    private List<? extends TableCellRenderer> extraRenderers = Lists.newArrayList();
    /**
     * One name renderer per extra field, in the same order as extraFields.
     */
    private final List<ExtraNameComponentRenderer> extraNameRenderers = Lists.newArrayList();
    /**
     * Extra children held in pairs: the name component at 2*i and the value component at 2*i+1 for
     * field i.
     */
    private final List<Component> extraComponents = Lists.newArrayList();
    /**
     * Components that setExtraFields stopped tracking while they may still be children; they are
     * removed at the start of the next render.
     */
    private final List<Component> toRemoveExtraComponents = Lists.newArrayList();
    /**
     * Read when setExtraFields binds renderers, so it must be set before that call to take effect.
     */
    private CFClassifier classifier;
    /**
     * Captured during rendering; insertExtraFieldRender and createViewer read its model and
     * selection, so a render into a MolMatrixTable must happen first.
     */
    private MolMatrixTable molMatrixTable;

    public MultipleCellRenderer() {
        initComponents();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
    }

    /**
     * Throws IllegalArgumentException when the field and renderer counts differ; extraVertexStates
     * needs an entry for every field because its result set is used for binding.
     */
    public void setExtraFields(Iterable<? extends DFField> extraFs, Iterable<? extends TableCellRenderer> extraRs,
            Map<DFField, DFResultSet.VertexState> extraVertexStates) {
        Preconditions.checkArgument(Iterables.size(extraFs) == Iterables.size(extraRs),
                "Extra fields size doesn't match the size of extra renderers. "
                        + "\n\tFields: %s\n\tRenderers: %s", extraFs, extraRs);
        this.extraFields = ImmutableList.copyOf(extraFs);
        this.extraRenderers = ImmutableList.copyOf(extraRs);
        // Old children are queued rather than removed here, and emptying extraComponents makes the
        // next render add every extra row again.
        toRemoveExtraComponents.addAll(extraComponents);
        extraComponents.clear();
        extraNameRenderers.clear();
        final int n = extraFields.size();
        for (int i = 0; i < n; i++) {
            DFField field = extraFields.get(i);
            TableCellRenderer renderer = extraRenderers.get(i);
            // Each renderer is bound to its field, the field's entity and its result set before it
            // renders any value.
            RenderersRegistry.bindRenderer(renderer, field, field.getEntity(),
                    extraVertexStates.get(field).getResultSet(), classifier, -1);
            extraNameRenderers.add(new ExtraNameComponentRenderer(field.getName()));
        }
    }

    public void setStructureRenderer(TableCellRenderer _r) {
        this.structureRenderer = _r;
    }

    public TableCellRenderer getStructureRenderer() {
        return structureRenderer;
    }

    public List<? extends TableCellRenderer> getExtraFieldRenderers() {
        return ImmutableList.copyOf(this.extraRenderers);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus,
            int row, int column) {
        // first remove the all invalid components
        for (Component component : toRemoveExtraComponents) {
            if (component != null) {
                remove(component);
            }
        }
        toRemoveExtraComponents.clear();

        int columnCount = table.getColumnCount();
        // Row-major flat index, e.g. with 4 columns, row 2 and column 1 give 4*2+1 = 9.
        int index = columnCount * row + column;

        // The selection flag passed in by the table is replaced, so selectionDescription must be
        // set before any render.
        selected = selectionDescription.isSelectedIndex(index);

        // Mirrors each rendered cell's selection state into the model's current selection.
        if (table.getModel() instanceof MolMatrixTableModel) {
            MolMatrixTableModel model = (MolMatrixTableModel) table.getModel();
            if (selected) {
                model.addCurrentSelection(index);
            } else {
                model.removeCurrentSelection(index);
            }
        }
        Component comp = structureRenderer.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);

        // The child is replaced only when the renderer returns a new instance; a renderer that
        // reuses one component leaves the layout untouched.
        if (comp != structureComponent) {
            if (structureComponent != null) {
                remove(structureComponent);
            }

            GridBagConstraints gridBagConstraints = createStructureGridBagConstraints();
            add(comp, gridBagConstraints);
            structureComponent = comp;
        }
        if (table instanceof MolMatrixTable) {
            molMatrixTable = (MolMatrixTable) table;
        }
        // Renders extra rows into this panel with the table components of the renderers.
        insertExtraFieldRender(row, column, table, selected, hasFocus, this, false);
        return this;
    }

    void setSelectionDescription(SelectionDescription sd) {
        selectionDescription = sd;
        repaint();
    }

    SelectionDescription getSelectionDescription() {
        return selectionDescription;
    }

    void setClasifier(CFClassifier _classifier) {
        this.classifier = _classifier;
    }

    /**
     * Builds a separate panel: the structure viewer for value on top, then extra rows from print
     * components for the selected cell of the last rendered MolMatrixTable.
     */
    @Override
    public JComponent createViewer(Object value) {
        JPanel viewer = new JPanel();
        viewer.setLayout(new GridBagLayout());
        GridBagConstraints constr = createStructureGridBagConstraints();
        viewer.add(((IJCWidgetRendererViewable) structureRenderer).createViewer(value), constr);
        insertExtraFieldRender(molMatrixTable.getSelectedRow(), molMatrixTable.getSelectedColumn(),
                molMatrixTable, false, false, viewer, true);
        return viewer;
    }

    @Override
    public Dimension getPreferredViewerSize(Object value) {
        return ((IJCWidgetRendererViewable) structureRenderer).getPreferredViewerSize(value);
    }

    /**
     * Row 0 spanning both columns, filling and growing in both directions so the structure takes
     * the spare space.
     */
    private GridBagConstraints createStructureGridBagConstraints() {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.gridwidth = 2;
        return gridBagConstraints;
    }

    private void insertExtraFieldRender(int row, int column, JTable table, boolean isSelected, boolean hasFocus,
            JPanel panel, boolean newRendererInstance) {
        // Values come from the captured MolMatrixTable's model, whatever table is passed in.
        MolMatrixTableModel tableModel = molMatrixTable.getMolMatrixTableModel();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        final int n = extraFields.size();
        for (int i = 0; i < n; i++) {
            String extraName = extraFields.get(i).getName();
            // A null value becomes an empty string, so renderers always get a non-null value.
            Object extraValue = tableModel.getValue(row, column, this.extraFields.get(i).getId(), true);
            if (extraValue == null) {
                extraValue = "";
            }
            TableCellRenderer renderer = extraRenderers.get(i);
            final Component extraValueComp;
            final Component extraNameComp;
            // For the viewer, fresh print components are made for both value and name; otherwise
            // the table component and the shared name text area are used.
            if (newRendererInstance) {
                extraValueComp = ((IJCWidgetRenderer) renderer).getWidgetPrintRendererComponent(extraValue, true);
                extraNameComp = ((IJCWidgetRenderer) renderer).getWidgetPrintRendererComponent(extraName, true);
            } else {
                extraValueComp = renderer.getTableCellRendererComponent(table, extraValue, isSelected, hasFocus, row,
                        column);
                // GridBagLayout falls back to minimum sizes when space is short, so this keeps the
                // value from shrinking below its preferred size.
                extraValueComp.setMinimumSize(extraValueComp.getPreferredSize());
                extraNameComp = extraNameRenderers.get(i).getRendererComponent(extraValueComp);
            }

            // get the old comps
            final Component oldExtraNameComp;
            final Component oldExtraValueComp;
            // A pair for field i exists only when the list holds more than 2i+1 items, e.g. field
            // 1 needs at least 4.
            if (extraComponents.size() > (i * 2 + 1)) {
                oldExtraNameComp = extraComponents.get(i * 2);
                oldExtraValueComp = extraComponents.get(i * 2 + 1);
            } else {
                oldExtraNameComp = null;
                oldExtraValueComp = null;
            }

            // The row is rebuilt only when the name or the value instance changed.
            if (oldExtraNameComp != extraNameComp || oldExtraValueComp != extraValueComp) {
                if (oldExtraNameComp != null) {
                    remove(oldExtraNameComp);
                }
                if (oldExtraValueComp != null) {
                    remove(oldExtraValueComp);
                }
                // Name in column 0, value in column 1, on row i+1 below the structure at row 0;
                // field 0 goes to row 1.
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = i + 1;
                panel.add(extraNameComp, gridBagConstraints);
                gridBagConstraints.gridx = 1;
                panel.add(extraValueComp, gridBagConstraints);

                // Replaces the pair in place or appends it; appending lands at 2i and 2i+1 because
                // fields are handled in order from an emptied list.
                if (extraComponents.size() > (i * 2 + 1)) {
                    extraComponents.set(i * 2, extraNameComp);
                    extraComponents.set(i * 2 + 1, extraValueComp);
                } else {
                    extraComponents.add(extraNameComp);
                    extraComponents.add(extraValueComp);
                }
            }
        }
    }

    /**
     * Holds one JTextArea per field that is reused for every cell, with each space-separated word
     * of the name on its own line.
     */
    private static final class ExtraNameComponentRenderer {
        private final JTextArea textComponent;

        private ExtraNameComponentRenderer(String name) {
            // "Mol Weight", for example, becomes two lines, "Mol" and "Weight".
            textComponent = new JTextArea(Joiner.on('\n').join(name.split(" ")));
        }

        /**
         * Copies the value component's colors so the name follows its selection highlight, and
         * shows the name in a bold form of the value's font.
         */
        public Component getRendererComponent(Component valueComponent) {
            textComponent.setForeground(valueComponent.getForeground());
            textComponent.setBackground(valueComponent.getBackground());
            Font valueFont = valueComponent.getFont();
            @SuppressWarnings({"unchecked", "rawtypes"})
            Map attributes = valueFont.getAttributes();
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
            Font nameFont = valueFont.deriveFont(attributes);
            textComponent.setFont(nameFont);
            textComponent.setBorder(IJCWidgetRenderer.BORDER);
            return textComponent;
        }
    }
}
