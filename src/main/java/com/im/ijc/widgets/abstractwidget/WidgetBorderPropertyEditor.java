/*
 * Lets property sheets edit a WidgetBorder. The text form is a read-only description, and all
 * editing happens in a custom panel. The panel is filled from a border while an updating flag
 * holds back its listeners. After that, each change of a control rebuilds a new border from the
 * original and passes it to setValue, which notifies the editor's listeners. The border type
 * decides which controls are enabled: title and font for a titled border, the four line sizes for
 * a line border.
 */
package com.im.ijc.widgets.abstractwidget;

import com.chemaxon.ijc.form.api.Border;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Property editor of a {@link WidgetBorder}: shows its text and offers a panel to edit the border
 * type, title, title font and line sizes.
 */
public class WidgetBorderPropertyEditor extends PropertyEditorSupport {

    @Override
    public String getAsText() {
        WidgetBorder border = (WidgetBorder) getValue();
        // No value shows as an empty text instead of failing.
        return border == null ? "" : border.getAsText();
    }

    @Override
    public void setAsText(String text) {
        // the text is a description only; the border is edited in the custom editor
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public Component getCustomEditor() {
        WidgetBorder border = (WidgetBorder) getValue();
        // A null value is edited as the default border. setValue is not called until a control
        // changes.
        return new BorderPanel(border == null ? new WidgetBorder() : border);
    }

    private static String getMessage(String key) {
        return NbBundle.getMessage(WidgetBorderPropertyEditor.class, key);
    }

    /**
     * The order follows the Font style constants PLAIN 0, BOLD 1, ITALIC 2 and BOLD|ITALIC 3, so a
     * combo index can be used directly as a style.
     */
    private static final String[] STYLE_KEYS = {
        "WidgetBorderPropertyEditor.style.plain", "WidgetBorderPropertyEditor.style.bold",
        "WidgetBorderPropertyEditor.style.italic", "WidgetBorderPropertyEditor.style.boldItalic"
    };

    /**
     * Edits a copy of the border and writes every change back with setValue.
     */
    private final class BorderPanel extends JPanel {

        private final JComboBox<Border.BorderType> typeCombo = new JComboBox<>(Border.BorderType.values());
        private final JTextField titleField = new JTextField(20);
        private final JComboBox<String> fontNameCombo = new JComboBox<>(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        private final JComboBox<String> fontStyleCombo = new JComboBox<>();
        private final JSpinner fontSizeSpinner;
        private final JSpinner[] lineSpinners = new JSpinner[4];
        /**
         * Every store starts again from this border, so fields the panel does not show are kept as
         * they came in.
         */
        private final WidgetBorder original;
        /**
         * Never null, because getFont falls back to the default font; used to fill the font
         * controls and to detect a font change.
         */
        private final Font initialFont;
        /**
         * True only while the constructor fills the controls; store returns at once while it is
         * set.
         */
        private boolean updating;

        BorderPanel(WidgetBorder border) {
            super(new GridBagLayout());
            original = border;
            initialFont = border.getFont();
            for (String key : STYLE_KEYS) {
                fontStyleCombo.addItem(getMessage(key));
            }
            // Sizes run from 1 to 200. A starting font size outside that range makes
            // SpinnerNumberModel throw IllegalArgumentException.
            fontSizeSpinner = new JSpinner(new SpinnerNumberModel(initialFont.getSize(), 1, 200, 1));
            int[] sizes = {border.getLineSizeTop(), border.getLineSizeLeft(), border.getLineSizeBottom(), border.getLineSizeRight()};
            for (int i = 0; i < lineSpinners.length; i++) {
                // The spinners follow the order top, left, bottom, right, which value(i) and the
                // rows below also use. Each allows 0 to 50.
                lineSpinners[i] = new JSpinner(new SpinnerNumberModel(sizes[i], 0, 50, 1));
            }
            typeCombo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    // The shown name comes from a bundle key built from the enum constant's name,
                    // so every border type needs a matching key.
                    String text = value == null ? "" : getMessage("WidgetBorderPropertyEditor.type." + ((Border.BorderType) value).name());
                    return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
                }
            });

            // Filling the combos and the text field fires action and document events, so the guard
            // keeps store from writing a value before the user changes anything.
            updating = true;
            typeCombo.setSelectedItem(border.getBorderType());
            titleField.setText(border.getTitle() == null ? "" : border.getTitle());
            fontNameCombo.setSelectedItem(initialFont.getFamily());
            // Masking keeps only the bold and italic bits, so the style is a valid index into the
            // style combo. Example: BOLD|ITALIC is 3, the fourth entry.
            fontStyleCombo.setSelectedIndex(initialFont.getStyle() & (Font.BOLD | Font.ITALIC));
            updating = false;

            addRow(0, "WidgetBorderPropertyEditor.lbl.type", typeCombo);
            addRow(1, "WidgetBorderPropertyEditor.lbl.title", titleField);
            addRow(2, "WidgetBorderPropertyEditor.lbl.font", fontNameCombo);
            addRow(3, "WidgetBorderPropertyEditor.lbl.fontStyle", fontStyleCombo);
            addRow(4, "WidgetBorderPropertyEditor.lbl.fontSize", fontSizeSpinner);
            addRow(5, "WidgetBorderPropertyEditor.lbl.lineTop", lineSpinners[0]);
            addRow(6, "WidgetBorderPropertyEditor.lbl.lineLeft", lineSpinners[1]);
            addRow(7, "WidgetBorderPropertyEditor.lbl.lineBottom", lineSpinners[2]);
            addRow(8, "WidgetBorderPropertyEditor.lbl.lineRight", lineSpinners[3]);

            ActionListener al = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    store();
                }
            };
            ChangeListener cl = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    store();
                }
            };
            typeCombo.addActionListener(al);
            fontNameCombo.addActionListener(al);
            fontStyleCombo.addActionListener(al);
            fontSizeSpinner.addChangeListener(cl);
            for (JSpinner s : lineSpinners) {
                s.addChangeListener(cl);
            }
            titleField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    store();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    store();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    store();
                }
            });
            // Sets the enabled controls for the starting type, since store, which normally does
            // it, was held back while filling.
            updateEnabled();
        }

        private void addRow(int row, String labelKey, Component comp) {
            JLabel label = new JLabel();
            Mnemonics.setLocalizedText(label, getMessage(labelKey));
            label.setLabelFor(comp);
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = row;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(4, 8, 4, 4);
            add(label, c);
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.insets = new Insets(4, 4, 4, 8);
            add(comp, c);
        }

        private void updateEnabled() {
            Border.BorderType type = (Border.BorderType) typeCombo.getSelectedItem();
            // An EMPTY border leaves every control but the type disabled.
            boolean titled = type == Border.BorderType.TITLE_WITH_SORT;
            titleField.setEnabled(titled);
            fontNameCombo.setEnabled(titled);
            fontStyleCombo.setEnabled(titled);
            fontSizeSpinner.setEnabled(titled);
            for (JSpinner s : lineSpinners) {
                s.setEnabled(type == Border.BorderType.LINE);
            }
        }

        private void store() {
            if (updating) {
                return;
            }
            // Runs before the border is built, so changing the type at once enables the matching
            // controls.
            updateEnabled();
            String title = titleField.getText();
            // The style combo index serves directly as the Font style, matching the order of
            // STYLE_KEYS.
            Font font = new Font((String) fontNameCombo.getSelectedItem(), fontStyleCombo.getSelectedIndex(),
                    ((Number) fontSizeSpinner.getValue()).intValue());
            // An empty title field is stored as null, that is, no explicit title.
            WidgetBorder border = original.deriveBorder((Border.BorderType) typeCombo.getSelectedItem())
                    .deriveBorder(title.isEmpty() ? null : title)
                    .deriveLineSizes(value(0), value(1), value(2), value(3));
            // an unchanged font keeps the original one (which may be the default font)
            if (!font.getFamily().equals(initialFont.getFamily()) || font.getStyle() != initialFont.getStyle()
                    || font.getSize() != initialFont.getSize()) {
                border = border.deriveBorder(font);
            }
            // PropertyEditorSupport.setValue fires a property change to the editor's listeners on
            // every keystroke and spinner step.
            setValue(border);
        }

        private int value(int i) {
            return ((Number) lineSpinners[i].getValue()).intValue();
        }
    }
}
