/*
 * Hosts a drawing panel whose behaviour comes from a swappable adapter: a CanvasWidgetHandler
 * found from the settings' event-handler content, or else a Groovy script, each given the
 * settings' config map. The constructor checks the license and builds the first adapter.
 * initialize() then attaches a settings listener that replaces the adapter when script,
 * eventHandler or config change. The first switch to browse mode initializes the current adapter
 * and registers it on the browse panel. Printing emits a JasperReports image element whose
 * expression finds this widget in the print context and calls render for each row id. The
 * initialized flag is shared by mode changes, adapter swaps and release, so cleanUp only shuts
 * down an adapter that was actually initialized.
 */
package com.im.ijc.widgets.canvas;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFView;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.ijc.core.api.canvas.CanvasUtils;
import com.im.ijc.core.api.canvas.CanvasWidgetHandler;
import com.im.ijc.core.api.renderers.IJCWidgetPrintRenderer;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.jrprinting.JRNamespaceContext;
import com.im.ijc.jrprinting.JRPrintable;
import com.im.ijc.jrprinting.JRXMLTemplateBuilder;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.widgets.abstractwidget.StaticWidget;
import com.im.ijc.widgets.canvas.groovy.GroovyCanvasAdapter;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.xml.xpath.XPathExpressionException;

import net.sf.jasperreports.engine.JRException;

import org.openide.util.NbBundle;

/**
 * Instatiation of this class goes through the following steps:
 *
 * <ol>
 * <li>Constructor is called which performs all initialization apart from
 * certain bindings.</li>
 * <li>The initialize() method is called, which will complete the bindings.</li>
 * <li>canvasAdapter.init() is called through modeChanged(). This change is
 * independent from the bindings in initialize()</li>
 * </ol>
 *
 */
public class CanvasWidget extends StaticWidget<CanvasSettings> implements JRPrintable, IJCWidgetPrintRenderer {

    /**
     * Read once from a fresh text field so the opaque labels of both panels get the text-field
     * background colour.
     */
    private static final Color DEFAULT_BACKGROUND = new JTextField().getBackground();

    /**
     * Overrides nothing; the adapter built without a license is given this handler together with
     * an empty config map.
     */
    private static final CanvasWidgetHandler EMPTY_EVENT_HANDLER = new CanvasWidgetHandler() {
    };

    /**
     * Painted in browse mode and also during printing, where render temporarily resizes it to the
     * print cell.
     */
    private CanvasPanel browseCanvas;
    private JPanel designCanvas;
    /**
     * Replaced by the settings listener whenever the relevant settings change, and set to null by
     * release.
     */
    private CanvasBindingAdapter canvasAdapter;
    /**
     * True while the current adapter wraps a handler found from the event-handler content; a
     * script change then leaves the adapter alone.
     */
    private boolean usingEventHandler;
    private ScriptContext scriptContext;
    /**
     * True only between the adapter's setup in modeChanged and the next cleanUp; a freshly swapped
     * adapter starts uninitialized.
     */
    private boolean initialized;
    /**
     * Without a license the empty adapter stays, whatever the settings become.
     */
    private final boolean hasLicense;

    /**
     * Handles new canvas widget creation and canvas widget restoration.
     */
    public CanvasWidget(DesignerHandleDescriptor descriptor) {
        super(descriptor);
        final DFSchema schema = descriptor.getView().getDataTree().getSchema();
        // A visualization license, or a schema that is a sample project, both count as licensed.
        hasLicense = IJCLicenses.hasVisualizationLicense() || DFSchemas.isSampleProject(schema);
        this.browseCanvas = createBrowseModeComponent(hasLicense);
        this.designCanvas = createBuildModeRenderer();
        this.scriptContext = ScriptContext.defaultFor(getView());
        // The adapter is built here from the settings the descriptor already carries, before
        // initialize() adds the listener that can replace it.
        setCanvasAdapter(hasLicense);
        initialized = false;
    }

    private void setCanvasAdapter(boolean hasLicense) {
        if (!hasLicense) {
            // No script and no handler lookup happen without a license; the panel shows only the
            // no-license label.
            canvasAdapter = new ServiceCanvasAdapter(this, browseCanvas, EMPTY_EVENT_HANDLER, Collections.EMPTY_MAP);
            return;
        }
        final CanvasSettings settings = getWidgetSettings();
        Map<String, Object> config = settings.getConfigAsMap();
        String eventHandler = settings.getEventHandlerContent();
        // A null result means no handler matched, and the widget falls back to the Groovy script.
        final CanvasWidgetHandler handler = CanvasUtils.findCanvasWidgetHandler(eventHandler);
        usingEventHandler = handler != null;
        if (usingEventHandler) { // 3rd party API
            canvasAdapter = new ServiceCanvasAdapter(this, browseCanvas, handler, config);
        } else {
            String script = settings.getScriptContent();
            // For a view named "Compounds" and the title "Canvas" this gives "Compounds / Canvas".
            String scriptName = createScriptName(getView(), settings.getTitle());
            canvasAdapter = new GroovyCanvasAdapter(this, browseCanvas, script, scriptName, scriptContext, config);
        }
    }

    private static CanvasPanel createBrowseModeComponent(boolean hasLicense) {
        final CanvasPanel panel = new CanvasPanel();
        if (!hasLicense) {
            addLabel(panel, false, NbBundle.getMessage(CanvasWidget.class, "LBL_NoLicense"));
        }
        return panel;
    }

    private static JPanel createBuildModeRenderer() {
        final JPanel panel = new JPanel();
        addLabel(panel, true, NbBundle.getMessage(CanvasWidget.class, "LBL_DesignMode"));
        return panel;
    }

    private static void addLabel(JPanel panel, boolean setSize, String msg) {
        final JLabel lbl = new JLabel(msg);
        if (setSize) {
            // Only the design-mode label gets a 250 by 250 preferred size; the browse-mode label
            // takes whatever size the layout gives it.
            lbl.setPreferredSize(new Dimension(250, 250));
        }
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        lbl.setBackground(DEFAULT_BACKGROUND);
        lbl.setOpaque(true);
        // Replaces the panel's border and layout, so the label fills the whole panel.
        panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        panel.setLayout(new BorderLayout());
        panel.add(lbl, BorderLayout.CENTER);
    }

    private static String createScriptName(DFView view, String title) {
        return view.getName() + " / " + title;
    }

    /**
     * Must run once after the constructor; both factory methods call it. Without it, settings
     * changes would never rebuild the adapter.
     */
    void initialize() {
        final CanvasSettings settings = getWidgetSettings();
        settings.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Matches the hasLicense rule: without a license, settings edits never replace the
                // empty adapter.
                if (!hasLicense) {
                    return;
                }
                final String prop = evt.getPropertyName();
                if ("script".equals(prop)) {
                    // A script edit matters only while the Groovy adapter is active; a script
                    // change under a handler is ignored.
                    if (!usingEventHandler) {
                        useGroovy();
                    }
                } else if ("eventHandler".equals(prop)) {
                    // Takes the new content straight from the event, while a config change rereads
                    // the current event-handler content from the settings.
                    String eventHandler = (String) evt.getNewValue();
                    resetAdapter(eventHandler);
                } else if ("config".equals(prop)) {
                    String eventHandler = settings.getEventHandlerContent();
                    resetAdapter(eventHandler);
                }
            }

            // Looks the handler up again, so switching between handler and script works in both
            // directions and the flag stays in step with the adapter type.
            private void resetAdapter(String eventHandler) {
                final CanvasWidgetHandler handler = CanvasUtils.findCanvasWidgetHandler(eventHandler);
                usingEventHandler = handler != null;
                if (usingEventHandler) {
                    useEventHandler(handler);
                } else {
                    useGroovy();
                }
            }

            private void useGroovy() {
                // Shuts the old adapter down only if it was initialized and clears the flag; the
                // new adapter is set up the next time modeChanged reports a switch to browse mode.
                cleanUp();
                final String scriptName = createScriptName(getView(), settings.getTitle());
                canvasAdapter = new GroovyCanvasAdapter(CanvasWidget.this, browseCanvas, settings.getScriptContent(), scriptName, scriptContext, settings.getConfigAsMap());
            }

            private void useEventHandler(CanvasWidgetHandler handler) {
                cleanUp();
                canvasAdapter = new ServiceCanvasAdapter(CanvasWidget.this, browseCanvas, handler, settings.getConfigAsMap());
            }
        });
        // Shares the widget's script context with the settings after the listener is in place.
        settings.setScriptContext(scriptContext);
    }

    public ScriptContext getScriptContext() {
        return scriptContext;
    }

    @Override
    protected void modeChanged(ViewMode oldMode, ViewMode newMode) {
        // The adapter is initialized lazily, on the first switch to browse mode.
        if (!initialized && newMode == ViewMode.BROWSE) {
            // Order: the adapter is initialized before data listeners and events are bound, and it
            // is registered on the panel last; the flag then blocks a repeat on later browse
            // switches.
            canvasAdapter.init();
            canvasAdapter.addDataListenersInEDT();
            canvasAdapter.bindEvents();
            browseCanvas.registerAdapter(canvasAdapter);
            initialized = true;
        }
    }

    @Override
    public List<DFField> getBoundFields() {
        // Only the root entity's id field is bound, so each row reaches the widget as its id,
        // which printing passes to render.
        return ImmutableList.of(getRootEntity().getIdField());
    }

    private DFEntity getRootEntity() {
        return getView().getDataTree().getRootVertex().getEntity();
    }

    @Override
    public JComponent getBrowseModeComponent() {
        return browseCanvas;
    }

    @Override
    public JComponent getBuildModeRenderer() {
        return designCanvas;
    }

    /**
     * Indicates that the component (especially the browse mode component)
     * implements the mouse events.
     */
    public boolean isFocusable() {
        return true;
    }

    @Override
    public void release() {
        // Runs cleanUp while the adapter reference still exists, then drops all references before
        // the parent releases.
        cleanUp();
        canvasAdapter = null;
        browseCanvas = null;
        designCanvas = null;
        scriptContext = null;
        super.release();
    }

    private void cleanUp() {
        if (initialized) {
            canvasAdapter.cleanUp();
            initialized = false;
        }
    }

    @Override
    public void suspend() {
        // Forwards to whichever adapter is current; the service adapter skips data-change
        // callbacks while suspended.
        canvasAdapter.suspend();
    }

    @Override
    public void resume() {
        canvasAdapter.resume();
    }

    /**
     *
     * {@inheritDoc}
     *
     * This method always returns false.
     *
     * @return false
     */
    @Override
    public boolean isMultipleRow() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * A line of width 1 is drawn around only when printed as a cell.
     */
    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, boolean isCell) throws JRException {
        // A cell gets a width-1 line on all four sides; any other placement gets width 0.
        int width = isCell ? 1 : 0;
        getTemplate(builder, printPosition, width, width,
                width, width);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getTemplate(JRXMLTemplateBuilder builder, Rectangle2D printPosition, double lineWidthTop, double lineWidthLeft, double lineWidthBottom, double lineWidthRight) throws JRException {
        final DFEntity rootEntity = getRootEntity();
        final String idFieldId = rootEntity.getIdField().getId();
        // The fresh parameter name ties the expression below to this widget, which is registered
        // in the print context under that name.
        String rendererName = builder.createNewParamName();
        builder.getPrintContextBuilder().addContextComponents(rendererName, this);
        // With the name "r" and id field "ID" the expression reads new
        // com.im.ijc.jrprinting.renderer.WidgetValueRenderer((com.im.ijc.core.api.renderers.IJCWidgetPrintRenderer)
        // $P{JRPRINTCONTEXT}.getComponent("r"), $F{ID}).
        String imageExpr = "new com.im.ijc.jrprinting.renderer"
                + ".WidgetValueRenderer(("
                + "com.im.ijc.core.api.renderers.IJCWidgetPrintRenderer)"
                + " $P{JRPRINTCONTEXT}.getComponent(\"" + rendererName + "\")"
                + ", $F{" + idFieldId + "})";
        try {
            // The image element is appended to the report's detail band, so it repeats for every
            // row.
            XMLBuilder b = builder.getXMLBuilder().xpathFind("/jr:jasperReport/jr:detail/jr:band",
                    new JRNamespaceContext())
                    .e("image");
            // Adds the position element inside the image, then steps back up to the image so the
            // box is added as its sibling.
            b = builder.addReportElement(b, printPosition).up();
            b = JRXMLTemplateBuilder.createBoxTemplate(b, lineWidthTop, lineWidthLeft, lineWidthBottom, lineWidthRight);
            // NoStretch keeps the image at the given size; the expression's class is JRRenderable,
            // so the renderer object is used as the image.
            b.e("graphicElement")
                    .a("stretchType", "NoStretch")
                    .up()
                    .e("imageExpression")
                    .a("class", "net.sf.jasperreports.engine.JRRenderable")
                    .cdata(imageExpr)
                    .up().up();
        } catch (XPathExpressionException ex) {
            // An XPath failure while locating the band is rethrown as the JRException this method
            // declares.
            throw new JRException(ex);
        }
    }

    /**
     * Called for each printed row: the adapter first learns the row id, then paints into a
     * graphics confined to the cell, over a light grey border.
     */
    public void render(Graphics2D g2d, Rectangle2D rect2d, Object rowId) {
        canvasAdapter.callOnPrintRow((Comparable<?>) rowId);
        // Coordinates and sizes are truncated, so a cell at 10.7, 20.2 of size 100.9 by 50.5
        // paints at 10, 20 with size 100 by 50.
        final int w = (int) rect2d.getWidth();
        final int h = (int) rect2d.getHeight();
        final Graphics g = g2d.create((int) rect2d.getX(), (int) rect2d.getY(), w, h);
        g.setColor(new Color(0xCCCCCC));
        g.drawRect(0, 0, w, h);
        Dimension origSize = browseCanvas.getSize();
        // The panel briefly takes the print size so painting code sees the cell's dimensions; the
        // screen size is restored afterwards.
        browseCanvas.setSize(w, h);
        canvasAdapter.callOnPaintComponent(g);
        browseCanvas.setSize(origSize);
        g.dispose();
    }

}
