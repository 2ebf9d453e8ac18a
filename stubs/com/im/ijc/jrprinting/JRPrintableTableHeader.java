/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting;

import java.awt.Font;
import java.awt.geom.Rectangle2D;

import net.sf.jasperreports.engine.JRException;

/** A renderer that prints something of its own in its column's header (found in its lookup). */
public interface JRPrintableTableHeader {

    void createHeaderTemplate(JRXMLTemplateBuilder builder, Font font, Rectangle2D headerBox, boolean inColumnSection)
            throws JRException;
}
