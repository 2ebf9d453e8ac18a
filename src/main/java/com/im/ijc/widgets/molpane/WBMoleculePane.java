/*
 * Shows one structure field in a form, drawing the stored molecule in browse mode and the field's
 * part of the working query in query mode. Two renderers, one per mode, are created lazily on
 * first use, kept in an array indexed by QUERY_MODE and BROWSE_MODE, and released together. A
 * double-click goes through MouseClickListener and editingMessage, which first shows an "editing"
 * placeholder and then opens either the shared StructureTCEditor sketcher or, for a browse value
 * that will not parse as a single molecule, an inline text editor. Fields that DFFields does not
 * report as structures are treated as text: query mode uses a text area, and saved molecules are
 * exported to a text format. The molecule saved by the last sketcher edit is kept under a lock, so
 * the scriptable registered in the constructor can report it for "afterEdit" events.
 */
package com.im.ijc.widgets.molpane;

import chemaxon.formats.MolExporter;
import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.struc.Molecule;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.friend.commons.DFStructureFormatUtil;
import com.im.df.api.friend.commons.StructureExportFormat;
import com.im.ijc.core.api.actions.RGroupDecompositionAction;
import com.im.ijc.core.api.renderers.ExtraTableHeader;
import com.im.ijc.core.api.renderers.IJCWidgetRenderer;
import com.im.ijc.core.api.renderers.IJCWidgetRendererPopupable;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.sketchreg.Sketch;
import com.im.ijc.widgets.abstractwidget.AbstractSingleFieldWidget;
import com.im.ijc.widgets.abstractwidget.AbstractWidget;
import com.im.ijc.widgets.abstractwidget.WidgetSettingsWithRenderer;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.im.ijc.widgets.extraproperties.DefaultAtomSizeStructureFieldProperty;
import com.im.ijc.widgets.table.editors.StructureTCEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import net.jcip.annotations.GuardedBy;
import net.sf.jasperreports.engine.JRException;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

public class WBMoleculePane extends AbstractSingleFieldWidget<WidgetSettingsWithRenderer<IJCWidgetRenderer>>
        implements IJCWidget.Editable, IJCWidget.RendererProvider {

    /**
     * Taken from a fresh JTextField once, when the class loads, so the build-mode placeholder
     * label has the look-and-feel's text-field background.
     */
    static final Color DEFAULT_BACKGROUND = new JTextField().getBackground();

    private static final Dimension INITIAL_SIZE = new Dimension(250, 250);
    /**
     * Index of the query-mode slot in renderers and specValuePanels; modeSwitcher maps
     * ViewMode.QUERY to this slot and ViewMode.BROWSE to BROWSE_MODE.
     */
    private static final int QUERY_MODE = 0;
    private static final int BROWSE_MODE = 1;
    private static final String DEFAULT_SCRIPT = "defaultMoleculePaneScript";
    private IJCWidgetRenderer[] renderers;
    private SpecValuePanel[] specValuePanels;
    private StructureTCEditor editor;
    /**
     * When true, the next bind applies the field's atom size to the browse renderer once and then
     * clears the flag; rebind sets it back to true.
     */
    private boolean updateRenderer;
    private JTextArea queryTextField;
    /**
     * True while this widget writes its own text query into the result set, so the query-change
     * callback does not overwrite the text area the user is typing in.
     */
    private boolean ignoreChangesInWorkingQuery;
    private JTextArea editTextField;
    private static final Logger LOG = Logger.getLogger(WBMoleculePane.class.getName());
    private MouseClickListener editMouseListener;
    /**
     * Structure, operator name and search options of the last query that was drawn; setting
     * previousStruct to null forces the next query refresh to redraw.
     */
    private MarvinStructure previousStruct;
    private JChemSearchOptions prevOpts;
    private String prevOperatorName;
    /**
     * The listeners are held in fields because they are registered only through WeakListeners, and
     * nothing else keeps them reachable.
     */
    private PropertyChangeListener showRelevantRGroupsListener;
    private PropertyChangeListener showRGDecomposition;
    private PropertyChangeListener storeMarvinChangesListener;
    private DocumentAdapter queryEditListener;
    /**
     * Written by the editor callback and read by the scriptable, which may run on different
     * threads, so access goes through setAfterEditValue and getAfterEditValue.
     */
    @GuardedBy("afterEditValueLock")
    private MarvinStructure afterEditValue;
    private final Object afterEditValueLock = new Object();

    /**
     * Passes the build-mode placeholder to the superclass, gives both mode panels a 250x250
     * preferred size, and registers the scriptable in the widget's lookup.
     */
    public WBMoleculePane(DesignerHandleDescriptor descriptor, final boolean updateRenderer) {
        super(descriptor, createBuildModeRenderer());
        this.updateRenderer = updateRenderer;
        getBrowseModeComponent().setPreferredSize(INITIAL_SIZE);
        getQueryModePanel().setPreferredSize(INITIAL_SIZE);

        getLookup().putUnique(new AbstractWidget.AbstractWidgetScriptable(this, DEFAULT_SCRIPT) {
            @Override
            protected String getTitle() {
                return WBMoleculePane.this.getTitle();
            }

            @Override
            public Map<String, ?> collectPropertiesFor(String eventType) {
                // For an "afterEdit" event, the value is the molecule saved by the last sketcher
                // edit. For any other event, or when no edit has been saved since the editor last
                // opened (the value is then null), the stored field value is wrapped instead.
                Object value = "afterEdit".equals(eventType) && getAfterEditValue() != null
                               ? getAfterEditValue()
                               : MarvinStructure.valueOf(getStoredValue());
                return Collections.singletonMap("value", value);
            }
        });
    }

    /**
     * Returns true for QUERY and false for BROWSE, and throws IllegalStateException for any other
     * mode, so callers may only pass these two.
     */
    private static boolean modeSwitcher(ViewMode mode) {
        if (mode != ViewMode.QUERY && mode != ViewMode.BROWSE) {
            throw new IllegalStateException();
        }
        return mode == ViewMode.QUERY;
    }

    /**
     * Builds the placeholder used before a field is bound: a centered, opaque label with a lowered
     * bevel border.
     */
    private static JComponent createBuildModeRenderer() {
        JLabel lab = new JLabel(NbBundle.getMessage(WBMoleculePane.class, "WBMoleculePane.label.moleculePane"));
        lab.setPreferredSize(INITIAL_SIZE);
        lab.setHorizontalAlignment(JLabel.CENTER);
        lab.setBackground(DEFAULT_BACKGROUND);
        lab.setOpaque(true);
        return makeLoweredPanelBorderFor(new JPanel(), lab, null);
    }

    /**
     * Creates both renderers on first call and returns null only while no field is bound. A slot
     * can still hold null if neither the settings nor the registry supplied a renderer.
     */
    private IJCWidgetRenderer getRenderer(ViewMode mode) {
        if (renderers == null) {
            DFField field = getField();
            if (field == null) {
                return null;
            }
            initRenderers(field);
        }
        return renderers[modeSwitcher(mode) ? QUERY_MODE : BROWSE_MODE];
    }

    /**
     * Slot 0 is the query renderer and starts empty, so it always gets the first renderer the
     * registry offers for the field. Slot 1 is the browse renderer: it comes from the widget
     * settings and falls back to the registry's first renderer. The trailing calls need renderers
     * to be set already, because getRenderer() would otherwise recurse into this method.
     */
    private void initRenderers(DFField field) {
        renderers = new IJCWidgetRenderer[2];
        for (int i = 0; i < renderers.length; i++) {
            // With QUERY_MODE = 0, iteration i = 0 configures the query renderer and i = 1
            // configures the browse renderer.
            final ViewMode m = i == QUERY_MODE ? ViewMode.QUERY : ViewMode.BROWSE;
            if (m == ViewMode.BROWSE) {
                renderers[i] = getWidgetSettings().getRenderer();

                // Listen to the change of the renderer.
                showRelevantRGroupsListener = new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // The identity check makes a listener inert once a later initRenderers
                        // call has replaced the field, even though the older instance may still be
                        // registered.
                        if (this == showRelevantRGroupsListener && "showRGroups".equals(evt.getPropertyName())) {
                            updateValue();
                        }
                    }
                };

                // Listen to the changes of the Marvin structure.
                storeMarvinChangesListener = new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (this == storeMarvinChangesListener) {
                            // Re-fires the renderer's Marvin structure changes as settings
                            // changes, so they are treated like any other change to the widget
                            // settings.
                            fireSettingsChange(evt.getOldValue(), evt.getNewValue());
                        }
                    }
                };

                // Listen to the show relevant R-groups change of the R-Group decomposition action.
                showRGDecomposition = new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (this == showRGDecomposition && "showRGroups".equals(evt.getPropertyName())) {
                            updateValue();
                        }
                    }
                };
                // The action is a shared SystemAction instance, and it is subscribed only through
                // a weak listener, so the action does not keep this widget reachable.
                RGroupDecompositionAction rgdAction = SystemAction.get(RGroupDecompositionAction.class);
                rgdAction.addPropertyChangeListener(WeakListeners.propertyChange(showRGDecomposition, rgdAction));
            }
            if (renderers[i] == null && field != null) {
                renderers[i] = Iterables.getFirst(RenderersRegistry.getDefault().findWidgetRenderers(field), null);
                if (m == ViewMode.BROWSE) {
                    // Writing the fallback renderer back into the settings makes it the renderer
                    // that customizableBeans exposes and that getWidgetSettings() returns from now
                    // on.
                    getWidgetSettings().setRenderer(renderers[i]);
                }
            }
            if (renderers[i] != null) {
                if (m == ViewMode.BROWSE) {
                    // The cast requires the browse renderer to implement
                    // StructureRendererCapability; any other renderer type throws
                    // ClassCastException here.
                    StructureRendererCapability structCap = (StructureRendererCapability) renderers[i];
                    structCap.addPropertyChangeListener(WeakListeners.propertyChange(showRelevantRGroupsListener, structCap));
                }

                if (m == ViewMode.QUERY) {
                    //Customize the query mode renderer
                    CommonWidgetsUtils.tryToCustomizeStructureRenderer(renderers[i]);

                    //if in QUERY_MODE, attach listener to allow right-click

                    Component c = renderers[i].getWidgetRendererComponent(null, false);
                    MouseClickListener mouseListener = new MouseClickListener(m, c);
                    c.addMouseListener(mouseListener);
                }
            }
        }

        // The browse mouse listener and the Marvin-change listener are attached before init(), so
        // any property change that init fires already reaches storeMarvinChangesListener.
        browseModeRendererChanged();
        initBrowseMouseListener();

        StructureRendererCapability browseModeRenderer = (StructureRendererCapability) getRenderer();
        initStoreMarvinChangesListener(browseModeRenderer);
        browseModeRenderer.init();
    }

    private void initStoreMarvinChangesListener(StructureRendererCapability browseModeRenderer) {
        browseModeRenderer.addPropertyChangeListener(WeakListeners.propertyChange(storeMarvinChangesListener,
                browseModeRenderer));
    }

    /**
     * Null while no field is bound; otherwise getRenderer(ViewMode.BROWSE) lazily creates the
     * renderers.
     */
    @Override
    protected Lookup.Provider getBrowseModeRenderer() {
        if (getField() == null) {
            return null;
        }
        return getRenderer(ViewMode.BROWSE);
    }

    /**
     * The query panel's listener has a null parent, so a double-click on it opens the editor while
     * a right-click shows no operator popup; the browse panel has no listener at all.
     */
    private SpecValuePanel getSpecValuePanel(ViewMode mode) {
        if (specValuePanels == null) {
            specValuePanels = new SpecValuePanel[2];
            specValuePanels[QUERY_MODE] = new SpecValuePanel(new MouseClickListener(ViewMode.QUERY, null));
            specValuePanels[BROWSE_MODE] = new SpecValuePanel();
        }
        return specValuePanels[modeSwitcher(mode) ? QUERY_MODE : BROWSE_MODE];
    }

    /**
     * Deferred onto the event thread and forced, so the browse component is rebuilt even if the
     * renderer returns the component already shown.
     */
    @Override
    protected void lastExecQueryUpdateWidgetFromRS(final DFTermExpression lastExecutedQuery) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                updateValueImpl(getStoredValue(), true);
            }
        });
    }

    @Override
    protected void queryUpdateWidgetFromRS(DFTermExpression queryFromRS) {
        // Text-type fields show the query as an expression in the text area instead of a rendered
        // structure.
        if (isNonJChemStructureField()) {
            queryUpdateTextWidgetFromRS(queryFromRS);
            return;
        }
        JComponent previous = findCurrentQueryComponent();

        Object fieldInQueryObj = CommonWidgetsUtils.findFieldInQuery(getField(), queryFromRS);
        if (fieldInQueryObj instanceof SpecialWidgetValue) {
            //no single structure - cannot display editable marvin sketch
            SpecValuePanel p = getSpecValuePanel(ViewMode.QUERY);
            SpecialWidgetValue val = (SpecialWidgetValue) fieldInQueryObj;
            // Double-click editing on the placeholder is enabled only when the field is not yet
            // part of the query, so the user can add a structure there; other special values just
            // show their display name.
            p.setListenerWorking(val == SpecialWidgetValue.NOT_PART_OF_QUERY);
            String text = val == SpecialWidgetValue.NOT_PART_OF_QUERY ? NbBundle.getMessage(
                    WBMoleculePane.class, "MSG_DoubleClickToEdit") : val.getDisplayName();
            p.setText(text);
            this.previousStruct = null; //must be set to null to make the renderer update
            replaceAndRepaint(p, ViewMode.QUERY);
        } else { //OK, query expression correctly defining structure found
            DFTermExpression expr = (DFTermExpression) fieldInQueryObj;
            String operatorName = expr.getOperator().getDisplayName();
            MarvinStructure struct = IJCCoreUtils.tryToGetStructureOperand(expr, true);

            JChemSearchOptions opts = (JChemSearchOptions) expr.getOptions().get("jchemSearchOptions");
            //check if we should update at all..
            if (previousStruct == null || !previousStruct.equals(struct)
                    || prevOperatorName == null || !prevOperatorName.equals(operatorName)
                    || prevOpts != opts) {
                //if so - remove what's in the query mode panel
                IJCWidgetRenderer r = getRenderer(ViewMode.QUERY);
                CommonWidgetsUtils.tryToSetOperatorToStructureRenderer(r, expr);

                JComponent comp = r.getWidgetRendererComponent(struct, false);
                // Wraps the renderer component in a bevelled panel and installs it, unless that
                // component is already the query panel's direct child.
                if (previous != comp) {
                    replaceAndRepaint(WBMoleculePane.makeLoweredPanelBorderFor(new JPanel(), comp, null),
                            ViewMode.QUERY);
                }
                previousStruct = struct;
                prevOperatorName = operatorName;
                prevOpts = opts;
            }
        }
    }

    /**
     * The document listener is removed while the text is set and added back afterwards, so this
     * programmatic update does not trigger queryUpdateRSFromWidget and write the text back into
     * the query.
     */
    protected void queryUpdateTextWidgetFromRS(DFTermExpression queryFromRS) {
        if (ignoreChangesInWorkingQuery) {
            return;
        }

        final JTextArea queryTextArea = (JTextArea) getQueryEditComponent();
        queryTextArea.getDocument().removeDocumentListener(queryEditListener);
        String text = "";
        boolean enabled = true;
        Color fg = Color.BLACK;

        Object fieldInQueryObj = CommonWidgetsUtils.findFieldInQuery(getField(), queryFromRS);
        if (fieldInQueryObj instanceof SpecialWidgetValue) {
            SpecialWidgetValue val = (SpecialWidgetValue) fieldInQueryObj;
            // UNBOUND and MULTIPLE_QUERIES show their name in a read-only area. Any other special
            // value, such as NOT_PART_OF_QUERY, leaves the area empty and editable.
            if (val == SpecialWidgetValue.UNBOUND || val == SpecialWidgetValue.MULTIPLE_QUERIES) {
                text = val.getDisplayName();
                enabled = false;
            }
        } else {
            DFTermExpression expr = (DFTermExpression) fieldInQueryObj;
            text = CommonWidgetsUtils.computeExpressionAsText(expr);
            // An expression that fails validation against the result set's data tree is still
            // shown, but in red.
            if (expr.validate(getVertexState().getResultSet().getDataTree()).hasErrors()) {
                fg = Color.RED;
            }
        }

        queryTextArea.setText(text);
        queryTextArea.setEditable(enabled);
        queryTextArea.setForeground(fg);
        queryTextArea.getDocument().addDocumentListener(queryEditListener);
    }

    @Override
    public void bind(List<? extends DFField> newFields) {
        super.bind(newFields);
        updateRenderer();
    }

    /**
     * Runs once per bind or rebind cycle, because the flag is cleared before the atom size is
     * applied.
     */
    private void updateRenderer() {
        if (updateRenderer) {
            updateRenderer = false;
            final DFField structField = getFirstField();
            DefaultAtomSizeStructureFieldProperty.tryToSetAtomSizeToStructureRenderer(getRenderer(), structField);
        }
    }

    @Override
    public void rebind(DesignerHandleDescriptor desc) {
        updateRenderer = true;
        super.rebind(desc);
    }

    /**
     * For text-type fields, the text area and its listener are created once and added to the query
     * panel. For structure fields, the method returns the query panel's single current child, or
     * null.
     */
    @Override
    public JComponent getQueryEditComponent() {
        if (isNonJChemStructureField()) {
            if (queryTextField == null) {
                queryTextField = new JTextArea();
                queryEditListener = new DocumentAdapter() {
                    @Override
                    public void change(DocumentEvent e) {
                        queryUpdateRSFromWidget();
                        // Each edit is written into the query immediately; the hint tooltip is
                        // shown only while the area is empty and is cleared as soon as the user
                        // types.
                        if (queryTextField.getText().length() > 0) {
                            if (queryTextField.getToolTipText() != null) {
                                queryTextField.setToolTipText(null);
                            }
                        } else {
                            if (queryTextField.getToolTipText() == null) {
                                queryTextField.setToolTipText(NbBundle.getMessage(
                                        WBMoleculePane.class, "WBMoleculePane.msg.queryHint")); // NOI18N
                            }
                        }
                    }
                };
                queryTextField.getDocument().addDocumentListener(queryEditListener);
                getQueryModePanel().add(queryTextField, BorderLayout.CENTER);
                // The text area is passed as parent, so a right-click opens the operator popup at
                // the click position.
                queryTextField.addMouseListener(new MouseClickListener(ViewMode.QUERY, queryTextField));
            }
            return queryTextField;
        } else {
            return findCurrentQueryComponent();
        }
    }

    private void queryUpdateRSFromWidget() {
        // The two runnables raise and lower ignoreChangesInWorkingQuery around the write, so the
        // resulting query refresh leaves the typed text alone. Text the call rejects turns red.
        boolean ok = CommonWidgetsUtils.queryUpdateRSFromTextWidget(getVertexState().getResultSet(), getField(),
                queryTextField.getText(), new Runnable() {
                    @Override
                    public void run() {
                        ignoreChangesInWorkingQuery = true;
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        ignoreChangesInWorkingQuery = false;
                    }
                });
        queryTextField.setForeground(ok ? Color.BLACK : Color.RED);
    }

    /**
     * Returns null when the query panel holds no components, more than one, or a single one that
     * is not a JComponent.
     */
    private JComponent findCurrentQueryComponent() {
        Component[] components = this.getQueryModePanel().getComponents();
        JComponent previous = null;
        if (components.length == 1 && components[0] instanceof JComponent) {
            previous = (JComponent) components[0];
        }
        return previous;
    }

    @Override
    protected void displayValue(Object value) {
        // Must run on the event thread. The update is not forced, so an unchanged renderer
        // component is not replaced.
        UIUtilities.checkEDT();
        updateValueImpl(value, false);
    }

    private boolean isNonJChemStructureField() {
        return !DFFields.isStructure(getField());
    }

    /**
     * The currently shown component is considered only when forceUpdate is false; when it is true,
     * previous stays null and the renderer component is always re-wrapped.
     */
    private void updateValueImpl(Object value, boolean forceUpdate) {
        JPanel browseModePanel = getBrowseModeComponent();
        if (browseModePanel == null) {
            return;
        }
        Component[] components = browseModePanel.getComponents();
        JComponent previous = null;
        if (!forceUpdate && components.length == 1 && components[0] instanceof JComponent) {
            previous = (JComponent) components[0];
        }

        if (value instanceof SpecialWidgetValue) {
            //no single structure - cannot display editable marvin sketch
            SpecValuePanel p = getSpecValuePanel(ViewMode.BROWSE);
            p.setText(((SpecialWidgetValue) value).getDisplayName());

            replaceAndRepaint(p, ViewMode.BROWSE);
        } else { //OK, some structure found
            // A String value is parsed into a MarvinStructure; any other non-special value is
            // cast, so it must already be a MarvinStructure or null.
            final MarvinStructure struct = value instanceof String ? new MarvinStructure((String) value) : (MarvinStructure) value;

            IJCWidgetRenderer r = getRenderer(ViewMode.BROWSE);
            // Read before the browse panel's contents are replaced, so focus can be requested back
            // for the new component if this widget had it.
            IJCWidget focusedWidget = getForm() == null ? null : getForm().getFocusedWidget();
            JComponent comp = r.getWidgetRendererComponent(struct, false);

            ExtraTableHeader eth = r.getLookup().lookup(ExtraTableHeader.class);
            Component extraHeaderComp = null;
            if (eth != null) {
                extraHeaderComp = eth.getExtraHeaderComponent(ViewMode.BROWSE);
            }

            if (previous != comp) {
                replaceAndRepaint(WBMoleculePane.makeLoweredPanelBorderFor(new JPanel(), comp, extraHeaderComp),
                        ViewMode.BROWSE);
                if (focusedWidget == this) {
                    getBrowseModeComponent().requestFocusInWindow();
                }
            }
        }
    }

    /**
     * Replaces the browse view with an editable text area that is saved with Enter or on focus
     * loss and cancelled with Esc. The one-element save array is a flag the anonymous listeners
     * can share and change: Esc clears it, so the focus loss that follows a cancel does not save.
     */
    private void useTextEditor(final String value) {
        editTextField = new JTextArea();
        editTextField.setText(value);
        editTextField.setLineWrap(true);
        editTextField.setWrapStyleWord(true);
        final boolean[] save = {true};
        editTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Focus-loss saving applies only to text-type fields, and only when the text
                // parses; otherwise the edit is silently kept in the area.
                if (isNonJChemStructureField() && save[0]) {
                    String value = editTextField.getText();
                    MarvinStructure structure = new MarvinStructure(value);
                    // Calling getNative forces parsing, so parseExceptionException reports whether
                    // the text was valid.
                    final Molecule mol = structure.getNative(); // to make exception occur here
                    if (structure.parseExceptionException() != null) {
                        return;
                    }
                    // The export format is chosen from the field and the format the text was read
                    // in. formatMol stores an empty string if export fails.
                    String format = DFStructureFormatUtil.getStructureFormat(getField(), mol.getInputFormat());
                    storeValue(WBMoleculePane.this.formatMol(mol, format));
                    displayValue(value);
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(editTextField);
        replaceAndRepaint(scrollPane, ViewMode.BROWSE);
        editTextField.requestFocusInWindow();
        //Ctrl+Enter -> Enter
        //Esc -> cancel edit
        //Enter -> save data and stop edit
        InputMap im = editTextField.getInputMap();
        ActionMap am = editTextField.getActionMap();

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "commit");
        am.put("commit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                stopTextEditWithSave();
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        am.put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                save[0] = false;

                // Cancelling re-renders the original value passed to useTextEditor, discarding
                // whatever was typed.
                MarvinStructure struct = new MarvinStructure(value);
                IJCWidgetRenderer r = getRenderer(ViewMode.BROWSE);
                JComponent comp = r.getWidgetRendererComponent(struct, false);
                Component extraComp = null;
                ExtraTableHeader eth = r.getLookup().lookup(ExtraTableHeader.class);
                if (eth != null) {
                    extraComp = eth.getExtraHeaderComponent(ViewMode.BROWSE);
                }
                WBMoleculePane.this.replaceAndRepaint(WBMoleculePane.makeLoweredPanelBorderFor(new JPanel(), comp,
                        extraComp), ViewMode.BROWSE);
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                InputEvent.CTRL_DOWN_MASK), "insertEnter");
        am.put("insertEnter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    // Plain Enter is bound to commit, so Ctrl+Enter is the only way to insert a
                    // line break; it inserts one at the caret.
                    editTextField.getDocument().insertString(editTextField.getCaretPosition(), "\n", null);
                } catch (BadLocationException ex) {
                    LOG.log(Level.INFO, null, ex);
                }
            }
        });
        // Every insert, removal or attribute change recolours the text to show whether it
        // currently parses.
        editTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateEditTextFieldColor();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateEditTextFieldColor();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateEditTextFieldColor();
            }
        });
        updateEditTextFieldColor();
    }

    /**
     * The text is read on the calling thread and parsed on the RequestProcessor, keeping parsing
     * off the event thread; the colour is then applied back on the event thread: black when valid,
     * red when not.
     */
    private void updateEditTextFieldColor() {
        final String value = editTextField.getText();
        RequestProcessor.getDefault().post(new Runnable() {
            @Override
            public void run() {
                MarvinStructure struct = new MarvinStructure(value);
                struct.getNative(); //to trigger exception!
                final boolean valid = struct.parseExceptionException() == null;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        editTextField.setForeground(valid ? Color.BLACK : Color.RED);
                    }
                });
            }
        });
    }

    /**
     * Text that does not parse leaves the editor open and unchanged. Otherwise the molecule is
     * exported and stored, and displayValue replaces the text area with the rendered value.
     */
    private void stopTextEditWithSave() {
        String value = editTextField.getText();
        MarvinStructure structure = new MarvinStructure(value);
        Molecule mol = structure.getNative(); // to make exception occur here
        if (structure.parseExceptionException() != null) {
            return;
        }
        String structureFormat = DFStructureFormatUtil.getStructureFormat(getField(), mol.getInputFormat());
        storeValue(formatMol(mol, structureFormat));
        displayValue(value);
    }

    /**
     * Editing here ends through the sketcher's closing callback or the text editor's key bindings,
     * not through this call.
     */
    @Override
    public void stopEdit(boolean store) {
        // do nothing
    }

    private void invokeInAwtOrLater(Runnable runnable) {
        UIUtilities.invokeInAwtOrLater(runnable);
    }

    /**
     * Handles clicks on renderer components and placeholders. As a Runnable, it is also passed to
     * editingMessage, so it opens the editor only after the "editing" placeholder has been shown.
     */
    private class MouseClickListener extends MouseAdapter implements Runnable {

        private final ViewMode mode;
        private final Component parent;

        MouseClickListener(ViewMode mode, Component parent) {
            this.mode = mode;
            this.parent = parent;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // A right-click shows the operator popup only when there is a parent to anchor it to
            // and the widget is bound to a vertex state.
            if (parent != null && MouseClickHandler.isRightClick(e)) {
                if (getVertexState() != null && isBound()) {
                    final JPopupMenu menu = CommonWidgetsUtils.createOperatorPopupMenu(getVertexState().getResultSet(), getField(), null);
                    menu.show(parent, e.getX(), e.getY());
                }
            } else if (MouseClickHandler.isDoubleClick(e)) {
                if (mode == ViewMode.QUERY) {
                    editingMessage(mode, true, this);
                } else if (!handleOnDoubleClick()) {
                    startEdit();
                }
            }
        }

        @Override
        public void run() {
            // Uses the stored value by default; in query mode with a vertex state, it uses the
            // structure found in the working query instead.
            Object value = getStoredValue();

            if (mode == ViewMode.QUERY && getVertexState() != null) {
                value = CommonWidgetsUtils.findStructureInQuery(getField(), getVertexState().getResultSet().getWorkingQuery());
            }

            if (mode == ViewMode.BROWSE && value instanceof String) {
                MarvinStructure structure = new MarvinStructure((String) value);
                structure.getNative(); // to make exception occur here
                // A string that fails to parse, or that holds more than one molecule (for example,
                // getAllMolecules() returning two), cannot be edited in the sketcher, so it opens
                // in the text editor instead.
                if (structure.parseExceptionException() != null || structure.getAllMolecules().length > 1) {
                    useTextEditor((String) value);

                    return;
                }
            }
            // Cleared before the sketcher opens, so a molecule from an earlier edit is not
            // reported to scripts for this one.
            setAfterEditValue(null);
            boolean readOnly = !DFFields.hasEditableValues(getField());

            getEditor(mode).openEditorComponent(value, readOnly, new StructureTCEditor.ValueSetCallback() {
                @Override
                public boolean storeValue(MarvinStructure molecule, boolean query) {
                    // A query edit is written into the working query, and every open view of the
                    // data tree then switches to query mode so the result is visible.
                    if (query) {
                        boolean ret = updateMoleculeInQuery(molecule);
                        DFResultSet.VertexState vs = getVertexState();
                        if (vs != null) {
                            IJCCoreUtils.switchAllOpenedViewsMode(vs.getResultSet().getDataTree(), ViewMode.QUERY);
                        }
                        return ret;
                    } else {
                        // Set before storing, so anything that reads the after-edit value during
                        // or after the store sees the new molecule.
                        setAfterEditValue(molecule);
                        WBMoleculePane.this.storeValue(molecule);
                        return true;
                    }
                }
            }, new Runnable() {

                @Override
                public void run() {
                    // Called when the editor closes; refreshes the query or browse view from the
                    // current state.
                    editingMessage(mode, false, null);
                }
            });
        }
    }

    /**
     * With addOrRemove true, it shows the "editing" placeholder and then posts thenRunThis, which
     * normally opens the editor. In browse mode, a read-only field or a true result from
     * handleBeforeEdit shows the viewer and returns early, so thenRunThis never runs. With
     * addOrRemove false, it refreshes the query or browse view.
     */
    private void editingMessage(final ViewMode mode, final boolean addOrRemove, final Runnable thenRunThis) {
        invokeInAwtOrLater(new Runnable() {
            @Override
            public void run() {
                if (addOrRemove) {
                    SpecValuePanel p = getSpecValuePanel(mode);
                    // Switching the placeholder's listener off stops further double-clicks from
                    // opening a second editor while one is open.
                    p.setListenerWorking(false);
                    p.setText(NbBundle.getMessage(WBMoleculePane.class, "WBMoleculePane.label.editing"));
                    if (mode == ViewMode.BROWSE) {
                        boolean fieldIsReadOnly = !DFFields.hasEditableValues(getField());
                        if (fieldIsReadOnly || handleBeforeEdit()) {
                            showViewer();
                            return;
                        }
                    }
                    replaceAndRepaint(p, mode);
                } else {
                    if (modeSwitcher(mode)) {
                        //refresh query
                        previousStruct = null; //to make the renderer refresh itself
                        queryUpdateWidgetFromRS(getVertexState().getResultSet().getWorkingQuery());
                    } else {
                        //refresh browse value
                        updateValue();

                        handleAfterEdit();
                    }
                }
                if (thenRunThis != null) {
                    // Posted again rather than run directly, so it runs after the placeholder
                    // change has been queued.
                    invokeInAwtOrLater(thenRunThis);
                }
            }
        });
    }

    /**
     * A text-type field gets the molecule exported to its text format and submitted as the text
     * query "= " followed by that text. A structure field has the molecule set directly into the
     * query.
     */
    private boolean updateMoleculeInQuery(MarvinStructure mol) {
        if (isNonJChemStructureField()) {
            Molecule nativeMol = mol.getNative();
            String textMol = formatMol(nativeMol, DFStructureFormatUtil.getStructureFormat(getField(),
                    nativeMol.getInputFormat()));

            return CommonWidgetsUtils.queryUpdateRSFromTextWidget(getVertexState().getResultSet(), getField(), "= " +
                    textMol, new Runnable() {
                        @Override
                        public void run() {
                            ignoreChangesInWorkingQuery = true;
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            ignoreChangesInWorkingQuery = false;
                        }
                    });
        }
        return CommonWidgetsUtils.updateMoleculeInQuery(getVertexState().getResultSet(), getField(), mol);
    }

    /**
     * One editor is reused for both modes. Its mode and implicit-hydrogen setting are reset on
     * each call: implicit hydrogens are off in query mode and heteroterm in browse mode.
     */
    public StructureTCEditor getEditor(ViewMode mode) {
        if (editor == null) {
            editor = new StructureTCEditor();
        }
        editor.setViewMode(mode);
        editor.getSketcher().setImplicitH(modeSwitcher(mode)
                                          ? Sketch.ImplicitHType.IMPLICITH_OFF_S
                                          : Sketch.ImplicitHType.IMPLICITH_HETEROTERM_S);
        return editor;
    }

    /**
     * A text-type field in query mode always gets the text area, and comp is ignored. Revalidating
     * after removeAll and add makes the layout pick up the new child.
     */
    private void replaceAndRepaint(JComponent comp, ViewMode viewMode) {
        JPanel panel = modeSwitcher(viewMode) ? getQueryModePanel() : getBrowseModeComponent();
        panel.removeAll();
        if (isNonJChemStructureField() && viewMode == ViewMode.QUERY) {
            panel.add(getQueryEditComponent(), BorderLayout.CENTER);
        } else {
            panel.add(comp, BorderLayout.CENTER);
        }
        panel.revalidate();
        panel.repaint();
    }

    @Override
    protected Iterable<Object> customizableBeans() {
        // The field, the widget settings and the browse renderer are exposed for customization, in
        // that order.
        return Lists.newArrayList(getField(), getWidgetSettings(), getRenderer(ViewMode.BROWSE));
    }

    /**
     * Attached once, to the browse renderer's component. Its null parent means right-clicks there
     * show no operator popup.
     */
    void initBrowseMouseListener() {
        if (editMouseListener == null) {
            editMouseListener = new MouseClickListener(ViewMode.BROWSE, null);
            ((IJCWidgetRenderer) getBrowseModeRenderer()).getWidgetRendererComponent(null, false).addMouseListener(editMouseListener);
        }
    }

    @Override
    public JPopupMenu getPopup() {
        // The cast requires the browse renderer to implement IJCWidgetRendererPopupable.
        IJCWidgetRendererPopupable popupable = (IJCWidgetRendererPopupable) getRenderer(ViewMode.BROWSE);
        return popupable.getPopup();
    }

    /**
     * Puts the component in the centre of a panel with a lowered bevel border, and puts
     * extraHeader to the north when one is given.
     */
    static JPanel makeLoweredPanelBorderFor(JPanel panel, JComponent compToAdd, Component extraHeader) {
        panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        panel.setLayout(new BorderLayout());
        panel.add(compToAdd, BorderLayout.CENTER);
        if (extraHeader != null) {
            panel.add(extraHeader, BorderLayout.NORTH);
        }
        return panel;
    }

    @Override
    public boolean isSelectionEditable() {
        // Selections can be edited only if the widget is editable and structure export is not
        // limited to mol-only.
        return !StructureExportFormat.isExportMolOnly() && isEditable();
    }

    @Override
    public void startEdit() {
        // Fields whose Required setting is AUTO are never edited. For other fields,
        // editMouseListener, as thenRunThis, opens the browse editor after the placeholder is
        // shown.
        if (getField().getRequired().equals(DFField.Required.AUTO)) {
            return;
        }
        editingMessage(ViewMode.BROWSE, true, editMouseListener);
    }

    public Object getRenderer() {
        return getRenderer(ViewMode.BROWSE);
    }

    @Override
    public Object getRendererForField(DFField field) {
        // Returns the browse renderer only for the field this widget is bound to, and null for any
        // other field or when the widget is unbound.
        return getField() != null && getField().equals(field) ? getRenderer(ViewMode.BROWSE) : null;
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, final Rectangle2D printPosition, boolean isCell)
            throws JRException {
        //add the border first
        Rectangle2D innerRectangle = borderSupport.print(builder, printPosition, getTitle());

        if (getBrowseModeRenderer() != null) {
            JRPrintable rendererPrinter = getBrowseModeRenderer().getLookup().lookup(JRPrintable.class);
            if (rendererPrinter != null) {
                rendererPrinter.getTemplate(builder, innerRectangle, false);
            }
        }
    }

    @Override
    public boolean isSelectionViewable() {
        return true;
    }

    /**
     * Exports the molecule in the given format; on IOException it logs the error and returns an
     * empty string, which callers store as-is.
     */
    private String formatMol(Molecule mol, String format) {
        try {
            return MolExporter.exportToFormat(mol, format);
        } catch (IOException ex) {
            LOG.log(Level.INFO, ex.getMessage(), ex);
            return "";
        }
    }

    @Override
    protected boolean supportQueryable() {
        // Only real structure fields are queryable through this widget's structure query support.
        return super.supportQueryable() && DFFields.isStructure(getField());
    }

    @Override
    public void release() {
        // Each renderer is released, and the array is nulled so a later getRenderer call rebuilds
        // both renderers and their listeners.
        if (renderers != null) {
            for (IJCWidgetRenderer renderer : renderers) {
                ((StructureRendererCapability) renderer).release();
            }
            renderers = null;
        }
        super.release();
    }

    private void setAfterEditValue(MarvinStructure newValue) {
        synchronized (afterEditValueLock) {
            this.afterEditValue = newValue;
        }

    }

    private MarvinStructure getAfterEditValue() {
        synchronized (afterEditValueLock) {
            return afterEditValue;
        }
    }
}
