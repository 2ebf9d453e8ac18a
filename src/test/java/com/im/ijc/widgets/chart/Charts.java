/*
 * Helpers shared by the chart tests, each handing its Swing work to the event thread through
 * Fixture.onEdt and returning the result to the test thread. A test usually acts on a chart, then
 * calls settle before it reads anything, and calls paint before it needs screen geometry, because
 * at, getScreenDataArea and the rendering entities all come from the last paint. Mouse gestures
 * are built from single mouse events, and popup menu items are found by walking their texts. To
 * use a customizer, the test first installs an answer with answerCustomizer and then calls
 * properties, which opens the dialog.
 */
package com.im.ijc.widgets.chart;

import static com.im.ijc.widgets.Fixture.onEdt;

import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;
import org.openide.NotifyDescriptor;

/** What the chart tests share: waiting for the charts, what a chart panel shows, mouse and menus, customizers. */
public final class Charts {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private Charts() {
    }

    /** Waits until the data framework, the event thread and the chart are idle. */
    public static void settle(Chart<?, ?, ?> chart) throws Exception {
        // Polls at most 200 times with a 20 ms sleep each time, so about four seconds of sleeping
        // (plus the settle time) pass before the AssertionError.
        for (int i = 0; i < 200; i++) {
            Fixture.settle();
            // isComputingModel is read on the event thread; once it is false, a second settle
            // handles whatever the finished computation posted before the caller reads the chart.
            if (!onEdt(chart::isComputingModel)) {
                Fixture.settle();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the chart keeps computing");
    }

    /** The message the chart panel paints over the plot, or null. */
    public static String message(Chart<?, ?, ?> chart) throws Exception {
        // getDeclaredField finds the private field of IJCChartPanel itself, so f.get works only if
        // the browse component is an IJCChartPanel or a subclass of it; the field holds a Pair
        // whose first element is the text.
        Field f = IJCChartPanel.class.getDeclaredField("uiMessage");
        f.setAccessible(true);
        com.im.commons.Pair<?, ?> message = onEdt(() -> (com.im.commons.Pair<?, ?>) f.get(chart.getBrowseModeComponent()));
        return message == null ? null : (String) message.first;
    }

    /** Paints the panel (as the screen would), so its data area and entities are those of the current chart. */
    public static void paint(Component panel) throws Exception {
        onEdt(() -> {
            // The image has the panel's current size, and BufferedImage throws for a width or
            // height of zero, so the panel must already be laid out.
            BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
            panel.paint(image.createGraphics());
            // The lambda returns null only because onEdt expects a result.
            return null;
        });
    }

    /** The point of the panel where the XY plot draws the value. */
    public static Point2D at(XYIJCChartPanel<?, ?, ?> panel, double x, double y) throws Exception {
        return onEdt(() -> {
            // The data area is the one from the last paint; valueToJava2D maps a value linearly
            // into it, e.g. a domain of 0..100 over x 50..250 puts 25 at x 100.
            Rectangle2D area = panel.getScreenDataArea();
            XYPlot plot = panel.getChart().getXYPlot();
            return new Point2D.Double(plot.getDomainAxis().valueToJava2D(x, area, RectangleEdge.BOTTOM),
                    plot.getRangeAxis().valueToJava2D(y, area, RectangleEdge.LEFT));
        });
    }

    /** On the event thread: a mouse event of the left button at the point (modifiers e.g. InputEvent.SHIFT_DOWN_MASK). */
    public static void mouse(Component c, int id, Point2D p, int modifiers) {
        // Pressed and dragged events carry BUTTON1_DOWN_MASK because the button is down then;
        // released and clicked do not, since the button is already up. A shift drag therefore
        // presses with SHIFT_DOWN_MASK | BUTTON1_DOWN_MASK.
        int mask = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED ? modifiers : modifiers | InputEvent.BUTTON1_DOWN_MASK;
        // Component.dispatchEvent delivers the event at once on the calling thread, so callers
        // must already be on the event thread; coordinates are truncated to int, the click count
        // is 1 and the event is not a popup trigger.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, (int) p.getX(), (int) p.getY(), 1, false,
                MouseEvent.BUTTON1));
    }

    /** A left click at the point: press, release and click. */
    public static void click(Component c, Point2D p, int modifiers) throws Exception {
        // All three events are sent in one event-thread task, so no other event can come between
        // them.
        onEdt(() -> {
            mouse(c, MouseEvent.MOUSE_PRESSED, p, modifiers);
            mouse(c, MouseEvent.MOUSE_RELEASED, p, modifiers);
            mouse(c, MouseEvent.MOUSE_CLICKED, p, modifiers);
            return null;
        });
    }

    /** A drag with the left button from one point to the other. */
    public static void drag(Component c, Point2D from, Point2D to, int modifiers) throws Exception {
        onEdt(() -> {
            mouse(c, MouseEvent.MOUSE_PRESSED, from, modifiers);
            // One drag event at the midpoint comes before the end point, e.g. from (10,10) to
            // (30,50) it passes (20,30), so listeners see movement before the last position.
            mouse(c, MouseEvent.MOUSE_DRAGGED, new Point2D.Double((from.getX() + to.getX()) / 2, (from.getY() + to.getY()) / 2), modifiers);
            mouse(c, MouseEvent.MOUSE_DRAGGED, to, modifiers);
            mouse(c, MouseEvent.MOUSE_RELEASED, to, modifiers);
            return null;
        });
    }

    /** The selected row indexes of the compounds. */
    public static List<Integer> selected(SampleForm f) {
        // Read from the result set's root vertex state directly, not from the chart, and not on
        // the event thread.
        return f.sample.resultSet.getRootVertexState().getSelection().getIndexes();
    }

    /** On the event thread: the item of the chart's popup menu found by its path of texts (submenus, then the item). */
    public static JMenuItem menuItem(IJCChartPanel<?, ?, ?> panel, String... path) {
        // The walk starts at the panel's popup menu, and each text of the path moves one level
        // down.
        MenuElement menu = panel.getPopupMenu();
        for (String text : path) {
            MenuElement found = null;
            // Every sub-element is checked, so when several items share a text the last one wins.
            for (MenuElement e : menu.getSubElements()) {
                if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
                    found = e;
                }
            }
            if (found == null) {
                throw new AssertionError("no menu item " + text);
            }
            // A JMenu is replaced by its popup menu, whose sub-elements are the submenu's items; a
            // plain item becomes the current element, and any further text is searched among its
            // sub-elements.
            menu = found instanceof JMenu ? ((JMenu) found).getPopupMenu() : found;
        }
        // The path must end at a plain item; with an empty path, or one ending at a submenu, a
        // popup menu is left here and the cast throws.
        return (JMenuItem) menu;
    }

    /** Clicks the item of the chart's popup menu found by its path of texts. */
    public static void menu(IJCChartPanel<?, ?, ?> panel, String... path) throws Exception {
        onEdt(() -> {
            menuItem(panel, path).doClick();
            return null;
        });
    }

    /** Gives the chart the focus on its form, then opens its customizer from its menu (Widget Properties...). */
    public static void properties(Chart<?, ?, ?> chart) throws Exception {
        // The focus request and the settle that follows come first, so the focus change is
        // processed before the menu is used.
        onEdt(() -> chart.getBrowseModeComponent().requestFocusInWindow());
        settle(chart);
        menu(chart.getBrowseModeComponent(), "Widget Properties...");
        // Settling after the menu lets the settings the customizer applied recompute the chart
        // before the test reads it.
        settle(chart);
    }

    /**
     * Answers the next customizer dialog: shows the customizer panel in a window, lets the action
     * change it, then presses OK, or closes the dialog when OK is disabled.
     */
    public static <P extends Component> void answerCustomizer(Class<P> type, Consumer<P> action) {
        // Replaces any earlier answer and must be installed before the call that raises the
        // dialog; d's message is the customizer panel.
        Fixture.Dialogs.answer = d -> {
            // The panel is packed in an unshown dialog so it is laid out at its preferred size
            // before the action works on it.
            JDialog dialog = new JDialog();
            dialog.add((Component) d.getMessage());
            dialog.pack();
            action.accept(Fixture.find((Component) d.getMessage(), type));
            // The window is disposed before the answer is returned.
            dialog.dispose();
            // The first option is taken as the OK button; returning it answers as pressing it, and
            // CLOSED_OPTION answers as closing the dialog.
            JButton ok = (JButton) d.getOptions()[0];
            return ok.isEnabled() ? ok : NotifyDescriptor.CLOSED_OPTION;
        };
    }

    /** A control of a customizer, by the name of its field. */
    @SuppressWarnings("unchecked")
    public static <T> T control(Object customizer, String name) {
        try {
            // getDeclaredField searches only the customizer's own class, not its superclasses; a
            // missing field becomes an AssertionError, and a wrong T fails later with a
            // ClassCastException where the caller uses the value.
            Field f = customizer.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(customizer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
