/*
 * Builds the node tree for editing a sheet widget's settings: a root node whose property sheet
 * shows the sheet-level settings, with one child node per configured row. Each child is made by
 * matching the row's field id against the widget's bound fields, so every row must refer to a
 * bound field or construction fails. Child nodes show the row's own properties plus a renderer
 * property set, and the root can find a child by its field for callers that hold a field.
 */
package com.im.ijc.widgets.sheet;

import com.im.df.api.ddl.DFField;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.widgets.table.CalculableCellRenderer;
import com.im.ijc.widgets.table.FieldSettingsNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.table.TableCellRenderer;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Index;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.NbBundle;

public final class SheetSettingsNode extends AbstractNode implements FieldSettingsNode.FieldSettingsNodeParent {

    private final WBSheetSettings sheetSettings;

    /**
     * The children are built before the settings field is assigned because super must be called
     * first, so createChildren takes the settings as an argument instead of reading the field.
     */
    SheetSettingsNode(WBSheet widget, WBSheetSettings sheetSettings) {
        super(createChildren(widget, sheetSettings));
        this.sheetSettings = sheetSettings;
        setName(NbBundle.getMessage(SheetSettingsNode.class, "NAME_sheetSettings"));
        setIconBaseWithExtension("com/im/ijc/widgets/table/resources/TableNodeSettings.png");
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = super.createSheet();
        Sheet.Set ps = new Sheet.Set();
        ps.setName("sheetProperties");
        ps.setDisplayName(NbBundle.getMessage(SheetSettingsNode.class, "NAME_Sheet_properties"));
        FieldSettingsNode.addPropsToSheetSet(ps, sheetSettings, false);
        sheet.put(ps);
        return sheet;
    }

    @Override
    public Action[] getActions(boolean context) {
        // An empty array, not null, so the node offers no popup actions.
        return new Action[0];
    }

    @Override
    public Node getChildNodeForField(DFField field) {
        // Linear scan over the current children; returns null when no FieldSettingsNode has an
        // equal field, so callers must handle a missing row.
        Node[] allNodes = getChildren().getNodes();
        for (Node n : allNodes) {
            if (n instanceof FieldSettingsNode && field.equals(((FieldSettingsNode) n).getField())) {
                return n;
            }
        }
        return null;
    }

    WBSheetSettings getSettings() {
        return sheetSettings;
    }

    private static Children createChildren(WBSheet widget, WBSheetSettings sheetSettings) {
        List<RowSettingsNode> rows = new ArrayList<>();
        List<? extends DFField> fields = widget.getBoundFields();
        CFClassifier classifier = widget.getClassifier();
        // Child order follows sheetSettings.getRows(); Index.ArrayChildren lets that order be
        // changed later through the Index API.
        for (WBSheetRowSettings row : sheetSettings.getRows()) {
            DFField field = getFieldById(fields, row.getFieldId());
            rows.add(new RowSettingsNode(field, classifier, row));
        }

        Children children = new Index.ArrayChildren();
        children.add(rows.toArray(new Node[rows.size()]));
        return children;
    }

    /**
     * Matches with fieldId.equals, so a null fieldId throws NullPointerException; an id that is
     * not among the bound fields throws IllegalStateException listing the fields, which aborts
     * building the whole node.
     */
    private static DFField getFieldById(List<? extends DFField> fields, String fieldId) {
        for (DFField field : fields) {
            if (fieldId.equals(field.getId())) {
                return field;
            }
        }
        throw new IllegalStateException("Field " + fieldId + " not found in " + fields);
    }

    private static final class RowSettingsNode extends FieldSettingsNode {

        private final WBSheetRowSettings rowSettings;

        private RowSettingsNode(DFField field, CFClassifier classifier, WBSheetRowSettings rowSettings) {
            super(field, classifier);
            this.rowSettings = rowSettings;
        }

        @Override
        public Action[] getActions(boolean popup) {
            return new Action[0];
        }

        @Override
        protected Sheet createSheet() {
            Sheet sheet = super.createSheet();
            Sheet.Set ps = new Sheet.Set();
            ps.setName("columnProperties");
            ps.setDisplayName(NbBundle.getMessage(SheetSettingsNode.class, "NAME_Field_properties"));
            addPropsToSheetSet(ps, rowSettings, false);
            sheet.put(ps);
            // replaceRendererProps later removes the set named cellProperties and puts one rebuilt
            // from the current renderer, so the renderer set added here is replaced whenever the
            // renderer changes.
            sheet.put(createRendererSheetSet(rowSettings.getRenderer()));
            return sheet;
        }

        @Override
        protected TableCellRenderer getRendererImpl() {
            // A CalculableCellRenderer wraps another renderer, and the wrapped extra renderer is
            // returned in its place; any other renderer, or null, is returned unchanged.
            TableCellRenderer cellRenderer = rowSettings.getRenderer();
            if (cellRenderer instanceof CalculableCellRenderer) {
                cellRenderer = ((CalculableCellRenderer) cellRenderer).getExtraRenderer();
            }
            return cellRenderer;
        }

        @Override
        public void replaceRendererProps() {
            getSheet().remove("cellProperties");
            getSheet().put(createRendererSheetSet(rowSettings.getRenderer()));
        }

        @Override
        public String getHtmlDisplayName() {
            // The plain display name is escaped through IJCCoreUtils.formatStringForHtmlOutput
            // before it is used as HTML display text.
            return IJCCoreUtils.formatStringForHtmlOutput(getDisplayName());
        }
    }
}
