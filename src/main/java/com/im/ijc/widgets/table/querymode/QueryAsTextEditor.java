/*
 * Edits a query cell as free text in a wrapping text area inside a scroll pane. Each change is
 * written back to the table model as it is typed, and the text turns red when the model reports it
 * invalid. The editor remembers the table, row and column last edited and listens to that table's
 * model, so changes made elsewhere refresh the text. Two flags break the loop in which a text
 * change updates the model and a model change rewrites the text. Enter stops editing and asks the
 * table to run the query; a double click opens a full query dialog, and a popup trigger opens an
 * operator menu that restarts editing when it closes.
 */
package com.im.ijc.widgets.table.querymode;

import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.Operators;
import com.im.df.api.dml.TermErrors;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;
import org.openide.util.NbBundle;

class QueryAsTextEditor extends DefaultCellEditor {

    private static final Logger LOG = Logger.getLogger(QueryAsTextEditor.class.getName());
    /**
     * Action key that binds Enter to committing the edit and running the query.
     */
    private static final String CODE_ENTER = "stopEditingCell"; //NOI18N
    /**
     * Border shown while the text area has focus; it is also the area's initial border.
     */
    private Border focusBorder = UIManager.getBorder("Table.focusCellHighlightBorder"); //NOI18N
    /**
     * The last edited cell, set on each getTableCellEditorComponent call. The listeners, the popup
     * handler and updateFG read it and assume a cell has already been edited.
     */
    private JTable lastTable;
    private int lastRow;
    private int lastCol;
    private JTextArea textArea;
    /**
     * Set to false while this code itself sets the text, so loading a value does not trigger a
     * write back to the model.
     */
    private boolean enabledDocumentListener = true;
    /**
     * Set to false during updateFG, so the model event caused by that write does not overwrite the
     * text being typed.
     */
    private boolean enabledModelListener = true;
    private TableModelListener tableListener = new TableModelListenerImpl();

    /**
     * The JTextField given to super is only there to satisfy the DefaultCellEditor constructor;
     * the delegate and the editor component are both replaced with the text area and its scroll
     * pane.
     */
    public QueryAsTextEditor() {
        super(new JTextField());
        setClickCountToStart(1);
        createTextArea();
        // The replacement delegate moves values into and out of the text area instead of the text
        // field; special values and null show as empty text.
        delegate = new EditorDelegate() {
            @Override
            public void setValue(Object value) {
                String text = ""; //NOI18N
                if (value != null && !(value instanceof SpecialWidgetValue)) {
                    text = value.toString();
                }
                try {
                    // The document listener is muted while the cell value is loaded, so showing a
                    // value never writes it straight back to the model.
                    enabledDocumentListener = false;
                    textArea.setText(text);
                } finally {
                    enabledDocumentListener = true;
                }
            }

            @Override
            public Object getCellEditorValue() {
                // The editor value is the raw text; validation and writing to the model happen in
                // updateFG.
                return textArea.getText();
            }
        };
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column) {
        // The listener moves from the previous table's model to the current one. Re-editing in the
        // same table removes it and adds it again, so it is never registered twice.
        if (lastTable != null) {
            lastTable.getModel().removeTableModelListener(tableListener);
        }
        lastTable = table;
        lastTable.getModel().addTableModelListener(tableListener);
        lastRow = row;
        lastCol = column;
        // Super calls the delegate's setValue, which loads the text, and returns the scroll pane
        // set as editorComponent.
        final Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        // The component is disabled for cells the model marks as read-only.
        comp.setEnabled(table.getModel().isCellEditable(row, column));
        if (comp instanceof JTextComponent) {
            final JTextComponent tc = (JTextComponent) comp;
            tc.setCaretPosition(tc.getText().length());
            tc.getCaret().setVisible(true);
        }
        updateToolTip();
        return comp;
    }

    /**
     * Validates the remembered column's expression against the data tree and shows either its
     * errors or the default tooltip on the text area. It returns quietly unless both the table and
     * the model are the query types, because it is also called from the result-set listener.
     */
    private void updateToolTip() {
        if (textArea == null || !(lastTable instanceof QueryTableExt)) {
            return;
        }
        final QueryTableExt t = (QueryTableExt) lastTable;
        TableModel tableModel = lastTable.getModel();
        if (!(tableModel instanceof QueryTableModelExt)) {
            return;
        }
        final QueryTableModelExt model = (QueryTableModelExt)tableModel;
        final DFTermExpression expr = model.getExpressionIfExists(lastCol);
        TermErrors errors = null;
        if (expr != null) {
            errors = expr.validate(t.getResultSet().getDataTree());
        }
        final String defaultToolTip = NbBundle.getMessage(QueryAsTextEditor.class, "MSG_ClickToEditQueryOrRightClick"); //NOI18N
        CommonWidgetsUtils.setToolTipError(errors, defaultToolTip, textArea);
    }

    private void createTextArea() {
        // Refreshes the tooltip whenever the result set reports a change to its working query.
        final PropertyChangeListener rsListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("workingQuery".equals(evt.getPropertyName())) { //NOI18N
                    updateToolTip();
                }
            }
        };
        textArea = new JTextArea() {
            @Override
            public void addNotify() {
                // addNotify and removeNotify tie the result-set listener to the time the text area
                // is displayed, so a hidden editor stops receiving query changes.
                if (lastTable instanceof QueryTableExt) {
                    ((QueryTableExt) lastTable).getResultSet().addPropertyChangeListener(rsListener);
                }
                super.addNotify();
            }

            @Override
            public void removeNotify() {
                if (lastTable instanceof QueryTableExt) {
                    ((QueryTableExt) lastTable).getResultSet().removePropertyChangeListener(rsListener);
                }
                super.removeNotify();
            }

            // For an IN-list or NOT-IN-list query, the clipboard text is converted before the
            // standard paste and the original clipboard contents are put back afterwards.
            @Override
            public void paste() {
                //custom paste
                Clipboard systemClipboard = getToolkit().getSystemClipboard();
                Transferable contents = systemClipboard.getContents(null);
                if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    try {
                        final String originalClipContent = (String) contents.getTransferData(DataFlavor.stringFlavor);
                        String current = getText();
                        // When the area is blank, the clipboard text itself decides the case: an
                        // empty area and clipboard text starting with the IN-list operator's
                        // display name still trigger the conversion.
                        if (StringUtils.isBlank(current)) {
                            current = originalClipContent;
                        }
                        current = current.trim();
                        if (StringUtils.startsWithIgnoreCase(current, Operators.IN_LIST.getDisplayName())
                            || StringUtils.startsWithIgnoreCase(current, Operators.NOT_IN_LIST.getDisplayName())) {
                            // The clipboard briefly holds the converted text so that super.paste
                            // inserts it.
                            final String clip = UIUtilities.convertForPaste(originalClipContent);
                            systemClipboard.setContents(new StringSelection(clip), null);
                        }
                        super.paste();
                    } catch (final UnsupportedFlavorException | IOException ex) {
                        LOG.log(Level.INFO, null, ex);
                    } finally {
                        // Runs on success and on failure, so the user's clipboard ends up holding
                        // what it held before the paste.
                        systemClipboard.setContents(contents, null);
                    }
                } else {
                    super.paste();
                }
            }
        };
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        textArea.setBorder(focusBorder);
        // Binding Enter in the focused input map makes it commit the edit instead of inserting a
        // line break.
        textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CODE_ENTER);
        textArea.getActionMap().put(CODE_ENTER, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Editing stops first so the typed text reaches the model before the query runs.
                stopCellEditing();
                ((QueryTableExt) lastTable).tryToExecuteQuery();
            }
        });
        textArea.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                if (enabledDocumentListener) {
                    // Deferred with invokeLater, so the model update runs after the document event
                    // has finished dispatching.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            QueryAsTextEditor.this.updateFG();
                        }
                    });
                }
            }
        });
        textArea.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                textArea.setBorder(focusBorder);
                // On focus gain the caret moves to the start of the text.
                textArea.setCaretPosition(0);
            }

            @Override
            public void focusLost(FocusEvent e) {
                textArea.setBorder(new EmptyBorder(1, 1, 1, 1));
            }
        });
        textArea.addMouseListener(new PopupMenuAdapter());
        // The scroll pane becomes the editor component; it is made non-focusable so that focus
        // lands on the text area inside it.
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setBorder(null);
        editorComponent = scrollPane;
        editorComponent.setFocusable(false);
    }

    /**
     * Both press and release are checked because platforms differ on which mouse event is the
     * popup trigger. The adapter is also passed as a Runnable to the operator menu, and running it
     * calls updateFG.
     */
    private class PopupMenuAdapter extends MouseAdapter implements Runnable {

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            // Only a click count of exactly 2 counts as a double click; a triple click does not.
            boolean doubleClick = e.getClickCount() == 2;
            if ((doubleClick || e.isPopupTrigger()) && lastTable instanceof QueryTableExt) {
                final QueryTableExt qt = (QueryTableExt) lastTable;
                final DFResultSet rs = qt.getResultSet();
                if (lastTable.getModel() instanceof QueryTableModelExt) {
                    final QueryTableModelExt tm = (QueryTableModelExt) lastTable.getModel();
                    final DFField field = tm.getField(lastRow, lastCol);
                    // Screen locations are captured before editing stops, while the text area is
                    // still showing, because getLocationOnScreen needs a showing component.
                    final Point locTable = lastTable.getLocationOnScreen();
                    final Point locTextArea = textArea.getLocationOnScreen();
                    final TableCellEditor editor = lastTable.getCellEditor();
                    if (editor != null) {
                        stopCellEditing();
                    }
                    if (doubleClick) {
                        JDialog menu = CommonWidgetsUtils.createFullQueryPopupMenu(rs, field, null);
                        menu.setLocation(locTextArea);
                        menu.setVisible(true);
                    } else {
                        final JPopupMenu contextMenu = CommonWidgetsUtils.createOperatorPopupMenu(rs, field, this);
                        contextMenu.addPopupMenuListener(new PopupMenuListener() {
                            @Override
                            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                            }

                            @Override
                            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                                // When the operator menu closes, editing resumes on the same cell.
                                lastTable.editCellAt(lastRow, lastCol);
                            }

                            @Override
                            public void popupMenuCanceled(PopupMenuEvent e) {
                            }
                        });
                        // Translates the click from text-area coordinates to table coordinates.
                        // For example, a click at x=10 in an area at screen x=300, inside a table
                        // at screen x=100, places the menu at table x=210.
                        contextMenu.show(lastTable, (int) (e.getX() + locTextArea.getX() - locTable.getX()),
                            (int) (e.getY() + locTextArea.getY() - locTable.getY()));
                    }
                }
            }
        }

        @Override
        public void run() {
            QueryAsTextEditor.this.updateFG();
        }
    }

    /**
     * Writes the current text into the model through evaluateAndSetValueAt, whose boolean result
     * says whether the text is valid and picks black or red. The model listener is muted so the
     * table change this write causes does not rewrite the text.
     */
    private void updateFG() {
        try {
            enabledModelListener = false;
            final QueryTableModelExt model = (QueryTableModelExt) lastTable.getModel();
            boolean valid = model.evaluateAndSetValueAt(textArea.getText(), lastRow, lastCol, true);
            textArea.setForeground(valid ? Color.BLACK : Color.RED);
        } finally {
            enabledModelListener = true;
        }
    }

    class TableModelListenerImpl implements TableModelListener {

        @Override
        public void tableChanged(TableModelEvent e) {
            // Skipped while the model clears its cache, and when the remembered column no longer
            // exists; for example, column 5 is skipped after the table shrinks to 5 columns.
            if (enabledModelListener && !((QueryTableModelExt) lastTable.getModel()).isCacheClearing() && lastCol < lastTable.getColumnCount()) {
                try {
                    // The document listener is muted so text set from the model is not written
                    // back.
                    enabledDocumentListener = false;
                    final Object value = lastTable.getValueAt(lastRow, lastCol);
                    if (value instanceof SpecialWidgetValue) {
                        textArea.setText(""); //NOI18N
                    } else if (value != null && !value.toString().equals(textArea.getText().trim()) && !textArea.hasFocus()) {
                        textArea.setText(value.toString());
                        textArea.setCaretPosition(textArea.getText().length());
                    }
                } finally {
                    enabledDocumentListener = true;
                }
            }
        }
    }
}
