/*
 * Shows a text-array field value as a read-only, unselectable Swing list and edits it through a
 * modal ListEditor dialog. displayValue fills both the list model and the editor from the bound
 * value. startEdit puts a placeholder row in the list and opens the dialog. stopEdit stores the
 * edited items as strings only when they differ from the stored value, then redisplays the value.
 * The widget also emits a JasperReports text field for printing, exposes a scripting hook, and
 * never acts as a query widget.
 */
package com.im.ijc.widgets.list;

import com.chemaxon.ijc.form.api.ListWidget;
import com.google.common.collect.Lists;
import com.im.commons.ui.Fonts;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.ui.ListEditor;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.jrprinting.JRNamespaceContext;
import com.im.ijc.jrprinting.JRPrintUtilities;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.widgets.abstractwidget.AbstractSingleFieldWidget;
import com.im.ijc.widgets.abstractwidget.AbstractWidget;
import com.im.ijc.widgets.abstractwidget.CommonWidgetSettings;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.xml.xpath.XPathExpressionException;

import net.sf.jasperreports.engine.JRException;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;

public class WBList extends AbstractSingleFieldWidget<CommonWidgetSettings<ListWidget>> implements IJCWidget.Editable, JRPrintable {

    /**
     * Taken from a plain JList so that the disabled build-mode placeholder keeps the normal list
     * background.
     */
    private static final Color DEFAULT_BACKGROUND = new JList().getBackground();
    private static final String DEFAULT_SCRIPT = "defaultListScript";
    private final JCheckBox designModeCheckBox;
    private final JList list;
    private final JScrollPane scrollPane;
    /**
     * The one editor reused by every edit dialog; displayValue refills it, and stopEdit and the
     * afterEdit script event read from it.
     */
    private final ListEditor editor = new ListEditor();

    public WBList(DesignerHandleDescriptor descriptor) {
        super(descriptor, createBuildModeRenderer());
        list = new JList();
        list.setFont(Fonts.getDefaultFont());

        list.setModel(new DefaultListModel());
        // Both selection methods do nothing, so clicks and keys never select a row and the list
        // stays display-only.
        list.setSelectionModel(new DefaultListSelectionModel() {
            @Override
            public void setSelectionInterval(int index0, int index1) {
            }

            @Override
            public void addSelectionInterval(int index0, int index1) {
            }
        });

        list.addMouseListener(CommonWidgetsUtils.createStartEditMouseListener(this));
        list.addMouseListener(createBrowsePopupListener(list));
        scrollPane = new JScrollPane();
        scrollPane.setViewportView(list);
        designModeCheckBox = getDesignModeCheckBox();

        getBrowseModeComponent().add(scrollPane, BorderLayout.CENTER);

        updateBorders();

        InputMap im = list.getInputMap();

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
                "f2");

        ActionMap am = list.getActionMap();
        // F2 is bound to startEdit, giving keyboard users the same entry into editing as the mouse
        // listener.
        am.put("f2", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                startEdit();
            }
        });
        CommonWidgetsUtils.registerStandardKeys(list, null);
        CommonWidgetsUtils.registerStandardKeys(scrollPane, null);

        updateBorders();

        // For the afterEdit event, scripts receive the items still held in the editor; every other
        // event gets the stored field value.
        getLookup().putUnique(new AbstractWidget.AbstractWidgetScriptable(this, DEFAULT_SCRIPT) {

            @Override
            protected String getTitle() {
                return WBList.this.getTitle();
            }

            @Override
            public Map<String, ?> collectPropertiesFor(String eventType) {
                if ("afterEdit".equals(eventType)) {
                    return Collections.singletonMap("value", editor.getItemsAsArray());
                }
                return Collections.singletonMap("value", getStoredValue());
            }
        });
    }

    /**
     * Builds the design-time placeholder: a disabled one-row list with a localized label and a
     * preferred size of 210x90.
     */
    private static JComponent createBuildModeRenderer() {
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.setBorder(new EmptyBorder(1, 1, 1, 1));

        JList buildList = new JList(new String[]{NbBundle.getMessage(WBList.class, "LBL_List")}); //NOI18N
        buildList.setEnabled(false);
        buildList.setBackground(DEFAULT_BACKGROUND);
        buildList.setPreferredSize(new Dimension(210, 90));

        p.add(buildList);

        return p;
    }

    /**
     * The cast holds because the constructor installs a DefaultListModel and the model is never
     * replaced.
     */
    @SuppressWarnings("unchecked")
    private DefaultListModel getModel() {
        return (DefaultListModel) list.getModel();
    }

    @Override
    public void bind(List<? extends DFField> fields) {
        // The borders are refreshed after binding.
        super.bind(fields);
        updateBorders();
    }

    /**
     * Returns the cached checkbox if it is set. Otherwise it returns the first JCheckBox found
     * among the build-mode renderer's direct children, or null if there is none. During
     * construction the field is still unassigned, so the scan runs.
     */
    private JCheckBox getDesignModeCheckBox() {
        if (designModeCheckBox != null) {
            return designModeCheckBox;
        }
        JPanel c = (JPanel) getBuildModeRenderer();
        Component[] comps = c.getComponents();
        for (Component comp : comps) {
            if (comp instanceof JCheckBox) {
                return ((JCheckBox) comp);
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void displayValue(Object value) {
        // Must run on the Swing event thread because it rewrites the list model.
        UIUtilities.checkEDT();
        getModel().removeAllElements();
        if (value instanceof Collection<?>) {
            // collections are converted so they are handled like arrays below
            value = ((Collection<?>) value).toArray();
        }
        // The editor gets the items of an array and none otherwise, so the dialog opens with the
        // displayed row's items. Any other value, including null, is shown as one element.
        editor.setItems(value instanceof Object[] ? (Object[]) value : null);
        // A SpecialWidgetValue is shown through its display name rather than its toString form.
        if (value instanceof Object[]) {
            Object[] items = (Object[]) value;
            for (int i = 0; i < items.length; i++) {
                getModel().addElement(items[i]);
            }
        } else if (value instanceof SpecialWidgetValue) {
            getModel().addElement(((SpecialWidgetValue) value).getDisplayName());
        } else {
            getModel().addElement(value);
        }
    }

    @Override
    protected Iterable<Object> customizableBeans() {
        return Lists.newArrayList(getField(), getWidgetSettings());
    }

    @Override
    public void startEdit() {
        // A second start request while the dialog is open is ignored.
        if (isBeingEdited()) {
            return;
        }

        // The dialog opens only for an editable widget when handleBeforeEdit returns false. In
        // every other case the read-only viewer is shown.
        if (isEditable() && !handleBeforeEdit()) {
            list.requestFocus();
            setBeingEdited(true);

            // The list temporarily shows only the editing message; stopEdit's updateValue later
            // puts the real items back.
            getModel().clear();
            getModel().addElement(NbBundle.getMessage(WBList.class, "MSG_editing"));

            final DialogDescriptor dd =
                    new DialogDescriptor(editor,
                    NbBundle.getMessage(WBList.class, "TITLE_editItems"));
            dd.setModal(true);
            // The modal dialog is shown in a later event-thread task, so startEdit returns first.
            // Any close other than Cancel passes store=true to stopEdit.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    Object value = DialogDisplayer.getDefault().notify(dd);
                    stopEdit(value != DialogDescriptor.CANCEL_OPTION);
                }
            });
            return;
        }
        showViewer();
    }

    @Override
    public boolean isSelectionEditable() {
        return isEditable();
    }

    @Override
    public void stopEdit(boolean store) {
        // Returns early when no edit is in progress, so a repeated stop call has no effect.
        if (!isBeingEdited()) {
            return;
        }
        try {
            if (store) {
                Object[] newValues = editor.getItemsAsArray();
                Object[] currentValues = (Object[]) getStoredValue();

                // Stores only on a real change, compared element by element. For example, a stored
                // [a, b] and edited [a, b] write nothing, while [a, c] is stored as the String
                // array {"a", "c"}.
                if (!Arrays.equals(newValues, currentValues)) {
                    String[] values = new String[newValues.length];
                    for (int i = 0; i < newValues.length; i++) {
                        values[i] = newValues[i].toString();
                    }
                    storeValue(values);
                }
            }
        } finally {
            // Runs even if storing throws, so the editing flag is always cleared, the list is
            // redrawn from the stored value and the after-edit handlers fire.
            setBeingEdited(false);
            updateValue();
            handleAfterEdit();
        }
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell) throws JRException {
        // The border support prints the border and title and returns the rectangle left for the
        // content.
        Rectangle2D innerRectangle = borderSupport.print(builder, printPosition, getTitle());

        try {
            // Appends a textField to the report's detail band; isBlankWhenNull prints nothing for
            // a null value.
            XMLBuilder b = builder.getXMLBuilder()
                    .xpathFind("/jr:jasperReport/jr:detail/jr:band", new JRNamespaceContext())
                    .e("textField").a("isBlankWhenNull", "true");

            b = builder.addReportElement(b, innerRectangle);

            // Steps back up to the textField to add 1-pixel left and right padding, then returns
            // to the textField.
            b = b.up().e("box").a("leftPadding", "1").a("rightPadding", "1").up();

            b = b.e("textElement").a("textAlignment", "Left").a("verticalAlignment", "Top");
            b = builder.addFont(b, list.getFont());

            // The expression reads the bound field by its id as $F{id}, typed with the field's
            // class name, and the builder then climbs back out of the element.
            b = b.up().e("textFieldExpression")
                    .a("class", JRPrintUtilities.getFieldClassName(getField()))
                    .cdata("$F{" + getField().getId() + "}")
                    .up().up();
        } catch (XPathExpressionException ex) {
            // The XPath failure is rethrown as a JRException so callers handle a single report
            // exception type.
            throw new JRException(ex);
        }
    }

    /**
     * @return boolean can this widget be a queryWidget?
     */
    @Override
    protected boolean supportQueryable() {
        // The widget is never offered as a query widget, so the query edit component below is not
        // expected to be requested.
        return false;
    }

    @Override
    protected JComponent getQueryEditComponent() {
        // Only logs at fine level and returns null.
        Logger.getLogger(WBList.class.getName()).fine(
                "WBList.getQueryEditComponent() call should not happen.");
        return null;
    }
}
