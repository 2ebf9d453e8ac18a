package com.im.ijc.widgets.abstractwidget;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SortDirective;
import com.im.ijc.jrprinting.JRNamespaceContext;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.xml.xpath.XPathExpressionException;

import net.sf.jasperreports.engine.JRException;

import org.openide.util.ImageUtilities;

/** Creates, applies and prints the border of a widget.
 * @see com.chemaxon.ijc.form.api.Border
 */
public final class BorderSupport {
	// Default title color of a TitledIconBorder
	private static final Color DEFAULT_BORDER_COLOR = new TitledIconBorder().getTitleColor(); 
	// Color of a line border when not edited
	private static final Color DEFAULT_LINE_COLOR = Color.BLACK;

        /**
         * Index 0 is the ascending arrow and index 1 the descending one; annotateIcon picks by
         * this order. Both icons are loaded once, when the class is initialized.
         */
        private static final Icon[] ARROWS = new Icon[] {
         new ImageIcon(ImageUtilities.loadImage("com/im/ijc/widgets/table/resources/arrowtop.gif", true /* localize */)), /* ascending */
         new ImageIcon(ImageUtilities.loadImage("com/im/ijc/widgets/table/resources/arrowbottom.gif", true /* localize */)) /* descending */
        };

        
	/**
	 * The border state is read from this provider on every create or print call, so each border
	 * reflects the widget's current border, sort, edit state and bound fields.
	 */
	public interface BorderInfoProvider {
		public WidgetBorder getBorder();
		public SortDirective getSort();
                public boolean isEdited();
                public List<? extends DFField> getBoundFields();
                public boolean isInternalBorderSpacingOn();
	}

	private final BorderInfoProvider infoProvider;

	public BorderSupport(BorderInfoProvider infoProvider) {
		this.infoProvider = Preconditions.checkNotNull(infoProvider, "infoProvider");
	}

	/**
	 * Builds a new Swing border each call. A null title is allowed because annotateTitle turns it
	 * into an empty string.
	 */
	private Border createBorder(String title) {

		WidgetBorder border = infoProvider.getBorder();
		
		switch (border.getBorderType()) {

		case EMPTY: {
			return BorderFactory.createEmptyBorder();
		}

		// The title gets one " (n)" per bound field found in the sort, where n is the 1-based
		// position in the sort list. The icon comes from the first match.
		case TITLE_WITH_SORT: {

        SortDirective sort = infoProvider.getSort();

        TitledIconBorder sortIconB = new TitledIconBorder();
        // (nullsafe) exceptional case, if title is null title+string.. would render a "null" string...
        sortIconB.setTitle(annotateTitle(title, infoProvider.getBoundFields(), sort));
        // some special coloring for edit modes if requested
        sortIconB.setTitleColor(infoProvider.isEdited() ? Color.RED : DEFAULT_BORDER_COLOR);
        sortIconB.setTitleFont(border.getFont());
        sortIconB.setIcon(annotateIcon(infoProvider.getBoundFields(), sort));
        // set spacing setting origin from widget settings form model
        sortIconB.setInternalBorderSpacingOn(infoProvider.isInternalBorderSpacingOn());
        return sortIconB;
    }

		case LINE: {
			// The matte border takes its arguments as top, left, bottom, right. Edited widgets are
			// drawn in red instead of black.
			return BorderFactory.createMatteBorder(border.getLineSizeTop(), 
					border.getLineSizeLeft(), 
					border.getLineSizeBottom(),
					border.getLineSizeRight(),
					infoProvider.isEdited() ? Color.RED : DEFAULT_LINE_COLOR);
		}

		default:
			// Any border type without a case here fails instead of silently getting no border.
			throw new IllegalArgumentException("Unknown border type: " + border.getBorderType());
		}
	}
	
	/**
	 * The new border changes the insets and so the component's layout size, hence the revalidate
	 * before the repaint.
	 */
	public void updateBorder(JComponent component, String title) {
		Border b = createBorder(title);
		component.setBorder(b);
		component.revalidate();
		component.repaint();
	}

    /**
     * Prints the border with a static title text.
     * See {@link #print(com.im.ijc.jrprinting.JRXMLTemplateBuilder, java.awt.geom.Rectangle2D, java.lang.String, boolean, java.lang.String)}
     * @throws JRException 
     */
	public Rectangle2D print(JRXMLTemplateBuilder builder, Rectangle2D printPos, String title) throws JRException {
        // A static title needs no width guess, so no suggested title is passed.
        return print(builder, printPos, title, true, null);
    }

	/** Prints the specified border to the
	 * {@link com.im.ijc.jrprinting.JRXMLTemplateBuilder}, and returns the
	 * inner position.<br>
	 * Since the ordering of JR print elements is from the start to the end (unlike the z-order):
	 * It is OK to return with an *inner* position, as this means that elements which are
	 * printed before this will be appeared "below" this border, i.e. most probably we
	 * would never cover our designed content with the group border stuff.
	 * @param builder the template builder to print into
	 * @param printPos the outer position of the border
	 * @param title the title of the border
         * @param useStaticText if true, the title is printed as static text, otherwise as a text field
         * @param suggestedTitle If set, used to calculate title width.
	 * @return the inner position
	 * @throws JRException 
	 */
	public Rectangle2D print(JRXMLTemplateBuilder builder, Rectangle2D printPos, String title, boolean useStaticText, String suggestedTitle) throws JRException {
        // Only XPath failures are caught, and they are rethrown as JRException so callers handle a
        // single exception type.
        try {
            // All elements are appended under the detail band found by this path; the namespace
            // context resolves the jr prefix.
            XMLBuilder b = builder.getXMLBuilder().xpathFind("/jr:jasperReport/jr:detail/jr:band", new JRNamespaceContext());

            // Just a dummy JPanel used to get FontMetric... Component not used at all, any would do...
            JComponent c = new JPanel();

            // Duplicates the border creation of createBorder()
            int edgeSpace = TitledIconBorder.getEdgeSpacingConstant();

            // These cases mirror createBorder, so the printed border reserves the same insets as
            // the on-screen one.
            com.chemaxon.ijc.form.api.Border.BorderType borderType = infoProvider.getBorder().getBorderType();
            switch (borderType) {

                case EMPTY: { // nothing to do, border not represented in print...
                    // No border, no inset: the content gets the whole outer area.
                    return printPos;
                }

                case TITLE_WITH_SORT: { // set widget title field, default font; underlying group frame box
                    SortDirective sort = infoProvider.getSort();
                    String fullTitle = annotateTitle(title, infoProvider.getBoundFields(), sort);

                    // For easy size calculation.. create TitledIconBorder
                    TitledIconBorder sortIconB = new TitledIconBorder();
                    sortIconB.setTitle(fullTitle);
                    sortIconB.setTitleColor(infoProvider.isEdited() ? Color.RED : DEFAULT_BORDER_COLOR);
                    Font titleFont = infoProvider.getBorder().getFont();
                    sortIconB.setTitleFont(titleFont);
                    sortIconB.setIcon(annotateIcon(infoProvider.getBoundFields(), sort));
                    
                    // Tested on the raw title, not fullTitle. A null or empty title therefore
                    // prints no title element and leaves the frame unshifted, even when sort
                    // annotations exist.
                    boolean emptyTitle = Strings.isNullOrEmpty(title);
                    
                    // frame border
                    /* <rectangle radius="1">
                        <reportElement x="0" y="10" width="579" height="181"/>
                        <graphicElement stretchType="NoStretch">
                            <pen lineWidth="1" lineColor="#CCCCCC"/>
                        </graphicElement>
                       </rectangle> */
                    b = b.e("rectangle").a("radius", "1");
                    // With a title, the frame top moves down by half the font size and the frame
                    // shrinks by the same amount. With a 12 pt font that is 6; integer division
                    // makes 13 give 6 too.
                    b = builder.addReportElement(b, new Rectangle2D.Double(
                            printPos.getX() + edgeSpace,
                            printPos.getY() + edgeSpace + (emptyTitle ? 0 : titleFont.getSize() / 2), // half the font size keeps the frame below the title text
                            printPos.getWidth() - edgeSpace * 2,
                            printPos.getHeight() - edgeSpace * 2 - (emptyTitle ? 0 : titleFont.getSize() / 2))).up(); // printPos itself is the _frame_ size, not the inner, so...
                    
                    // style of border
                    b = b.e("graphicElement").a("stretchType", "NoStretch")
                            .e("pen").a("lineWidth", "1").a("lineColor", "#CCCCCC")
                            .up().up().up(); // graphicElement, reportElement, rectangle

                    // The title comes after the frame, and later JR elements paint on top, so its
                    // box covers the frame line behind the text.
                    if (!emptyTitle) {
                        // header fill text
                        /* <textField isStretchWithOverflow="false" isBlankWhenNull="false" evaluationTime="Now">
                            <reportElement x="8" y="8" width="153" height="16"/>
                            <box leftPadding="2" rightPadding="2"/>
                            <textElement><font size="12" isBold="true"/></textElement>
                            <textFieldExpression   class="java.lang.String"><![CDATA["Taste: vanille";"apelso"]]></textFieldExpression>
                           </textField> */
                        // FontMetrics are used for the width and the height
                        FontMetrics fm = c.getFontMetrics(titleFont);
                        double titleWidth;
                        if (useStaticText) {
                            b = b.e("staticText");                            
                            // Static text is measured from the plain title, which is also the text
                            // printed; sort annotations are not included.
                            titleWidth = fm.stringWidth(title);
                        } else {
                            b = b.e("textField").a("isStretchWithOverflow", "false").a("isBlankWhenNull", "false").a("evaluationTime", "Now");                            
                            if (suggestedTitle == null) {
                                // Without a suggested title use a static value
                                titleWidth = 200.0;
                            } else {
                                // The suffix is measured together with the suggested title so the
                                // box leaves room for text of that shape filled in at report time.
                                String suggestedTitleSuffix = " [9 of 99]";
                                titleWidth = fm.stringWidth(suggestedTitle + suggestedTitleSuffix);
                            }
                        }
                        // Box example: titleWidth 100 and a 300 wide printPos give min(108, 300 -
                        // 2*edgeSpace - 2), rounded up. The width is never wider than the frame
                        // minus 2.
                        b = builder.addReportElement(b, new Rectangle2D.Double(
                                printPos.getX() + edgeSpace + 4.0, // 4.0 to get disconnected box around the title text
                                printPos.getY() + edgeSpace, // inside the border
                                Math.ceil(Math.min(titleWidth + 8.0, printPos.getWidth() - 2 * edgeSpace - 2.0)), // min(needed, avail)
                                fm.getHeight())).up()
                                .e("textElement");
                        // The font has to be written inside textElement, before stepping out of
                        // it.
                        b = builder.addFont(b, titleFont); // <textElement><font fontName="SansSerif" size="12"/></textElement>
                        b = b.up(); // get out from <textElement>
                        if (useStaticText) {
                            // Two ups close text and then staticText.
                            b = b.e("text").text(title).up().up();
                        } else {
                            // The title goes into the CDATA verbatim as the expression, so it must
                            // already be a valid JR String expression, such as a quoted literal.
                            b = b.e("textFieldExpression").a("class", String.class.getName()).cdata(title).up().up();                            
                        }
                    } // ~ if (!emptyTitle)

                    // Finally, calculate the inner area.
                    Insets insets = sortIconB.getBorderInsets(c);
                    // The inner area uses the insets of an equivalent TitledIconBorder, so printed
                    // content keeps the same gap as on screen.
                    return new Rectangle2D.Double(
                            printPos.getX() + insets.left,
                            printPos.getY() + insets.top,
                            printPos.getWidth() - insets.left - insets.right,
                            printPos.getHeight() - insets.bottom - insets.top);                
                }

                case LINE: {
                    // Add a <rectangle>print as frame</rectangle> element
                    b = b.e("rectangle");
                    // The line frame uses the full outer position, unlike the titled frame, which
                    // is inset by edgeSpace.
                    b = builder.addReportElement(b, new Rectangle2D.Double(
                            printPos.getX(),
                            printPos.getY(),
                            printPos.getWidth(),
                            printPos.getHeight())).up(); // reportElement, rectangle

                    // since now no <graphicElement><pen lineWidth="1"/></graphicElement> is added
                    Border lineBorder = BorderFactory.createMatteBorder(infoProvider.getBorder().getLineSizeTop(), 
                            infoProvider.getBorder().getLineSizeLeft(), 
                            infoProvider.getBorder().getLineSizeBottom(),
                            infoProvider.getBorder().getLineSizeRight(),
                            infoProvider.isEdited() ? Color.RED : DEFAULT_LINE_COLOR);

                    // Matte border insets equal the four line sizes. For example, top 2 and left 1
                    // move the inner origin by (1, 2).
                    Insets insets = lineBorder.getBorderInsets(c);
                    return new Rectangle2D.Double(
                            printPos.getX() + insets.left,
                            printPos.getY() + insets.top,
                            printPos.getWidth() - insets.left - insets.right,
                            printPos.getHeight() - insets.bottom - insets.top);
                }

                default:
                    // Reached only for border types without a case above.
                    throw new IllegalArgumentException("Unknown border type: " + borderType);
            }
        } catch (XPathExpressionException ex) { throw new JRException(ex); }
    }
		
	/**
	 * Unified (shall we call it sort-specific?) convention to render sort, thus;
	 * It will {@code annotate} the title with sort ordinal, and provide
	 * an {@code Icon} (arrowbottom.gif / arrowtop.gif) to be placed next to
	 * the title.
	 */
	private String annotateTitle(String title, List<? extends DFField> fields, SortDirective sort) {
            // A null title becomes an empty string so the text never reads "null".
            StringBuilder titleBuf = new StringBuilder(title != null ? title : "");
            
            // With null fields the title is returned unchanged and the sort is not read.
            if (fields != null) {
                List<SortDirective.Item> sorts = sort.getSorts();
                for (com.im.df.api.ddl.DFField field : fields) {
                    for (int i = 0; i < sorts.size(); i++) {
                        SortDirective.Item item = sorts.get(i);
                        // Example: fields [A] and sorts [B, A] turn "T" into "T (2)". Each
                        // matching field adds its own ordinal.
                        if (field.equals(item.getField())) {
                            titleBuf.append(" (").append(i + 1).append(")");
                        }
                    }
                }
            }
            return titleBuf.toString();
	}

	/** Unified (shall we call it sort-specific?) convention to render any sort icon.
	 */
	private Icon annotateIcon(List<? extends DFField> fields, SortDirective sort) {
                // Returns the arrow for the first bound field, in field order, found in the sort.
                // Returns null when there is none, so the border shows no icon.
                if(fields != null) {
                    List<SortDirective.Item> sorts = sort.getSorts();
                    for (com.im.df.api.ddl.DFField field : fields) {
                        for(int i = 0; i < sorts.size(); ++i)
                        {
                            SortDirective.Item item = sorts.get(i);
                            if (field.equals(item.getField())) {
                                return item.isAscending() ? ARROWS[0] : ARROWS[1];
                            }
                        }
                    }
                }
		
		return null;
	}
}
