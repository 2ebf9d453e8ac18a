/*
 * Box plot widget that keeps a BoxPlotModel built from the widget settings, gives its category
 * plot a cloned dataset and rebuilds a value axis that the browse and build-mode plots share.
 * Chart mouse events go to a SelectableEntityHandler, which works with category column keys
 * through the SelectableEntityChart callbacks in this class. Each selection change updates
 * selectedCategories and returns a SelectionDescription of the foreground row indexes whose
 * category matches, passed through changeChartSelectionWithUIHandling. Renderer highlight updates
 * are deferred to the Swing event thread.
 */
package com.im.ijc.widgets.chart.boxplot;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.widgets.chart.Chart;
import com.im.ijc.widgets.chart.ChartAxes;
import com.im.ijc.widgets.chart.IJCChartFactory;
import com.im.ijc.widgets.chart.SelectableEntityChart;
import com.im.ijc.widgets.chart.SelectableEntityHandler;

import java.awt.EventQueue;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.openide.util.NbBundle;

public class BoxPlot extends Chart<BoxPlotModel.PointData, BoxPlotSettings, CategoryPlot>
        implements ChartMouseListener, SelectableEntityChart<Comparable<?>, CategoryItemEntity> {

    private BoxPlotChartPanel boxPlotPanel;
    private ChartPanel buildModePanel;
    /**
     * Built from the widget settings when the instance is constructed.
     */
    private final BoxPlotModel model = new BoxPlotModel(getWidgetSettings());

    /**
     * Category under the mouse, or null; it is turned into a column index for the renderer
     * highlight.
     */
    private Comparable<?> hoveredCategory;
    /**
     * Column keys of the selected categories; setEmptySelection clears them and isSelected reads
     * them while holding the instance lock.
     */
    private final Set<Comparable<?>> selectedCategories = Sets.newHashSet();

    /**
     * Receives the mouse events forwarded by chartMouseClicked and chartMouseMoved.
     */
    private final SelectableEntityHandler<Comparable<?>, CategoryItemEntity> mouseHandler = new SelectableEntityHandler<>(
            this, this);

    public BoxPlot(DesignerHandleDescriptor descriptor) {
        super(descriptor);
    }

    /*
     * Initialization. 
     */
    @Override
    public BoxPlotChartPanel getBrowseModeComponent() {
        // Created lazily, and the same panel is returned on later calls.
        if (boxPlotPanel == null) {
            boxPlotPanel = IJCChartFactory.createBoxPlotPanel(this);
        }
        return boxPlotPanel;
    }

    @Override
    protected boolean customize() {
        return customize(new BoxPlotCustomizer());
    }

    @Override
    protected void ensureFreshDataSet() {
        // The plot gets a clone rather than the model's own dataset, and axes are recomputed
        // because the value range may have changed.
        getPlot().setDataset((CategoryDataset) getModel().cloneDataset());
        updateAxesFromSettings();
    }

    @Override
    protected void selectionChangedFromOutside() {
        // An outside selection change drops every category highlight.
        selectedCategories.clear();
        applySelectedCategoriesToUI();
    }

    @Override
    protected SelectionDescription createSelectionForRectangle(Range xAxisSelection, Range yAxisSelection) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /*
     * DATA MODEL and VIEW.
     */
    @Override
    protected BoxPlotModel getModel() {
        return model;
    }

    @Override
    protected void updateAxesFromSettings() {
        // Labels and ranges are rewritten only when settings zoom is on; otherwise the current
        // axes are kept.
        if (!isUseSettingsZoom()) {
            return; // not selected - no change
        }
        CategoryAxis domainAxis = getPlot().getDomainAxis();
        domainAxis.setLabel(getWidgetSettings().getCategoryAxisLabel());
        // Text categories are rotated 45 degrees and may wrap to 5 lines so that long names fit.
        if (DFFields.isText(getWidgetSettings().getCategoryField())) {
            domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
            domainAxis.setMaximumCategoryLabelLines(5);
        }

        // The model's value range is made non-empty, for example when every value is equal, and
        // then expanded.
        Range range = ChartAxes.expandRange(
                ChartAxes.ensureNonEmptyRange(getModel().getValuesRange()),
                false);
        NumberAxis rangeAxis = ChartAxes.newNumberAxis(getWidgetSettings().getValueAxisSettings(), range);
        // One NumberAxis instance goes on both plots, so browse and build views share one value
        // scale.
        getPlot().setRangeAxis(rangeAxis);
        getBuildModePlot().setRangeAxis(rangeAxis);

        // Domain axis fonts are copied from the new value axis so that both axes match.
        domainAxis.setLabelFont(rangeAxis.getLabelFont());
        domainAxis.setTickLabelFont(rangeAxis.getTickLabelFont());
    }

    @Override
    public JComponent getBuildModeRenderer() {
        if (buildModePanel == null) {
            // Axes are applied right away so that the build view shows the settings range the
            // first time it is displayed.
            buildModePanel = IJCChartFactory.createBuildModeBoxPlotPanel(new BuildModeCategoryPlot(getPlot()));
            updateAxesFromSettings();
        }
        return buildModePanel;
    }

    @Override
    public List<? extends DFField> getBoundFields() {
        BoxPlotSettings settings = getWidgetSettings();
        // Value field first, then category field, with null fields skipped; if only the value
        // field is set, the list has one element.
        List<DFField> fields = com.google.common.collect.Lists.newArrayList();
        if (settings.getValueField() != null) {
            fields.add(settings.getValueField());
        }
        if (settings.getCategoryField() != null) {
            fields.add(settings.getCategoryField());
        }
        return ImmutableList.copyOf(fields);
    }

    @Override
    public List<? extends DFField> getDataFields() {
        return getBoundFields();
    }

    /**
     * Returns the foreground indexes of all non-null points belonging to the given category.
     */
    private List<? extends Integer> getIndexesForCategory(Comparable<?> category) {
        List<Integer> fgIndexes = Lists.newArrayList();
        // Starting at -1 and incrementing before the skip checks keeps indexes aligned with
        // foreground order; entries [A, null, B, A] and category A give [0, 3].
        int fgIndex = -1; // fgIndex -> foregroundIndex
        for (Map.Entry<? extends Comparable<?>, BoxPlotModel.PointData> idToData : getModel().getForegroundData().getIDsToData()) {
            fgIndex++;
            BoxPlotModel.PointData pointData = idToData.getValue();
            if (pointData.isNull()) {
                continue;
            }
            if (!category.equals(pointData.getCategoryValue())) {
                continue;
            }
            fgIndexes.add(fgIndex);
        }
        return fgIndexes;
    }

     
    @Override
    public void chartMouseClicked(ChartMouseEvent event) {
        mouseHandler.chartMouseClicked(event);
    }

    @Override
    public void chartMouseMoved(ChartMouseEvent event) {
        mouseHandler.chartMouseMoved(event);
    }
    
    /*
     * SelectableEntityChart.
     */
    @Override
    public CategoryItemEntity safeCast(ChartEntity entity) {
        // Entities other than category items map to null.
        return entity instanceof CategoryItemEntity ? (CategoryItemEntity) entity : null;
    }

    @Override
    public Comparable<?> getHovered() {
        return hoveredCategory;
    }

    @Override
    public void reflectHoveredInUI(Comparable<?> selectable) {
        hoveredCategory = selectable;
        // A null category gives a null column number, which the renderer receives in place of an
        // index.
        getRenderer().setHoveredSeries(getCategoryNumber(selectable));
    }

    @Override
    public Comparable<?> retrieveSelectable(CategoryItemEntity entity) {
        // The column key is the category value that the handler tracks.
        return entity.getColumnKey();
    }

    @Override
    public boolean isBackgroundEntity(CategoryItemEntity entity) {
        // Every category item entity counts as selectable; none is background.
        return false;
    }

    /*
     * Selection.
     */
    @Override
    public void setEmptySelection() {
        changeChartSelectionWithUIHandling(new Supplier<SelectionDescription>() {

            @Override
            public SelectionDescription get() {
                // Holds the instance lock, as isSelected does, while clearing.
                synchronized (BoxPlot.this) {
                    selectedCategories.clear();
                    applySelectedCategoriesToUI();
                    return SelectionDescription.EMPTY;
                }
            }
        });
    }

    @Override
    public void addToSelection(final Comparable<?> category) {
        changeChartSelectionWithUIHandling(new Supplier< SelectionDescription>() {
            @Override
            public SelectionDescription get() {
                selectedCategories.add(category);
                applySelectedCategoriesToUI();
                // New selection is the current chart selection plus every row in this category.
                return SelectionDescription.union(getChartSelection(), createSelectionForCategory(category));
            }
        });
    }

    @Override
    public void removeFromSelection(final Comparable<?> category) {
        changeChartSelectionWithUIHandling(new Supplier<SelectionDescription>() {

            @Override
            public SelectionDescription get() {
                selectedCategories.remove(category);
                applySelectedCategoriesToUI();
                // Rows of this category are subtracted from the current chart selection.
                SelectionDescription complement = SelectionDescription.complement(
                        getChartSelection(),
                        createSelectionForCategory(category));
                return complement;
            }
        });
    }

    private SelectionDescription createSelectionForCategory(Comparable<?> category) {
        return SelectionDescription.create(getIndexesForCategory(category));
    }

    @Override
    public synchronized boolean isSelected(Comparable<?> category) {
        return !selectedCategories.isEmpty()
                && selectedCategories.contains(category);
    }

    @Override
    public void select(Comparable<?> category) {
        // Final copy so that the anonymous supplier can capture it.
        final Comparable<?> insideCategory = category;
        changeChartSelectionWithUIHandling(new Supplier< SelectionDescription>() {

            @Override
            public SelectionDescription get() {
                // Replaces any previous selection with this single category.
                selectedCategories.clear();
                selectedCategories.add(insideCategory);
                applySelectedCategoriesToUI();
                return createSelectionForCategory(insideCategory);
            }
        });
    }

    private Integer getCategoryNumber(Comparable<?> category) {
        // Column position in the model dataset; a null category passes through as null.
        return category == null ? null : getModel().getDataset().getColumnIndex(category);
    }

    private void applySelectedCategoriesToUI() {
        // Runs later on the Swing event thread; Iterables.transform is a lazy view over the live
        // set, so column numbers are computed each time the renderer iterates it.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                Iterable<Integer> catNumbers = Iterables.transform(
                        selectedCategories,
                        new Function<Comparable<?>, Integer>() {

                            @Override
                            public Integer apply(Comparable<?> category) {
                                return getCategoryNumber(category);
                            }
                        });
                getRenderer().setSelectedSeries(catNumbers);
                refreshChartUI();
            }
        });
    }

    /**
     * The cast fails with ClassCastException if the plot uses any other renderer.
     */
    private IJCBoxAndWhiskerRenderer getRenderer() {
        return (IJCBoxAndWhiskerRenderer) getPlot().getRenderer();
    }

    @Override
    protected String getWidgetTypeDisplayName() {
        // Display name comes from the LBL_factory key in this package's bundle.
        return NbBundle.getMessage(BoxPlot.class, "LBL_factory");
    }
}
