/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting;

import com.jamesmurty.utils.XMLBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.jasperreports.engine.JRException;

/**
 * Builds a JasperReports (6.x schema) template: a report of one page whose detail band holds the
 * printed elements. Printables append their elements under {@code /jr:jasperReport/jr:detail/jr:band}.
 */
public class JRXMLTemplateBuilder {

    public static final String JR_NAMESPACE = "http://jasperreports.sourceforge.net/jasperreports";

    private final XMLBuilder document;
    private final JRPrintContext printContext = new JRPrintContext();

    public JRXMLTemplateBuilder(String reportName, int pageWidth, int pageHeight) throws JRException {
        try {
            document = XMLBuilder.create("jasperReport", JR_NAMESPACE)
                    .a("name", reportName)
                    .a("pageWidth", Integer.toString(pageWidth))
                    .a("pageHeight", Integer.toString(pageHeight))
                    .a("columnWidth", Integer.toString(pageWidth))
                    .a("leftMargin", "0").a("rightMargin", "0").a("topMargin", "0").a("bottomMargin", "0")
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
}
