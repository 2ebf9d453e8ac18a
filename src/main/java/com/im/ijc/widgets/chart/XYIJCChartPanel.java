/*
 * Swing panel for XY plots that builds on IJCChartPanel and also implements ChartSeries.Info,
 * answering series color and legend questions for renderers. The constructor enables mouse-wheel
 * zoom, and the popup menu offers zoom in and out for both axes or for one axis only, a reset
 * item, and foreground and background layer submenus. A mouse-drag rectangle in screen coordinates
 * is converted into a pair of data ranges, one per axis. Series colors come from an array copied
 * in setDataset, which must run before getPaintForSeries is asked for a color outside
 * long-computing mode, because the array is null until then.
 */
package com.im.ijc.widgets.chart;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.im.commons.Pair;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;
import org.openide.util.NbBundle;

public abstract class XYIJCChartPanel<T extends XYChartModel.CategoryData, S extends XYChartSettings<S, ? extends AbstractWidget>, P extends XYPlot> extends IJCChartPanel<T, S, P> implements ChartSeries.Info {

  private Paint[] seriesPaintSequence;

  public XYIJCChartPanel(IJCJFreeChart chart, Chart<T, S, P> chartWidget, boolean simulateRectangleDragOnClick) {
    super(chart, chartWidget, simulateRectangleDragOnClick);
    this.setMouseWheelEnabled(true);
  }

  @Override
  protected void initPopupMenu(JPopupMenu popupMenu) {
    addZoomMenu(popupMenu);
    popupMenu.addSeparator();
    addForegroundLayerSubmenu(popupMenu, getMessage("XYIJCChartPanel.Menu.Layer.Foreground"));
    addBackgroundLayerSubmenu(popupMenu, getMessage("XYIJCChartPanel.Menu.Layer.Background"));
    popupMenu.addSeparator();
  }

  @SuppressWarnings("unchecked")
  private XYChartModel<T, S> getModel() {
    return (XYChartModel<T, S>) getChartWidget().getModel();
  }

  private XYPlot getPlot() {
    return getChart().getXYPlot();
  }

  @Override
  protected boolean isMouseDraggingSelectionSupported() {
    return true;
  }

  @Override
  protected Pair<Range, Range> convertToChartDataRanges(Rectangle2D java2DRange) {
    // The data area is looked up from the rectangle's center point, so the whole rectangle is
    // measured against the plot area under that point.
    Rectangle2D scaledDataArea = getScreenDataArea((int) java2DRange.getCenterX(), (int) java2DRange.getCenterY());

    ValueAxis domainAxis = getPlot().getDomainAxis();
    double minX = domainAxis.java2DToValue(java2DRange.getMinX(), scaledDataArea, RectangleEdge.BOTTOM);
    double maxX = domainAxis.java2DToValue(java2DRange.getMaxX(), scaledDataArea, RectangleEdge.BOTTOM);
    Range xAxisSelection;
    // JFreeChart's Range rejects a lower bound greater than its upper bound, and on an inverted
    // axis the left screen edge maps to the larger value. For example, with an inverted 0..10 axis
    // drawn over 100 px, x pixels 20..40 give minX 8 and maxX 6, so Range(6, 8) is built.
    if (domainAxis.isInverted()) {
      xAxisSelection = new Range(maxX, minX);
    } else {
      xAxisSelection = new Range(minX, maxX);
    }

    ValueAxis rangeAxis = getPlot().getRangeAxis();
    // Screen y grows downward, so the rectangle's bottom edge (maxY) maps to the smaller data
    // value on a normal axis, and the top edge (minY) maps to the larger one.
    double minY = rangeAxis.java2DToValue(java2DRange.getMaxY(), scaledDataArea, RectangleEdge.LEFT);
    double maxY = rangeAxis.java2DToValue(java2DRange.getMinY(), scaledDataArea, RectangleEdge.LEFT);
    Range yAxisSelection;
    if (rangeAxis.isInverted()) {
      yAxisSelection = new Range(maxY, minY);
    } else {
      yAxisSelection = new Range(minY, maxY);
    }

    return Pair.of(xAxisSelection, yAxisSelection);
  }

  private void addZoomMenu(JPopupMenu menu) {
    String bothAxes = getMessage("IJCChartPanel.Menu.BothAxes");
    String domainAxis = getMessage("IJCChartPanel.Menu.DomainAxis");
    String rangeAxis = getMessage("IJCChartPanel.Menu.RangeAxis");

    JMenu zoomInMenu = new JMenu(ZOOM_IN_TEXT);
    zoomInMenu.add(createMenuItem(bothAxes, "ZOOM_IN_BOTH"));
    zoomInMenu.addSeparator();
    zoomInMenu.add(createMenuItem(domainAxis, "ZOOM_IN_DOMAIN"));
    zoomInMenu.add(createMenuItem(rangeAxis, "ZOOM_IN_RANGE"));

    JMenu zoomOutMenu = new JMenu(ZOOM_OUT_TEXT);
    zoomOutMenu.add(createMenuItem(bothAxes, "ZOOM_OUT_BOTH"));
    zoomOutMenu.addSeparator();
    // Zooming out on one axis uses the command strings ZOOM_DOMAIN_BOTH and ZOOM_RANGE_BOTH, the
    // values JFreeChart's ChartPanel defines for those actions.
    zoomOutMenu.add(createMenuItem(domainAxis, "ZOOM_DOMAIN_BOTH"));
    zoomOutMenu.add(createMenuItem(rangeAxis, "ZOOM_RANGE_BOTH"));

    menu.add(zoomInMenu);
    menu.add(zoomOutMenu);
    addResetRangeItem(menu);
  }

  private static String getMessage(String key) {
    return NbBundle.getMessage(XYIJCChartPanel.class, key);
  }

//ChartSeries.Info interface

  @Override
  public Paint getPaintForSeries(int series, boolean highlighted) {
    // The cast to Color is needed for brighter(), so every entry in the paint sequence must be a
    // Color. The background series is never brightened, even when highlighted.
    Color paint = (Color) getPaintForSeries(series);
    return (highlighted && !isBackgroundSeriesIndex(series)) ? paint.brighter() : paint;
  }

  @Override
  public Paint getPaintForSeries(int series) {
    // While the model takes a long time to compute, every series is drawn gray and the paint array
    // is not read.
    if (isLongTimeComputingModel()) {
      return Color.GRAY;
    }
    return seriesPaintSequence[series];
  }

  @Override
  public boolean isSeriesVisibleInLegend(int series) {
    // The selection series and the background series are both left out of the legend.
    return series != ChartSeries.SELECTION_SERIES_NUMBER && !isBackgroundSeriesIndex(series);
  }

  @Override
  public boolean isBackgroundSeriesIndex(int series) {
    // A background index counts only while the background series is visible; otherwise no index is
    // treated as background.
    if (getModel().isBackgroundSeriesVisible()) {
      return getModel().getBackgroundSeriesIndex() == series;
    } else {
      return false;
    }
  }

  @Override
  public boolean isForegroundSeriesIndex(int series) {
    // This uses the same test as isSeriesVisibleInLegend, so every foreground series also appears
    // in the legend.
    return series != ChartSeries.SELECTION_SERIES_NUMBER && !isBackgroundSeriesIndex(series);
  }

  protected int getBackgroundSeriesSequenceNumber() {
    return getModel().getBackgroundSeriesIndex();
  }

  protected void setDataset(XYDataset dataset, Paint[] seriesPaintSequence) {
    // The array is copied so that later changes to the caller's array do not alter the colors. The
    // paints are stored before the dataset, so a redraw triggered by XYPlot.setDataset already
    // finds the new paints.
    this.seriesPaintSequence = Arrays.copyOf(seriesPaintSequence, seriesPaintSequence.length);
    getPlot().setDataset(dataset);
  }

}
