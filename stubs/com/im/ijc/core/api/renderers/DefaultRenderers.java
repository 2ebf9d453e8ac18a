/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import net.sf.jasperreports.engine.JRException;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/** The renderers that {@link RenderersRegistry} hands out. */
final class DefaultRenderers {

    static final String TEXT_ID = "text";
    static final String MULTI_LINE_TEXT_ID = "multiLineText";
    static final String STRUCTURE_ID = "structure";

    private DefaultRenderers() {
    }

    /** The text shown for a value: dates in the default date format, null as "". */
    static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return DateFormat.getDateInstance().format((Date) value);
        }
        return value.toString();
    }

    private static Color uiColor(String key, Color fallback) {
        Color c = UIManager.getColor(key);
        return c != null ? c : fallback;
    }

    /** Shows the value as text: in a label, or in a wrapping text area when multi-line. */
    static class TextRenderer implements IJCWidgetTextRenderer, IJCWidgetRendererViewable, JRPrintable {

        private final boolean multiLine;
        private final Lookup lookup = Lookups.singleton(this);
        private JComponent component;
        private String lastText = "";
        DFField field;
        DFResultSet resultSet;
        int rowCount = -1;

        TextRenderer(boolean multiLine) {
            this.multiLine = multiLine;
        }

        String getId() {
            return multiLine ? MULTI_LINE_TEXT_ID : TEXT_ID;
        }

        void bind(DFField field, DFResultSet resultSet, int rowCount) {
            this.field = field;
            this.resultSet = resultSet;
            this.rowCount = rowCount;
        }

        /** The value in its bound field's format (see DFFieldsUtils.getValueAsText). */
        String getText(Object value) {
            return field != null ? com.im.df.api.friend.commons.DFFieldsUtils.getValueAsText(value, field) : toText(value);
        }

        @Override
        public boolean isMultiLine() {
            return multiLine;
        }

        @Override
        public TextFormatInfo getTextFormatInfo(Object value) {
            return new TextFormatInfo(getText(value),
                    uiColor("TextField.foreground", Color.BLACK),
                    uiColor("TextField.background", Color.WHITE),
                    UIManager.getFont("TextField.font"));
        }

        @Override
        public JComponent getWidgetRendererComponent(Object value, boolean isSelected) {
            if (component == null) {
                component = createComponent();
            }
            lastText = getText(value);
            setText(component, lastText);
            return component;
        }

        @Override
        public JComponent getWidgetPrintRendererComponent(Object value, boolean isSelected) {
            JComponent c = createComponent();
            setText(c, getText(value));
            return c;
        }

        private JComponent createComponent() {
            if (multiLine) {
                JTextArea area = new JTextArea();
                area.setEditable(false);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                return area;
            }
            return new JLabel();
        }

        private static void setText(JComponent c, String text) {
            if (c instanceof JLabel) {
                ((JLabel) c).setText(text);
            } else {
                ((JTextArea) c).setText(text);
            }
        }

        @Override
        public Component createViewer(Object value) {
            JTextArea area = new JTextArea(getText(value));
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            return new JScrollPane(area);
        }

        @Override
        public Dimension getPreferredViewerSize(Object value) {
            return new Dimension(400, 300);
        }

        @Override
        public Lookup getLookup() {
            return lookup;
        }

        @Override
        public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, double lineWidthTop,
                double lineWidthLeft, double lineWidthBottom, double lineWidthRight) throws JRException {
            getTemplate(builder, printPosition, true);
        }

        /** Prints the text last shown as a static text element. */
        @Override
        public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell) throws JRException {
            try {
                XMLBuilder band = builder.getXMLBuilder().xpathFind("/jr:jasperReport/jr:detail/jr:band",
                        new com.im.ijc.jrprinting.JRNamespaceContext());
                XMLBuilder st = band.e("staticText");
                builder.addReportElement(st, printPosition).up();
                Font font = UIManager.getFont("Label.font");
                XMLBuilder te = st.e("textElement");
                if (font != null) {
                    builder.addFont(te, font);
                }
                te.up().e("text").text(lastText);
            } catch (javax.xml.xpath.XPathExpressionException e) {
                throw new JRException(e);
            }
        }
    }

    /** Shows the structure's text, after the label when one is set. */
    static final class StructureRenderer extends TextRenderer implements StructureRendererCapability {

        private String params;
        private String implicitH;
        private boolean popupMenusEnabled = true;
        private String molLabel;
        private Double atomSize;
        private double ballRadius;

        StructureRenderer() {
            super(true);
        }

        @Override
        String getId() {
            return STRUCTURE_ID;
        }

        @Override
        String getText(Object value) {
            String text = toText(value);
            return molLabel == null ? text : molLabel + "\n" + text;
        }

        @Override
        public void setParams(String params) {
            this.params = params;
        }

        String getParams() {
            return params;
        }

        @Override
        public void setImplicitH(String implicitH) {
            this.implicitH = implicitH;
        }

        String getImplicitH() {
            return implicitH;
        }

        @Override
        public void setPopupMenusEnabled(boolean enabled) {
            this.popupMenusEnabled = enabled;
        }

        boolean isPopupMenusEnabled() {
            return popupMenusEnabled;
        }

        @Override
        public void setMolLabel(String label) {
            this.molLabel = label;
        }

        @Override
        public void setAtomSize(Double atomSize) {
            this.atomSize = atomSize;
        }

        Double getAtomSize() {
            return atomSize;
        }

        @Override
        public void setBallRadius(double ballRadius) {
            this.ballRadius = ballRadius;
        }

        double getBallRadius() {
            return ballRadius;
        }
    }
}
