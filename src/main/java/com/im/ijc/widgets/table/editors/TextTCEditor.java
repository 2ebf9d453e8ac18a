package com.im.ijc.widgets.table.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Multi-line, word-wrapped text cell editor. Enter commits the edit and Ctrl+Enter inserts a
 * newline at the caret.
 */
public class TextTCEditor extends DefaultCellEditor {

    private static final String CODE_CTRL_ENTER = "insertNewLineAtCurrentPosition";
    private static final String CODE_ENTER = "stopEditingCell";
    private final MyTextArea textArea = new MyTextArea();

    public TextTCEditor() {
        super(new JTextField());
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);

        // Ctrl+Enter is bound here because plain Enter, which a text area normally uses for a
        // newline, is rebound below to stop editing.
        textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK | InputEvent.CTRL_MASK), CODE_CTRL_ENTER);
        textArea.getActionMap().put(CODE_CTRL_ENTER, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                textArea.insert("\n", textArea.getCaretPosition());
            }
        });

        textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CODE_ENTER);
        textArea.getActionMap().put(CODE_ENTER, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopCellEditing();
            }
        });
        // key bindings not handled by the scroll pane are passed on to the text area
        final JScrollPane scrollPane = new JScrollPane(textArea) {
            @Override
            protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
                final boolean retState = super.processKeyBinding(ks, e, condition, pressed);
                // Only focused-component bindings the scroll pane did not consume are forwarded,
                // so keys reach the text area's own maps.
                if (condition == JComponent.WHEN_FOCUSED && !retState) {
                    return textArea.forwardKeyBinding(ks, e, condition, pressed);
                }
                return retState;
            }
        };
        scrollPane.setBorder(new LineBorder(Color.black));
        editorComponent = scrollPane;

        // focus goes to the text area, not to the scroll pane
        scrollPane.setFocusable(false);
        scrollPane.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                textArea.requestFocusInWindow();
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                // Focus returns to the scroll pane's parent when the editor is removed.
                scrollPane.getParent().requestFocusInWindow();
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });

        // The delegate is replaced so that value reads and writes go through the text area instead
        // of the unused JTextField.
        this.delegate = new EditorDelegate() {
            @Override
            public void setValue(Object value) {
                textArea.setText((value != null) ? value.toString() : "");
            }

            @Override
            public Object getCellEditorValue() {
                String text = textArea.getText();
                // Empty text is committed as null, so clearing a cell stores null rather than "".
                return (text.length() == 0) ? null : text;
            }
        };
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {

        super.getTableCellEditorComponent(table, value, isSelected, row, column);
        // The whole text is selected after super loads the value, so typing replaces it.
        textArea.setSelectionStart(0);
        textArea.setSelectionEnd(textArea.getText().length());
        return editorComponent;
    }

    private static final class MyTextArea extends JTextArea {

        /**
         * Makes the protected processKeyBinding callable from the scroll pane.
         */
        public boolean forwardKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
            return processKeyBinding(ks, e, condition, pressed);
        }
    }
}
