/*
 * Histogram chart widget. updateModelWithUIHandling copies the bin count, start value and step
 * from the settings into the HistogramModel, then lets the base class refresh. Mouse events go to
 * a SelectableEntityHandler, which calls back into this class to hover, select, add or remove bins
 * by their item index. A bin is turned into a selection by matching the model's IDs for that bin
 * against the foreground dataset, while selectedBins records which bins are highlighted. Default
 * axis ranges come from the model's minimum, bin count, bin width and tallest bin.
 */
package com.im.ijc.widgets.chart.histogram;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.widgets.chart.IJCChartFactory;
import com.im.ijc.widgets.chart.SelectableEntityChart;
import com.im.ijc.widgets.chart.SelectableEntityHandler;
import com.im.ijc.widgets.chart.XYChart;
import com.im.ijc.widgets.chart.XYIJCChartPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.openide.util.NbBundle;

public class Histogram
        extends
        XYChart<HistogramModel.PointData, HistogramSettings>
        implements
        ChartMouseListener,
        SelectableEntityChart<Integer, XYItemEntity> {

    /**
     * Bin index under the mouse. reflectHoveredInUI also passes it to the renderer so that bin can
     * be painted as hovered.
     */
    private Integer hoveredBin;
    /**
     * Bins selected through this chart. They are read and cleared under this object's lock by
     * isSelected, selectionChangedFromOutside and setEmptySelection.
     */
    private final Set<Integer> selectedBins = Sets.newHashSet();
    /**
     * Created on first request by getBrowseModeComponent and reused afterwards.
     */
    private HistogramChartPanel histogramPanel;
    /**
     * Created on first request by getBuildModeRenderer and reused afterwards.
     */
    private ChartPanel buildModePanel;

    /**
     * Built from the same settings object the widget exposes; getModel always returns this
     * instance.
     */
    private final HistogramModel model = new HistogramModel(getWidgetSettings());

    /**
     * Turns chart mouse events into the hover and selection callbacks implemented below.
     */
    private final SelectableEntityHandler<Integer, XYItemEntity> mouseHandler = new SelectableEntityHandler<Integer, XYItemEntity>(
            this, this);

    public Histogram(final DesignerHandleDescriptor descriptor) {
        super(descriptor);
    }

    /**
     * The bound field comes first when set, and the category field second only when
     * hasCategoryField is true, so the list can be empty.
     */
    @Override
    public List<DFField> getBoundFields() {
        HistogramSettings settings = getWidgetSettings();
        List<DFField> fields = Lists.newArrayList();
        if (settings.getBoundField() != null) {
            fields.add(settings.getBoundField());
        }
        if (settings.hasCategoryField()) {
            fields.add(settings.getCategoryField());
        }
        return fields;
    }

    @Override
    public List<DFField> getDataFields() {
        // The data fields are the same list as the bound fields.
        return getBoundFields();
    }

    @Override
    public JComponent getBuildModeRenderer() {
        if (buildModePanel == null) {
            buildModePanel = IJCChartFactory.createBuildModeHistogramPanel(this);
            // Axes are applied from the settings once, right after the build-mode panel is
            // created.
            updateAxesFromSettings();
        }
        return buildModePanel;
    }

    @Override
    public XYIJCChartPanel<HistogramModel.PointData, HistogramSettings, XYPlot> getBrowseModeComponent() {
        if (histogramPanel == null) {
            histogramPanel = IJCChartFactory.createHistogramPanel(this);
        }
        return histogramPanel;
    }

    @Override
    protected void updateModelWithUIHandling() {
        // Propagate bins, start and step to model
        getModel().setNumberOfBins(getWidgetSettings().getNumberOfBins());
        getModel().setStartValue(getWidgetSettings().getStartValue());
        getModel().setStep(getWidgetSettings().getStep());

        // The model receives the new bin layout before the base class refresh, so that refresh
        // already uses it.
        super.updateModelWithUIHandling();
    }

    /**
     * Finds indexes of all foreground values that contribute to the
     * specified bin.
     *
     * @param bin
     *            bin to search for
     * @return indexes of all values in the foreground dataset that contribute
     *         to the specified bin
     */
    private List<? extends Integer> getIndexesForBin(final Integer bin) {
        List<Integer> fgIndexes = new ArrayList<>();

        // IDs of values which contribute to the specified bin
        @SuppressWarnings("unchecked")
        List<? extends Comparable<Object>> idsForBin = (List<? extends Comparable<Object>>) (List<?>) getModel()
                .getIDsForBin(bin);

        // Go through foreground dataset and check for all values whether they contribute to the bin
        int fgIndex = -1;
        for (Map.Entry<? extends Comparable<?>, HistogramModel.PointData> entry : getModel()
                .getForegroundData().getIDsToData()) {
            // The counter advances before the null check, so skipped null entries still take up
            // their position and the indexes stay aligned with the foreground dataset.
            fgIndex++;

            final HistogramModel.PointData pointData = entry.getValue();
            if (pointData.isNull()) {
                // Do not count null values into the bins
                continue;
            }

            Comparable<?> id = entry.getKey();
            // Collections.binarySearch gives a meaningful result only if idsForBin is sorted in
            // natural order. Example: if the bin holds IDs [3, 7] and the foreground IDs are 7, 5,
            // 3 at positions 0, 1, 2, the result is [0, 2].
            int index = Collections.binarySearch(idsForBin, id);
            if (index >= 0) {
                // Found an ID of the foreground dataset among the IDs for this bin
                fgIndexes.add(fgIndex);

                // A found ID is removed from the list, so it matches only once and the list
                // shrinks toward the early exit below.
                idsForBin.remove(index);
            }

            if (idsForBin.isEmpty()) {
                // All IDs found. Nothing left to look at.
                break;
            }
        }

        // when the foreground is set to the selection, indexes are relative to it and are converted to absolute ones
        return getWidgetSettings().isForegroundSetToSelection() ? Lists
                .newArrayList(SelectionDescription.convertToAbsoluteSubSelection(
                                getLastVSSelection(), fgIndexes))
                : fgIndexes;
    }

    /**
     * Synchronized so this shares a lock with the other readers and writers of selectedBins.
     */
    @Override
    protected synchronized void selectionChangedFromOutside() {
        // A selection made elsewhere no longer matches whole bins, as in BoxPlot.
        selectedBins.clear();
    }

    @Override
    public void chartMouseClicked(final ChartMouseEvent event) {
        mouseHandler.chartMouseClicked(event);
    }

    @Override
    public void chartMouseMoved(final ChartMouseEvent event) {
        mouseHandler.chartMouseMoved(event);
    }

    @Override
    public XYItemEntity safeCast(final ChartEntity entity) {
        // Entities that are not XY items map to null.
        return entity instanceof XYItemEntity ? (XYItemEntity) entity : null;
    }

    @Override
    public Integer getHovered() {
        return hoveredBin;
    }

    @Override
    public void reflectHoveredInUI(final Integer selectable) {
        // The cast relies on the plot's renderer being a StackedHistogramBinPainter, which
        // HistogramChartPanel installs.
        hoveredBin = selectable;
        ((StackedHistogramBinPainter) getPlot().getRenderer()).setHoveredBin(selectable);
    }

    @Override
    public Integer retrieveSelectable(final XYItemEntity entity) {
        // The entity's item index within its series is used as the bin number.
        return entity.getItem();
    }

    @Override
    public boolean isBackgroundEntity(final XYItemEntity entity) {
        // An entity counts as background only while the background series is visible and the
        // entity belongs to the model's background series index.
        return isBackgroundSeriesVisible()
                && entity.getSeriesIndex() == getModel().getBackgroundSeriesIndex();
    }

    @Override
    public void setEmptySelection() {
        changeChartSelectionWithUIHandling(new Supplier<SelectionDescription>() {
            @Override
            public SelectionDescription get() {
                synchronized (Histogram.this) {
                    // The bins are cleared under the widget lock before the empty selection is
                    // returned.
                    selectedBins.clear();
                    return SelectionDescription.EMPTY;
                }
            }
        });
    }

    @Override
    @VisibleForTesting
    public void select(final Integer bin) {
        changeChartSelectionWithUIHandling(new Supplier<SelectionDescription>() {
            @Override
            public SelectionDescription get() {
                // Replaces the whole selection: only this bin stays marked, and the selection
                // holds only this bin's rows.
                selectedBins.clear();
                selectedBins.add(bin);
                return createSelectionForBin(bin);
            }
        });
    }

    @Override
    public void addToSelection(final Integer bin) {
        changeChartSelectionWithUIHandling(new Supplier<SelectionDescription>() {
            @Override
            public SelectionDescription get() {
                selectedBins.add(bin);
                // Adds the bin's rows to the current chart selection.
                return SelectionDescription.union(getChartSelection(),
                        createSelectionForBin(bin));
            }
        });
    }

    @Override
    public void removeFromSelection(final Integer bin) {
        changeChartSelectionWithUIHandling(new Supplier<SelectionDescription>() {
            @Override
            public SelectionDescription get() {
                selectedBins.remove(bin);
                // Removes the bin's rows from the current chart selection through the complement.
                return SelectionDescription.complement(getChartSelection(),
                        createSelectionForBin(bin));
            }
        });
    }

    private SelectionDescription createSelectionForBin(final Integer bin) {
        return SelectionDescription.create(getIndexesForBin(bin));
    }

    private SelectionDescription createSelectionForBins(final List<? extends Integer> bins) {
        // Starting from EMPTY means an empty bin list yields an empty selection.
        SelectionDescription sd = SelectionDescription.EMPTY;
        for (Integer bin : bins) {
            sd = SelectionDescription.union(sd, createSelectionForBin(bin));
        }
        return sd;
    }

    @Override
    protected SelectionDescription createSelectionForRectangle(
            final Range xAxisSelection, final Range yAxisSelection) {
        // The model lists the bins that fall inside the dragged rectangle, and their selections
        // are combined with union.
        return createSelectionForBins(getModel().getBinsForRectangle(
                xAxisSelection, yAxisSelection));
    }

    @Override
    public synchronized boolean isSelected(final Integer bin) {
        // Checks membership in the bins selected through this chart only.
        return !selectedBins.isEmpty() && selectedBins.contains(bin);
    }

    @Override
    protected HistogramModel getModel() {
        return model;
    }

    @Override
    protected boolean customize() {
        HistogramCustomizer panel = new HistogramCustomizer();
        return customize(panel);
    }

    @Override
    protected Range getDefaultDomainAxisRange() {
        HistogramModel m = getModel();
        Double min = m.getMinimum();
        // With no minimum there is no default range. Otherwise the range spans all bins; for
        // example, minimum 10 with 5 bins of width 2 gives 10 to 20.
        return
                min == null ?
                        null :
                        new Range(min.doubleValue(), min.doubleValue() + m.getNumberOfBins().intValue() * m.getBinWidth().doubleValue());
    }

    @Override
    protected Range getDefaultRangeAxisRange() {
        HistogramModel m = getModel();
        if (m.isEmpty()) {
            return null;
        } else {
            int highestBinSize = m.getHighestBinSize();
            // Null when the tallest bin is 0 or less. Otherwise the range runs from 0 to the
            // largest bin count.
            return highestBinSize <= 0 ? null : new Range(0, highestBinSize);
        }
    }

    @Override
    protected String getWidgetTypeDisplayName() {
        // The display name is read from the bundle key LBL_factory.
        return NbBundle.getMessage(Histogram.class, "LBL_factory");
    }
}
