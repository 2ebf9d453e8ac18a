/*
 * Shows a floating tooltip window over a Swing component, either a fixed text message or the
 * values of a data field for the rows under the mouse. attach registers one mouse adapter on the
 * component and its current descendants, plus weak wrappers on the window's glass pane. Every
 * enter, exit and move event goes to refreshToolTip, which resolves the rows and field at the
 * pointer, renders up to eight values into a grid, and sizes, places and shows the window. A
 * static field holds the window shown last, so showing one provider's window hides another's.
 * dispose nulls the window, so detach must come before it.
 */
package com.im.ijc.widgets.common;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.Functional;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.ui.IJCSwingUtilities;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.VertexStates;
import com.im.ijc.core.api.renderers.IJCWidgetRenderer;
import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;
import com.im.ijc.core.api.renderers.RenderersRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.windows.WindowManager;

public final class WidgetToolTipProvider {
    /**
     * Read once when the class loads, so these reflect the look and feel active at that moment.
     */
    private static final Color TOOLTIP_FOREGROUND = UIManager.getColor("ToolTip.foreground");
    private static final Color TOOLTIP_BACKGROUND = UIManager.getColor("ToolTip.background");
    private static final Border TOOLTIP_BORDER = UIManager.getBorder("ToolTip.border");
    /**
     * Caps the number of rendered values; any remaining rows are summarised in a label below the
     * grid. The same cap bounds the structure renderer pool.
     */
    private static final int MAXIMUM_NUMBER_OF_TOOLTIPS = 8;
    private static final int STRUCTURE_HEIGHT = 100;
    private static final int STRUCTURE_WIDTH = 150;
    /**
     * Used by adjustLocation: a 10 px gap from the cursor, and 5 px of slack against the screen's
     * right edge.
     */
    private static final int SCREEN_SPACING = 5;
    private static final int TOOLTIP_SPACING = 10;
    private static final String STATIC_MODE_MSG = "Static message mode not expected";
    private final JComponent toolTipComponent;
    private final DFResultSet.VertexState vertexState;
    private final Function<Point, DFField> toolTipFieldResolver;
    /**
     * Maps a point in toolTipComponent coordinates to the row indexes to show. When this is null,
     * the lowest selected row is used instead.
     */
    private final Function<Point, List<? extends Integer>> vsIndexesResolver;
    /**
     * Rows currently shown. Each event compares them with the newly resolved rows, so an unchanged
     * hover re-shows the window without rebuilding it. Reset to empty whenever the pointer leaves
     * or nothing is shown.
     */
    private List<? extends Integer> indexes;
    private MouseAdapter mouseListener;
    private boolean attached;
    /**
     * Pool of structure renderers that getRenderedComponent cycles through.
     * precacheMoleculeRenderers grows it; it is null in message mode.
     */
    private final Deque<IJCWidgetRenderer> molRenderers;
    private DFField currentToolTipField;
    /**
     * Shared by all instances: the window that was shown most recently, which is hidden when
     * another provider shows its own window.
     */
    private static JWindow lastVisible = null;
    private JWindow tooltipWindow;
    private MouseListener weakMouseListener;
    private MouseMotionListener weakMouseMotionListener;
    /**
     * False only for the message constructor. The field-based helpers check it and throw
     * IllegalStateException when it is false.
     */
    private final boolean hasField;
    private String message;

    /**
     * vsIndexesResolver may be null, in which case getSelectionMinIndexOrEmpty supplies the row.
     * The tooltip window is created here through init, before attach is ever called.
     */
    public WidgetToolTipProvider(JComponent component, DFResultSet.VertexState vertexState, Function<Point, DFField> toolTipFieldResolver, Function<Point, List<? extends Integer>> vsIndexesResolver) {
        Preconditions.checkNotNull(vertexState, "vertexState");
        Preconditions.checkNotNull(toolTipFieldResolver, "toolTipField");
        Preconditions.checkNotNull(component, "component");
        this.toolTipComponent = component;
        this.toolTipFieldResolver = toolTipFieldResolver;
        this.vertexState = vertexState;
        this.vsIndexesResolver = vsIndexesResolver;
        this.molRenderers = new ArrayDeque();
        this.indexes = Collections.emptyList();
        this.hasField = true;
        init();
    }

    /**
     * Wraps a fixed field in a resolver that ignores the point.
     */
    public WidgetToolTipProvider(JComponent component, DFResultSet.VertexState vertexState, DFField toolTipField, Function<Point, List<? extends Integer>> vsIndexesResolver) {
        this(component, vertexState, (Function<Point, DFField>) Functional.constant(toolTipField), vsIndexesResolver);
    }

    public WidgetToolTipProvider(JComponent component, DFResultSet.VertexState vertexState, DFField toolTipField) {
        this(component, vertexState, toolTipField, null);
    }

    /**
     * Message mode: every hover inside the component shows message in a single label. No vertex
     * state, resolvers or renderer pool exist in this mode.
     */
    public WidgetToolTipProvider(JComponent component, String message) {
        Preconditions.checkNotNull(component, "component");
        this.toolTipComponent = component;
        this.message = message;
        this.hasField = false;
        this.vertexState = null;
        this.toolTipFieldResolver = null;
        this.vsIndexesResolver = null;
        this.molRenderers = null;
        init();
    }

    /**
     * The window is owned by the main window, made 90% opaque where supported, never takes focus
     * and stays on top. Its glass pane is made visible so that it receives mouse events. attach
     * routes those events to the same adapter, so pointer movement over the tooltip itself is
     * still judged against the main component.
     */
    private void init() {
        this.tooltipWindow = new JWindow(WindowManager.getDefault().getMainWindow());
        UIUtilities.tryToSetOpacity(this.tooltipWindow, 0.9f);
        this.tooltipWindow.setFocusableWindowState(false);
        this.tooltipWindow.setAlwaysOnTop(true);
        this.tooltipWindow.getGlassPane().setVisible(true);
    }

    /**
     * Calls the resolver with a null point, so a point-based resolver receives null here. Only the
     * constant-field constructors give a meaningful result.
     */
    public DFField getToolTipField() {
        return this.toolTipFieldResolver.apply(null);
    }

    /**
     * Must run on the EDT, and returns at once if already attached. Listeners go onto the
     * component and every descendant present now; descendants added later get none.
     */
    public void attach() {
        UIUtilities.checkEDT();
        if (this.attached) {
            return;
        }
        Preconditions.checkState(this.mouseListener == null, "mouseMoveListener should be null at this stage");
        this.mouseListener = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                WidgetToolTipProvider.this.refreshToolTip(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                WidgetToolTipProvider.this.refreshToolTip(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                WidgetToolTipProvider.this.refreshToolTip(e);
            }
        };
        for (Component component : getToolTipComponents()) {
            component.addMouseListener(this.mouseListener);
            component.addMouseMotionListener(this.mouseListener);
        }
        // The glass pane holds only weak wrappers. The adapter stays alive through the strong
        // reference in mouseListener while the provider is attached.
        this.weakMouseListener = (MouseListener) WeakListeners.create(MouseListener.class, this.mouseListener, null);
        this.weakMouseMotionListener = (MouseMotionListener) WeakListeners.create(MouseMotionListener.class, this.mouseListener, null);
        this.tooltipWindow.getGlassPane().addMouseListener(this.weakMouseListener);
        this.tooltipWindow.getGlassPane().addMouseMotionListener(this.weakMouseMotionListener);
        this.attached = true;
    }

    /**
     * Hides the window first, then removes listeners from the components getToolTipComponents
     * finds now. That list therefore has to match the one attach saw. The shared lastVisible is
     * cleared regardless of which provider set it.
     */
    public void detach() {
        if (!this.attached) {
            return;
        }
        ensureToolTipHidden();
        Preconditions.checkNotNull(this.mouseListener, "mouseMoveListener");
        this.tooltipWindow.getGlassPane().removeMouseMotionListener(this.weakMouseMotionListener);
        this.tooltipWindow.getGlassPane().removeMouseListener(this.weakMouseListener);
        for (Component component : getToolTipComponents()) {
            component.removeMouseListener(this.mouseListener);
            component.removeMouseMotionListener(this.mouseListener);
        }
        this.mouseListener = null;
        this.indexes = Collections.emptyList();
        this.attached = false;
        lastVisible = null;
    }

    /**
     * Releases the window and nulls it. Later calls to detach or refreshToolTip would then throw
     * NullPointerException, so detach before disposing.
     */
    public void dispose() {
        this.tooltipWindow.dispose();
        this.tooltipWindow = null;
    }

    /**
     * On show, hides the window of whichever provider was shown last, so at most one such tooltip
     * is open. Hiding leaves lastVisible unchanged.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            if (lastVisible != null && !lastVisible.equals(this.tooltipWindow)) {
                lastVisible.setVisible(false);
            }
            lastVisible = this.tooltipWindow;
        }
        this.tooltipWindow.setVisible(visible);
    }

    /**
     * The event point is converted to screen coordinates from its own source, which may be a
     * descendant or the tooltip's glass pane. It is then tested against the component's on-screen
     * bounds. A component that is not showing counts as outside, which also avoids calling
     * getLocationOnScreen on it, since that call throws in that state.
     */
    private boolean isInsideMainComponent(MouseEvent event) {
        if (!this.toolTipComponent.isShowing()) {
            return false;
        }
        Point locOnScreenComp = new Point(event.getPoint());
        SwingUtilities.convertPointToScreen(locOnScreenComp, (Component) event.getSource());
        Rectangle compRectOnScreen = new Rectangle(this.toolTipComponent.getLocationOnScreen(), this.toolTipComponent.getSize());
        return compRectOnScreen.contains(locOnScreenComp);
    }

    private void ensureToolTipHidden() {
        if (!this.tooltipWindow.isVisible()) {
            return;
        }
        setVisible(false);
    }

    /**
     * The main component followed by its descendants at the time of the call.
     */
    private List<? extends Component> getToolTipComponents() {
        List<Component> comps = Lists.newArrayList(this.toolTipComponent);
        comps.addAll(IJCSwingUtilities.getDescendants(this.toolTipComponent));
        return comps;
    }

    @VisibleForTesting
    void refreshToolTip(MouseEvent e) {
        if (!isInsideMainComponent(e)) {
            ensureToolTipHidden();
            this.indexes = Collections.emptyList();
            return;
        }
        if (!this.hasField) {
            this.tooltipWindow.getContentPane().removeAll();
            this.tooltipWindow.getContentPane().add(new JLabel(this.message), "Center");
            this.tooltipWindow.pack();
            adjustLocation(e);
            setVisible(true);
            return;
        }
        Point compPoint = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), this.toolTipComponent);
        List<? extends Integer> newVSIndexes = this.vsIndexesResolver == null ? getSelectionMinIndexOrEmpty() : this.vsIndexesResolver.apply(compPoint);
        DFField newToolTipField = this.toolTipFieldResolver.apply(compPoint);
        // No rows under the pointer: hide, and keep the empty list as the current rows.
        if (newVSIndexes.isEmpty()) {
            this.indexes = newVSIndexes;
            ensureToolTipHidden();
            return;
        }
        if (newVSIndexes.equals(this.indexes) && Objects.equal(newToolTipField, this.currentToolTipField)) {
            setVisible(true);
            return;
        }
        this.currentToolTipField = newToolTipField;
        // A null field means there is nothing to show here. The cached field stays null, so the
        // next non-null field counts as a change.
        if (this.currentToolTipField == null) {
            ensureToolTipHidden();
            this.indexes = Collections.emptyList();
            return;
        }
        this.indexes = newVSIndexes;
        boolean hovering = false;
        if (!newVSIndexes.isEmpty()) {
            boolean isStructure = DFFields.isStructure(this.currentToolTipField);
            int nOfVSIndexes = newVSIndexes.size();
            // Example: 11 rows give 8 rendered values plus a note for the 3 left out.
            int nOfDisplayed = Math.min(nOfVSIndexes, MAXIMUM_NUMBER_OF_TOOLTIPS);
            if (isStructure) {
                // The pool must hold enough renderers before getRenderedComponent starts taking
                // them from it.
                precacheMoleculeRenderers(nOfDisplayed, this.currentToolTipField);
            }
            List<JComponent> widgetRendererComponents = new ArrayList<>();
            for (int i = 0; i < nOfDisplayed; i++) {
                Integer vsIndex = newVSIndexes.get(i);
                JComponent renderer = getRenderedComponent(vsIndex.intValue(), isStructure);
                if (isStructure) {
                    renderer.setPreferredSize(new Dimension(STRUCTURE_WIDTH, STRUCTURE_HEIGHT));
                }
                widgetRendererComponents.add(renderer);
            }
            int nOfRows = 1;
            int nOfColumns = 1;
            if (isStructure) {
                // Up to 4 structures sit in one row and 5 to 8 in two. Width is (displayed / rows,
                // rounded up) * 150 and height is rows * 100, so 3 gives 450x100 and 6 gives 450x200.
                nOfRows = nOfDisplayed > 4 ? 2 : 1;
                // GridLayout ignores the column count when rows is non-zero and derives the
                // columns from the number of components. This matches the width computed below.
                nOfColumns = 4;
                int tw = ((nOfDisplayed + nOfRows - 1) / nOfRows) * STRUCTURE_WIDTH;
                int th = nOfRows * STRUCTURE_HEIGHT;
                this.tooltipWindow.setPreferredSize(new Dimension(tw, th));
            } else {
                // Text values stack one per row in a single column. A null preferred size lets
                // pack size the window from its content.
                nOfRows = nOfDisplayed;
                nOfColumns = 1;
                this.tooltipWindow.setPreferredSize(null);
            }
            JPanel renderersContainer = new JPanel();
            renderersContainer.setLayout(new GridLayout(nOfRows, nOfColumns, 1, 1));
            renderersContainer.setBackground(TOOLTIP_BACKGROUND);
            // The content is rebuilt from scratch on every change of rows or field.
            this.tooltipWindow.getContentPane().removeAll();
            this.tooltipWindow.getContentPane().setLayout(new BorderLayout());
            Iterator<JComponent> it = widgetRendererComponents.iterator();
            while (it.hasNext()) {
                JComponent widgetRendererComponent = it.next();
                renderersContainer.add(widgetRendererComponent);
            }
            JPanel tooltipBorderPanel = new JPanel(new BorderLayout());
            tooltipBorderPanel.setBorder(TOOLTIP_BORDER);
            // A single structure, or any text list, gets a 2 px inner frame: white for structures,
            // tooltip background for text. Several structures sit directly inside the border.
            if (!isStructure || nOfVSIndexes == 1) {
                JPanel outerSpace = new JPanel(new BorderLayout());
                outerSpace.setBorder(BorderFactory.createLineBorder(isStructure ? Color.WHITE : TOOLTIP_BACKGROUND, 2));
                outerSpace.add(renderersContainer, "Center");
                tooltipBorderPanel.add(outerSpace, "Center");
            } else {
                tooltipBorderPanel.add(renderersContainer, "Center");
            }
            this.tooltipWindow.getContentPane().add(tooltipBorderPanel, "Center");
            if (nOfVSIndexes > MAXIMUM_NUMBER_OF_TOOLTIPS) {
                String infoStr = NbBundle.getMessage(WidgetToolTipProvider.class, "WidgetToolTipProvider.MoreInfo", Integer.valueOf(nOfVSIndexes - nOfDisplayed));
                JLabel info = new JLabel(infoStr);
                info.setOpaque(true);
                info.setForeground(Color.BLACK);
                info.setBackground(Color.LIGHT_GRAY);
                info.setBorder(TOOLTIP_BORDER);
                this.tooltipWindow.getContentPane().add(info, "South");
            }
            // pack must run before adjustLocation, which reads the preferred size to place the
            // window.
            this.tooltipWindow.pack();
            adjustLocation(e);
            setVisible(true);
            hovering = true;
        }
        if (!hovering && this.tooltipWindow.isVisible()) {
            setVisible(false);
        }
    }

    /**
     * Places the window 10 px right of and above the cursor. Its x is clamped to the screen that
     * holds the cursor. Example: on a 1920-wide screen at x 0, a cursor at 1900 and a width of 450
     * give min(1910, 1920 - 450 - 10 + 5) = 1465.
     */
    private void adjustLocation(MouseEvent e) {
        Rectangle deviceScreen = findDeviceScreenBounds(e.getLocationOnScreen());
        int tx = Math.min(e.getXOnScreen() + TOOLTIP_SPACING, (((deviceScreen.x + deviceScreen.width) - this.tooltipWindow.getPreferredSize().width) - TOOLTIP_SPACING) + SCREEN_SPACING);
        int ty = e.getYOnScreen() - this.tooltipWindow.getPreferredSize().height - TOOLTIP_SPACING;
        // not enough room above the cursor on this screen, show it below
        if (ty < deviceScreen.y) {
            ty = e.getYOnScreen() + TOOLTIP_SPACING;
        }
        this.tooltipWindow.setLocation(tx, ty);
    }

    /**
     * Returns the bounds of the first configuration, on any screen device, that contains the point
     * in virtual-screen coordinates. A point outside every screen throws IllegalStateException,
     * which propagates out of the mouse handler.
     */
    private static Rectangle findDeviceScreenBounds(Point locationOnVirtualScreen) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gd = ge.getScreenDevices();
        for (GraphicsDevice graphicsDevice : gd) {
            GraphicsConfiguration[] gc = graphicsDevice.getConfigurations();
            for (GraphicsConfiguration graphicsConfiguration : gc) {
                Rectangle bounds = graphicsConfiguration.getBounds();
                if (bounds.contains(locationOnVirtualScreen)) {
                    return bounds;
                }
            }
        }
        throw new IllegalStateException("Unable to find screen for given location");
    }

    @VisibleForTesting
    Comparable<?> getHoverVsId(int masterVsIndex, DFResultSet.VertexState fieldVs) {
        Preconditions.checkState(this.hasField, STATIC_MODE_MSG);
        if (this.vertexState.equals(fieldVs)) {
            return this.vertexState.getIdAt(masterVsIndex);
        }
        DFDataTree.Edge incomingEdge = fieldVs.getVertex().getIncomingEdge();
        DFDataTree.Vertex parentVertex = incomingEdge.getOrigin();
        DFResultSet.VertexState parentVs = this.vertexState.getResultSet().getVertexState(parentVertex);
        Comparable<?> parentVsId = getHoverVsId(masterVsIndex, parentVs);
        if (parentVsId == null) {
            return null;
        }
        List<? extends Comparable<?>> vsIds = fieldVs.getIdsForParentId(parentVsId, DFEnvironmentRO.DEV_NULL);
        return vsIds.isEmpty() ? null : vsIds.get(0);
    }

    /**
     * Finds the field's vertex state, maps the row to an id, loads that single row with DEV_NULL
     * progress and reads the value by field id. When any step finds nothing, value stays null, and
     * the renderer still receives it.
     */
    private JComponent getRenderedComponent(int vsIndex, boolean isStructure) {
        Preconditions.checkState(this.hasField, STATIC_MODE_MSG);
        Object value = null;
        DFResultSet.VertexState toolTipFieldVs = VertexStates.findVertexState(this.vertexState, this.currentToolTipField);
        Comparable<?> tooltipId = getHoverVsId(vsIndex, toolTipFieldVs);
        if (tooltipId != null) {
            List<? extends Comparable<?>> idList = Collections.singletonList(tooltipId);
            Map<Comparable<?>, Map<String, Object>> data = toolTipFieldVs.getData(idList, Collections.singleton(this.currentToolTipField), DFEnvironmentRO.DEV_NULL);
            if (!data.isEmpty()) {
                Map<String, Object> row = (Map) Iterables.getFirst(data.values(), null);
                if (row != null) {
                    value = row.get(this.currentToolTipField.getId());
                }
            }
        }
        JComponent component;
        if (isStructure) {
            Preconditions.checkState(this.molRenderers.size() <= MAXIMUM_NUMBER_OF_TOOLTIPS, "Too many cached renderers: %s", this.molRenderers.size());
            // The first renderer is moved to the back of the pool. The up to eight structures in
            // one tooltip therefore use distinct pool entries, provided the pool holds as many as
            // are displayed.
            IJCWidgetRenderer renderer = this.molRenderers.removeFirst();
            this.molRenderers.addLast(renderer);
            component = renderer.getWidgetRendererComponent(value, true);
        } else {
            // Text values use the first registered text renderer for the field and appear as
            // "name: text".
            IJCWidgetTextRenderer renderer = (IJCWidgetTextRenderer) Iterables.getFirst(RenderersRegistry.getDefault().findWidgetTextRenderer(this.currentToolTipField), null);
            IJCWidgetTextRenderer.TextFormatInfo tfInfo = renderer.getTextFormatInfo(value);
            component = new JLabel(this.currentToolTipField.getName() + ": " + tfInfo.getValueAsText());
            component.setForeground(TOOLTIP_FOREGROUND);
        }
        return component;
    }

    /**
     * Grows the pool to at least nOfDisplayed with the first renderer the registry offers for the
     * given field. The pool never shrinks, so renderers added for one field stay in use when the
     * field changes.
     */
    private void precacheMoleculeRenderers(int nOfDisplayed, DFField toolTipField) {
        while (this.molRenderers.size() < nOfDisplayed) {
            this.molRenderers.push((IJCWidgetRenderer) Iterables.getFirst(RenderersRegistry.getDefault().findWidgetRenderers(toolTipField), null));
        }
    }

    /**
     * Used when no row resolver is given: the lowest selected row, or an empty list when the
     * selection reports -1.
     */
    private List<? extends Integer> getSelectionMinIndexOrEmpty() {
        Preconditions.checkState(this.hasField, STATIC_MODE_MSG);
        int minIndex = this.vertexState.getSelection().getMinSelectionIndex();
        return minIndex == -1 ? Collections.emptyList() : Collections.singletonList(Integer.valueOf(minIndex));
    }
}
