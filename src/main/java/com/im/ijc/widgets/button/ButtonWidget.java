/*
 * Form widget that shows a button as two Swing copies, one for browse mode and one for the
 * designer, and runs its Groovy script through a GroovyButtonAdapter. The adapter asks a supplier
 * for a fresh ParsedButtonScript built from the current settings whenever it refreshes.
 * initialize() must run after construction: it copies text and font to both buttons, listens for
 * settings changes and hands the script context to the settings. suspend, resume and release are
 * forwarded to the adapter, and getTemplate renders the button as bordered, centred static text in
 * a JasperReports template.
 */
package com.im.ijc.widgets.button;

import com.google.common.base.Supplier;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.jrprinting.JRNamespaceContext;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.widgets.abstractwidget.StaticWidget;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.xml.xpath.XPathExpressionException;

import net.sf.jasperreports.engine.JRException;

import org.openide.util.NbBundle;
import org.openide.util.Utilities;

public class ButtonWidget extends StaticWidget<ButtonSettings> implements JRPrintable {

    /**
     * Two instances are needed because a Swing component can have only one parent; only
     * browseButton is passed to the adapter and so runs the script.
     */
    private JButton browseButton = createButton();
    private JButton designButton = createButton();
    private GroovyButtonAdapter buttonAdapter;
    private ScriptContext scriptContext;

    public ButtonWidget(DesignerHandleDescriptor descr) {
        super(descr);
        // One context per widget, shared by the runtime script and, after initialize, by the
        // settings' validator.
        scriptContext = ScriptContext.defaultFor(getView());

        // The supplier re-reads script content and caption on each call, so refreshScript always
        // builds from the current settings.
        buttonAdapter = new GroovyButtonAdapter(new Supplier<ButtonScriptHandler>() {
            @Override
            public ButtonScriptHandler get() {
                return new ParsedButtonScript(getWidgetSettings().getScriptContent(),
                        getView().getName() + " / " + getWidgetSettings().getText(),
                        scriptContext);
            }
        }, browseButton, this);
        // Registered so other code can find the adapter through the widget lookup; release removes
        // it again.
        getLookup().putUnique(buttonAdapter);
    }

    private static JButton createButton() {
        JButton button = new JButton();
        button.setText(NbBundle.getMessage(ButtonWidget.class, "LBL_DefaultButtonText"));
        // Client-property hints read by look-and-feels that support them, such as the macOS Aqua
        // look; others ignore them.
        button.putClientProperty("JComponent.sizeVariant", "regular");
        button.putClientProperty("JButton.buttonType", "roundRect");
        return button;
    }

    /**
     * Adds needed listeners to widgetSettings to synchronize GUI representations.
     */
    void initialize() {
        final ButtonSettings settings = getWidgetSettings();
        setText(settings.getText());
        setFont(settings.getFont());

        settings.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (ButtonSettings.PROP_TEXT.equals(evt.getPropertyName())) {
                    String text = (String) evt.getNewValue();
                    setText(text);
                } else if (ButtonSettings.PROP_SCRIPT.equals(evt.getPropertyName())) {
                    // The adapter asks the supplier again and reinitializes only if the new
                    // handler differs from the current one.
                    buttonAdapter.refreshScript();
                } else if (ButtonSettings.PROP_FONT.equals(evt.getPropertyName())) {
                    Font font = (Font) evt.getNewValue();
                    setFont(font);
                } else if ("border".equals(evt.getPropertyName())) {
                    updateBorder();
                }
            }
        });

        settings.setScriptContext(scriptContext);
        // On macOS the border is not applied at start-up, keeping the look-and-feel styling; later
        // border changes still arrive through the listener.
        if (!Utilities.isMac()) {
            updateBorder();
        }
    }

    private void setText(String text) {
        browseButton.setText(text);
        designButton.setText(text);
    }

    private void setFont(Font font) {
        browseButton.setFont(font);
        designButton.setFont(font);
    }

    private void updateBorder() {
        borderSupport.updateBorder(browseButton, null);
        borderSupport.updateBorder(designButton, null);
    }

    @Override
    public boolean isMultipleRow() {
        return false;
    }

    @Override
    protected void modeChanged(ViewMode oldMode, ViewMode newMode) {
        // nothing to do when the mode changes
    }

    @Override
    public JComponent getBrowseModeComponent() {
        return browseButton;
    }

    @Override
    public JComponent getBuildModeRenderer() {
        return designButton;
    }

    public boolean isFocusable() {
        return false;
    }

    @Override
    public void release() {
        // The adapter is removed and cleaned up while its references still exist; cleanUp(true)
        // clears its own fields only after the DESTROY closure runs, which may happen later.
        getLookup().remove(buttonAdapter);
        buttonAdapter.cleanUp(true);
        buttonAdapter = null;
        browseButton = null;
        designButton = null;
        scriptContext = null;
        super.release();
    }

    @Override
    public void resume() {
        buttonAdapter.resume();
    }

    @Override
    public void suspend() {
        buttonAdapter.suspend();
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D position, double top, double left, double bottom, double right) throws JRException {
        // The edge offsets are ignored and vertical stretching is always allowed.
        getTemplate(builder, position, true);
    }

    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D position, boolean verticalStretchAllowed) throws JRException {
        try {
            // Appends a staticText element to the detail band; each up() returns to the parent so
            // the next element becomes a sibling.
            XMLBuilder b = builder.getXMLBuilder()
                    .xpathFind("/jr:jasperReport/jr:detail/jr:band", new JRNamespaceContext())
                    .e("staticText"); //NOI18N
            b = builder.addReportElement(b, position).up();
            b = b.e("box").e("pen").a("lineStyle", "Solid") //NOI18N
                    .a("lineColor", "#CCCCCC") //NOI18N
                    .a("lineWidth", "1") //NOI18N
                    .up().up();
            b = b.e("textElement").a("textAlignment", "Center") //NOI18N
                    .a("verticalAlignment", "Middle");
            // Font and caption come from the browse button, which mirrors the settings once
            // initialize has run.
            b = builder.addFont(b, browseButton.getFont()).up();
            b = b.e("text").text(browseButton.getText()).up().up();
        } catch (XPathExpressionException ex) {
            throw new JRException(ex);
        }
    }
}
