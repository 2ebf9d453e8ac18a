package com.im.ijc.widgets.text;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.ui.Fonts;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.capabilities.DFFieldMimeTypeCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.TermErrors;
import com.im.df.api.dml.calculated.CalculatedValueProcessor;
import com.im.df.api.dml.calculated.CalculatedValueProcessors;
import com.im.df.api.dml.calculated.DFWrappedValue;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;
import com.im.ijc.cf.difbridge.api.ui.ConditionalFormattingWidget;
import com.im.ijc.core.api.renderers.IJCWidgetStyledTextRenderer;
import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;
import com.im.ijc.core.api.renderers.QueryRendererHelper;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.renderers.TextRendererHelper;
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
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

import net.jcip.annotations.GuardedBy;

import org.openide.actions.DeleteAction;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.actions.SystemAction;

/**
 * Text component, as basic for text boxes and checkboxes.
 *
 */
public abstract class WBTextComponent
    extends AbstractSingleFieldWidget<WidgetSettingsWithRenderer<IJCWidgetTextRenderer>>
    implements IJCWidget.Editable, ConditionalFormattingWidget,
    IJCWidget.RendererProvider {
    
    static final Color DEFAULT_BACKGROUND;
    static final Color DEFAULT_FOREGROUND;
    static {JTextField tf=new JTextField(); DEFAULT_BACKGROUND=tf.getBackground(); DEFAULT_FOREGROUND=tf.getForeground();}
    private static final String DEFAULT_SCRIPT="defaultTextFieldScript"; //NOI18N
    
    private final JTextPane textComponent;
    
    private final JTextComponent queryComponent;
    private final boolean useScrollPane;
    /** text renderer bind to field from query result set. */
    private IJCWidgetTextRenderer textRenderer;
    /** Listener for queryComponent, updates working query.*/
    private DocumentListener queryEditListener;
    /** Ignore edition of query component again working query?*/
    private volatile boolean ignoreChangesInWorkingQuery;
    /** is mouse over query component?*/
    private boolean mouseQueryEntered;
    /** not public to give field descendants the possibility to override it.*/
    protected boolean ignoreStopOnTextCommit;
    private Object oldDelActionKey;
    private RequestProcessor.Task calculationTask;
    
    /** fg color inactive (unlinklike) */
    @GuardedBy("EDT")
    private Color fgColorInactive;
    /** flag indicating the user data has specified MIME type (and therefore
     could be treated as hyperlinks
     */
    @GuardedBy("EDT")
    private boolean isFieldWithMimeType;
    
    /**
     * Create new instance of this WidgetComponent.
     *
     * @param descriptor Handle descriptor.
     * @param viewerComp Component which renderer read-only preview of value.
     * @param queryComp Component which could render and modify partial working query.
     * @param useScrollPane flag controlling whether the textComponent and queryComponent are wrapped in scroll panes or not. Concrete
     * subclasses should pass here correct value depending on whether they require scrolling or not, never hardcode.
     */
    public WBTextComponent(
        DesignerHandleDescriptor descriptor, JComponent viewerComp,
        final JTextComponent queryComp, boolean useScrollPane) {
        super(descriptor, viewerComp);
        UIUtilities.checkEDT();
        this.textComponent = new JTextPane();
        this.queryComponent = queryComp;
        this.useScrollPane = useScrollPane;
        queryComp.setBackground(DEFAULT_BACKGROUND);
        queryEditListener =
            new DocumentAdapter() {
                public void change(DocumentEvent e) {
                    queryUpdateRSFromWidget();
                }
            };
        
        // When unfocused, the caret must not follow programmatic document changes, so replacing
        // the query text does not scroll or move the caret. The focus listener below switches to
        // ALWAYS_UPDATE while the user types.
        DefaultCaret caret = (DefaultCaret) queryComp.getCaret();
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        
        queryComp.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                DefaultCaret caret = (DefaultCaret) queryComp.getCaret();
                caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            }
            
            @Override
            public void focusGained(FocusEvent e) {
                DefaultCaret caret = (DefaultCaret) queryComp.getCaret();
                caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
            }
            
        });
        
        queryComp.getDocument().addDocumentListener(queryEditListener);
        
        DefaultCaret textCaret = (DefaultCaret) textComponent.getCaret();
        textCaret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        getQueryModePanel().add(useScrollPane ? new JScrollPane(queryComp) : queryComp, BorderLayout.CENTER);
        getQueryModePanel().addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                mouseQueryEntered = true;
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                mouseQueryEntered = false;
            }
        });
        queryComp.addMouseListener(new MouseClickListener(queryComp));
        
        // Method checking caret position and repositioning caret to the end of text is called only during the insertUpdate
        // of the document (which is later than the mouseEntered). Focus is always gained afterwards as well, so do the repositioning
        // of caret there.
        // The reason is similar with the swing.text.DefaultCaret class.
        queryComp.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // mouseQueryEntered is set by the panel's mouseEntered and cleared on
                // mouseReleased. So the caret jumps to the end only when focus arrives some other
                // way, such as the keyboard. A mouse click keeps its own caret position.
                if (!mouseQueryEntered) {
                    // Document.render runs the caret move under the document's read lock, so the
                    // length cannot change between reading it and setting the caret.
                    queryComp.getDocument().render(new Runnable() {
                        public void run() {
                            queryComp.setCaretPosition(queryComp.getDocument().getLength());
                        }
                    });
                }
            }
        });

        /* Use text component for editing widget value */
        setupTextComponent();
        setupCopyCutPaste();
        // F2 for calling the editor
        InputMap im = textComponent.getInputMap();
        im.put(KeyStroke.getKeyStroke("F2"), "f2");  // NOI18N
        // ESC for canceling the edit
        im.put(KeyStroke.getKeyStroke("ESCAPE"), "escape");  // NOI18N

        // Bind pressing ENTER to force evaluation of the query
        InputMap queryInputMap = queryComp.getInputMap();
        // ENTER in the query editor runs the query instead of going to the editor's own ENTER
        // action.
        queryInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        ActionMap queryActionMap = queryComp.getActionMap();
        queryActionMap.put("enter", new AbstractAction() {  // NOI18N

            public void actionPerformed(ActionEvent ae) {
                CommonWidgetsUtils.executeQuery(getView());
            }
        });

        ActionMap am= textComponent.getActionMap();
        am.put("f2", new AbstractAction() {  // NOI18N

            public void actionPerformed(ActionEvent ae) {
                startEdit();
            }
        });
        am.put("escape", new AbstractAction() {  // NOI18N

            public void actionPerformed(ActionEvent ae) {
                stopEdit(false);
            }
        });
        browseModeRendererChanged();
        DeleteAction del = (DeleteAction) SystemAction.get(DeleteAction.class);
        // The editor's own Delete binding is saved before it is replaced. In browse mode, Delete
        // triggers the platform DeleteAction. startEdit puts the saved binding back so Delete
        // removes characters while editing.
        oldDelActionKey = im.get(getDelKeyStroke());
        im.put(getDelKeyStroke(), del.getActionMapKey());
        am.put(del.getActionMapKey(), del);
        getLookup().putUnique(new AbstractWidget.AbstractWidgetScriptable(this,DEFAULT_SCRIPT) { //NOI18N
            protected String getTitle() {
                return WBTextComponent.this.getTitle();
            }

            public Map<String, ?> collectPropertiesFor(String eventType) {
                Object value;
                if("afterEdit".equals(eventType)) { //NOI18N
                    // afterEdit reports the converted text still in the editor, before it is
                    // stored. A conversion failure propagates out of this call. Every other event
                    // reports the stored value.
                    value=convertValue(textComponent.getText());
                } else {
                    value=getStoredValue();
                }
                return Collections.singletonMap("value", value);
            }
            
        });
    }
    private void setupTextComponent() {
        textComponent.setEditable(false);
        textComponent.setBackground(DEFAULT_BACKGROUND);
        

        JComponent comp = useScrollPane ? new JScrollPane(textComponent) : textComponent;
        comp.setBorder(BorderFactory.createEtchedBorder());
        getBrowseModeComponent().add(comp, BorderLayout.CENTER);
        
        setFieldWithMimeType();
        
        textComponent.addFocusListener(
            new FocusListener() {
                public void focusGained(FocusEvent e) {
                }

                public void focusLost(FocusEvent e) {
                    // Only a permanent focus loss commits the edit. Temporary losses, such as a
                    // popup or a window switch, keep the editor open. The two flags let callers
                    // and subclasses turn off this commit.
                    if (!suppressFocusLostCommit && !ignoreStopOnTextCommit && !e.isTemporary()) {
                        stopEdit(true);
                    }
                }
            });
        
        textComponent.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Link highlighting and opening apply only outside edit mode, so the editor's text
                // is not restyled or opened while typed.
                if (isBeingEdited()) return;
                
                if (isValidHyperlink(textComponent.getText())) {
                    setHyperlinkText(true);
                }
            }
        });
        textComponent.addMouseListener(new MouseAdapter() {
            private final MouseClickHandler clickHandler = new MouseClickHandler();
            
            private final Runnable singleClickRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isBeingEdited()) return;
                    String text = textComponent.getText();
                    if (isValidHyperlink(text))
                        UrlUtils.openUrl(text);
                }
            };
            
            private final Runnable doubleClickRunnable = new Runnable() {
                @Override
                public void run() {
                    // The double-click handler can consume the click. Only otherwise does editing
                    // start.
                    if (!handleOnDoubleClick()) startEdit();
                }
            };
            
            @Override
            public void mouseEntered(MouseEvent e) {
                if (isBeingEdited()) return;
                
                if (isValidHyperlink(textComponent.getText())) {
                    setHyperlinkText(true);
                }
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
                if (isBeingEdited()) return;
                
                if (isValidHyperlink(textComponent.getText())) {
                    setHyperlinkText(false);
                }
            }
            
            @Override
            public void mouseClicked(MouseEvent e) {
                // MouseClickHandler chooses between the single-click and double-click runnables,
                // so opening a link and starting an edit do not both fire from one double click.
                clickHandler.mouseClicked(e, singleClickRunnable, doubleClickRunnable);
            }
        });
        
    }
    
    private void setFieldWithMimeType() {
        isFieldWithMimeType = DIFUtilities.findCapability(getField(), DFFieldMimeTypeCapability.class) != null;
    }
    
    private void setHyperlinkText(boolean asActive) {
        textComponent.setCursor(asActive ? UrlUtils.CURSOR_HAND : UrlUtils.CURSOR_DEFAULT);
        // A non-null return replaces fgColorInactive. That remembered color is passed back when
        // the link is drawn inactive again.
        Color origColor = UIUtilities.decorateTextPaneAsHyperlink(textComponent, fgColorInactive, asActive);
        
        if (origColor != null)
            fgColorInactive = origColor;
    }
    
    private void setupCopyCutPaste() {
        String copyActionName = "copy"; //NOI18N
        final Action origCopy = textComponent.getActionMap().get(copyActionName);
        
        textComponent.getActionMap().put(copyActionName, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // With no selection, Copy copies the whole cell through the form's
                // copy-to-clipboard action instead of copying nothing.
                if (textComponent.getSelectionStart() == textComponent.getSelectionEnd()) {
                    // nothing selected -> copy the whole cell data into clipboard
                    getForm().getActionMap().get("copy-to-clipboard").actionPerformed(e);
                } else {
                    // do the original action
                    origCopy.actionPerformed(e);
                }
            }
        });
    }
    
    /**
     * Update tooltip, in case there was any error.
     */
    private void updateQueryToolTip() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                updateQueryToolTipInEDT();
            }
        });
    }
    
    /**
     * Update tooltip, in case that was any error, in EDT.
     */
    private void updateQueryToolTipInEDT() {
        UIUtilities.checkEDT();
        String toolTip=getMessage("WBTextComponent.msg.queryHint");
        // Without a vertex state or result set, the plain query hint is shown.
        if((getVertexState()!=null)&&(getVertexState().getResultSet()!=null)) {
            Object fieldInQueryObj=CommonWidgetsUtils.findFieldInQuery(getField(), getVertexState().getResultSet().getWorkingQuery());
            if(fieldInQueryObj instanceof SpecialWidgetValue) {
                SpecialWidgetValue val=(SpecialWidgetValue) fieldInQueryObj;
                if((val==SpecialWidgetValue.UNBOUND)||(val==SpecialWidgetValue.MULTIPLE_QUERIES)) {
                    toolTip=val.getDisplayName();
                }
            
            } else {
                DFTermExpression expr=(DFTermExpression) fieldInQueryObj;
                TermErrors errors=expr.validate(getVertexState().getResultSet().getDataTree());
                CommonWidgetsUtils.setToolTipError(errors, toolTip, queryComponent);
                // setToolTipError has set the tooltip, so the plain hint below must not overwrite
                // it.
                return;
            }
        }
        queryComponent.setToolTipText(toolTip);
    }
    
    
    protected Lookup.Provider getBrowseModeRenderer() {
        // No renderer is reported while the widget has no field.
        if(getField()==null) return null;
        return textRenderer;
    }
    /**
     * Test, if text in textComponent contain value consistent with field definition, if yes, return true, if not, return false.
     * @return true, if text in textComponent contain value consistent with field definition, if yes, return true, if not, return false.
     */
    private boolean checkDataValidity() {
        String value=textComponent.getText();
        // An empty editor means "no value", so the required-field check applies rather than the
        // convertor.
        if("".equals(value)) value=null; //NOI18N
        DFField ff=getField();
        if(ff==null) {
            return false;
        } else {
            if(value==null) {
                // Only Required.FALSE accepts an empty value. Any other Required setting rejects
                // it.
                return DFField.Required.FALSE==ff.getRequired();
            } else {
                //empty strings cannot occur here
                boolean status=ff.getConvertor().checkDataAcceptance(value,null);
                if(!status) StatusDisplayer.getDefault().setStatusText(getMessage("WBTextComponent.msg.invalidValue",value));
                return status;
            }
        }
    }
    /** Try to convert value to field value by field convertor. 
     * 
     * @param value value edited by user in form.
     * @return value converted by field convertor, if conversion fails, the exception is passed through.
     */
    private Object convertValue(Object value) {
        // As in checkDataValidity, "" maps to null before conversion. For example, clearing a
        // numeric cell stores null rather than failing to convert an empty string.
        if("".equals(value)) return null;
        DFField ff=getField();
        if(ff==null) {
            return null;
        } else {
            return ff.getConvertor().convert(value,null);
        }

    }

    /** Updates the query component from the given query, in EDT.
     *
     * @param queryFromRS query of the result set.
     */
    protected void queryUpdateWidgetFromRS(final DFTermExpression queryFromRS)
        {
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    queryUpdateWidgetFromRSInEDT(queryFromRS);
                }
            });
    }
    protected void queryUpdateWidgetFromRSInEDT(DFTermExpression queryFromRS)
        {
        UIUtilities.checkEDT();
        //Do nothing while changes in working query are ignored.
        if (ignoreChangesInWorkingQuery) {
            return;
        }
        // The edit listener is detached while the text is replaced from the query, so this
        // programmatic setText does not fire queryUpdateRSFromWidget and write the same text back
        // into the working query. It is re-attached at the end of this method.
        queryComponent.getDocument().removeDocumentListener(queryEditListener);
        String text="";
        boolean enabled = true;
        Color fg = Color.BLACK;
        String toolTip = getMessage("WBTextComponent.msg.queryHint");
        Object fieldInQueryObj=CommonWidgetsUtils.findFieldInQuery(getField(), queryFromRS);
        if (fieldInQueryObj instanceof SpecialWidgetValue) {
            SpecialWidgetValue val=(SpecialWidgetValue) fieldInQueryObj;
            // Other special values leave the editor empty and editable with the plain hint.
            if((val==SpecialWidgetValue.UNBOUND)||(val==SpecialWidgetValue.MULTIPLE_QUERIES)) {
                text = val.getDisplayName();
                enabled = false;
                toolTip = val.getDisplayName();
            }
            queryComponent.setToolTipText(toolTip);
        } else {
            DFTermExpression expr = (DFTermExpression) fieldInQueryObj;
            String currentText = queryComponent.getText();
            text = CommonWidgetsUtils.computeExpressionAsText(expr, currentText);
      
            TermErrors errors = expr.validate(getVertexState().getResultSet().getDataTree());
            CommonWidgetsUtils.setToolTipError(errors, toolTip, queryComponent);
            // Invalid expressions are still shown, but in red.
            if(errors.hasErrors()) {
                fg = Color.RED;
            }
        }

        queryComponent.setText(text);
        queryComponent.setEditable(enabled);
        queryComponent.setForeground(fg);

        queryComponent.getDocument().addDocumentListener(queryEditListener);

    }


    private void queryUpdateRSFromWidget() {
        UIUtilities.checkEDT();

        boolean ok = CommonWidgetsUtils.queryUpdateRSFromTextWidget(
            getVertexState().getResultSet(),
            getField(),
            queryComponent.getText(),
            // Its critical that we ignore changes made to the result set.
            // This is because the listener for AbstractSingleFieldWidget
            // will redraw the widget using the queryUpdateWidgetFromRS
            // functions when the result set is changed. We do not want that
            // to happen since the change in the result set was caused by this
            // call to this function and so it is already consistent.
            new Runnable() {
                public void run() {
                    ignoreChangesInWorkingQuery = true;
                }
            },
            // And now again start processing updates of RS.
            new Runnable() {
                public void run() {
                    ignoreChangesInWorkingQuery = false;
                    updateQueryToolTip();
                }
            });
        // Red marks text that could not be turned into a query condition.
        queryComponent.setForeground(ok ? Color.BLACK : Color.RED);
    }

    /** We want to ignore all changes while updating the html query component.*/
    protected boolean ignoreQueryUpdateFromRS() {
        return ignoreChangesInWorkingQuery;
    }

    JTextPane getTextComponent() {
        return textComponent;
    }

    protected void modeChanged(ViewMode oldMode, ViewMode newMode) {
        super.modeChanged(oldMode, newMode);

        if (newMode == ViewMode.BROWSE) {
            // Returning to browse mode redraws the stored value, replacing any text left from the
            // query editor.
            refreshDisplayedValue();
        }
    }

    protected boolean isEditable()
        {
        // Editing also requires the stored value to pass the text length check, so values the
        // editor cannot hold open in the viewer.
        return super.isEditable() && TextRendererHelper.checkTextLength(
            getStoredValue());
    }

    public void startEdit() {
        if (isBeingEdited()) {
            return;
        }

        // handleBeforeEdit returning true vetoes the edit. Like a non-editable value, it falls
        // back to the viewer.
        if (isEditable() && !handleBeforeEdit()) {
            textComponent.setText(
                DFFieldsUtils.getValueAsText(getStoredValue(), getField()));
            textComponent.setEditable(true);
            // The whole text is selected so typing replaces the old value.
            textComponent.selectAll();
            textComponent.requestFocus();

            DefaultCaret textCaret = (DefaultCaret) textComponent.getCaret();
            textCaret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
            textCaret.setVisible(true);
            setBeingEdited(true);
            textComponent.getInputMap().put(getDelKeyStroke(), oldDelActionKey);
        } else {
            showViewer();
        }
    }
    
    private KeyStroke getDelKeyStroke() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    }

    public void stopEdit(boolean store) {
        if (!isBeingEdited()) {
            return;
        }
        
        try {
            if (store) {
                // test, if text in textComponent contain value consistent with field definition, if yes, store value, if not,
                // reject the edited value.
                if (!checkDataValidity()) {
                    // Reject the change.
                    Toolkit.getDefaultToolkit().beep();

                    // set status text to be able to see the error msg without
                    // having the mouse over the cell
                    if ((textComponent.getText().length() == 0) && (getField().getRequired() == DFField.Required.TRUE)) {
                        StatusDisplayer.getDefault().setStatusText(getMessage("MSG_NotNullValue", getField().getName()));
                    }
                } else {
                    // Storing is asynchronous. finishEditing is called only from the success
                    // callback, so with store == true the widget stays in edit mode until the
                    // store succeeds.
                    new StoreHelper(getField(), convertValue(textComponent.getText()), getVertexState(), getVertexState().getSelection(), getView().getUndoManager()) {
                        @Override
                        protected void storingSucceedInAwt() {
                            finishEditing();
                        }
                    }.start();
                }
            }
        } finally {
            // Cancelling ends editing at once. When storing, ending is left to the StoreHelper
            // callback. After a failed validity check the editor stays open so the user can
            // correct the text.
            if (!store) {
                finishEditing();
                refreshDisplayedValue();
            }
        }
    }

    private void finishEditing() {
        // Delete goes back to the DeleteAction only when editing ends, so it still edits refused text.
        textComponent.getInputMap().put(getDelKeyStroke(), ((DeleteAction) SystemAction.get(DeleteAction.class)).getActionMapKey());
        textComponent.setEditable(false);
        textComponent.setBackground(DEFAULT_BACKGROUND);
        setBeingEdited(false);
        DefaultCaret textCaret = (DefaultCaret) textComponent.getCaret();
        textCaret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        textCaret.setVisible(false);
        handleAfterEdit();
    }

    @Override
    protected void setSettings(WidgetSettingsWithRenderer<IJCWidgetTextRenderer> settings)
        {
        super.setSettings(settings);
        // New settings may bring a different field, so the MIME type flag is recomputed.
        setFieldWithMimeType();
    }
    
    /**
     * Determines is the given value is valid hyperlink.
     * @param value
     * @return valid hyperlink
     */
    private boolean isValidHyperlink(Object value) {
        // Text counts as a link only for fields with a MIME type capability. A URL in a plain text
        // field stays plain.
        if(!isFieldWithMimeType) return false;
        return UrlUtils.isUrl(value);
    }
    
    @Override
    protected void storeValue(Object newValue) {
        // Storing is skipped when the converted value equals the stored one, so re-committing
        // unchanged text makes no store and no undo entry.
        Object convertedNewValue=convertValue(newValue);
        if(!Objects.equal(convertedNewValue, this.getStoredValue()))
            super.storeValue(convertedNewValue);
    }

    @Override
    protected boolean storeValue(Object newValue, SelectionDescription selection) {
        Object convertedNewValue=convertValue(newValue);
        if(!Objects.equal(convertedNewValue, this.getStoredValue()))
            return super.storeValue(convertedNewValue, selection);
        else return true;
    }
    
    @Override
    protected void displayValue(Object value) {
        UIUtilities.checkEDT();
        // Wrapped values are calculated in the background. The pending task is cancelled so an
        // older calculation is not left running for a value no longer displayed. Placeholder text
        // shows until TextValueProcessor posts the result.
        if (value instanceof DFWrappedValue && textRenderer != null) {
            if (calculationTask != null)
                calculationTask.cancel();
            calculationTask = CalculatedValueProcessors.getDefault().
                        putValue(new TextValueProcessor(), (DFWrappedValue) value);
            textComponent.setText(getMessage("WBTextComponent.msg.waiting"));
        } else if(textRenderer != null) {
            updateValueWithSettings(value);
            return;
        } else {
            // Without a renderer, the value's toString is shown with plain defaults. A wrapped
            // value also lands here when there is no renderer. Caret 0 keeps the start of long
            // text visible.
            String text=(value==null) ? "" : value.toString(); //NOI18N
            textComponent.setText(text);
            textComponent.setCaretPosition(0);
            textComponent.setBackground(DEFAULT_BACKGROUND);
            textComponent.setForeground(DEFAULT_FOREGROUND);
            textComponent.setFont(Fonts.getDefaultFont());
        }
    }
    
    @Override
    protected Object getValueDuringEditCancellation() {
        return textComponent.getText();  // read directly from textComponent
    }
    
    protected void updateValueWithSettings(Object value) {
        IJCWidgetTextRenderer.TextFormatInfo formatInfo = getTextRenderer().getTextFormatInfo(value);
        if(textRenderer instanceof IJCWidgetStyledTextRenderer && textComponent instanceof JEditorPane) {
            ((IJCWidgetStyledTextRenderer)textRenderer).updateTextComponent(textComponent, getResultSet().getLastExecutedQuery(), formatInfo);
        } else {
            TextRendererHelper helper = new QueryRendererHelper(formatInfo, getResultSet().getLastExecutedQuery(), getField(), true);
            textComponent.setEditable(false);
            if (textComponent instanceof JEditorPane) {
                textComponent.setEditorKit(helper.getEditorKit());
            }
            textComponent.setDocument(helper.getDocument());
        }        
        // The full value appears as tooltip only when the widget settings define no tooltip of
        // their own. A null value clears the tooltip.
        String toolTip = value != null && !getWidgetSettings().hasToolTip() ? formatInfo.getValueAsText() : null;
        textComponent.setToolTipText(toolTip);
        textComponent.setBackground(formatInfo.getBackground());
        textComponent.setForeground(formatInfo.getForeground());
    }    

    @Override
    protected Iterable<Object> customizableBeans() {
        return Lists.newArrayList(
            getField(),
            getWidgetSettings(),
            getTextRenderer());
    }
    
    protected IJCWidgetTextRenderer getTextRenderer() {
        return textRenderer;
    }
    
    /**
     * <b>Note:</b> This method changes the value of <i>textRenderer</i>
     * without calling its rendererChanged().
     */
    private void bindRenderer() {
        DFField f = getField();
        if (f == null) {
            return;  // field not defined during unbinding
        }

        IJCWidgetTextRenderer settingsRenderer = getWidgetSettings().getRenderer();
        // First choice is a registered renderer whose line mode matches preferMultiLineRenderer,
        // otherwise the first registered one. If the registry returns none, getFirst yields null.
        // The pick is written to the settings, so later binds reuse it.
        if (settingsRenderer == null) {
            textRenderer = null;
            // check the renderer best matching the preferred renderer
            for (IJCWidgetTextRenderer r : RenderersRegistry.getDefault().findWidgetTextRenderer(f)) {
                if (preferMultiLineRenderer() == r.isMultiLine()) {
                    textRenderer = r;
                    break;
                }
            }
            // if no preferred renderer is available, take the first one
            if (textRenderer == null) {
                textRenderer = Iterables.getFirst(RenderersRegistry.getDefault().findWidgetTextRenderer(f), null);
            }
            getWidgetSettings().setRenderer(textRenderer);
        } else {
            textRenderer = settingsRenderer;
        }
        
        RenderersRegistry.bindRenderer(textRenderer, f);
    }
    
    @Override
    public void bind(List<? extends DFField> fields) {
        // The current renderer is taken out of the settings so bindRenderer picks a fresh one for
        // the new field. If the new one is a RenderersBinding.Renderer, the previous renderer is
        // handed to it.
        IJCWidgetTextRenderer renderer = getWidgetSettings().getRenderer();
        getWidgetSettings().setRenderer(null);
        super.bind(fields);
        bindRenderer();
        if (getWidgetSettings().getRenderer() instanceof RenderersBinding.Renderer) {
            ((RenderersBinding.Renderer) getWidgetSettings().getRenderer()).setRenderer(renderer);
        }
        browseModeRendererChanged();
    }

    @Override
    protected void bindOnActivation(List<? extends DFField> fields) {
        // Unlike bind, the renderer already in the settings is kept and reused by bindRenderer.
        super.bind(fields);
        bindRenderer();
        browseModeRendererChanged();
    }
    
    /**
     * Queried by {@code bindRenderer} - if {@code true}, the preferred renderer is
     * the multi-line one, if {@code false}, preferred renderer is the single-line one
     * @return {@code true}, if the prefered renderer is the multi-line renderer, {@code false}
     *      for single-line renderer
     */
    protected abstract boolean preferMultiLineRenderer();
    
    private class MouseClickListener extends MouseAdapter implements Runnable {
        
        private final JTextComponent parent;
        
        MouseClickListener(JTextComponent parent) {
            this.parent = parent;
        }
        
        @Override
        public void mouseClicked(MouseEvent e) {
            if (parent == null) {
                return;
            }
            
            // The operator popup needs a bound widget with a vertex state. Double click opens the
            // full query popup without that check.
            if (MouseClickHandler.isRightClick(e) && (getVertexState() != null) && isBound()) {
                JPopupMenu menu = CommonWidgetsUtils.createOperatorPopupMenu(getVertexState().getResultSet(), getField(), this);
                menu.show(parent, e.getX(), e.getY());
            } else if (MouseClickHandler.isDoubleClick(e)) {
                JDialog menu = CommonWidgetsUtils.createFullQueryPopupMenu(getVertexState().getResultSet(), getField(), this);
                menu.setLocation(parent.getLocationOnScreen().x, parent.getLocationOnScreen().y);
                menu.setVisible(true);
            }
        }
        
        /**
         * Callback given to the query popups. It returns focus to the query editor and puts the
         * caret at the end of its text.
         */
        public void run() {
            if (!parent.hasFocus()) {
                parent.requestFocus();
            }
            parent.setCaretPosition(parent.getText().length());
        }
    }

    @Override
    protected JComponent getQueryEditComponent() {
        UIUtilities.checkEDT();
        return queryComponent;
    }

    public CFClassifier getClassifier() {
        return getForm().getClassifier();
    }


/** Returns whether the conditional formatting in this component is enable or not.<br>
     * @return true if the conditional formatting is enabled for this component, false otherwise.
     */
    public boolean isCFEnabled() {
        // Conditional formatting is available only when the browse renderer is a
        // RenderersBinding.Classifier.
        return getBrowseModeRenderer() instanceof RenderersBinding.Classifier;
    }
    
    /** Returns the conditional formatting expression binding of this component.<br>
     * @return the CFExpressionSetFieldBinding object signing the current Conditional Formatting in this table cell,
     * or null if no binding exists.
     */
    public CFExpressionSetFieldBinding getConditionalFormatting() {
        Object renderer = getBrowseModeRenderer();
        if (renderer instanceof RenderersBinding.Classifier)
            return ((RenderersBinding.Classifier) renderer).getConditionalFormatting();
        else
            return null;
    }

    public void setConditionalFormatting(CFExpressionSetFieldBinding expressionSetFieldBinding) {
        Object obj = getBrowseModeRenderer();
        if(obj instanceof RenderersBinding.Classifier) {
            RenderersBinding.Classifier renderer = (RenderersBinding.Classifier) obj;
            renderer.setConditionalFormatting(expressionSetFieldBinding);
        }
        // The value is redrawn even when the renderer is not a classifier and the binding was
        // ignored.
        updateValue();
    }
    
    private static String getMessage(String key,Object... params) {
        return NbBundle.getMessage(WBTextComponent.class, key,params);
    }

    @Override
    public Object getRendererForField(DFField field) {
        return textRenderer;
    }
    
    public Object getRenderer() {
        return textRenderer;
    }
    
    private class TextValueProcessor implements CalculatedValueProcessor<Object> {
        private ScriptException exception;
        
        public void setValue(final Object value) {
            // setValue may be called off the EDT, so the result is applied on the EDT, where Swing
            // components must be touched.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateValueWithSettings(value);
                }
            });
        }
        
        public boolean isNeeded() {
            return true;
        }
        
        public void setException(ScriptException ex) {
            exception = ex;
        }
    }
}
