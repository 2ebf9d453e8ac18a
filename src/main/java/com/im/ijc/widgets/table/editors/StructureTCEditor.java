package com.im.ijc.widgets.table.editors;

import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;

import com.google.common.annotations.VisibleForTesting;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.commons.DFStructureFormatUtil;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.sketchreg.Sketch;
import com.im.ijc.sketchreg.SketchFeedback;
import com.im.ijc.sketchreg.SketchRegistry;
import com.im.ijc.widgets.common.CommonWidgetsUtils;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

/**
 * Opens the structure sketcher, either from a table cell or through openEditorComponent. The cell
 * shows a label meanwhile. A single sketcher is reused across edits and created lazily.
 */
public class StructureTCEditor extends DefaultCellEditor implements TableCellEditor {

    private static final Logger LOG = Logger.getLogger(StructureTCEditor.class.getName());
    private Sketch sketcher;
    private PropertyChangeListener sketchRegistryListener;
    private DFField field;
    private DFResultSet.VertexState vertexState;
    private ViewMode viewMode = ViewMode.BROWSE;
    @GuardedBy("afterEditValueLock")
    private MarvinStructure afterEditValue;
    private final Object afterEditValueLock = new Object();

    public StructureTCEditor() {
        super(new JTextField());
        setClickCountToStart(2);
        final JLabel lab = new JLabel(NbBundle.getMessage(StructureTCEditor.class, "LBL_OpeningEditor"));
        lab.setHorizontalAlignment(SwingConstants.CENTER);
        editorComponent = lab;

        final SketchRegistry registry = SketchRegistry.getDefault();
        sketchRegistryListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                // When the default factory changes, the cached sketcher is dropped so that the
                // next checkInit builds one from the new factory.
                if ("defaultFactory".equals(evt.getPropertyName())) {
                    sketcher = null;
                }
            }
        };
        // The registry holds only a weak reference, so it does not keep this editor alive. The
        // strong reference in sketchRegistryListener keeps the listener alive for as long as the
        // editor exists.
        registry.addPropertyChangeListener(WeakListeners.propertyChange(sketchRegistryListener, registry));
    }

    /**
     * @return the sketcher
     */
    public Sketch getSketcher() {
        checkInit();
        return sketcher;
    }

    /**
     * @return the field
     */
    public DFField getField() {
        return field;
    }

    /**
     * @param field to set
     */
    public void setField(DFField field) {
        this.field = field;
    }

    /**
     * @param vertexState the vertexState to set
     */
    public void setVertexState(DFResultSet.VertexState vertexState) {
        this.vertexState = vertexState;
    }

    private void checkInit() {
        // the sketcher is created lazily, on first use
        if (sketcher == null) {
            sketcher = SketchRegistry.getDefault().getDefaultFactory().createSketcher();
        }
    }

    @VisibleForTesting
    MarvinStructure getMarvinStructure(Molecule mol) {
        // Stays null when mol is null or the export fails. A MarvinStructure is then built from
        // null rather than an exception being thrown.
        String export = null;
        if (mol != null) {
            final String structureFormat = DFStructureFormatUtil.getStructureFormat(getField(), mol.getInputFormat());
            try {
                export = MolExporter.exportToFormat(mol, structureFormat);
            } catch (IOException ex) {
                LOG.log(Level.INFO, NbBundle.getMessage(StructureTCEditor.class, "ERR_convertError", structureFormat), ex);
            }
        }
        return new MarvinStructure(export);
    }

    @Override
    public Object getCellEditorValue() {
        return null;
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected,
            final int row, final int column) {

        // The sketcher must exist before openSketchEditor runs later on the event thread, because
        // that method uses the field directly.
        checkInit();
        setAfterEditValue(null);

        final Molecule mol = getMoleculeFromValue(value);

        SketchFeedback feedback = new SketchFeedback() {
            @Override
            public boolean buttonPressed(Sketch sketch, String buttonName) {
                // Cancel closes the sketcher without storing anything.
                if (buttonName.equals(Sketch.BUTTON_CANCEL)) {
                    return true;
                }
                final MarvinStructure newMol = getMarvinStructure(sketch.getMolecule());

                if (buttonName.equals(Sketch.BUTTON_SET_QUERY)) {
                    storeQuery(table, newMol, row, column);
                    return true;
                } else if (buttonName.equals(Sketch.BUTTON_SAVE)) {
                    setAfterEditValue(newMol);
                    table.setValueAt(newMol, row, column);
                    return true;
                }
                return false;
            }

            @Override
            public void moleculeChanged(Sketch sketch) {
            }
        };

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Table editing is cancelled first, and a saved structure is written with
                // setValueAt from the feedback. The editor value itself stays null.
                fireEditingCanceled();
                openSketchEditor(false, mol, feedback);
                table.requestFocus();
            }
        });
        return editorComponent;
    }

    private void openSketchEditor(boolean readOnly, final Molecule mol, SketchFeedback feedback) {
        // The sketcher is shared, so its undo history, type, read-only flag and buttons are reset
        // on every open.
        sketcher.cleanUndoQueue();
        sketcher.setMolType(findMolType(getField()));
        sketcher.setReadOnly(readOnly);
        sketcher.setMolecule(mol);
        sketcher.setDialogTitle(NbBundle.getMessage(StructureTCEditor.class, "LBL_Edit_molecule"));
        // Query mode offers only Set Query and Cancel. Other modes add Save and pass it in place
        // of Set Query as the second argument.
        if (getViewMode() == ViewMode.QUERY) {
            sketcher.setButtons(new String[]{Sketch.BUTTON_SET_QUERY, Sketch.BUTTON_CANCEL},
                    Sketch.BUTTON_SET_QUERY, Sketch.BUTTON_CANCEL);
        } else {
            sketcher.setButtons(new String[]{Sketch.BUTTON_SET_QUERY, Sketch.BUTTON_SAVE, Sketch.BUTTON_CANCEL},
                    Sketch.BUTTON_SAVE, Sketch.BUTTON_CANCEL);
        }
        sketcher.setSketchFeedback(feedback);
        sketcher.openSketcher();
    }

    protected void storeQuery(final JTable table, MarvinStructure currentStructureFromSketcher, final int row, final int column) {
        // Without both a field and a vertex state, Set Query stores nothing and leaves the view
        // modes unchanged.
        if (field != null && vertexState != null) {
            CommonWidgetsUtils.updateMoleculeInQuery(vertexState.getResultSet(), getField(), currentStructureFromSketcher);
            IJCCoreUtils.switchAllOpenedViewsMode(vertexState.getResultSet().getDataTree(), ViewMode.QUERY);
        }

    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    public void openEditorComponent(Object value, boolean molReadOnly, final ValueSetCallback setterCallback, final Runnable editorCloseCallback) {
        checkInit();

        final Molecule mol = getMoleculeFromValue(value);

        SketchFeedback feedback = new SketchFeedback() {
            @Override
            public boolean buttonPressed(Sketch sketch, String buttonName) {
                boolean ret;
                if (buttonName.equals(Sketch.BUTTON_CANCEL)) {
                    ret = true;
                } else {
                    try {
                        MarvinStructure mol = getMarvinStructure(sketch.getMolecule());
                        // The query flag is true only for the Set Query button. Every other
                        // non-cancel button stores a plain value.
                        ret = setterCallback.storeValue(mol, buttonName.equals(Sketch.BUTTON_SET_QUERY));
                    } catch (IllegalArgumentException iae) {
                        // An IllegalArgumentException from storing is reported with the
                        // empty-structure message, and the press yields false.
                        IJCCoreUtils.annotateException(iae, NbBundle.getMessage(StructureTCEditor.class, "ERR_emptyStructuresNotAllowed"));
                        ret = false;
                    }
                }
                // The close callback runs only when the press returned true, so a failed store
                // does not trigger it.
                if (ret && editorCloseCallback != null) {
                    editorCloseCallback.run();
                }
                return ret;
            }

            @Override
            public void moleculeChanged(Sketch sketch) {
            }
        };
        openSketchEditor(molReadOnly, mol, feedback);
    }

    public MarvinStructure getAfterEditValue() {
        synchronized (afterEditValueLock) {
            return afterEditValue;
        }
    }

    /**
     * The type comes from the structure capability of the field's entity. It falls back to
     * STANDARD when the field or the capability is missing.
     */
    private static Sketch.MolType findMolType(final DFField field) {
        if (field != null) {
            final StructureEntityCapability structCap = DIFUtilities.findCapability(field.getEntity(), StructureEntityCapability.class);
            if (structCap != null) {
                return Sketch.MolType.resolveFromTableType(structCap.getJchemTableType());
            }
        }
        return Sketch.MolType.STANDARD;
    }

    @Override
    public boolean stopCellEditing() {
        return true;
    }

    /**
     * Strings are parsed and MarvinStructure values are used as given. Any other value, null, or a
     * structure without a native molecule gives an empty Molecule, so the result is never null.
     */
    private static Molecule getMoleculeFromValue(Object value) {
        MarvinStructure currentStructure = null;
        if (value instanceof String) {
            currentStructure = new MarvinStructure((String) value);
        } else if (value instanceof MarvinStructure) {
            currentStructure = (MarvinStructure) value;
        }

        Molecule mol = currentStructure != null ? currentStructure.getNative() : null;
        if (mol == null) {
            mol = new Molecule();
        }
        return mol;
    }

    private void setAfterEditValue(final MarvinStructure newValue) {
        synchronized (afterEditValueLock) {
            afterEditValue = newValue;
        }
    }

    //======================== Inner classes ========================//
    public interface ValueSetCallback {

        /**
         *
         * @param value
         * @param query
         * @return true if value set was successfull, false otherwise (e.g value
         * badly formatted)
         */
        boolean storeValue(MarvinStructure value, boolean query);
    }
}
