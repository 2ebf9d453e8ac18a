/*
 * Provides the Swing/JFreeChart panel for ScatterPlot. It installs its own
 * ScatterDataPointRenderer into the XY plot and turns mouse-over highlighting on and off by
 * registering that renderer as a chart mouse listener. A WidgetToolTipProvider is built in
 * activate, rebuilt in addNotify when a vertex state exists and when a customization changes the
 * tooltip field, and disposed in removeNotify. Tooltip lookups turn a screen point into data
 * ranges and ask ScatterPlot.getIndexesForRectangle. Popup menu entries for the tooltip and for
 * preset point sizes write straight into ScatterPlotSettings.
 */
package com.im.ijc.widgets.chart.scatter;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.im.commons.Pair;
import com.im.ijc.widgets.chart.IJCJFreeChart;
import com.im.ijc.widgets.chart.XYIJCChartPanel;
import com.im.ijc.widgets.common.TooltipMessageProviders;
import com.im.ijc.widgets.common.WidgetToolTipProvider;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.openide.util.NbBundle;

public class ScatterPlotChartPanel extends XYIJCChartPanel<ScatterPlotModel.PointData, ScatterPlotSettings, XYPlot>
        implements PropertyChangeListener {

    /**
     * Records whether the renderer is registered as a chart mouse listener, so it is never added
     * or removed twice.
     */
    private boolean listeningOnMouse;

    private static final String SHOW_TOOLTIP_COMMAND = "SHOW_TOOLTIP_COMMAND";

    private final ScatterDataPointRenderer renderer = new ScatterDataPointRenderer(this);

    /**
     * A null value means point size comes from a data field. The value is used only to decide
     * which preset radio item is checked.
     */
    private Double pointSize;
    private WidgetToolTipProvider toolTip;

    /**
     * Null until the popup menu is first built; checkPointSizeRadioBMI returns early until then.
     */
    private ButtonGroup pointSizeGroup;
    private JRadioButtonMenuItem[] pointSizeItems;
    /**
     * Preset sizes in the popup menu. Each preset has its fixed size, its action command, and the
     * suffix of its resource key.
     */
    private static enum PointSize {
        TINY(1, "TINY_POINT_SIZE", "Tiny"),
        SMALL(4, "SMALL_POINT_SIZE", "Small"),
        MEDIUM(6, "MEDIUM_POINT_SIZE", "Medium"),
        BIG(8, "BIG_POINT_SIZE", "Big"),
        HUGE(11, "HUGE_POINT_SIZE", "Huge");
        private double pointSize;
        private String actionCommand;
        private String key;

        private PointSize(double pointSize, String actionCommand, String key) {
            this.pointSize = pointSize;
            this.actionCommand = actionCommand;
            this.key = key;
        }
    }

    public ScatterPlotChartPanel(IJCJFreeChart chart, ScatterPlot chartWidget) {
        super(chart, chartWidget, true);
        // Replaces the plot's renderer so all drawing goes through the shared renderer field.
        chart.getXYPlot().setRenderer(renderer);
    }

    void activate() {
        setHighlightPointsOnMouseOver(getChartSettings().isHighlightPointsOnMouseOver());
        attachTooltip(); // tooltip is enabled only if widget activated
        getChartWidget().addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Reacts only to "customization" events that changed the tooltip field. Any other event
        // leaves the existing provider in place.
        if (evt.getPropertyName().equals("customization") &&
                !Objects.equal(getChartSettings().getToolTipField(), toolTip.getToolTipField()) ) {
            attachTooltip();
        }
    }

    /**
     * Disposes any previous provider first. If TooltipMessageProviders returns a message for the
     * bound fields, the tooltip shows that fixed message. Otherwise it resolves the points under
     * the mouse through getVSIndexes.
     */
    private void attachTooltip() {
        if (toolTip != null) {
            toolTip.detach();
            toolTip.dispose();
            toolTip = null;
        }

        String msg = TooltipMessageProviders.getTooltipMessage(getChartWidget().getBoundFields());
        if (msg != null) {
            toolTip = new WidgetToolTipProvider(this, msg);
        } else {
            toolTip = new WidgetToolTipProvider(this,
                    getChartWidget().getVertexState(),
                    getChartSettings().getToolTipField(),
                    new Function<Point, List<? extends Integer>>() { // point -> VS indexes
                @Override
                public List<? extends Integer> apply(Point p) {
                    return ScatterPlotChartPanel.this.getVSIndexes(p);
                }
            });
        }
        toolTip.attach();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // build-mode check is needed
        if (getChartWidget().getVertexState() != null) {
            attachTooltip();
        }
    }

    @Override
    public void removeNotify() {
        // Tears down in reverse order of setup (highlighting, tooltip, widget listener) before the
        // superclass removes the component.
        setHighlightPointsOnMouseOver(false);

        if (toolTip != null) {
            toolTip.detach();
            toolTip.dispose();
            toolTip = null;
        }

        getChartWidget().removePropertyChangeListener(this);

        super.removeNotify();
    }

    @Override
    protected void setDataset(XYDataset dataset, Paint[] seriesPaintSequence) {
        // The renderer is notified of the new dataset before the superclass installs it.
        renderer.newDataSetSet();
        super.setDataset(dataset, seriesPaintSequence);
    }

    ScatterDataPointRenderer getRenderer() {
        return renderer;
    }

    /**
     * The renderer's highlight flag is set on every call, even when the listener registration does
     * not change.
     */
    synchronized void setHighlightPointsOnMouseOver(final boolean highlight) {
        if (highlight && !listeningOnMouse) {
            addChartMouseListener(renderer);
            listeningOnMouse = true;
        } else if (!highlight && listeningOnMouse) {
            removeChartMouseListener(renderer);
            listeningOnMouse = false;
        }

        renderer.setHighlightPointsOnMouseOver(highlight);
    }

    private ScatterPlot getScatterPlot() {
        return (ScatterPlot) getChartWidget();
    }

    /**
     * Returns indexes of VS corresponding to point at screen coordinates {@code p}.
     *
     * @param p
     *            ScatterPlot data area point
     * @return VS indexes
     */
    private List<? extends Integer> getVSIndexes(Point p) {
        // Points outside the data area, and any query while the model is still computing, give no
        // indexes.
        if (!containsInScreenDataArea(p)) {
            return Collections.emptyList();
        }

        ScatterPlot scatterPlotWidget = getScatterPlot();
        if (scatterPlotWidget.isComputingModel()) {
            return Collections.emptyList();
        }

        // The pixel is widened to a rectangle, converted to x and y data ranges, and matched with
        // the same half-open test used for rectangle selection.
        final Rectangle2D rect = getRectangleForPoint(p.x, p.y);
        Pair<Range,Range> dataRanges = convertToChartDataRanges(rect);
        return scatterPlotWidget.getIndexesForRectangle(dataRanges.first, dataRanges.second);
    }

    /**
     * Handles the tooltip toggle and the preset sizes. A preset clears the point-size field before
     * storing the fixed size, so dynamic sizing is switched off. Commands not handled here go to
     * the superclass.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        boolean actionProcessed = false;

        if (SHOW_TOOLTIP_COMMAND.equals(command)) {
            getChartSettings().setShowToolTip(isButtonSelected(event));
            actionProcessed = true;
        }

        for (PointSize _pointSize : PointSize.values()) {
            if (_pointSize.actionCommand.equals(command)) {
                getChartSettings().setPointSizeField(null);
                getChartSettings().setPointSize(_pointSize.pointSize);
                actionProcessed = true;
                break;
            }
        }

        if (!actionProcessed) {
            super.actionPerformed(event);
        }
    }

    @Override
    protected void addMenuBeforeCustomizerMI(JPopupMenu menu) {
        final JCheckBoxMenuItem showToolTip = new JCheckBoxMenuItem(getMessage("ScatterPlotChartPanel.Menu.ShowToolTip"));
        showToolTip.setSelected(isShowToolTip());
        showToolTip.setActionCommand(SHOW_TOOLTIP_COMMAND);
        showToolTip.addActionListener(this);
        menu.add(showToolTip);

        JMenu pointSizeMenu = new JMenu(getMessage("ScatterPlotChartPanel.Menu.PointSize"));
        pointSizeGroup = new ButtonGroup();

        pointSizeItems = new JRadioButtonMenuItem[PointSize.values().length];
        int i = 0;
        for (PointSize _pointSize : PointSize.values()) {
            String key = "ScatterPlotChartPanel.Menu.PointSize." + _pointSize.key;

            JRadioButtonMenuItem item1 = createLocalizedJRadioBMI(key, _pointSize.actionCommand);
            item1.addActionListener(this);
            pointSizeMenu.add(item1);
            pointSizeGroup.add(item1);

            pointSizeItems[i++] = item1;
        }
        // Marks the preset matching the current fixed size, if any.
        checkPointSizeRadioBMI();
        menu.add(pointSizeMenu);
    }

    @Override
    protected boolean isShowToolTip() {
        return getChartSettings().isShowToolTip();
    }

    /**
     * Does nothing until a tooltip provider exists, for example before activation or after
     * removeNotify.
     */
    void setShowToolTip(final boolean showToolTip) {
        if (toolTip == null) {
            return;
        }
        if (showToolTip) {
            toolTip.attach();
        } else {
            toolTip.detach();
        }
    }

    @Override
    protected Double getMousePointerDiameter(Point p) {
        return renderer.getMousePointerDiameter(p);
    }

    void useDynamicPointSize() {
        pointSize = null;
        checkPointSizeRadioBMI();
    }

    /**
     * Besides the fixed shape size, gives the background series a thin outline when it is visible.
     */
    void setPointSize(Double pointSize) {
        this.pointSize = pointSize;
        renderer.setFixedShapeSize(pointSize);
        if (getScatterPlot().isBackgroundSeriesVisible()) {
            renderer.setSeriesOutlineStroke(getBackgroundSeriesSequenceNumber(), new BasicStroke(0.5f), false);
        }
        checkPointSizeRadioBMI();
    }

    /**
     * Clears the selection, then checks the item whose preset size equals pointSize exactly. For
     * example, 6.0 checks Medium, while 5.0 or a null (dynamic) size leaves every item unchecked.
     */
    private void checkPointSizeRadioBMI() {
        if (pointSizeGroup == null) {
            return;
        }

        pointSizeGroup.clearSelection();

        if (pointSize == null) {
            return;
        }

        for (PointSize _pointSize : PointSize.values()) {
            if (_pointSize.pointSize == pointSize) {
                for (JRadioButtonMenuItem item : pointSizeItems) {
                    if (item.getActionCommand().equals(_pointSize.actionCommand)) {
                        item.setSelected(true);
                        return;
                    }
                }
                return;
            }
        }
    }

    @Override
    protected ScatterPlotSettings getChartSettings() {
        return getChartWidget().getWidgetSettings();
    }

    private static JRadioButtonMenuItem createLocalizedJRadioBMI(String key, String command) {
        JRadioButtonMenuItem radioBMI = new JRadioButtonMenuItem(getMessage(key));
        radioBMI.setActionCommand(command);
        return radioBMI;
    }

    /**
     * Looks up the key in the resource bundle belonging to this class's package.
     */
    private static String getMessage(String key) {
        return NbBundle.getMessage(ScatterPlotChartPanel.class, key);
    }
}
