/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting;

import java.awt.geom.Rectangle2D;

import net.sf.jasperreports.engine.JRException;

/** Something that can write itself into a JasperReports template. */
public interface JRPrintable {

    /**
     * Writes the template for the given box; the line widths are those of the surrounding frame.
     */
    void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, double lineWidthTop, double lineWidthLeft,
            double lineWidthBottom, double lineWidthRight) throws JRException;

    /**
     * Writes the template for the given box.
     * @param isCell true when printed as a cell of a larger layout
     */
    void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell) throws JRException;
}
