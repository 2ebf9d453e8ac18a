/*
 * Prints a chart widget by rendering its JFreeChart to an image on the Swing event thread and
 * drawing that image into the target rectangle of the print graphics.
 */
package com.im.ijc.widgets.chart;

import com.im.ijc.core.api.renderers.IJCWidgetPrintRenderer;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.JFreeChart;

/**
 * Chart print renderer.
 *
 */
public class ChartPrintRenderer implements IJCWidgetPrintRenderer {

    private final static Logger LOG = Logger.getLogger(ChartPrintRenderer.class.getName());

    @Override
    public void render(final Graphics2D g2d, final Rectangle2D rect2d, final Object value) {
        // On the event thread it renders directly, because invokeAndWait throws when called from
        // that thread. From any other thread, invokeAndWait blocks until rendering has finished.
        if (EventQueue.isDispatchThread()) {
            renderEDT(g2d, rect2d, value);
        } else {
            try {
                java.awt.EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        renderEDT(g2d, rect2d, value);
                    }
                });
            } catch (InterruptedException | InvocationTargetException ex) {
                // An interruption or a failure inside renderEDT is only logged; render returns
                // without rethrowing.
                LOG.log(Level.WARNING, null, ex);
            }
        }
    }

    private void renderEDT(final Graphics2D g2d, final Rectangle2D rect2d, final Object value) {
        Chart<?, ?, ?> chart = (Chart<?, ?, ?>) value;
        IJCChartPanel<?, ?, ?> panel = chart.getBrowseModeComponent();
        JFreeChart jfChart = panel.getChartWidget().getChart();
        Paint origBackground = jfChart.getBackgroundPaint();
        // The background is white only while the image is made and is restored afterwards, so the
        // chart on screen keeps its own paint.
        jfChart.setBackgroundPaint(Color.WHITE);
        BufferedImage image = jfChart.createBufferedImage(panel.getWidth(), panel.getHeight());
        // The sub-graphics is translated to the rectangle's corner and clipped to its size. The
        // image keeps the panel's pixel size and is drawn at 95% of its height.
        Graphics2D g = (Graphics2D) g2d.create((int) rect2d.getX(), (int) rect2d.getY(), (int) rect2d.getWidth(), (int) rect2d.getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(image, AffineTransform.getScaleInstance(1, 0.95d), null);
        jfChart.setBackgroundPaint(origBackground);
    }
}
