/*
 * A label widget that shows the same text, icon, font, colours, alignment and border on three
 * JLabels, one each for browse, design and query mode. initialize applies the WBLabelSettings and
 * then mirrors later settings changes through a listener. setText turns a WikiLink into a
 * clickable HTML anchor in browse mode and multi-line plain text into HTML. The raw text is kept
 * in a client property for printing. getTemplate writes the border, an optional image and a static
 * text element into a JasperReports template. updateSize can fit the widget to the label or scale
 * the font to the widget bounds.
 */
package com.im.ijc.widgets.label;

import com.google.common.base.Splitter;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.jrprinting.JRNamespaceContext;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLConstants;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.widgets.abstractwidget.StaticWidget;
import com.im.ijc.widgets.common.UrlUtils;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.xml.xpath.XPathExpressionException;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.openide.util.ContextAwareAction;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

public final class WBLabel extends StaticWidget<WBLabelSettings> implements IJCWidget.Queryable, JRPrintable, IJCWidget.ActionsProvider {

    private static final Logger LOG = Logger.getLogger(WBLabel.class.getName());

    /**
     * Client property on browseLabel holding the text to print instead of the displayed one.
     * setText clears it on every call and sets it for links and for converted multi-line text.
     */
    private static final String PROPERTY_ORIGINAL_TEXT = "originalLabelText";

    private final JLabel browseLabel;
    private final JLabel designLabel;
    private final JLabel queryLabel;
    /**
     * The link target of the current text, or null when there is none. The browse-mode click
     * handler reads it.
     */
    private String url = null;

    WBLabel(DesignerHandleDescriptor descriptor) {
        super(descriptor);

        browseLabel = createLabel();
        designLabel = createLabel();
        queryLabel = createLabel();
        // Only the browse-mode label opens links, and only on a left click; the event is consumed
        // so it is not handled again.
        browseLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (url != null && e.getButton() == MouseEvent.BUTTON1) { // left only
                    UrlUtils.openUrl(url);
                    e.consume();
                }
            }
        });

        getLookup().add(CustomizeLabelAction.class);
    }

    /**
     * The bundle default text and centred alignment hold only until initialize applies the
     * settings.
     */
    private static JLabel createLabel() {
        JLabel label = new JLabel();
        label.setText(NbBundle.getMessage(WBLabel.class, "LBL_DefaultLabel"));
        label.setHorizontalAlignment(JLabel.CENTER);
        label.setVerticalAlignment(JLabel.CENTER);
        return label;
    }

    /**
     * Must run once the settings are available. It applies every setting to all three labels and
     * registers the listener that keeps them in step afterwards.
     */
    void initialize() {

        final WBLabelSettings settings = getWidgetSettings();

        setText(settings.getText());
        setFont(settings.getFont());
        setForeground(settings.getTextColor());
        setBackground(settings.getBackColor());
        setHorizontalAlignment(settings.getHorizontalAlignment());
        setVerticalAlignment(settings.getVerticalAlignment());

        WBLabelSettings.ImageWrapper imageData = settings.getImage();
        // No icon is set when the wrapper holds no image, so the labels keep showing text only.
        if (imageData.getImage() != null) {
            setIcon(new ImageIcon(imageData.getImage()));
        }

        settings.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Dispatches on the exact property names fired by the settings, spelled as here.
                // Names not listed are ignored.
                if ("text".equals(evt.getPropertyName())) {
                    String text = (String)evt.getNewValue();
                    setText(text);
                } else if ("font".equals(evt.getPropertyName())) {
                    Font font = (Font)evt.getNewValue();
                    setFont(font);
                } else if ("textColor".equals(evt.getPropertyName())) {
                    Color color = (Color)evt.getNewValue();
                    setForeground(color);
                } else if ("backColor".equals(evt.getPropertyName())) {
                    Color color = (Color)evt.getNewValue();
                    setBackground(color);
                } else if ("horizontalAligment".equals(evt.getPropertyName())) {
                    int alignment = (Integer)evt.getNewValue();
                    setHorizontalAlignment(alignment);
                } else if ("vertAligment".equals(evt.getPropertyName())) {
                    int alignment = (Integer)evt.getNewValue();
                    setVerticalAlignment(alignment);
                } else if ("border".equals(evt.getPropertyName())) {
                    updateBorder();
                } else if ("image".equals(evt.getPropertyName())) {
                    WBLabelSettings.ImageWrapper imageData = getWidgetSettings().getImage();
                    setIcon(imageData.getImage() != null ? new ImageIcon(imageData.getImage()) : null);
                    setText(getWidgetSettings().getText()); // recreate markup for link if exists
                }
            }
        });

        updateBorder();
    }

    /**
     * Decides the displayed text and the print text together, then sets the same string on all
     * three labels. Example: a link whose text is "Docs" shows "<html><a href=''>Docs</a></html>".
     * A link with no text shows its URL inside the anchor instead, unless an image is set, in
     * which case only the icon shows.
     */
    private void setText(String text) {
        String displayableText = text;

        // Reset first, so a print text kept from an earlier link or multi-line value cannot
        // outlive it.
        browseLabel.putClientProperty(PROPERTY_ORIGINAL_TEXT, null);

        WikiLink link = new WikiLink(text);
        this.url = link.getUrl();
        if (url != null) {
            browseLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            if (getWidgetSettings().getImage().getImage() != null && link.getText() == null) {
                displayableText = "";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("<html><a href=''>");
                if (link.getText() != null) {
                    sb.append(link.getText());
                } else {
                    sb.append(link.getUrl());
                }
                sb.append("</a></html>");
                displayableText = sb.toString();
                // For links, the anchor markup itself is what gets printed.
                browseLabel.putClientProperty(PROPERTY_ORIGINAL_TEXT, displayableText);
            }
        } else {
            this.url = null;
            browseLabel.setCursor(Cursor.getDefaultCursor());
        }

        // Applies only without a link and when the text is not already HTML. For example, "a<b\nc"
        // becomes "<html>a&lt;b<br>c<br></html>"; every line, the last included, gets a <br>. The
        // raw text is kept for printing.
        if (!text.startsWith("<html>") && text.contains("\n") && this.url == null) {
            StringBuilder sb = new StringBuilder("<html>");
            for (String line : Splitter.on('\n').split(text)) {
                sb.append(StringEscapeUtils.escapeHtml4(line)).append("<br>");
            }
            displayableText = sb.append("</html>").toString();
            browseLabel.putClientProperty(PROPERTY_ORIGINAL_TEXT, text);
        }

        browseLabel.setText(displayableText);
        queryLabel.setText(displayableText);
        designLabel.setText(displayableText);
        // Announces the new state under "customization", with the settings object as the new
        // value.
        firePropertyChange("customization", null, getWidgetSettings());
    }

    /**
     * FIT copies browseLabel's preferred size to the form data; FONT rescales the font to the
     * current bounds; any other value does nothing.
     */
    protected void updateSize(CustomizeLabelPanel.SizeAdjust sizeAdjust) {
        switch (sizeAdjust) {
            case FIT:
                getFormData().setPreferredSize(browseLabel.getPreferredSize());
                break;
            case FONT:
                adjustFontSize();
                break;
            default:
                // ignore
        }
    }

    /**
     * Measures the displayed text with the current font and scales the font size by the smaller of
     * the width and height ratios, so the text fits both ways. Example: size 12, bounds 200x40,
     * text 100x30 gives 24 across and 16 down, so the new size is 16. The result is stored in the
     * settings, not set on the labels.
     */
    private void adjustFontSize() {
        Rectangle widgetBounds = getFormData().getBounds();
        // Without bounds there is nothing to fit to.
        if (widgetBounds == null) {
            return;
        }
        // font measure
        Font font = browseLabel.getFont();
        FontMetrics fm = browseLabel.getFontMetrics(font);

        String text = browseLabel.getText();

        double width = 0d;
        double height = 0d;

        // HTML text is split at each <br>, and tags are stripped from every piece. The widest
        // piece sets the width and the heights add up. A "." is appended to each measured string,
        // which adds a little width.
        if (text.startsWith("<html>")) {
            // for multiline text
            String[] parts = text.split("<br>");
            for (String string : parts) {
                Rectangle2D rect = fm.getStringBounds(string.replaceAll("<[^>]*>", "") + ".", browseLabel.getGraphics());
                width = Math.max(width, rect.getWidth());
                height += rect.getHeight();
            }
        } else {
            // for plain text
            Rectangle2D rect = fm.getStringBounds(text + ".", browseLabel.getGraphics());
            width = rect.getWidth();
            height = rect.getHeight();
        }

        float newFontSizeX = font.getSize2D() * (float)(widgetBounds.width / width);
        float newFontSizeY = font.getSize2D() * (float)(widgetBounds.height / height);
        Font newFont = font.deriveFont(Math.min(newFontSizeX, newFontSizeY));
        getWidgetSettings().setFont(newFont);
    }

    private void setFont(Font font) {
        browseLabel.setFont(font);
        queryLabel.setFont(font);
        designLabel.setFont(font);
    }

    private void setForeground(Color color) {
        browseLabel.setForeground(color);
        queryLabel.setForeground(color);
        designLabel.setForeground(color);
    }

    private void setBackground(Color color) {
        // A null colour makes the labels non-opaque, so the background behind them shows through.
        browseLabel.setOpaque(color != null);
        queryLabel.setOpaque(color != null);
        designLabel.setOpaque(color != null);
        browseLabel.setBackground(color);
        queryLabel.setBackground(color);
        designLabel.setBackground(color);
    }

    private void setHorizontalAlignment(int alignment) {
        browseLabel.setHorizontalAlignment(alignment);
        designLabel.setHorizontalAlignment(alignment);
        queryLabel.setHorizontalAlignment(alignment);
    }

    private void setVerticalAlignment(int alignment) {
        browseLabel.setVerticalAlignment(alignment);
        designLabel.setVerticalAlignment(alignment);
        queryLabel.setVerticalAlignment(alignment);

    }

    private void setIcon(ImageIcon imageIcon) {
        browseLabel.setIcon(imageIcon);
        designLabel.setIcon(imageIcon);
        queryLabel.setIcon(imageIcon);
    }

    /**
     * The same border is applied to all three labels through the inherited borderSupport.
     */
    private void updateBorder() {
        borderSupport.updateBorder(browseLabel, null);
        borderSupport.updateBorder(designLabel, null);
        borderSupport.updateBorder(queryLabel, null);
    }

    @Override
    public boolean isMultipleRow() {
        return false;
    }

    @Override
    public JComponent getBrowseModeComponent() {
        return browseLabel;
    }

    @Override
    public JComponent getBuildModeRenderer() {
        return designLabel;
    }

    @Override
    public boolean isSelectionViewable() {
        return true;
    }

    @Override
    public JComponent getQueryModeComponent() {
        return queryLabel;
    }

    @Override
    public JComponent getEditQueryComponent() {
        return null;
    }

    @Override
    public boolean isFocusable() {
        return false;
    }

    /**
     * Ignores the line widths and prints as a cell.
     */
    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition,
            double lineWidthTop, double lineWidthLeft, double lineWidthBottom, double lineWidthRight)
            throws JRException {
        getTemplate(builder, printPosition, true);
    }

    /**
     * Prints the border and gets the inner rectangle, then the icon at its top-left, then the text
     * in the space to the right of the icon.
     */
    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell) throws JRException {
        // border
        Rectangle2D innerRectangle = borderSupport.print(builder, printPosition, "");

        // label image
        if (browseLabel.getIcon() != null) {
            double width, height;
            // An icon smaller than the inner area on both sides prints at its own size; otherwise
            // it fills the whole inner area. Example: inner 100x50 with icon 40x30 gives 40x30;
            // icon 120x30 gives 100x50.
            if (browseLabel.getIcon().getIconWidth() < innerRectangle.getWidth() &&
                    browseLabel.getIcon().getIconHeight() < innerRectangle.getHeight()) {
                width = browseLabel.getIcon().getIconWidth();
                height = browseLabel.getIcon().getIconHeight();
            } else {
                width = innerRectangle.getWidth();
                height = innerRectangle.getHeight();
            }
            createImagePrintTemplate(builder, new Rectangle2D.Double(innerRectangle.getX(), innerRectangle.getY(), width, height));
            // Text starts after the icon plus the label's icon-text gap. Example: x 10, width 100,
            // icon 40, gap 4 gives text at x 54 with width 56, clamped at 0.
            int textStartOffset = (int)width + browseLabel.getIconTextGap();
            innerRectangle = new Rectangle2D.Double(innerRectangle.getX() + textStartOffset, innerRectangle.getY(),
                    Math.max(0, innerRectangle.getWidth() - textStartOffset), innerRectangle.getHeight());
        }

        // When the text area would pass the print position's right or bottom edge, the text is
        // skipped; any image already added stays.
        if ((innerRectangle.getX() + innerRectangle.getWidth() > printPosition.getX() + printPosition.getWidth()) ||
                (innerRectangle.getY() + innerRectangle.getHeight() > printPosition.getY() + printPosition.getHeight())) {
            LOG.log(Level.FINE, "Cannot print label's text. It does not fit into label's template");
            return;
        }

        try {
            WBLabelSettings settings = getWidgetSettings();

            // Prefers the kept original text, so multi-line text prints from its raw form rather
            // than from the converted display HTML.
            String printText = browseLabel.getClientProperty(PROPERTY_ORIGINAL_TEXT) != null ?
                    browseLabel.getClientProperty(PROPERTY_ORIGINAL_TEXT).toString() :
                    browseLabel.getText();

            // Appends a staticText element to the detail band, using the settings' colours,
            // alignments and font with HTML markup. Each up() returns to the parent before the
            // next sibling is added.
            XMLBuilder b = builder.getXMLBuilder().xpathFind("/jr:jasperReport/jr:detail/jr:band", new JRNamespaceContext()).e("staticText");
            b = builder.addReportElement(b, innerRectangle, settings.getTextColor(), settings.getBackColor()).up();

            b = b.e("textElement").a("textAlignment", JRXMLConstants.getJRXMLHorizontalAlignmentFromSwingConstant(settings.getHorizontalAlignment()))
                    .a("verticalAlignment", JRXMLConstants.getJRXMLVerticalAlignmentFromSwingConstant(settings.getVerticalAlignment()))
                    .a("markup", "html");
            b = builder.addFont(b, settings.getFont());
            b = b.up().e("text").cdata(printText).up().up();
        } catch (XPathExpressionException ex) {
            throw new JRException(ex);
        }
    }

    /**
     * Shared by all labels and starting at -1, so the first id is "image0" and each later image
     * gets the next number.
     */
    private static final AtomicInteger IMAGE_PRINT_COUNTER = new AtomicInteger(-1);

    /**
     * Registers the image in the print context under a fresh id and adds an image element whose
     * expression fetches it by that id when the report is filled.
     */
    private void createImagePrintTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition) {
        final String imageId = "image" + IMAGE_PRINT_COUNTER.incrementAndGet();
        builder.getPrintContextBuilder().addContextComponents(imageId, getWidgetSettings().getImage().getImage());
        final String imageExpr = "((java.awt.Image) $P{JRPRINTCONTEXT}.getComponent(\"" + imageId + "\"))";
        try {
            XMLBuilder b = builder.getXMLBuilder().xpathFind("/jr:jasperReport/jr:detail/jr:band", new JRNamespaceContext()).e("image");
            b = builder.addReportElement(b, printPosition).up();
            b = b.e("graphicElement").a("stretchType", "NoStretch").up().e("imageExpression").a("class", "java.awt.Image").cdata(imageExpr).up().up();
        } catch (XPathExpressionException ex) {
            // An XPath failure only logs; the image is already registered in the print context but
            // no element refers to it.
            LOG.log(Level.INFO, null, ex);
        }
    }

    /**
     * Nothing to do, since each mode already has its own label returned by the mode getters.
     */
    @Override
    protected void modeChanged(ViewMode oldMode, ViewMode newMode) {

    }

    /**
     * Exposes the customize action as the label's only action.
     */
    @Override
    public Set<? extends ContextAwareAction> getActions() {
        return Collections.singleton(SystemAction.get(CustomizeLabelAction.class));
    }
}
