/*
 * Shows one bound field as a three-state (true, false or null) checkbox in a form widget, with
 * separate components for design mode, browse mode and query mode. In browse mode the
 * BrowseCheckBox label shows the value and is edited in place. startEdit and stopEdit switch that
 * editing on and off, and stopEdit writes the value back only when it differs. In query mode,
 * queryUpdateRSFromWidget and queryUpdateWidgetFromRS keep the query text and the result set's
 * query in step, and a shared flag stops the widget reacting to its own update. getTemplate draws
 * the widget into a JasperReports template as label text plus a state icon.
 */
package com.im.ijc.widgets.checkbox;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.google.common.collect.Lists;
import com.im.commons.ui.Fonts;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijc.core.api.renderers.IJCWidgetRenderer;
import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.jrprinting.JRNamespaceContext;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLConstants;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.widgets.abstractwidget.AbstractSingleFieldWidget;
import com.im.ijc.widgets.abstractwidget.AbstractWidget;
import com.im.ijc.widgets.abstractwidget.WidgetSettingsWithRenderer;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.xml.xpath.XPathExpressionException;

import net.sf.jasperreports.engine.JRException;

import org.openide.util.NbBundle;

public class WBCheckbox extends AbstractSingleFieldWidget<WidgetSettingsWithRenderer<IJCWidgetRenderer>> implements IJCWidget.Editable, JRPrintable {

    private static final Color DEFAULT_BACKGROUND = SystemColor.control;
    /**
     * Taken from a fresh JCheckBox so the browse label falls back to the look and feel's normal
     * checkbox text colour once editing ends.
     */
    private static final Color DEFAULT_FOREGROUND = new JCheckBox().getForeground();

    private static final String DEFAULT_SCRIPT = "defaultCheckboxScript";

    private final QueryBooleanEditor queryEditor;
    private final JCheckBox designModeCheckBox;
    private final BrowseCheckBox checkbox;
    private final JLabel queryCheckBox = new JLabel();


    /**
     * Raised while queryUpdateRSFromWidget pushes query text into the result set, so that
     * queryUpdateWidgetFromRS ignores the resulting update.
     */
    private boolean ignoreChangesInWorkingQuery;

    /**
     * Builds the design-mode preview: a padded, transparent panel holding one checkbox;
     * getDesignModeCheckBox later finds that checkbox by scanning this panel's children.
     */
    private static JComponent createBuildModeRenderer() {
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.setBorder(new EmptyBorder(1, 1, 1, 1));
        p.setOpaque(false);

        JCheckBox chb = new JCheckBox(NbBundle.getMessage(WBCheckbox.class, "LBL_CheckBox"));
        chb.setEnabled(true);
        chb.setBackground(DEFAULT_BACKGROUND);
        p.add(chb);

        return p;
    }

    public WBCheckbox(DesignerHandleDescriptor descriptor) {
        super(descriptor, createBuildModeRenderer());
        queryEditor = new QueryBooleanEditor(getQueryModePanel(), queryCheckBox, this);

        checkbox = new BrowseCheckBox(null);

        // Losing focus commits the edit unless suppressFocusLostCommit is set.
        checkbox.getLabel().addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (!suppressFocusLostCommit) {
                    stopEdit(true);
                }
            }
        });

        checkbox.getLabel().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click first goes to handleOnDoubleClick, and only when that returns
                // false does it start in-place editing.
                if (MouseClickHandler.isDoubleClick(e)) {
                    if (handleOnDoubleClick()) {
                        return;
                    }
                    startEdit();
                }
            }
        });
        checkbox.getLabel().addMouseListener(createBrowsePopupListener(checkbox.getLabel()));

        designModeCheckBox = getDesignModeCheckBox();

        getBrowseModeComponent().add(checkbox.getLabel(), BorderLayout.CENTER);

        updateBorders();
        
        // These bindings use the label's focused-component input map, so F2, Escape and Enter act
        // only while the label has focus; startEdit requests that focus.
        InputMap im = checkbox.getLabel().getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "f2");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        ActionMap am = checkbox.getLabel().getActionMap();
        am.put("escape", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                stopEdit(false);
            }
        });
        am.put("enter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                stopEdit(true);
            }
        });

        am.put("f2", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                startEdit();
            }
        });
        
        CommonWidgetsUtils.registerStandardKeys(checkbox.getLabel(), null);

        getLookup().putUnique(new AbstractWidget.AbstractWidgetScriptable(this, DEFAULT_SCRIPT) {
            @Override
            protected String getTitle() {
                return WBCheckbox.this.getTitle();
            }

            @Override
            public Map<String, ?> collectPropertiesFor(String eventType) {
                if ("afterEdit".equals(eventType)) {
                    return Collections.singletonMap("value", checkbox.getValue());
                } else {
                    return Collections.singletonMap("value", getStoredValue());
                }
            }

        });
    }

    @Override
    public void bind(List<? extends DFField> fields) {
        super.bind(fields);
        // The browse checkbox must get the new field before updateBorders relabels the components
        // with its name.
        checkbox.setField(getField());
        updateBorders();
    }

    @Override
    protected void updateBorders() {
        super.updateBorders();
        DFField f = getField();
        String text = f == null ? NbBundle.getMessage(WBCheckbox.class, "LBL_Unbound") : f.getName();
        Font defaultFont = Fonts.getDefaultFont();

        JCheckBox designComp = getDesignModeCheckBox();
        designComp.setText(text);
        designComp.setFont(defaultFont);

        JLabel browseComp = checkbox.getLabel();
        browseComp.setText(text);
        browseComp.setFont(defaultFont);
        browseComp.setForeground(isBeingEdited() ? Color.RED : DEFAULT_FOREGROUND);

        queryCheckBox.setText(text);
        queryCheckBox.setFont(defaultFont);
    }

    private JCheckBox getDesignModeCheckBox() {
        // During construction the final field is still null when this is first called, so the
        // lookup falls through to scanning the build-mode panel.
        if (designModeCheckBox != null) {
            return designModeCheckBox;
        }

        Component[] comps = ((JPanel) getBuildModeRenderer()).getComponents();
        for (Component c : comps) {
            if (c instanceof JCheckBox) {
                return (JCheckBox) c;
            }
        }

        return null;
    }

    @Override
    protected void displayValue(Object value) {
        UIUtilities.checkEDT();
        // Any non-Boolean value, null included, shows as the empty third state.
        checkbox.setValue(value instanceof Boolean ? (Boolean) value : null);
    }

    @Override
    protected Object getValueDuringEditCancellation() {
        return checkbox.getValue();
    }

    @Override
    protected Iterable<Object> customizableBeans() {
        return Lists.newArrayList(new Object[]{getField(), getWidgetSettings()});
    }

    @Override
    public JComponent getQueryEditComponent() {
        return queryCheckBox;
    }

    @Override
    public void startEdit() {
        if (isBeingEdited()) {
            return;
        }
        if (isEditable()) {
            if (!handleBeforeEdit()) {
                checkbox.getLabel().requestFocus();
                checkbox.setEdit(true);
                setBeingEdited(true);
                return;
            }
        }
        showViewer();
    }

    @Override
    public void stopEdit(boolean store) {
        if (!isBeingEdited()) {
            return;
        }
        try {
            // The Boolean is stored only when it changed. For example, new null against stored
            // FALSE stores null, and new TRUE against stored TRUE stores nothing.
            if (store) {
                //it can be true, false or null
                Boolean newValue = checkbox.getValue();
                Object currentValue = getStoredValue();

                if ((newValue != null && !newValue.equals(currentValue)) || (newValue == null && currentValue != null)) {
                    storeValue(newValue);
                }
            }
        } finally {
            setBeingEdited(false);
            updateValue();
            checkbox.setEdit(false);
            handleAfterEdit();
        }
    }

    @Override
    protected void queryUpdateWidgetFromRS(DFTermExpression queryFromRS) {
        if (ignoreChangesInWorkingQuery) {
            return;
        }

        String text = "";
        Object fieldInQueryObj = CommonWidgetsUtils.findFieldInQuery(getField(), queryFromRS);
        // Only the UNBOUND and MULTIPLE_QUERIES markers produce text; other markers leave the
        // query text empty.
        if (fieldInQueryObj instanceof SpecialWidgetValue) {
            SpecialWidgetValue val = (SpecialWidgetValue) fieldInQueryObj;
            if (val == SpecialWidgetValue.UNBOUND || val == SpecialWidgetValue.MULTIPLE_QUERIES) {
                text = val.getDisplayName();
            }
        } else {
            DFTermExpression expr = (DFTermExpression) fieldInQueryObj;
            text = CommonWidgetsUtils.computeExpressionAsText(expr);
            if (expr.validate(getVertexState().getResultSet().getDataTree()).hasErrors()) {
            }
        }
        queryEditor.setQueryText(text);
    }

    void queryUpdateRSFromWidget() {
        // The two callbacks raise and clear ignoreChangesInWorkingQuery around the result-set
        // update so the widget's own change does not come back to it.
        CommonWidgetsUtils.queryUpdateRSFromTextWidget(
                getVertexState().getResultSet(), getField(), queryEditor.getQueryText(),
                new Runnable() {
                    @Override
                    public void run() {
                        ignoreChangesInWorkingQuery = true;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        ignoreChangesInWorkingQuery = false;
                    }
                });
    }

    @Override
    public boolean isSelectionEditable() {
        return isEditable();
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, double lineWidthTop, double lineWidthLeft, double lineWidthBottom, double lineWidthRight) throws JRException {
        // When printed as part of a layout, the widget is always treated as a cell.
        getTemplate(builder, printPosition, true);
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell) throws JRException {
        Rectangle2D innerRectangle = borderSupport.print(builder, printPosition, getTitle());

        // A text renderer with its own JRPrintable takes over printing inside the border area;
        // otherwise a label and an icon are drawn.
        if (getBrowseModeRenderer() instanceof IJCWidgetTextRenderer) {
            JRPrintable rendererPrinter = (JRPrintable) ((IJCWidgetTextRenderer) getBrowseModeRenderer()).getLookup().lookup(JRPrintable.class);
            if (rendererPrinter != null) {
                rendererPrinter.getTemplate(builder, innerRectangle, false);
                return;
            }
        }

        try {
            Font font = checkbox.getLabel().getFont();
            // text is placed right of a 16px checkbox icon with 2px padding on both sides
            Rectangle2D textPosition = new Rectangle2D.Double(
                    innerRectangle.getX() + 2 + 16 + 2, innerRectangle.getY(),
                    innerRectangle.getWidth() - 2 - 16 - 2, innerRectangle.getHeight());
            XMLBuilder b = builder.getXMLBuilder().xpathFind("/jr:jasperReport/jr:detail/jr:band", new JRNamespaceContext()).e("staticText");
            b = builder.addReportElement(b, textPosition).up();
            b = b.e("textElement")
                    .a("textAlignment", JRXMLConstants.getJRXMLHorizontalAlignmentFromSwingConstant(SwingConstants.LEFT))
                    .a("verticalAlignment", JRXMLConstants.getJRXMLVerticalAlignmentFromSwingConstant(SwingConstants.CENTER));
            b = builder.addFont(b, font).up()
                    .e("text").text(checkbox.getLabel().getText()).up()
                    .up();

            // The 16px icon is centred vertically and clipped to short cells. For example, with
            // inner y=5 and height 30 it sits at y=12 with height 16; with height 10 the offset is
            // max(0,-3)=0 and its height becomes 10.
            Rectangle2D imagePosition = new Rectangle2D.Double(
                    innerRectangle.getX() + 2, innerRectangle.getY() + Math.max(0, (innerRectangle.getHeight() - 16) / 2),
                    16, Math.min(innerRectangle.getHeight(), 16));
            // The report evaluates this expression per row: it turns the field's value into a
            // BrowseCheckBox.State and draws that state's icon.
            String imageExpr = "com.im.ijc.widgets.checkbox.BrowseCheckBox.State.valueOf($F{" + getField().getId() + "}).getIcon().getImage()";
            b = b.e("image");
            b = builder.addReportElement(b, imagePosition).up();
            b = b.e("graphicElement").a("stretchType", "NoStretch")
                    .up()
                    .e("imageExpression").a("class", "java.awt.Image")
                    .cdata(imageExpr)
                    .up()
                    .up();

        } catch (XPathExpressionException ex) {
            throw new JRException(ex);
        }
    }
}
