/*
 * Tests a histogram on the sample form: bin heights are summed from the stacked dataset, clicks
 * are aimed at a bin's centre, and the selection is checked. A bin is clicked at height 0.5,
 * inside any bar that holds at least one row. The customizer test installs its answer before
 * opening the properties, and a fresh form is built for each test and closed after it.
 */
package com.im.ijc.widgets.chart.histogram;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;

import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.chart.Charts;

import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextField;

import org.jfree.data.xy.XYDataset;
import org.junit.After;
import org.junit.Test;

public class HistogramTest {

    private final SampleForm f;
    private final Histogram chart;
    private final HistogramChartPanel panel;

    public HistogramTest() throws Exception {
        f = new SampleForm();
        chart = f.widget(Histogram.class);
        panel = (HistogramChartPanel) chart.getBrowseModeComponent();
        Charts.settle(chart);
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    /** The height of each bin, summed over the stacked series. */
    private List<Integer> bins() throws Exception {
        return onEdt(() -> {
            XYDataset d = panel.getChart().getXYPlot().getDataset();
            // The list is sized by series 0, so every series must have at least as many items as
            // series 0 has, or set throws.
            List<Integer> heights = new ArrayList<>(Collections.nCopies(d.getItemCount(0), 0));
            for (int s = 0; s < d.getSeriesCount(); s++) {
                for (int i = 0; i < d.getItemCount(s); i++) {
                    heights.set(i, heights.get(i) + d.getY(s, i).intValue());
                }
            }
            return heights;
        });
    }

    /** Clicks the middle of a bin (0: the first). */
    private void clickBin(int bin, int modifiers) throws Exception {
        Charts.paint(panel);
        // A bin's x value is its centre; the dataset is read after painting, on the event thread.
        double center = onEdt(() -> panel.getChart().getXYPlot().getDataset().getXValue(0, bin));
        Charts.click(panel, Charts.at(panel, center, 0.5), modifiers);
        Charts.settle(chart);
    }

    @Test
    public void binsCountTheRowsAndAClickSelectsTheRowsOfABinAndAgainClearsThem() throws Exception {
        // mol weights 46..285 in 4 bins of 59.8
        assertEquals(Arrays.asList(2, 2, 3, 1), bins());
        // The bin width is (285.34 - 46.07) / 4 = 59.8175, so the first centre is 46.07 + 29.909 =
        // 75.979.
        assertEquals(46.07 + 59.8175 / 2, onEdt(() -> panel.getChart().getXYPlot().getDataset().getXValue(0, 0)), 1e-3);

        clickBin(2, 0);
        // Bin 2 spans 165.705..225.5225 and holds 180.16, 194.19 and 206.28; the four bins
        // therefore hold 2, 2, 3 and 1 rows.
        assertEquals("Aspirin, Caffeine, Ibuprofen", Arrays.asList(0, 1, 3), Charts.selected(f));
        clickBin(2, 0);
        assertEquals(Collections.emptyList(), Charts.selected(f));

        // Selects bin 2 again, so the shift clicks that follow start from rows 0, 1 and 3.
        clickBin(2, 0);
        clickBin(0, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("Shift adds Ethanol and Benzene", Arrays.asList(0, 1, 3, 6, 7), Charts.selected(f));
        clickBin(2, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("Shift on a selected bin removes it", Arrays.asList(6, 7), Charts.selected(f));
    }

    @Test
    public void aStepWithoutABinCountPutsEachValueInTheBinOfItsWidth() throws Exception {
        Charts.answerCustomizer(HistogramCustomizer.class, c -> {
            // The bin count is emptied so that the step alone decides the bins.
            Charts.<JTextField>control(c, "nOfBinsFld").setText("");
            Charts.<JTextField>control(c, "stepFld").setText("100");
        });
        // The answer installed above handles the customizer this call opens; the two new bins
        // start at 46.07 and run 100 wide.
        Charts.properties(chart);
        // from 46.07 in steps of 100: 46 and 78, then 151..206, then 285
        assertEquals(Arrays.asList(2, 5, 1), bins());
    }

    @Test
    public void aBinClickedAfterTheSelectionChangedElsewhereSelectsItsRows() throws Exception {
        clickBin(2, 0);
        // Moving the form to another row replaces the selection with that row, as the next line
        // checks.
        f.move(1);
        Charts.settle(chart);
        assertEquals(Arrays.asList(1), Charts.selected(f));
        // The chart does not treat bin 2 as still selected, so this click selects its rows again
        // instead of clearing them.
        clickBin(2, 0);
        assertEquals(Arrays.asList(0, 1, 3), Charts.selected(f));
    }
}
