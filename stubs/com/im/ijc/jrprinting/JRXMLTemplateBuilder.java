/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijc.jrprinting.datasource.MainReportDataSource;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.TableCellRenderer;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds a JasperReports (6.x schema) template: a report of one page whose detail band holds the
 * printed elements. Printables append their elements under {@code /jr:jasperReport/jr:detail/jr:band}.
 * The report declares the parameter {@code JRPRINTCONTEXT} (the {@link JRPrintContext}); report
 * fields are named by field id. Subreport builders make templates of their own, handed to the
 * report through the print context under their report name.
 */
public class JRXMLTemplateBuilder {

    public static final String JR_NAMESPACE = "http://jasperreports.sourceforge.net/jasperreports";

    public static final String PRINT_CONTEXT_PARAMETER = "JRPRINTCONTEXT";

    /** The children of the report element in the order JRXML wants them (from parameters on). */
    private static final List<String> ROOT_ORDER = Arrays.asList("parameter", "queryString", "field", "sortField",
            "variable", "filterExpression", "group", "background", "title", "pageHeader", "columnHeader", "detail",
            "columnFooter", "pageFooter", "lastPageFooter", "summary", "noData");

    private final XMLBuilder document;
    private final JRPrintContext printContext;
    private final String reportName;
    private final int pageWidth;
    private final int pageHeight;
    private final Set<String> fieldNames = new HashSet<>();
    private double scale = 1;
    private int lastNumber;

    public JRXMLTemplateBuilder(String reportName, int pageWidth, int pageHeight) throws JRException {
        this(reportName, pageWidth, pageHeight, new JRPrintContext());
    }

    private JRXMLTemplateBuilder(String reportName, int pageWidth, int pageHeight, JRPrintContext printContext)
            throws JRException {
        this.reportName = reportName;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.printContext = printContext;
        try {
            document = XMLBuilder.create("jasperReport", JR_NAMESPACE)
                    .a("name", reportName)
                    .a("pageWidth", Integer.toString(pageWidth))
                    .a("pageHeight", Integer.toString(pageHeight))
                    .a("columnWidth", Integer.toString(pageWidth))
                    .a("leftMargin", "0").a("rightMargin", "0").a("topMargin", "0").a("bottomMargin", "0")
                    .e("parameter").a("name", PRINT_CONTEXT_PARAMETER).a("class", JRPrintContext.class.getName()).up()
                    .e("detail").e("band").a("height", Integer.toString(pageHeight)).a("splitType", "Stretch")
                    .root();
        } catch (ParserConfigurationException e) {
            throw new JRException(e);
        }
    }

    /** The root ({@code jasperReport}) of the template document. */
    public XMLBuilder getXMLBuilder() {
        return document;
    }

    /** The objects the template refers to by id; pass it to the report as {@code JRPRINTCONTEXT}. */
    public JRPrintContext getPrintContextBuilder() {
        return printContext;
    }

    /** Adds a {@code reportElement} child for the box and returns that child. */
    public XMLBuilder addReportElement(XMLBuilder parent, Rectangle2D box) {
        return parent.e("reportElement")
                .a("x", Long.toString(Math.round(box.getX())))
                .a("y", Long.toString(Math.round(box.getY())))
                .a("width", Long.toString(Math.max(0, Math.round(box.getWidth()))))
                .a("height", Long.toString(Math.max(0, Math.round(box.getHeight()))));
    }

    /** As {@link #addReportElement(XMLBuilder, Rectangle2D)}, with colours (null ones are left out). */
    public XMLBuilder addReportElement(XMLBuilder parent, Rectangle2D box, Color foreground, Color background) {
        XMLBuilder re = addReportElement(parent, box);
        if (foreground != null) {
            re = re.a("forecolor", toHex(foreground));
        }
        if (background != null) {
            re = re.a("mode", "Opaque").a("backcolor", toHex(background));
        }
        return re;
    }

    /** Adds a {@code font} child to the text element and returns the text element. */
    public XMLBuilder addFont(XMLBuilder textElement, Font font) {
        return textElement.e("font")
                .a("fontName", font.getName())
                .a("size", Integer.toString(font.getSize()))
                .a("isBold", Boolean.toString(font.isBold()))
                .a("isItalic", Boolean.toString(font.isItalic()))
                .up();
    }

    /** The template as JRXML text. */
    public String asString() throws JRException {
        try {
            return document.asString();
        } catch (TransformerException e) {
            throw new JRException(e);
        }
    }

    public static String toHex(Color c) {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    public String getReportName() {
        return reportName;
    }

    /** The page the report prints on (no margins). */
    public PrintSetup getPrintSetup() {
        return new PrintSetup(pageWidth, pageHeight);
    }

    /** How much the form is scaled down to fit the page: 1 unless set. */
    public double getScale() {
        return scale;
    }

    /** A parameter name not used before in this report (or its subreports). */
    public String createNewParamName() {
        return reportName + "_param" + (++lastNumber);
    }

    /**
     * A builder of a subreport of the page's size sharing this print context, registered in the
     * context under its report name.
     * @param horizontal whether the subreport fills its columns row by row
     */
    public JRXMLTemplateBuilder createSubreportBuilder(boolean horizontal) throws JRException, IOException {
        JRXMLTemplateBuilder sub = new JRXMLTemplateBuilder(reportName + "_sub" + (++lastNumber), pageWidth, pageHeight,
                printContext);
        if (horizontal) {
            sub.document.a("printOrder", "Horizontal");
        }
        printContext.addContextComponents(sub.getReportName(), sub);
        return sub;
    }

    /** Declares a report field (named by the field's id) for each field not yet declared. */
    public void buildFields(List<? extends DFField> fields) throws JRException {
        for (DFField f : fields) {
            if (fieldNames.add(f.getId())) {
                rootChild("field")
                        .a("name", f.getId()).a("class", JRPrintUtilities.getFieldClassName(f));
            }
        }
    }

    /**
     * A subreport element in the detail band for the named subreport, with the entity whose rows
     * it prints and the number of rows that fit as properties.
     */
    public void printSubreportSection(String subreportName, DFEntity entity, Rectangle2D box, int rows) throws JRException {
        XMLBuilder sub = band(false).e("subreport");
        addReportElement(sub, box)
                .e("property").a("name", "ijc.entity").a("value", entity.getId()).up()
                .e("property").a("name", "ijc.rows").a("value", Integer.toString(rows)).up();
        sub.e("subreportParameter").a("name", PRINT_CONTEXT_PARAMETER)
                .e("subreportParameterExpression").cdata("$P{" + PRINT_CONTEXT_PARAMETER + "}").up().up()
                .e("dataSourceExpression")
                .cdata("((" + MainReportDataSource.class.getName() + ") $P{REPORT_DATA_SOURCE}).getEdgeDatasource(\""
                        + entity.getId() + "\", \"" + subreportName + "\", " + rows + ")").up()
                .e("subreportExpression")
                .cdata("(" + JasperReport.class.getName() + ") $P{" + PRINT_CONTEXT_PARAMETER + "}.getComponent(\""
                        + subreportName + "\")");
    }

    /**
     * A header cell: the text in the font on the background (none when null), with a frame of
     * the line width; in the column header band when {@code inColumnSection}, else in the detail band.
     */
    public void createRowOrColumnHeaderTemplate(String text, int horizontalAlignment, int lineWidth, Font font,
            Color background, Rectangle2D box, boolean inColumnSection) throws JRException {
        XMLBuilder band = band(inColumnSection);
        if (inColumnSection) {
            fitColumnHeader(band, box);
        }
        XMLBuilder st = band.e("staticText");
        addReportElement(st, box, null, background);
        createBoxTemplate(st, lineWidth, lineWidth, lineWidth, lineWidth);
        XMLBuilder te = st.e("textElement")
                .a("textAlignment", JRXMLConstants.getJRXMLHorizontalAlignmentFromSwingConstant(horizontalAlignment))
                .a("verticalAlignment", "Middle");
        if (font != null) {
            addFont(te, font);
        }
        st.e("text").cdata(text == null ? "" : text);
    }

    /**
     * A cell showing the field's value as its text (see DFFieldsUtils.getValueAsText) in the detail band, framed with the line widths;
     * declares the field when needed.
     */
    public void createCellTemplate(TableCellRenderer renderer, DFField field, Rectangle2D box, int lineWidthTop,
            int lineWidthLeft, int lineWidthBottom, int lineWidthRight) throws JRException {
        buildFields(Collections.singletonList(field));
        XMLBuilder tf = band(false).e("textField").a("textAdjust", "StretchHeight").a("isBlankWhenNull", "true");
        addReportElement(tf, box);
        createBoxTemplate(tf, lineWidthTop, lineWidthLeft, lineWidthBottom, lineWidthRight);
        tf.e("textElement");
        String key = "field:" + field.getEntity().getId() + "." + field.getId();
        printContext.addContextComponents(key, field);
        tf.e("textFieldExpression").cdata(JRPrintUtilities.class.getName() + ".getValueAsText($F{" + field.getId() + "}, ("
                + DFField.class.getName() + ") $P{" + PRINT_CONTEXT_PARAMETER + "}.getComponent(\"" + key + "\"))");
    }

    /**
     * Compiles the template: first the subreports made from it (their compiled reports take their
     * place in the print context), each detail band cut to the height its elements need.
     */
    public JasperReport compile() throws JRException {
        for (String name : new ArrayList<>(printContext.getComponentNames())) {
            Object c = printContext.getComponent(name);
            if (c instanceof JRXMLTemplateBuilder && c != this && name.startsWith(reportName + "_sub")) {
                printContext.addContextComponents(name, ((JRXMLTemplateBuilder) c).compile());
            }
        }
        Element detail = band(false).getElement();
        int height = 0;
        NodeList elements = detail.getElementsByTagNameNS(JR_NAMESPACE, "reportElement");
        for (int i = 0; i < elements.getLength(); i++) {
            Element re = (Element) elements.item(i);
            if (re.getParentNode().getParentNode() == detail) {
                height = Math.max(height, Integer.parseInt(re.getAttribute("y")) + Integer.parseInt(re.getAttribute("height")));
            }
        }
        detail.setAttribute("height", Integer.toString(height));
        return JasperCompileManager.compileReport(new ByteArrayInputStream(asString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Adds a {@code box} with the four pen widths to the element and returns the element. */
    public static XMLBuilder createBoxTemplate(XMLBuilder element, double top, double left, double bottom, double right) {
        return element.e("box")
                .e("topPen").a("lineWidth", Double.toString(top)).up()
                .e("leftPen").a("lineWidth", Double.toString(left)).up()
                .e("bottomPen").a("lineWidth", Double.toString(bottom)).up()
                .e("rightPen").a("lineWidth", Double.toString(right)).up()
                .up();
    }

    /** The band of the detail section, or of the column header section (made when missing). */
    private XMLBuilder band(boolean columnHeader) throws JRException {
        try {
            return document.xpathFind("/jr:jasperReport/jr:" + (columnHeader ? "columnHeader" : "detail") + "/jr:band",
                    new JRNamespaceContext());
        } catch (XPathExpressionException e) {
            if (!columnHeader) {
                throw new JRException(e);
            }
            return rootChild("columnHeader").e("band").a("height", "0");
        }
    }

    /** Grows the column header band to hold the box; the detail band gets the rest of the page. */
    private void fitColumnHeader(XMLBuilder columnHeaderBand, Rectangle2D box) throws JRException {
        Element header = columnHeaderBand.getElement();
        int height = Math.max(Integer.parseInt(header.getAttribute("height")), (int) Math.ceil(box.getMaxY()));
        header.setAttribute("height", Integer.toString(height));
        band(false).getElement().setAttribute("height", Integer.toString(Math.max(0, pageHeight - height)));
    }

    /** A new child of the root, placed before the children that JRXML wants after it. */
    private XMLBuilder rootChild(String name) {
        for (String follower : ROOT_ORDER.subList(ROOT_ORDER.indexOf(name) + 1, ROOT_ORDER.size())) {
            try {
                return document.xpathFind("/jr:jasperReport/jr:" + follower, new JRNamespaceContext()).elementBefore(name);
            } catch (XPathExpressionException e) {
                // not there: try the next one
            }
        }
        return document.e(name);
    }
}
