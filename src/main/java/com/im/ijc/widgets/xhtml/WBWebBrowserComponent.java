/*
 * Shows one field's value in a form, edits it, and holds a query condition for it. Two text panes
 * are used: queryComponent carries the condition typed in query mode, and textComponent is the
 * browse-mode editor. Each document change in queryComponent is pushed into the result set's
 * working query, with a flag that stops the widget from reading its own change back. Renderers are
 * built lazily once a field is bound, with slot 0 for query mode and slot 1 for browse mode, and
 * the panels are refilled through replaceAndRepaint. An edit runs startEdit, which makes
 * textComponent editable and binds DELETE back to text deletion; stopEdit validates the text and
 * stores it, and finishEditing makes the pane read-only again, rebinds DELETE and shows the
 * renderer.
 */
package com.im.ijc.widgets.xhtml;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.TermErrors;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.renderers.IJCWidgetRenderer;
import com.im.ijc.core.api.renderers.IJCWidgetRendererPopupable;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.ui.BinaryDataSupport;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.widgets.abstractwidget.AbstractSingleFieldWidget;
import com.im.ijc.widgets.abstractwidget.AbstractWidget;
import com.im.ijc.widgets.abstractwidget.WidgetSettingsWithRenderer;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.im.ijc.widgets.common.StoreHelper;
import com.im.ijc.widgets.common.UrlUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

import org.openide.actions.DeleteAction;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.windows.WindowManager;

/**
 * Widget that shows the field value through a configurable renderer, offers a
 * text editor (or a file/URL chooser for binary fields) for editing and a text
 * component for query conditions.
 */
public class WBWebBrowserComponent extends AbstractSingleFieldWidget<WidgetSettingsWithRenderer<IJCWidgetRenderer>> implements IJCWidget.Editable, IJCWidget.Cacheable, IJCWidget.RendererProvider, IJCWidget.Downloadable,IJCWidget.Configurable, IJCWidget.HyperlinkAble
{
    private static final Logger LOG = Logger.getLogger(WBWebBrowserComponent.class.getName());

    /**
     * Indices into renderers and specValuePanels; modeSwitcher maps ViewMode.QUERY to QUERY_MODE
     * (0) and ViewMode.BROWSE to BROWSE_MODE (1).
     */
    private static final int QUERY_MODE = 0;
    private static final int BROWSE_MODE = 1;
    /**
     * Colors of a fresh JTextField, captured once when the class loads; finishEditing and the
     * placeholder labels use them to return to the look-and-feel defaults, and valid text is drawn
     * in DEFAULT_FOREGROUND.
     */
    private static final Color DEFAULT_BACKGROUND = new JTextField().getBackground();
    private static final Color DEFAULT_FOREGROUND = new JTextField().getForeground();

    /**
     * script name
     */
    private static final String DEFAULT_SCRIPT = "defaultTextFieldScript";   //NOI18N
    /**
     * renderers, index is in form of 1) QUERY_MODE 2) BROWSE_MODE
     */
    private IJCWidgetRenderer[] renderers;
    /**
     * Built lazily by getSpecValuePanel; slot 0 (query) has a click listener, and slot 1 (browse)
     * has none.
     */
    private SpecValuePanel[] specValuePanels;
    /**
     * True from the moment the mouse enters the query panel until a mouse release there; while it
     * is true, gaining focus leaves the caret where the click puts it instead of moving it to the
     * end.
     */
    private boolean mouseQueryEntered;
    /**
     * Final, unlike textComponent, which release sets to null.
     */
    private final JTextComponent queryComponent;
    /**
     * Held in a field so queryUpdateWidgetFromRS can detach it while it writes result-set text
     * into queryComponent, and reattach it afterwards; otherwise that write would be sent back to
     * the result set as a user edit.
     */
    private DocumentListener queryEditListener;
    /**
     * Stays read-only, with no caret shown, until startEdit makes it editable; its editable flag
     * is how the widget tells that an edit is in progress.
     */
    private JTextComponent textComponent;
    /**
     * The DELETE key's action-map key in textComponent's focused input map, saved before setEditor
     * binds DELETE to the DeleteAction; startEdit puts this key back so DELETE deletes text while
     * editing.
     */
    private Object oldDelActionKey;
    /** the entity data listener that accompanies (in terms of life cycle) an attached vertex state
     * (e.g: it's added when we attach a vertex state and it is removed when the vertex state is detached) */
    private DFEntityDataListener edListener = null;
    
    /**
     * Set while this widget itself updates the working query.
     */
    private volatile boolean ignoreChangesInWorkingQuery;
    
    
    /**
     * Builds both text panes before setEditor runs, because setEditor installs listeners on both
     * and adds textComponent to the browse panel; the key bindings set here apply to textComponent
     * while it has focus.
     */
    public WBWebBrowserComponent(DesignerHandleDescriptor descriptor)
    {
        // The build-mode placeholder comes from a static method because no instance state exists
        // before super returns.
        super(descriptor, createBuildModeRenderer());

        this.queryComponent = createTextComponent();
        this.textComponent = createTextComponent();
        
        InputMap im = textComponent.getInputMap();
        ActionMap am = textComponent.getActionMap();
        
        // CTRL+ENTER for new line
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), "insertEnter");
        // CTRL+ENTER inserts a line break, since plain ENTER ends the edit.
        am.put("insertEnter", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                JTextComponent tc = WBWebBrowserComponent.this.textComponent;
                try
                {
                    // Inserts at the caret without removing any selection.
                    tc.getDocument().insertString(tc.getCaretPosition(), "\n", null);
                }
                catch (BadLocationException ex)
                {
                    // A caret outside the document is only logged, and the key press then has no
                    // effect.
                    LOG.log(Level.INFO, null, ex);
                }
            }
        });
        
        // ENTER for commit and exit
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "commit");
        // setEditor later binds ENTER to its own "enter" action, which also calls stopEdit(true),
        // so ENTER commits either way.
        am.put("commit", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // stopEdit(true) validates the text and stores it; if the text is invalid, editing
                // continues.
                stopEdit(true);
            }
        });
                
        // Copy with no selection is redirected to the form's copy action.
        setupCopy(this.textComponent);
        
        // Preferred size 250x250 for the browse area, the same as the build-mode placeholder and
        // the special-value labels.
        getBrowseModeComponent().setPreferredSize(new Dimension(250, 250));
        // A click routed through CommonWidgetsUtils can start editing, and a popup trigger on the
        // pane opens the browse context menu.
        this.textComponent.addMouseListener(CommonWidgetsUtils.createStartEditMouseListener(this));
        this.textComponent.addMouseListener(createBrowsePopupListener(this.textComponent));
        
        // A right click on the browse panel opens getPopup, which prefers the renderer's own
        // popup.
        getBrowseModeComponent().addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                if (MouseClickHandler.isRightClick(e)) {
                    showPopup(e);
                } else {
                    super.mousePressed(e);
                }
            }
        });
        
        // set query mode
        setQueryComponent(queryComponent);
        // Keeps the query panel small (50x50) next to the 250x250 browse area.
        getQueryModePanel().setPreferredSize(new Dimension(50, 50));
        
        // Installs the browse-mode bindings and listeners and adds textComponent to the browse
        // panel.
        setEditor();

        
        // Script events read properties from this object: for "afterEdit" the value is the pane's
        // current text, and for any other event type it is the stored value.
        getLookup().putUnique(new AbstractWidget.AbstractWidgetScriptable(this, DEFAULT_SCRIPT) {

            @Override
            protected String getTitle() {
                return WBWebBrowserComponent.this.getTitle();
            }

            @Override
            public Map<String, ?> collectPropertiesFor(String eventType) {
                if ("afterEdit".equals(eventType))
                    return Collections.<String, Object>singletonMap("value", textComponent.getText());
                else
                    return Collections.<String, Object>singletonMap("value", getStoredValue());
            }
        });
    }

    /**
     * Wires queryComponent so that typing updates the working query, ENTER runs the view's query,
     * and the mouse and focus decide where the caret goes.
     */
    private void setQueryComponent(final JTextComponent queryComponent) {

        // Each insert or removal in the query document sends the full text to the result set.
        queryEditListener = new DocumentAdapter() {

            public void change(DocumentEvent e) {
                queryUpdateRSFromWidget();
            }
        };

        // With UPDATE_WHEN_ON_EDT, the caret follows only document changes made on the EDT;
        // gaining focus switches it to ALWAYS_UPDATE so it tracks every change while the user
        // types, and losing focus switches it back.
        DefaultCaret caret = (DefaultCaret)queryComponent.getCaret();
        caret.setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);        

        queryComponent.addFocusListener(new FocusListener(){

            @Override
            public void focusLost(FocusEvent e)
            {
                DefaultCaret caret = (DefaultCaret)queryComponent.getCaret();
                caret.setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
            }

            @Override
            public void focusGained(FocusEvent e)
            {
                DefaultCaret caret = (DefaultCaret)queryComponent.getCaret();
                caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
            }
        });
        // Attached only after the caret is configured; queryUpdateWidgetFromRS removes and re-adds
        // this same listener.
        queryComponent.getDocument().addDocumentListener(queryEditListener);

        // textComponent starts with the same policy; startEdit switches it to ALWAYS_UPDATE.
        DefaultCaret textCaret = (DefaultCaret)textComponent.getCaret();
        textCaret.setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);

        // Entering sets the flag and releasing clears it, so a focus gain caused by a mouse press
        // can be told apart from one caused by keyboard traversal.
        getQueryModePanel().addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                mouseQueryEntered = true;
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                mouseQueryEntered = false;
            }
        });

        // Right click opens the operator menu, and double click opens the full query dialog.
        queryComponent.addMouseListener(new MouseClickQueryListener(queryComponent));
        queryComponent.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                if (!mouseQueryEntered)
                {
                    // render runs the task under the document's read lock, so the length read and
                    // the caret move see the same text; with the flag false (a keyboard focus
                    // gain), the caret goes to the end for appending.
                    queryComponent.getDocument().render(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            queryComponent.setCaretPosition(queryComponent.getDocument().getLength());
                        }
                    });
                }
            }
        });

        // execute query on ENTER
        InputMap im = queryComponent.getInputMap();
        // ENTER runs the view's query instead of inserting a line break; setEditor makes the same
        // binding again.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");

        ActionMap am = queryComponent.getActionMap();
        am.put("enter", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                CommonWidgetsUtils.executeQuery(getView());
            }
        });
    }
    
    
    /**
     * With false, setEditor and startEdit add textComponent to the browse panel as it is, while
     * replaceAndRepaint still wraps what it shows in its own scroll pane.
     */
    protected boolean useScrollPane()
    {
        return false;
    }
    
    
    @Override
    public void release()
    {
        // The renderer's callback link to the widget is cut first, while getRenderer can still
        // reach the cached renderer; after that the superclass releases, and the widget's own
        // references are dropped.
        IJCWidgetRenderer ren = getRenderer(ViewMode.BROWSE);
        if (ren instanceof IJCWidget.RendererCallback)
            ((IJCWidget.RendererCallback)ren).releaseCallbackWidget();

        super.release();
        renderers = null;
        specValuePanels = null;
        queryEditListener = null;
        textComponent = null;
        oldDelActionKey = null;
    }
    
    /**
     * Builds a localized message that embeds the exception's message, logs it at INFO with the
     * stack trace and shows it in an info dialog.
     */
    private void displayWarning(Exception ex) throws MissingResourceException {
        String msg = NbBundle.getMessage(WBWebBrowserComponent.class, "MSG_ErrorWhenSettingValue", ex.getMessage());
        LOG.log(Level.INFO, msg, ex);
        Dialogs.showInfo(msg);
    }
    
    private void showPopup(MouseEvent e) {
        // Shown at the click point relative to the browse panel.
        JPopupMenu menu = getPopup();
        menu.show(getBrowseModeComponent(), e.getX(), e.getY());
    }
    
    @Override
    protected boolean setVertexState(DFResultSet.VertexState vertexState) {
        // A listener is swapped only when the superclass reports a real change of vertex state; a
        // null state just drops the old listener.
        boolean vsChanged = super.setVertexState(vertexState);
        
        if (vsChanged) {
            // replace old edListener
            if (vertexState != null) {
                // On an update that covers all data, the browse renderer's whole cache is reset;
                // added and deleted rows are ignored.
                this.edListener = new DFEntityDataListener() {

                    public void rowsAdded(DFEntityDataEvent evt) {}

                    public void rowsDeleted(DFEntityDataEvent evt) {}

                    public void rowsUpdated(DFEntityDataEvent evt) {
                        if (evt.isAllData()) {
                            IJCWidgetRenderer ren = getRenderer(ViewMode.BROWSE);
                            if (ren instanceof IJCWidget.Cacheable) {
                                ((IJCWidget.Cacheable) ren).resetCache(true);
                            }
                        }
                    }
                };
                // The listener is wrapped by DIFUtilities.weakEntityDataListener before
                // registration, and edListener keeps the widget's own reference to it.
                DFEntityDataProvider edp = DFEntityDataProviders.find(vertexState);
                edp.addDFEntityDataListener(DIFUtilities.weakEntityDataListener(edListener, edp));
            } else {
                edListener = null;
            }
        }
        
        return vsChanged;
    }
        
    
    /**
     * Sets up browse mode: the text pane starts read-only, F2, ESC and ENTER drive the edit,
     * losing focus ends the edit, and DELETE is rebound to the DeleteAction.
     */
    private void setEditor() {
        
        InputMap im = queryComponent.getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        
        ActionMap am = queryComponent.getActionMap();
        am.put("enter", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                CommonWidgetsUtils.executeQuery(getView());
            }
        });
        
        
        // Read-only is the idle state; startEdit acts only while the pane is not editable.
        textComponent.setEditable(false);
        textComponent.setBackground(DEFAULT_BACKGROUND);
        
        textComponent.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {}

            @Override
            public void focusLost(FocusEvent e) {
                // A temporary focus loss, for example to a popup, leaves the edit running.
                if (!e.isTemporary()) {
                    //e.getOppositeComponent() == null must be evaluated and must return TRUE in case that we lose focus
                    //by deactivating the window or we moved to a different application
                    if (isUnexpectedFocusEvent(e)) {
                        // When focus goes nowhere (another window or application) or forward
                        // traversal is detected, focus is taken back so the edit stays open
                        // instead of being committed.
                        textComponent.requestFocusInWindow();
                    } else {
                        stopEdit(true);
                    }
                }
            }
            
            private boolean isUnexpectedFocusEvent(final FocusEvent e) {
                // Forward traversal is detected by finding "TRAVERSAL_FORWARD" in the event's
                // string form.
                return e.getOppositeComponent() == null || e.toString().contains("TRAVERSAL_FORWARD");
            }
        });
        
        
        // A double click starts editing unless handleOnDoubleClick returns true.
        getBrowseModeComponent().addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (MouseClickHandler.isDoubleClick(e) && !handleOnDoubleClick()) {
                    startEdit();
                }
            }
        });

        // Refreshes the value once, the first time the pane's ancestor changes.
        textComponent.addPropertyChangeListener(new BrowseComponentListener(textComponent));

        textComponent.getDocument().addDocumentListener(new DocumentAdapter()
        {
            public void change(DocumentEvent e)
            {
                // validate value
                textComponent.setForeground(checkDataValidity() ? DEFAULT_FOREGROUND : Color.RED);
            }
        });

        // f2 or esc to start/stop editing
        // delete to remove any value
        im = textComponent.getInputMap();
        // F2 starts an edit, ESC stops it without storing, and ENTER stops it and stores.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "f2");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        
        am = textComponent.getActionMap();
        am.put("f2", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                startEdit();
            }
        });
        am.put("escape", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                stopEdit(false);
            }
        });
        am.put("enter", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                stopEdit(true);
            }
        });

        DeleteAction del = (DeleteAction)SystemAction.get(DeleteAction.class);

        // store old one,
        oldDelActionKey = im.get(getDelKeyStroke());
        // put our impl
        im.put(getDelKeyStroke(), del.getActionMapKey());
        am.put(del.getActionMapKey(), del);

        // set up the edit component
        getBrowseModeComponent().add(useScrollPane() ? new JScrollPane(textComponent) : textComponent, BorderLayout.CENTER);

    }
    
    /**
     * Empty text counts as null. With a bound field, null is accepted only when the field's
     * Required is FALSE, and any other text is accepted only when the field's convertor accepts
     * it; with no field the result is false. Example: "" on a field with Required.TRUE gives
     * false.
     */
    private boolean checkDataValidity() {
        String val = textComponent.getText();
        if ("".equals(val)) // NOI18N
            val = null;

        DFField ff = getField();
        if (ff != null) {
            if (val == null) {
                return DFField.Required.FALSE == ff.getRequired();
            }

            boolean status = ff.getConvertor().checkDataAcceptance(val, null);
            if (!status) {
                // A rejection is also shown in the status line with the offending text.
                StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(WBWebBrowserComponent.class, "MSG_InvalidValue", val));
            }
            return status;
        }
        return false;
    }
    
    private static JTextPane createTextComponent()
    {
        // Both panes are JTextPane, so setEditor and setQueryComponent can cast their carets to
        // DefaultCaret.
        return new JTextPane();
    }
    
    private static boolean modeSwitcher(ViewMode mode) {
        // Only QUERY and BROWSE are allowed, and any other mode throws; callers turn true into
        // index 0 and false into index 1.
        if (mode != ViewMode.QUERY && mode != ViewMode.BROWSE)
            throw new IllegalStateException();
        return mode == ViewMode.QUERY;
    }
    
    
    /**
     * Does a query update in resultset based on current text in query textarea.<br>
     * Invoked ONLY BY THE EDT !
     * This is done when the user type in the textarea.
     */
    private void queryUpdateRSFromWidget() {
        // Must run on the EDT, as it reads the Swing document.
        UIUtilities.checkEDT();
        
        // create query
        final boolean ok = CommonWidgetsUtils.queryUpdateRSFromTextWidget(
                getVertexState().getResultSet(), getField(), queryComponent.getText(),
                new Runnable() {
                    @Override
                    public void run () {
                        // While the flag is set, ignoreQueryUpdateFromRS returns true, so the
                        // working query this widget just changed is not written back into
                        // queryComponent.
                        ignoreChangesInWorkingQuery = true;
                    }
                },
                new Runnable() {
                    @Override
                    public void run () {
                        // Clearing the flag is followed by a tooltip refresh, which is queued on
                        // the EDT.
                        ignoreChangesInWorkingQuery = false;
                        updateQueryToolTip();
                    }
                }
        );
        // The text is drawn black when the condition was accepted and red otherwise.
        queryComponent.setForeground(ok ? Color.BLACK : Color.RED);
        
    }
    
    
    /**
     * The working query this widget itself just changed is not written back into the query text.
     */
    @Override
    protected boolean ignoreQueryUpdateFromRS() {
        return ignoreChangesInWorkingQuery;
    }

    private void updateQueryToolTip() {
        // Deferred with invokeLater even when already on the EDT, so the tooltip is computed after
        // the current event has finished.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                updateQueryToolTipInEDT();
            }

        });
    }
    
    /**
     * Updates tool tip for query - the validation error, etc.<br>
     * Invoked ONLY BY THE EDT !
     */
    private void updateQueryToolTipInEDT() {
        // The default hint stays when there is no vertex state or result set.
        UIUtilities.checkEDT();
        String toolTip = "Type a condition.";
        if (getVertexState() != null && getVertexState().getResultSet() != null) {
            // get a query for searched field
            Object fieldInQueryObj = CommonWidgetsUtils.findFieldInQuery(
                    getField(),
                    getVertexState().getResultSet().getWorkingQuery());

            // A real expression is validated against the result set's data tree, and its errors
            // (or the default hint) become the tooltip.
            if (!(fieldInQueryObj instanceof SpecialWidgetValue)) // unbound or multiple_queries
            {
                DFTermExpression expr = (DFTermExpression)fieldInQueryObj;
                TermErrors errors = expr.validate(getVertexState().getResultSet().getDataTree());
                
                // set tooltip for component
                CommonWidgetsUtils.setToolTipError(errors, toolTip, queryComponent);
                return;
                
            } else //not bound or multiple queries object
            {
                SpecialWidgetValue val = (SpecialWidgetValue)fieldInQueryObj;

                // An UNBOUND or MULTIPLE_QUERIES value uses its display name as the tooltip; other
                // special values keep the default hint.
                if (val == SpecialWidgetValue.UNBOUND || val == SpecialWidgetValue.MULTIPLE_QUERIES) {
                    toolTip = val.getDisplayName();
                }
            }
        }
        // set tooltip for component
        queryComponent.setToolTipText(toolTip);
    }
    
    /**
     * Static because the constructor passes it to super before any instance state exists; it is a
     * centered, opaque label in a panel with a lowered bevel.
     */
    static private JComponent createBuildModeRenderer() {
        JLabel lab = new JLabel(NbBundle.getMessage(WBWebBrowserComponent.class, "WBWebBrowserComponent.label.webBrowser"));
        lab.setPreferredSize(new Dimension(250, 250));
        lab.setHorizontalAlignment(JLabel.CENTER);
        lab.setBackground(DEFAULT_BACKGROUND);
        lab.setOpaque(true);
        
        return makeLoweredPanelBorderFor(new JPanel(), lab);
    }
    
    /**
     * Returns the renderer for the given mode; renderers are created lazily once a field is bound.
     */
    private IJCWidgetRenderer getRenderer(ViewMode mode) {
        // Returns null while no field is bound, and nothing is cached in that case; once a field
        // exists, both slots are built together on the first call.
        if (renderers == null) {
            DFField field = getField();
            if (field == null)
                return null;
            initRenderers(field);
        }
        return renderers[modeSwitcher(mode) ? QUERY_MODE : BROWSE_MODE];
    }
    
    /**
     * The browse slot takes the renderer from the settings and falls back to the first renderer
     * the registry has for the field, saving that choice back into the settings. The query slot
     * always comes from the registry, so with no saved renderer both slots get the same first
     * renderer. Each slot then gets a click listener, and the browse-renderer change is announced
     * last.
     */
    private void initRenderers(DFField field) {
        Preconditions.checkNotNull(field, "field cannot be null");
        
        renderers = new IJCWidgetRenderer[2];
        
        for (int i = 0; i < renderers.length; i++) {
            ViewMode m = i == QUERY_MODE ? ViewMode.QUERY : ViewMode.BROWSE;
            
            // take browse mode renderer from settings
            if (m == ViewMode.BROWSE) {
                renderers[i] = getWidgetSettings().getRenderer();
            }
            
            // find matching a renderer for a field
            if (renderers[i] == null) {
                // Iterables.getFirst yields null when the registry has no renderer for the field.
                renderers[i] = (IJCWidgetRenderer) Iterables.getFirst(RenderersRegistry.getDefault().findWidgetRenderers(field), null);

                // in case of browse mode store renderer in settings
                if (m == ViewMode.BROWSE) {
                    getWidgetSettings().setRenderer(renderers[i]);
                }
            }
            
            // add mouse listener
            addMouseClickListener(i);
        }
        
        // state of browse mode renderer changed
        browseModeRendererChanged();
    }
    
    /**
     * The renderer is asked for its component with a null value; the flag is true only for the
     * browse slot. Only the query slot's listener gets a parent, so only it opens the operator
     * menu, while a double click on either slot can start editing.
     */
    private void addMouseClickListener(int mode) {
        // add mouse listener for popup / edit
        JComponent c = renderers[mode].getWidgetRendererComponent(null, mode == BROWSE_MODE);
        c.addMouseListener(new MouseClickListener(ViewMode.BROWSE, mode == QUERY_MODE ? c : null));
    }
    
    /**
     * Returns the browse mode renderer.
     */
    @Override
    protected Lookup.Provider getBrowseModeRenderer() {
        // Each call hands the callback renderer this widget and the current stored value before
        // returning it.
        if (getField() == null)
            return null;

        Lookup.Provider ren = getRenderer(ViewMode.BROWSE);
        if (ren instanceof IJCWidget.RendererCallback) {
            ((IJCWidget.RendererCallback) ren).setCallbackWidget(this, getStoredValue());
        }

        return ren;
    }
    
    private SpecValuePanel getSpecValuePanel(ViewMode mode)
    {
        if (specValuePanels == null)
        {
            // The query panel's listener has no parent, so a right click does nothing there and
            // only a double click can start an edit.
            specValuePanels = new SpecValuePanel[] {
                new SpecValuePanel(new MouseClickListener(ViewMode.QUERY, null)),
                new SpecValuePanel()
            };
        }
        
        return specValuePanels[modeSwitcher(mode) ? QUERY_MODE : BROWSE_MODE];
    }
    
    /**
     * Refreshes the displayed value after a query was executed.
     * @param lastExecutedQuery last executed query
     */
    @Override
    protected void lastExecQueryUpdateWidgetFromRS(DFTermExpression lastExecutedQuery) {
        // Runs later on the EDT with forceUpdate true, so the browse panel is rebuilt even when
        // the renderer returns the same component.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                WBWebBrowserComponent.this.updateValueImpl(WBWebBrowserComponent.this.getStoredValue(), true, false, false);
            }
        });
    }
    
    /**
     * Updates the query component based on expression from the result.
     */
    @Override
    protected void queryUpdateWidgetFromRS(DFTermExpression queryFromRS)
    {
        // Detached so that setText below does not fire queryUpdateRSFromWidget; it is reattached
        // at the end.
        queryComponent.getDocument().removeDocumentListener(queryEditListener);

        String text = "";
        boolean enabled = true;
        Color fg = Color.BLACK;
        Object fieldInQueryObj = CommonWidgetsUtils.findFieldInQuery(getField(), queryFromRS);

        // UNBOUND or MULTIPLE_QUERIES shows its display name in black and locks the field; other
        // special values leave the field empty and editable.
        if (fieldInQueryObj instanceof SpecialWidgetValue)
        {
            SpecialWidgetValue val = (SpecialWidgetValue)fieldInQueryObj;

            if (val == SpecialWidgetValue.UNBOUND || val == SpecialWidgetValue.MULTIPLE_QUERIES)
            {
                text = val.getDisplayName();
                enabled = false;
            }
        }
        else
        {
            // An expression is shown as text and turns red when validation against the data tree
            // reports errors.
            DFTermExpression expr = (DFTermExpression)fieldInQueryObj;

            text = CommonWidgetsUtils.computeExpressionAsText(expr);
            if (expr.validate(getVertexState().getResultSet().getDataTree()).hasErrors())
                fg = Color.RED;
        }
        queryComponent.setText(text);
        queryComponent.setEditable(enabled);
        queryComponent.setForeground(fg);
        queryComponent.getDocument().addDocumentListener(queryEditListener);
    }
    
    /**
     * It must contain ONLY the real value stored in vertex state result set
     */
    @Override
    protected void displayValue(Object value)
    {
        // Must run on the EDT; this path neither forces a rebuild nor resets any cache.
        UIUtilities.checkEDT();        
        updateValueImpl(value, false, false, false);
    }
    
    /**
     * Rebuilds the query and browse panels for a value. Without forceUpdate, the rebuild is
     * skipped only when the renderer returns the very component that is the browse panel's sole
     * child. resetAllCaches matters only when resetCache is true: for example, (true, false) calls
     * resetCache(false), and (true, true) calls resetCache(true).
     */
    private void updateValueImpl(Object value, boolean forceUpdate, boolean resetCache, boolean resetAllCaches) {
        // do nothing while the parent form is not opened (e.g. it is being closed)
        if (getForm() != null && !getForm().isOpened())
            return;
        
        Component[] components = getBrowseModeComponent().getComponents();
        JComponent previous = null;
        
        if (!forceUpdate && components.length == 1 && components[0] instanceof JComponent) {
            previous = (JComponent) components[0];
        }

        // Special values skip the renderer and show their display name on the shared browse
        // placeholder panel.
        if (value instanceof SpecialWidgetValue) {
            SpecValuePanel p = getSpecValuePanel(ViewMode.BROWSE);
            p.setText(((SpecialWidgetValue) value).getDisplayName());
            replaceAndRepaint(p, ViewMode.BROWSE);
            return;
        }

        IJCWidgetRenderer r = getRenderer(ViewMode.BROWSE);
        JComponent comp = r.getWidgetRendererComponent(value, false);

        // A component that implements RendererCallback is told which widget and value it shows.
        if (comp instanceof IJCWidget.RendererCallback) {
            ((IJCWidget.RendererCallback) comp).setCallbackWidget(this, value);
        }

        if (resetCache && r instanceof IJCWidget.Cacheable) {
            if (resetAllCaches) {
                ((IJCWidget.Cacheable) r).resetCache(true);
            } else if (resetCache) {
                ((IJCWidget.Cacheable) r).resetCache(false);
            }
        }

        if (previous != comp)
        {
            // The query panel is refilled with queryComponent each time the browse side is
            // rebuilt.
            replaceAndRepaint(queryComponent, ViewMode.QUERY);

            // While an edit is in progress, the text pane stays on screen and the renderer
            // component is not shown.
            if (textComponent.isEditable()) {
                replaceAndRepaint(textComponent, ViewMode.BROWSE);
            } else {
                // put it into panel with bevel border
                replaceAndRepaint(makeLoweredPanelBorderFor(new JPanel(), comp), ViewMode.BROWSE);
            }
        }
    }

    @Override
    public void resetCache(boolean all) {
        // Always forces a rebuild; all chooses between a full cache reset and a partial one.
        updateValueImpl(getStoredValue(), true, true, all);
    }
    
    // hyperlink support
    public void followHyperlink(String url) {
        UrlUtils.openUrl(url);
    }
    
    public void saveCustomizableSettings() {
        // Only marks the enclosing form modified, and does nothing without a form.
        AbstractViewTopComponent tc = getForm();
        if (tc != null) {
            tc.markAsModified();
        }
    }
    
    /**
     * Mouse handling for the query text pane; as a Runnable, it is passed to the popup builders,
     * and run focuses the field and moves the caret to the end.
     */
    private class MouseClickQueryListener extends MouseAdapter implements Runnable
    {
        private final JTextComponent parent;

        MouseClickQueryListener(JTextComponent parent)
        {
            this.parent = parent;
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            // A right click opens the operator menu only when a vertex state exists and the widget
            // is bound; a double click opens the full query dialog at the field's screen position.
            if (parent != null) {
                // right click for popup menu
                if (MouseClickHandler.isRightClick(e) && getVertexState() != null && isBound())
                {
                    // TODO update operators in menu, enable/disable menu actions
                    JPopupMenu menu = CommonWidgetsUtils.createOperatorPopupMenu(getVertexState().getResultSet(), getField(), this);

                    menu.show(parent, e.getX(), e.getY());
                }
                else if (MouseClickHandler.isDoubleClick(e))
                {
                    JDialog menu = CommonWidgetsUtils.createFullQueryPopupMenu(getVertexState().getResultSet(), getField(), this);

                    menu.setLocation(parent.getLocationOnScreen().x, parent.getLocationOnScreen().y);
                    menu.setVisible(true);
                }
            }
        }
        
        @Override
        public void run()
        {
            if (!parent.hasFocus())
                parent.requestFocusInWindow();
            
            parent.setCaretPosition(parent.getText().length());
        }
    }
    
    @Override
    protected MouseListener createBrowsePopupListener(final JComponent component) {
        return new java.awt.event.MouseAdapter() {

            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger()) {
                    Point p = new Point(e.getX(), e.getY());

                    JPopupMenu contextMenu = createBrowsePopup();
                    if (contextMenu != null && contextMenu.getComponentCount() > 0) {
                        contextMenu.show(component, p.x, p.y);
                    }
                }
            }
        };
    }
    
    /**
     * Handles clicks on renderer components and on the query placeholder; run focuses the parent
     * when there is one.
     */
    private class MouseClickListener extends MouseAdapter implements Runnable
    {
        private final Component parent;
        private final ViewMode mode;
        
        MouseClickListener(ViewMode _mode, Component parent)
        {
            mode = _mode;
            this.parent = parent;
        }
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // Without a parent, a right click falls through to the double-click check, so it never
            // opens a menu.
            if (parent != null && MouseClickHandler.isRightClick(e)) {
                // right click for popup menu
                if (getVertexState() != null && isBound())
                {
                    // TODO update operators in menu, enable/disable menu actions
                    JPopupMenu menu = CommonWidgetsUtils.createOperatorPopupMenu(getVertexState().getResultSet(), getField(), this);

                    menu.show(parent, e.getX(), e.getY());
                }
            } else if (MouseClickHandler.isDoubleClick(e) && !handleOnDoubleClick()) {
                startEdit();
            }
        }
        @Override
        public void run() {
            if (parent != null && !parent.hasFocus())
                parent.requestFocusInWindow();
        }
    }
    
    /**
     * Copy without a text selection copies through the form's copy action.
     */
    private void setupCopy(final JTextComponent _textComponent)
    {
        // The pane's own copy action is captured before it is replaced; it still handles copying
        // when text is selected.
        final Action origCopy = _textComponent.getActionMap().get("copy");
        _textComponent.getActionMap().put("copy", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // With an empty selection (start equals end), the form's "copy-to-clipboard"
                // action copies instead.
                if (_textComponent.getSelectionStart() == _textComponent.getSelectionEnd()) {
                    getForm().getActionMap().get("copy-to-clipboard").actionPerformed(e);
                } else {
                    origCopy.actionPerformed(e);
                }
            }
        });
    }
    
    @Override
    public JComponent getQueryEditComponent() {
        return queryComponent;
    }
    
    /**
     * Clears the mode's panel and shows comp in a fresh scroll pane, whose vertical bar is always
     * visible and whose horizontal bar appears as needed; revalidate and repaint make the swap
     * visible at once.
     */
    private void replaceAndRepaint(JComponent comp, ViewMode viewMode) {
        JPanel panel = modeSwitcher(viewMode) ? getQueryModePanel() : getBrowseModeComponent();
        panel.removeAll();
        
        JScrollPane jsp = new JScrollPane(comp);
        jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        panel.add(jsp, BorderLayout.CENTER);
        
        panel.revalidate();
        panel.repaint();
    }
    
    @Override
    protected Iterable<Object> customizableBeans() {
        // The field, the settings and the renderer saved in the settings, in that order; the
        // renderer entry may be null.
        return Lists.newArrayList(new Object[] {
            getField(),
            getWidgetSettings(),
            getWidgetSettings().getRenderer()
        });
    }
    
    @Override
    public JPopupMenu getPopup() {
        // A renderer that supplies its own popup wins; otherwise the generic browse popup is
        // built.
        IJCWidgetRenderer renderer = getRenderer(ViewMode.BROWSE);
        if (renderer instanceof IJCWidgetRendererPopupable) {
            return ((IJCWidgetRendererPopupable) renderer).getPopup();
        }
        return createBrowsePopup();
    }
    
    /**
     * Sets a lowered bevel border and BorderLayout on the given panel, puts compToAdd in the
     * center and returns that same panel.
     */
    private static JPanel makeLoweredPanelBorderFor(JPanel panel, JComponent compToAdd) {
        panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        panel.setLayout(new BorderLayout());
        panel.add(compToAdd, BorderLayout.CENTER);
        return panel;
    }
    
    /**
     * Placeholder panel whose centered label shows a special value's display name; the optional
     * listener sits on the label, not on the panel.
     */
    private static class SpecValuePanel extends JPanel
    {
        private final MouseListener listener;
        private boolean listenerWorking;
        private final JLabel label;

        SpecValuePanel()
        {
            this(null);
        }
        
        SpecValuePanel(MouseListener listener)
        {
            this.listener = listener;
            this.listenerWorking = false;
            
            this.label = new JLabel();
            this.label.setHorizontalAlignment(JLabel.CENTER);
            this.label.setPreferredSize(new Dimension(250, 250));
            this.label.setBackground(DEFAULT_BACKGROUND);
            this.label.setOpaque(true);

            makeLoweredPanelBorderFor(this, label);
            // Attaches the listener right away; for the panel without a listener nothing happens,
            // and the flag stays false.
            setListenerWorking(true);
        }
        public boolean isListenerWorking()
        {
            return listenerWorking;
        }

        public void setListenerWorking(boolean listenerWorking)
        {
            // Changes only on a real state change with a non-null listener, so the listener is
            // never added twice or removed when absent.
            if (listener != null && this.listenerWorking != listenerWorking)
            {
                this.listenerWorking = listenerWorking;

                if (listenerWorking)
                    label.addMouseListener(listener);
                else
                    label.removeMouseListener(listener);
            }
        }
        void setText(String text)
        {
            label.setText(text);
        }
    }

    @Override
    public boolean isSelectionEditable() {
        return isEditable();
    }
    
    public byte[] getDataFile() {
        // The stored value must be a byte[] or null for this cast.
        return (byte[]) getStoredValue();
    }
    
    @Override
    public void startEdit() {
        // Binary fields are edited through a file or URL chooser and stored at once. Other fields
        // open the text editor, but only when no edit is running, the widget is editable and
        // handleBeforeEdit does not return true.
        JPanel browseModePanel = getBrowseModeComponent();
        
        if (DIFUtilities.findCapability(getField(), DFFieldBinaryCapability.class) != null) {
            //
            // Open dialog for selecting a file or URL
            //
            final BinaryDataSupport.FileURLChooser fileChooser = BinaryDataSupport.createFileURLChooser(new BinaryDataSupport.FileFilter());
            BinaryDataSupport.ImagePreview imagePreview = BinaryDataSupport.createImagePreview(fileChooser.getFileChooser(), true);
            fileChooser.setAccessory(imagePreview);
            fileChooser.addDeleteButtonActionListener(
                    new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            if (BinaryDataSupport.DELETE_VALUE_ACTION.equals(evt.getActionCommand())) {
                                // The delete button approves the dialog to close it and stores
                                // null.
                                fileChooser.getFileChooser().approveSelection();
                                storeValue(null);
                            }
                        }
                    }
            );

            int retVal = fileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow());
            if (retVal == JFileChooser.APPROVE_OPTION) {
                if (fileChooser.isFileChooser()) {
                    if (fileChooser.getSelectedFile() != null) {

                        FileObject fo = FileUtil.toFileObject(fileChooser.getSelectedFile());
                        try {
                            // A file with no FileObject is reported as FileNotFoundException,
                            // which goes to the same warning as a read failure.
                            if (fo == null) {
                                throw new FileNotFoundException(fileChooser.getSelectedFile().getPath());
                            }
                            storeValue(fo.asBytes());
                        } catch (IOException ex) {
                            displayWarning(ex);
                        }
                    }
                } else { // URL
                    String url = fileChooser.getSelectedURLString();
                    //
                    // Get data from the URL
                    //
                    if (url.length() > 0) {
                        try {
                            storeValue(BinaryDataSupport.FileURLChooser.getURLData(url));
                        } catch (Exception ex) {
                            displayWarning(ex);
                        }
                    }
                }
            }
        } else if (!textComponent.isEditable() && isEditable() && !handleBeforeEdit()) {
            // edit text value
            Object value = getStoredValue();

            // put it into Swing browseModePanel
            browseModePanel.removeAll();
            // The browse panel is emptied and the text pane is put in alone, before the text is
            // filled in.
            setBeingEdited(true);
            browseModePanel.add(useScrollPane() ? new JScrollPane(textComponent) : textComponent, BorderLayout.CENTER);
            browseModePanel.revalidate();

            updateValue();

            // A null value shows as empty text, and any other value as its toString.
            textComponent.setText(value == null ? "" : value.toString());
            textComponent.setEditable(true);
            // Selecting all means the first keystroke replaces the old value.
            textComponent.selectAll();
            textComponent.requestFocusInWindow();
            DefaultCaret textCaret = (DefaultCaret) textComponent.getCaret();
            textCaret.setVisible(true);
            // The caret is shown and follows every change while editing; finishEditing hides it
            // again.
            textCaret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

            // restore the previous DELETE key binding while editing text
            textComponent.getInputMap().put(getDelKeyStroke(), oldDelActionKey);
        }
    }
    
    @Override
    public void stopEdit(boolean store) {
        // Acts only while an edit is in progress. With store false, the finally block ends the
        // edit and discards the text. With store true, invalid text beeps and keeps the edit open;
        // unchanged text just finishes; changed text is converted and stored, and editing finishes
        // only after the store succeeds on the AWT thread.
        if (!(getField() instanceof DFFieldBinaryCapability) && textComponent.isEditable()) {
            try {
                // store changes to vertex if required
                if (store) {

                    // invalid value: beep and show status
                    if (!checkDataValidity()) {
                        Toolkit.getDefaultToolkit().beep();
                        // The not-null message is added only for empty text on a field with
                        // Required.TRUE.
                        if ("".equals(textComponent.getText()) && getField().getRequired() == DFField.Required.TRUE) {
                            StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(WBWebBrowserComponent.class, "MSG_NotNullValue", getField().getName())); // NOI18N
                        }
                    } else {
                        String newValue = textComponent.getText();
                        // A String is compared with the stored object, so a stored Integer 5 and
                        // the text "5" count as different, and the value is converted and stored
                        // again.
                        if (!newValue.equals(getStoredValue())) {
                            // parse from string
                            Object val = getValue(newValue);

                            // set value once to vertex state, then set to all others
                            new StoreHelper(getField(), val,
                                    getVertexState(), getVertexState().getSelection(),
                                    getView().getUndoManager()) {

                                @Override
                                protected void storingSucceedInAwt() {
                                    finishEditing();
                                }
                            }.start();
                        } else {
                            finishEditing();
                        }
                    }
                }
            } finally {
                if (!store) {
                    finishEditing();
                }
            }
        }
    }
        
    /**
     * Rebinds DELETE to the DeleteAction only here, so DELETE keeps deleting text while rejected
     * input is corrected. It then makes the pane read-only with a hidden caret, shows the stored
     * value through the browse renderer in a bevel panel and runs the after-edit handler.
     */
    private void finishEditing() {
        // map the DELETE key back to the delete action, only when editing ends, so it still edits refused text
        textComponent.getInputMap().put(getDelKeyStroke(), ((DeleteAction) SystemAction.get(DeleteAction.class)).getActionMapKey());
        setBeingEdited(false);
        textComponent.setEditable(false);
        textComponent.setBackground(DEFAULT_BACKGROUND);
        // hide caret in textfield
        textComponent.getCaret().setVisible(false); 

        IJCWidgetRenderer r = getRenderer(ViewMode.BROWSE);
        JComponent comp = r.getWidgetRendererComponent(getStoredValue(), false);

        // put it into the browse panel with bevel border, as updateValueImpl does
        replaceAndRepaint(makeLoweredPanelBorderFor(new JPanel(), comp), ViewMode.BROWSE);
        updateValue();
        handleAfterEdit();
    }

    /**
     * converts String to Object via valueConvertor.convert() (if argument is empty string, returns null)
     * @param _value given value
     * @return converted value
     */
    private Object getValue(String _value)
    {
        // Empty text becomes null without asking the convertor, and so does any text when no field
        // is bound; for example, "" gives null.
        if ("".equals(_value)) // NOI18N
            return null;

        DFField ff = getField();
        if (ff != null) {
            // Otherwise the field's convertor parses the string into the field's value type.
            return ff.getConvertor().convert(_value, null);
        }
        return null;
    }
    
    private KeyStroke getDelKeyStroke() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    }
    
    /********************************************************************************
     * $$ RendererProvider
     */
    
    public Object getRenderer() {
        return getRenderer(ViewMode.BROWSE);
    }
    
    @Override
    public Object getRendererForField(DFField field) {
        // A renderer is returned only for the field this widget is bound to, matched with equals.
        if (getField() != null && getField().equals(field))
        {
            return getRenderer(ViewMode.BROWSE);
        } else {
            return null;
        } 
    }
    /********************************************************************************
     * $$ RendererProvider - end
     */
    
    /* 
     DOWNLOADABLE
    */
    public boolean isSelectionDownloadable() {
        return isSelectionDownloadable(getVertexState());
    }
    /*
     DOWNLOADABLE END
    */


    
    private class BrowseComponentListener implements PropertyChangeListener, Runnable
    {
        private   static final String ANCESTOR = "ancestor";  // NOI18N
        
        private final JComponent comp;

        BrowseComponentListener(JComponent comp)
        {
            this.comp = comp;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // The first "ancestor" change, for example being added to a component hierarchy,
            // removes the listener so it runs only once, then defers updateValue to the EDT.
            if (ANCESTOR.equals(evt.getPropertyName()))
            {
                comp.removePropertyChangeListener(this);
                SwingUtilities.invokeLater(this);
            }
        }

        @Override
        public void run()
        {
            updateValue();
        }
    }
    
}
