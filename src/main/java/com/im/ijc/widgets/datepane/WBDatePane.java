/*
 * A date form widget that shows one field's value in three ways: a disabled placeholder text field
 * in build mode, a read-only styled text pane in browse mode, and a DatePicker in edit mode that
 * takes the text pane's place in the same panel. startEdit swaps the picker in and loads the
 * stored value as plain text. stopEdit checks and converts the typed text through the field's
 * convertor, stores it if it changed, and swaps the text pane back. In query mode, edits to a text
 * component are written into the result set's working query, and queryUpdateWidgetFromRS writes
 * conditions back, with ignoreChangesInWorkingQuery stopping the echo. A nested BasicDatePickerUI
 * subclass exposes the picker's field, button and popup and relays their events to its peer.
 */
package com.im.ijc.widgets.datepane;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.ui.Fonts;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.TermErrors;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.SelectionDescription;
import com.im.df.util.ui.DateFormatProvider;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;
import com.im.ijc.cf.difbridge.api.ui.ConditionalFormattingWidget;
import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.renderers.TextRendererHelper;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.abstractwidget.AbstractSingleFieldWidget;
import com.im.ijc.widgets.abstractwidget.AbstractWidget;
import com.im.ijc.widgets.abstractwidget.WidgetSettingsWithRenderer;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.michaelbaranov.microba.calendar.CalendarPane;
import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.ui.basic.BasicDatePickerUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * WBDatePane is calendar (date) form widget.
 *
 * Note: Instances of this class should be created only in GUI thread.
 */
public final class WBDatePane extends AbstractSingleFieldWidget<WidgetSettingsWithRenderer<IJCWidgetTextRenderer>> implements
    IJCWidget.Editable, ConditionalFormattingWidget, IJCWidget.RendererProvider
{

    private static final Logger LOGGER = Logger.getLogger(WBDatePane.class.getName());

    /**
     * Script name given to the scriptable object registered in the widget's lookup at the end of
     * the constructor.
     */
    private static final String DEFAULT_SCRIPT = "defaultDatePaneScript";

    /**
     * Filled by the static block below from a fresh JTextField, so the text pane, the picker and
     * the build placeholder take a plain text field's colours.
     */
    static final Color DEFAULT_BACKGROUND;
    /**
     * Preferred size of the date picker, 105 by 20 pixels.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(100 + 5, 20);
    private static final Color DEFAULT_FOREGROUND;
    /**
     * Value stored as the StyleConstants.Alignment attribute of the default document style built
     * in createDefaultFormatDocument.
     */
    private static final int DEFAULT_HORIZONTAL_ALIGNMENT = 2;

    /**
     * Class initialisation runs this before any constructor, so the colours are already set when
     * the constructor's super call reaches createBuildModeRenderer.
     */
    static
    {
        JTextField tf = new JTextField();
        DEFAULT_BACKGROUND = tf.getBackground();
        DEFAULT_FOREGROUND = tf.getForeground();
    }
    /**
     * Action keys shared by the input and action maps of the picker, its text field and the browse
     * text pane.
     */
    static final String ENTER_KEY = "enter";
    private static final String F2_KEY = "f2_key";
    private static final String ESC_KEY = "esc_key";
    /**
     * True while queryUpdateRSFromWidget writes this widget's own text into the working query, so
     * the echoed notification is not written back over the text being typed.
     */
    private boolean ignoreChangesInWorkingQuery;
    private final DatePicker datePicker;
    /**
     * The picker's formatted text field, assigned by MyDatePickerUI.installComponents;
     * selectionChanged parses its text with the field's own formatter.
     */
    private JFormattedTextField dpf;
    private final MyDatePickerUI myUI;
    /**
     * Kept up to date by mouse enter and exit events on the picker; while it is true, a focus loss
     * does not commit and a cancelled popup does not end editing.
     */
    private boolean mouseInPanel = true;
    private final JTextPane browseRenderer;
    private final com.im.commons.ui.beans.DocumentAdapter queryEditListener;
    private final QueryDateUISupport query;
    /**
     * Built in registerBrowserFocusListeners, and attached to the picker and its field only while
     * editing.
     */
    private FocusListener focusListener;
    private IJCWidgetTextRenderer textRenderer;
    /**
     * Raised only for the duration of selectionChanged, so that a focus change during that call
     * does not make the focus listener commit the edit.
     */
    private boolean doNotStopEditOnFocusLost;

    /**
     * WBDatePane constructor.
     *
     * @param descriptor
     */
    public WBDatePane(DesignerHandleDescriptor descriptor)
    {
        // The build placeholder comes from a static method because it must exist before the super
        // constructor returns and before any instance field is set.
        super(descriptor, createBuildModeRenderer());
        IJCWidgetTextRenderer renderer = getWidgetSettings().getRenderer();
        // Settings may hold no renderer yet; setTextRenderer asserts a non-null value, so the call
        // is skipped and bindRenderer later picks a default.
        if (renderer != null) {
            setTextRenderer(renderer);
        }
        datePicker = new DatePicker();
        // The default UI is removed before myUI is installed, so its components and listeners do
        // not stay on the picker next to the ones myUI adds.
        datePicker.getUI().uninstallUI(datePicker);
        myUI = new MyDatePickerUI();
        myUI.installUI(this.datePicker);
        datePicker.setBackground(DEFAULT_BACKGROUND);
        datePicker.setPreferredSize(DEFAULT_SIZE);
        DFField field = getField();
        // The picker's format takes the renderer into account, while the query format set further
        // down comes from the field alone.
        DateFormat format = DateFormatProvider.getDateFormat(renderer, field);
        datePicker.setDateFormat(format);
        // The ancestor map makes Esc and Enter work while any child of the picker has focus.
        InputMap im = datePicker.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESC_KEY);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ENTER_KEY);

        ActionMap am = datePicker.getActionMap();
        Action cancelEditAction = new AbstractAction()
        {

            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Esc leaves edit mode without storing anything.
                stopEdit(false);
            }
        };
        am.put(ESC_KEY, cancelEditAction);

        Action stopEditAction = new AbstractAction()
        {

            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Enter tries to commit the typed text.
                stopEdit(true);
            }
        };
        am.put(ENTER_KEY, stopEditAction);
        //add enter escape handlers for format pane

        im = myUI.getField().getInputMap();
        am = myUI.getField().getActionMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESC_KEY);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ENTER_KEY);
        am.put(ESC_KEY, cancelEditAction);
        am.put(ENTER_KEY, stopEditAction);
        // A click on the read-only text pane starts editing, through the listener
        // CommonWidgetsUtils builds for this widget.
        MouseListener startEditMouseListener = CommonWidgetsUtils.createStartEditMouseListener(this);
        browseRenderer = new JTextPane();
        browseRenderer.setEditable(false);
        browseRenderer.addMouseListener(startEditMouseListener);
        browseRenderer.setBackground(DEFAULT_BACKGROUND);
        browseRenderer.setBorder(BorderFactory.createEtchedBorder());
        browseRenderer.addMouseListener(createBrowsePopupListener(browseRenderer));
        im = browseRenderer.getInputMap(JComponent.WHEN_FOCUSED);
        // F2 on the focused text pane also starts editing, as the keyboard counterpart of the
        // click.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), F2_KEY);
        am = browseRenderer.getActionMap();
        am.put(F2_KEY, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                startEdit();
            }
        });
        // The text pane holds the centre of the browse panel; startEdit and stopEdit swap it with
        // the picker at this same position.
        getBrowseModeComponent().add(browseRenderer, BorderLayout.CENTER);
        updateBorders();
        CommonWidgetsUtils.registerStandardKeys(browseRenderer, null /*no tab*/);
        format = DateFormatProvider.getDateFormat(field);
        // Query mode gets a separate text component inside the query panel, formatted with the
        // field's own date format.
        query = new QueryDateUISupport(getQueryModePanel(), getView(), format);
        query.setToolTipText(NbBundle.getMessage(WBDatePane.class, "MSG_TypeConditionOrRightClick"), NbBundle.getMessage(
            WBDatePane.class, "MSG_ClickToSelectDate"));
        // Every document change in the query text is written into the working query;
        // queryUpdateWidgetFromRS detaches this listener while it sets the text itself.
        queryEditListener = new com.im.commons.ui.beans.DocumentAdapter()
        {

            @Override
            public void change(DocumentEvent e)
            {
                queryUpdateRSFromWidget();
            }
        };
        query.getQueryComponent().getDocument().addDocumentListener(queryEditListener);
        // Right-click on the query text opens the operator menu built by MouseClickListener.
        MouseListener queryViewTreeMouseListener = new MouseClickListener(query.getQueryComponent());
        query.getQueryComponent().addMouseListener(queryViewTreeMouseListener);
        // This must run before any startEdit, because startEdit attaches the focusListener built
        // there.
        registerBrowserFocusListeners();
        getLookup().putUnique(new AbstractWidget.AbstractWidgetScriptable(this, DEFAULT_SCRIPT)
        {

            @Override
            protected String getTitle()
            {
                return WBDatePane.this.getTitle();
            }

            @Override
            public Map<String, ?> collectPropertiesFor(String eventType)
            {
                // For afterEdit the picker's date is reported, which stopEdit has just set to the
                // edited value; every other event reports the stored value.
                if ("afterEdit".equals(eventType)) {
                    return Collections.<String, Object> singletonMap("value", datePicker.getDate());
                } else {
                    return Collections.<String, Object> singletonMap("value", getStoredValue());
                }
            }
        });
    }

    @Override
    public void activate(ViewDataProvider vdp)
    {
        // The renderer is read from the settings again once a data provider is active; the assert
        // in setTextRenderer requires the settings to hold one by then.
        super.activate(vdp);
        setTextRenderer(getWidgetSettings().getRenderer());
    }

    @Override
    protected boolean keepFormSpaceWhenBorderChanges()
    {
        // Returning false means the form does not keep space for the border when the border
        // changes.
        return false;
    }

    public Object getTextRenderer()
    {
        return textRenderer;
    }

    /**
     * Besides storing the renderer, this binds it to the current field; with no field bound yet,
     * bindRenderer does nothing.
     */
    void setTextRenderer(IJCWidgetTextRenderer textRenderer)
    {
        assert textRenderer != null;
        this.textRenderer = textRenderer;
        bindRenderer();
    }

    private void queryUpdateRSFromWidget()
    {
        // Sends the typed text to the working query; the first callback raises the ignore flag
        // before the query is changed, and the second lowers it afterwards and puts any validation
        // errors of the resulting condition into the tooltip.
        boolean ok = CommonWidgetsUtils.queryUpdateRSFromTextWidget(getVertexState().getResultSet(), getField(), query
            .getQueryComponent().getText(), new Runnable()
        {
            @Override
            public void run()
            {
                // while reverse notification
                ignoreChangesInWorkingQuery = true;
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                // unread condition from working query
                ignoreChangesInWorkingQuery = false;
                Object fieldInQueryObj = CommonWidgetsUtils.findFieldInQuery(getField(), getVertexState().getResultSet()
                    .getWorkingQuery());
                TermErrors errors = null;
                String defaultToolTip = NbBundle.getMessage(WBDatePane.class, "MSG_TypeConditionOrRightClick");
                if (fieldInQueryObj instanceof DFTermExpression) {
                    errors = ((DFTermExpression)fieldInQueryObj).validate(getVertexState().getResultSet().getDataTree());
                }
                CommonWidgetsUtils.setToolTipError(errors, defaultToolTip, query.getQueryComponent());
            }
        });

        // Red text marks text that could not be applied to the query.
        query.getQueryComponent().setForeground(ok ? Color.BLACK : Color.RED);
    }

    @Override
    protected void queryUpdateWidgetFromRS(DFTermExpression queryFromRS)
    {
        // Skipped while this widget is itself the source of the query change.
        if (ignoreChangesInWorkingQuery) {
            return;
        }
        JTextComponent queryComponent = query.getQueryComponent();
        // The listener is detached so that setting the text below is not written straight back
        // into the working query.
        queryComponent.getDocument().removeDocumentListener(queryEditListener);
        String text = "";
        boolean enabled = true;
        Color fg = Color.BLACK;
        DFField field = getField();
        Object fieldInQueryObj = CommonWidgetsUtils.findFieldInQuery(field, queryFromRS);
        if (fieldInQueryObj instanceof SpecialWidgetValue) {
            SpecialWidgetValue val = (SpecialWidgetValue)fieldInQueryObj;
            // Unbound or multiple-query states show their display name and make the text
            // read-only; any other special value leaves the text empty and editable.
            if (val == SpecialWidgetValue.UNBOUND || val == SpecialWidgetValue.MULTIPLE_QUERIES) {
                text = val.getDisplayName();
                enabled = false;
            }
        } else {
            DFTermExpression expr = (DFTermExpression)fieldInQueryObj;
            if (DFFields.isDateTime(field)) {
                // For date-time fields the current text is passed in as well as the expression.
                text = CommonWidgetsUtils.computeExpressionAsText(expr, queryComponent.getText());
            } else {
                text = CommonWidgetsUtils.computeExpressionAsText(expr);
            }
            // see if it contains errors:
            if (expr.validate(getVertexState().getResultSet().getDataTree()).hasErrors()) {
                // mark it red
                fg = Color.RED;
            }
        }
        queryComponent.setText(text);
        queryComponent.setEditable(enabled);
        queryComponent.setForeground(fg);
        // The listener is attached again only after text, editability and colour are all set.
        queryComponent.getDocument().addDocumentListener(queryEditListener);
        if (fieldInQueryObj instanceof DFTermExpression) {
            DFDataTree dt = getVertexState().getResultSet().getDataTree();
            CommonWidgetsUtils.setToolTipError(((DFTermExpression)fieldInQueryObj).validate(dt), queryComponent);
        }
    }

    /** The working query's notification of this widget's own edit is ignored (see queryUpdateRSFromWidget). */
    @Override
    protected boolean ignoreQueryUpdateFromRS()
    {
        // The working query's notification of this widget's own edit is ignored.
        return ignoreChangesInWorkingQuery;
    }

    @Override
    public JComponent getQueryEditComponent()
    {
        return query.getQueryComponent();
    }

    @Override
    protected void displayValue(Object value)
    {
        // Must run on the GUI thread, since it changes Swing documents.
        UIUtilities.checkEDT();
        // Special values show their display name and other values go through the renderer; only
        // without a renderer is toString used, or empty text for null.
        if (value instanceof SpecialWidgetValue) {
            browseRenderer.setDocument(createDefaultFormatDocument(((SpecialWidgetValue)value).getDisplayName()));
        } else if (textRenderer != null) {
            IJCWidgetTextRenderer.TextFormatInfo formatInfo = textRenderer.getTextFormatInfo(value);
            TextRendererHelper helper = new TextRendererHelper(formatInfo);
            browseRenderer.setEditorKit(helper.getEditorKit());
            browseRenderer.setDocument(helper.getDocument());
            browseRenderer.setBackground(formatInfo.getBackground());
            browseRenderer.setForeground(formatInfo.getForeground());
        } else {
            browseRenderer.setDocument(createDefaultFormatDocument(value == null ? "" : value.toString()));
        }
        try {
            // The picker receives the value only if it is a Date; anything else, null included,
            // clears it.
            datePicker.setDate(value instanceof Date ? (Date)value : null);
        } catch (PropertyVetoException ex) {
            LOGGER.log(Level.INFO, "Cannot set date to datePicker", ex);
        }
    }

    /**
     * Builds a fresh document holding the text in one style: the default font with default
     * foreground and background colours.
     */
    private StyledDocument createDefaultFormatDocument(String text)
    {
        Font defaultFont = Fonts.getDefaultFont();
        StyledDocument doc = new DefaultStyledDocument();
        StyleContext sc = new StyleContext();
        Style style = sc.addStyle("Default", null);

        style.addAttribute(StyleConstants.Foreground, DEFAULT_FOREGROUND);
        style.addAttribute(StyleConstants.Background, DEFAULT_BACKGROUND);
        style.addAttribute(StyleConstants.FontSize, defaultFont.getSize());
        style.addAttribute(StyleConstants.FontFamily, defaultFont.getFamily());
        style.addAttribute(StyleConstants.Bold, defaultFont.isBold());
        style.addAttribute(StyleConstants.Italic, defaultFont.isItalic());
        style.addAttribute(StyleConstants.Alignment, DEFAULT_HORIZONTAL_ALIGNMENT);

        try {
            doc.insertString(0, text, style);
        } catch (BadLocationException ex) {
            LOGGER.log(Level.INFO, null, ex);
        }
        return doc;
    }

    /**
     * Notifications for another vertex state are ignored with false; for this one, an edit in
     * progress on the old row is resolved before the selection moves.
     */
    @Override
    public boolean selectionChanged(DFResultSet.VertexState vs, SelectionDescription from, SelectionDescription to)
    {
        if (!getVertexState().equals(vs)) {
            return false;
        }
        doNotStopEditOnFocusLost = true;
        try {
            // A null from means no previous row, so there is nothing to save.
            if (isBeingEdited() && from != null) {
                if (NotifyDescriptor.YES_OPTION.equals(askSaveChanges())) {
                    try {
                        JFormattedTextField.AbstractFormatter formatter = dpf.getFormatter();
                        // The text is parsed with the field's formatter and stored against the
                        // previous row; if storing fails, false is returned and the edit stays
                        // open.
                        if (!storeValue((Date)formatter.stringToValue(dpf.getText()), from)) {
                            return false;
                        }
                    } catch (ParseException ex) {

                    }
                }
                // suppressFocusLostCommit is cleared before cancelling, so the focus listener acts
                // normally afterwards.
                suppressFocusLostCommit = false;
                stopEdit(false);
            }
        } finally {
            doNotStopEditOnFocusLost = false;
        }
        return true;
    }

    @Override
    public void startEdit()
    {
        // A second call while editing changes nothing.
        if (isBeingEdited()) {
            return;
        }
        // Edit mode starts only when the widget is editable and handleBeforeEdit returns false; in
        // every other case the viewer is shown.
        if (isEditable() && !handleBeforeEdit()) {
            JPanel browseModePanel = getBrowseModeComponent();
            browseModePanel.remove(browseRenderer);
            browseModePanel.add(datePicker, BorderLayout.CENTER);
            browseModePanel.revalidate();
            // Removing the listener before adding it keeps each component holding at most one copy
            // of it.
            myUI.getField().removeFocusListener(focusListener);
            datePicker.removeFocusListener(focusListener);
            myUI.getField().addFocusListener(focusListener);
            datePicker.addFocusListener(focusListener);
            myUI.getField().requestFocus();
            setBeingEdited(true);
            myUI.getField().setCaretPosition(myUI.getField().getText().length());

            myUI.getField().setFont(browseRenderer.getFont());
            //edit field with simple text representatione, not formatted
            myUI.getField().setText(DFFieldsUtils.getValueAsText(getStoredValue(), getField()));
        } else {
            showViewer();
        }
    }

    @Override
    public boolean isSelectionEditable()
    {
        return isEditable();
    }

    @Override
    public void stopEdit(boolean commit)
    {
        // A call outside edit mode is ignored.
        if (!isBeingEdited()) {
            return;
        }
        String text = myUI.getField().getText().trim();
        // Cancel (Esc) skips the check and stores nothing, but still leaves edit mode and shows the
        // stored value.
        if (!commit || getField().getConvertor().checkDataAcceptance(text, null)) {
            // Cancel keeps the picker's current date; commit converts the trimmed text into the
            // new date.
            Date newValue = commit ? (Date)getField().getConvertor().convert(text, null) : datePicker.getDate();
            try {
                datePicker.setDate(newValue);
                // check if the value against which the validation is done is changed
                Object currentValue = getStoredValue();
                boolean doStore;
                // The value is stored only if it differs from the stored one: null against null,
                // or two equal dates, store nothing, while null against a date stores it.
                if (currentValue == null) {
                    doStore = newValue != null;
                } else {
                    doStore = !currentValue.equals(newValue);
                }
                if (commit && doStore) {
                    storeValue(newValue);
                }
            } catch (PropertyVetoException ex) {
                LOGGER.log(Level.INFO, null, ex);
            } finally {
                JPanel browseModePanel = getBrowseModeComponent();
                browseModePanel.remove(datePicker);
                browseModePanel.add(browseRenderer, BorderLayout.CENTER);
                browseModePanel.revalidate();
                myUI.getField().removeFocusListener(focusListener);
                datePicker.removeFocusListener(focusListener);
                setBeingEdited(false);
                updateValue();
                handleAfterEdit();
            }
        } else {
            // Text that is no date is refused as the text field refuses its own: a beep and the
            // status text, and editing goes on.
            Toolkit.getDefaultToolkit().beep();
            StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(WBDatePane.class, "MSG_InvalidValue", text));
        }
    }

    /**
     * The build-mode placeholder is a disabled text field, 13 columns wide, showing a label,
     * inside a BorderLayout panel.
     */
    private static JComponent createBuildModeRenderer()
    {
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        JTextField buildDatePicker = new JTextField(NbBundle.getMessage(WBDatePane.class, "LBL_dateField"));
        buildDatePicker.setEnabled(false);
        buildDatePicker.setBackground(DEFAULT_BACKGROUND);
        buildDatePicker.setColumns(13);
        p.add(buildDatePicker);
        return p;
    }

    private void registerBrowserFocusListeners()
    {
        // Mouse enter and exit on the picker keep mouseInPanel current for the focus and popup
        // handlers.
        datePicker.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                mouseInPanel = true;
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                mouseInPanel = false;
            }
        });
        focusListener = new FocusAdapter()
        {

            @Override
            public void focusLost(FocusEvent e)
            {
                // A focus loss commits only if focus goes to something other than the popup, the
                // button, the text field, a calendar pane or the picker itself, the mouse is
                // outside the picker, and neither suppression flag is raised.
                if (!suppressFocusLostCommit) {
                    Component oc = e.getOppositeComponent();
                    if (oc != myUI.getPopup() && oc != myUI.getButton() && oc != myUI.getField() && !mouseInPanel && !(oc instanceof CalendarPane)
                        && oc != datePicker && !doNotStopEditOnFocusLost) {
                        stopEdit(true);
                    }
                }
            }
        };
    }

    /**
     * Subclass of the picker's UI that exposes its protected field, button and popup, and keeps
     * the field and its peer in step.
     */
    private final class MyDatePickerUI extends BasicDatePickerUI
    {

        /**
         * Snapshot of the field text taken when the peer turns field-editable; the focus handler
         * compares against it.
         */
        private String fieldValue = "";

        @Override
        protected void installComponents()
        {
            super.installComponents();
            // Runs after the superclass has created the components, so field is already set.
            dpf = field;
        }

        public JFormattedTextField getField()
        {
            return field;
        }

        public JButton getButton()
        {
            return button;
        }

        public JPopupMenu getPopup()
        {
            return popup;
        }

        /**
         * Overrides the superclass hook under the name the superclass uses.
         */
        @Override
        protected void istallListeners()
        {
            super.istallListeners();
            //update colors from datepane instances
            field.addPropertyChangeListener(new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    //force change values
                    if ("background".equals(evt.getPropertyName())) {
                        peer.setBackground((Color)evt.getNewValue());
                    }
                }
            });
            peer.addPropertyChangeListener(new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    //force change values
                    if ("background".equals(evt.getPropertyName())) {
                        field.setBackground((Color)evt.getNewValue());
                    } else if ("fieldEditable".equals(evt.getPropertyName())) {
                        // The caret is shown only while the field is editable.
                        field.getCaret().setVisible(((Boolean)evt.getNewValue()));
                        if ((Boolean)evt.getNewValue()) {
                            fieldValue = field.getText();
                        }
                    }
                }
            });
            // The field's focus loss is passed on to the peer's focus listeners only when its text
            // does not parse or is still the text of the last snapshot.
            field.addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusLost(FocusEvent e)
                {
                    boolean shouldFire = false;
                    try {
                        JFormattedTextField.AbstractFormatter formatter = field.getFormatter();
                        formatter.stringToValue(field.getText());
                    } catch (ParseException pe) {
                        shouldFire = true;
                    }
                    if (shouldFire || fieldValue.equals(field.getText())) {
                        //fix this - the inner peer's focus lost doesn't appy datepane format to text field
                        FocusListener[] fls = peer.getFocusListeners();
                        for (FocusListener fl : fls) {
                            fl.focusLost(e);
                        }
                    }
                }
            });
            // Relays mouse events from the field and button to the peer's mouse listeners, so
            // listeners on the peer also see clicks on its parts.
            MouseListener mouseBridge = new MouseListener()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    MouseListener[] mls = peer.getMouseListeners();
                    for (MouseListener ml : mls) {
                        ml.mouseClicked(e);
                    }
                }

                @Override
                public void mousePressed(MouseEvent e)
                {
                    MouseListener[] mls = peer.getMouseListeners();
                    for (MouseListener ml : mls) {
                        ml.mousePressed(e);
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    MouseListener[] mls = peer.getMouseListeners();
                    for (MouseListener ml : mls) {
                        ml.mouseReleased(e);
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e)
                {
                    MouseListener[] mls = peer.getMouseListeners();
                    for (MouseListener ml : mls) {
                        ml.mouseEntered(e);
                    }
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    MouseListener[] mls = peer.getMouseListeners();
                    for (MouseListener ml : mls) {
                        ml.mouseExited(e);
                    }
                }
            };
            button.addMouseListener(mouseBridge);
            field.addMouseListener(mouseBridge);
            // Key events typed into the field are relayed to the peer's key listeners in the same
            // way.
            KeyListener keyBridge = new KeyListener()
            {

                @Override
                public void keyTyped(KeyEvent e)
                {
                    KeyListener[] kls = peer.getKeyListeners();
                    for (KeyListener kl : kls) {
                        kl.keyTyped(e);
                    }
                }

                @Override
                public void keyPressed(KeyEvent e)
                {
                    KeyListener[] kls = peer.getKeyListeners();
                    for (KeyListener kl : kls) {
                        kl.keyPressed(e);
                    }
                }

                @Override
                public void keyReleased(KeyEvent e)
                {
                    KeyListener[] kls = peer.getKeyListeners();
                    for (KeyListener kl : kls) {
                        kl.keyReleased(e);
                    }
                }
            };
            field.addKeyListener(keyBridge);
            popup.addPopupMenuListener(new PopupMenuListener()
            {

                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                {
                    // Closing the calendar popup gives focus back to the text field so typing can
                    // go on.
                    myUI.getField().requestFocusInWindow();
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e)
                {
                    // A cancelled popup ends the edit without storing only when the mouse has left
                    // the picker.
                    if (!mouseInPanel) {
                        stopEdit(false);
                    }
                }
            });
        }

    }

    @Override
    protected Lookup.Provider getBrowseModeRenderer()
    {
        // With no bound field there is no renderer to offer.
        if (getField() == null) {
            return null;
        }
        return textRenderer;
    }

    /**
     * Chooses the renderer in order: the one already set, the one in the settings, or the first
     * one the registry offers for the field, which is then saved to the settings; the result is
     * then bound to the field.
     */
    private void bindRenderer()
    {
        DFField f = getField();
        if (f == null) {
            return;
        }
        if (textRenderer == null) {
            IJCWidgetTextRenderer settingsRenderer = getWidgetSettings().getRenderer();
            if (settingsRenderer != null) {
                textRenderer = settingsRenderer;
            } else {
                // just among the first renderer for getting a start
                textRenderer = Iterables.getFirst(RenderersRegistry.getDefault()
                    .findWidgetTextRenderer(f), null);
                // save it as the new used one
                getWidgetSettings().setRenderer(textRenderer);
            }
        }
        RenderersRegistry.bindRenderer(textRenderer, f);
    }

    @Override
    public void bind(List<? extends DFField> fields)
    {
        // The parent binds the fields first so getField is set before the renderer is chosen, the
        // change is announced and the value is shown again.
        super.bind(fields);
        bindRenderer();
        browseModeRendererChanged();
        updateValue();
    }

    @Override
    protected Iterable<Object> customizableBeans()
    {
        // The list may contain null entries, for example when no field or renderer is set.
        return Lists.newArrayList(getField(), getWidgetSettings(), getTextRenderer());
    }

    public com.im.ijc.cf.api.CFClassifier getClassifier()
    {
        return getForm().getClassifier();
    }

    public boolean isCFEnabled()
    {
        // Conditional formatting is possible only when the current renderer is a classifier
        // binding.
        return getBrowseModeRenderer() instanceof RenderersBinding.Classifier;
    }

    public CFExpressionSetFieldBinding getConditionalFormatting()
    {
        Object renderer = getBrowseModeRenderer();
        if (renderer instanceof RenderersBinding.Classifier) {
            return ((RenderersBinding.Classifier) renderer).getConditionalFormatting();
        } else {
            return null;
        }
    }

    public void setConditionalFormatting(CFExpressionSetFieldBinding expressionSetFieldBinding)
    {
        Object obj = getBrowseModeRenderer();
        if (obj instanceof RenderersBinding.Classifier) {
            RenderersBinding.Classifier renderer = (RenderersBinding.Classifier)obj;
            renderer.setConditionalFormatting(expressionSetFieldBinding);
        }
        // The value is redisplayed even when the renderer cannot take the formatting.
        updateValue();
    }

    @Override
    public Object getRendererForField(DFField field)
    {
        // The same renderer is returned whatever field is asked for.
        return textRenderer;
    }

    /**
     * Returns the text renderer used by this widget.
     *
     * @return the text renderer
     */
    public Object getRenderer()
    {
        return textRenderer;
    }

    /**
     * Right-click handler for the query text that also serves as the callback handed to the
     * operator menu.
     */
    private class MouseClickListener extends MouseAdapter implements Runnable
    {

        private final JTextComponent parent;

        MouseClickListener(JTextComponent parent)
        {
            this.parent = parent;
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (parent == null) {
                return;
            }
            if (MouseClickHandler.isRightClick(e)) {
                // The menu appears only when a vertex state exists and at least one field is
                // bound.
                if (getVertexState() != null && !getBoundFields().isEmpty()) {
                    JPopupMenu menu = CommonWidgetsUtils.createOperatorPopupMenu(getVertexState().getResultSet(), getField(), this);
                    menu.show(parent, e.getX(), e.getY());
                }
            }
        }

        /**
         * When the menu calls back, the query text gets focus and the caret moves to the end of
         * its text.
         */
        @Override
        public void run()
        {
            if (!parent.hasFocus()) {
                parent.requestFocus();
            }
            parent.setCaretPosition(parent.getText().length());
        }
    }

    /**
     * Exposes the stored value to tests in the same package.
     */
    @VisibleForTesting
    Object getValueForTest()
    {
        return getStoredValue();
    }
}
