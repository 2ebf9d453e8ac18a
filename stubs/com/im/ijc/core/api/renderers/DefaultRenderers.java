/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;

import net.sf.jasperreports.engine.JRException;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/** The renderers that {@link RenderersRegistry} hands out. */
final class DefaultRenderers {

    static final String TEXT_ID = "text";
    static final String MULTI_LINE_TEXT_ID = "multiLineText";
    static final String STRUCTURE_ID = "structure";
    static final String BOOLEAN_ID = "boolean";
    static final String URL_ID = "url";
    static final String HTML_ID = "html";

    private static final Font DEFAULT_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);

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

    private static Font uiFont(String key) {
        Font f = UIManager.getFont(key);
        return f != null ? f : DEFAULT_FONT;
    }

    /** Gives a table cell component the table's colours and font, selected or not. */
    static void paintAsCell(JComponent c, JTable table, boolean isSelected, boolean hasFocus) {
        c.setOpaque(true);
        c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        c.setFont(table.getFont());
        Border focus = hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : null;
        c.setBorder(focus != null ? focus : IJCWidgetRenderer.BORDER);
    }

    /**
     * Shows the value as text: in a label, or in a wrapping text area when multi-line. It serves
     * both as widget renderer and as table cell renderer.
     */
    static class TextRenderer implements IJCWidgetTextRenderer, IJCWidgetRendererViewable, JRPrintable,
            IJCWidgetTableCellRenderer {

        private final boolean multiLine;
        private final Lookup lookup = Lookups.singleton(this);
        private JComponent component;
        private JComponent cellComponent;
        String lastText = "";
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
                    uiFont("TextField.font"));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            if (cellComponent == null) {
                cellComponent = createComponent();
            }
            setText(cellComponent, getText(value));
            paintAsCell(cellComponent, table, isSelected, hasFocus);
            return cellComponent;
        }

        /** Multi-line text takes two default row heights. */
        @Override
        public int getVerticalWeight() {
            return multiLine ? 2 : 1;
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

        JComponent createComponent() {
            if (multiLine) {
                JTextArea area = new JTextArea();
                area.setEditable(false);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                return area;
            }
            return new JLabel();
        }

        static void setText(JComponent c, String text) {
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

        /** Prints the bound field's value of each row; without a field, the text last shown as a static text element. */
        @Override
        public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell) throws JRException {
            if (field != null) {
                builder.createCellTemplate(this, field, printPosition, 0, 0, 0, 0);
                return;
            }
            try {
                XMLBuilder band = builder.getXMLBuilder().xpathFind("/jr:jasperReport/jr:detail/jr:band",
                        new com.im.ijc.jrprinting.JRNamespaceContext());
                XMLBuilder st = band.e("staticText");
                builder.addReportElement(st, printPosition).up();
                XMLBuilder te = st.e("textElement");
                builder.addFont(te, uiFont("Label.font"));
                te.up().e("text").text(lastText);
            } catch (javax.xml.xpath.XPathExpressionException e) {
                throw new JRException(e);
            }
        }
    }

    /** The multi-line text renderer (the second table renderer of structure fields, for R-groups). */
    static final class MultiLineTextRenderer extends TextRenderer {

        MultiLineTextRenderer() {
            super(true);
        }
    }

    /** Shows a boolean value in a check box (other values as text). */
    static final class BooleanRenderer extends TextRenderer {

        private JCheckBox box;
        private JCheckBox cellBox;

        BooleanRenderer() {
            super(false);
        }

        @Override
        String getId() {
            return BOOLEAN_ID;
        }

        private static JCheckBox createBox() {
            JCheckBox b = new JCheckBox();
            b.setHorizontalAlignment(SwingConstants.CENTER);
            b.setEnabled(false);
            return b;
        }

        @Override
        public JComponent getWidgetRendererComponent(Object value, boolean isSelected) {
            if (box == null) {
                box = createBox();
            }
            lastText = getText(value);
            box.setSelected(Boolean.TRUE.equals(value));
            return box;
        }

        @Override
        public JComponent getWidgetPrintRendererComponent(Object value, boolean isSelected) {
            JCheckBox b = createBox();
            b.setSelected(Boolean.TRUE.equals(value));
            return b;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            if (cellBox == null) {
                cellBox = createBox();
            }
            cellBox.setSelected(Boolean.TRUE.equals(value));
            paintAsCell(cellBox, table, isSelected, hasFocus);
            ((AbstractButton) cellBox).setBorderPainted(hasFocus);
            return cellBox;
        }
    }

    /** Shows a link as blue text, underlined in the cell under the mouse. */
    static final class UrlRenderer extends TextRenderer implements IJCWidgetTableCellHyperlinkRenderer {

        private static final Color LINK = new Color(0, 0, 204);
        private int linkRow = -1;
        private int linkColumn = -1;
        private boolean linkActive;

        UrlRenderer() {
            super(false);
        }

        @Override
        String getId() {
            return URL_ID;
        }

        @Override
        public void setHyperlinkCell(int row, int column, Boolean active) {
            linkRow = row;
            linkColumn = column;
            linkActive = Boolean.TRUE.equals(active);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            String text = getText(value);
            boolean hovered = linkActive && row == linkRow && column == linkColumn && !text.isEmpty();
            c.setText(hovered ? "<html><u>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</u></html>" : text);
            if (!isSelected) {
                c.setForeground(LINK);
            }
            return c;
        }
    }

    /**
     * Shows a web value in an HTML pane: a URL as a link, other text (e.g. an HTML page) as HTML,
     * an empty value as the no-data text. A click on a link asks the widget that shows the renderer
     * (see {@link IJCWidget.RendererCallback}) to follow it.
     */
    static final class HtmlRenderer extends TextRenderer implements IJCWidget.RendererCallback {

        static final String NO_DATA = "<no data>";
        private JEditorPane pane;
        private volatile IJCWidget widget;

        HtmlRenderer() {
            super(false);
        }

        @Override
        String getId() {
            return HTML_ID;
        }

        @Override
        public JComponent getWidgetRendererComponent(Object value, boolean isSelected) {
            if (pane == null) {
                pane = createPane();
                pane.addHyperlinkListener(e -> {
                    IJCWidget w = widget;
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && w instanceof IJCWidget.HyperlinkAble) {
                        ((IJCWidget.HyperlinkAble) w).followHyperlink(e.getDescription());
                    }
                });
            }
            lastText = getText(value);
            pane.setText(toHtml(lastText));
            return pane;
        }

        @Override
        public JComponent getWidgetPrintRendererComponent(Object value, boolean isSelected) {
            JEditorPane p = createPane();
            p.setText(toHtml(getText(value)));
            return p;
        }

        private static JEditorPane createPane() {
            JEditorPane p = new JEditorPane("text/html", "");
            p.setEditable(false);
            return p;
        }

        private static String toHtml(String text) {
            if (text.isEmpty()) {
                return "<html><body><i>" + escape(NO_DATA) + "</i></body></html>";
            }
            try {
                new URL(text);
                return "<html><body><a href=\"" + escape(text) + "\">" + escape(text) + "</a></body></html>";
            } catch (MalformedURLException e) {
                return text;
            }
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        }

        @Override
        public void setCallbackWidget(IJCWidget widget, Object value) {
            this.widget = widget;
        }

        @Override
        public void releaseCallbackWidget() {
            widget = null;
        }
    }

    /**
     * Shows the structure's text, after the label when one is set. Its settings fire property
     * changes named after them; its popup copies the shown text.
     */
    static final class StructureRenderer extends TextRenderer implements StructureRendererCapability,
            IJCWidgetRendererPopupable {

        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        private String colorScheme;
        private boolean released;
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
            if (text.isEmpty()) {
                text = HtmlRenderer.NO_DATA;
            }
            return molLabel == null ? text : molLabel + "\n" + text;
        }

        @Override
        public void setParams(String params) {
            this.params = params;
        }

        @Override
        public void setImplicitH(String implicitH) {
            this.implicitH = implicitH;
        }

        @Override
        public void setPopupMenusEnabled(boolean enabled) {
            this.popupMenusEnabled = enabled;
        }

        @Override
        public void setMolLabel(String label) {
            this.molLabel = label;
        }

        @Override
        public void setAtomSize(Double atomSize) {
            Double old = this.atomSize;
            this.atomSize = atomSize;
            if (!Objects.equals(old, atomSize)) {
                pcs.firePropertyChange("atomSize", old, atomSize);
            }
        }

        Double getAtomSize() {
            return atomSize;
        }

        @Override
        public void setBallRadius(double ballRadius) {
            double old = this.ballRadius;
            this.ballRadius = ballRadius;
            if (old != ballRadius) {
                pcs.firePropertyChange("ballRadius", old, ballRadius);
            }
        }

        double getBallRadius() {
            return ballRadius;
        }

        @Override
        public void setColorScheme(String colorScheme) {
            String old = this.colorScheme;
            this.colorScheme = colorScheme;
            if (!Objects.equals(old, colorScheme)) {
                pcs.firePropertyChange("colorScheme", old, colorScheme);
            }
        }

        /** Nothing to prepare: the text needs no drawing engine. */
        @Override
        public void init() {
        }

        @Override
        public void release() {
            released = true;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        /** A menu whose item copies the text last shown to the clipboard. */
        @Override
        public JPopupMenu getPopup() {
            JPopupMenu menu = new JPopupMenu();
            JMenuItem copy = new JMenuItem("Copy");
            final String text = lastText;
            copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(text), null));
            menu.add(copy);
            return menu;
        }

        /** A structure takes three default row heights. */
        @Override
        public int getVerticalWeight() {
            return 3;
        }
    }
}
