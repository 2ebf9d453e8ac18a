package com.im.ijc.widgets.chart;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.im.commons.Pair;
import com.im.commons.ui.UIUtilities;
import com.im.ijc.core.api.actions.DeleteRowsAction;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.widgets.common.CommonWidgetsUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.Range;
import org.jfree.ui.Size2D;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;

public class IJCChartPanel<T, S extends ChartSettings<S, ? extends AbstractWidget>, P extends Plot>
        extends ChartPanel implements MouseWheelListener {

    private static final Logger LOG = Logger.getLogger(IJCChartPanel.class.getName());

    private static File defaultDirectory;

    protected static final String ZOOM_IN_TEXT = getMessage("IJCChartPanel.Menu.ZoomIn"); //NOI18N
    protected static final String ZOOM_OUT_TEXT = getMessage("IJCChartPanel.Menu.ZoomOut"); //NOI18N

    /**
     * Sorted in the static initializer, as required by the binary search.
     */
    private static final String[] ZOOM_STANDARD_COMMANDS = {
        "ZOOM_IN_BOTH", "ZOOM_IN_DOMAIN", "ZOOM_IN_RANGE", "ZOOM_OUT_BOTH", "ZOOM_DOMAIN_BOTH", "ZOOM_RANGE_BOTH"
    }; //NOI18N

    static {
        // The literal is not in alphabetical order ("ZOOM_OUT_BOTH" comes before
        // "ZOOM_DOMAIN_BOTH"), so without this sort the binary search in actionPerformed could
        // miss commands that are in the list.
        Arrays.sort(ZOOM_STANDARD_COMMANDS);
    }
    
    private final Chart<T, S, P> chartWidget;
    
    private final boolean useBuffer;
    
    /**
     * Message text and color painted over the center of the plot
     * by the chart panel (null to display nothing). 
     */
    private Pair<String, Color> uiMessage;
    
    private Point2D origin;
    private Rectangle2D selectionRectangle;
    private final boolean simulateRectangleDragOnClick;

    protected IJCChartPanel(IJCJFreeChart chart, Chart<T, S, P> chartWidget) {
        this(chart, chartWidget, false);
    }
    
    protected IJCChartPanel(IJCJFreeChart chart, Chart<T, S, P> chartWidget,
            boolean simulateRectangleDragOnClick) {
        super(chart);

        this.chartWidget = chartWidget;

        this.simulateRectangleDragOnClick = simulateRectangleDragOnClick;
        // The field is always true. isUseBuffer may still be overridden; when it returns false,
        // the selection rectangle is drawn straight onto the panel's graphics instead of being
        // repainted.
        this.useBuffer = true;

        setOpaque(false);
        
        CommonWidgetsUtils.setDeleteAction(this, SystemAction.get(DeleteRowsAction.class));
    }

    /**
     * Converts the specified Java2D range of this chart rendering component
     * into the corresponding chart data ranges (x-axis range, y-axis range) and
     * returns them in a pair.
     * 
     * @param java2DRange Java2D coordinates (screen coordinates) of this
     * component's range (may contain also out-of-area coordinates)
     * 
     * @return X and Y range in chart (data) coordinates
     */
    protected Pair<Range, Range> convertToChartDataRanges(Rectangle2D java2DRange) {
        throw new IllegalStateException("The implementation of IJCChartPanel(" //NOI18N
                + getClass() + ") overrides #isMouseDraggingSelectionSupported"  //NOI18N
                + " to return true, yet it does not implement #convertToChartDataRanges method."); //NOI18N
    }
    
    /**
     * Returns true if the chart panel implementation supports mouse dragging
     * selection. The selection is made on the area by drawing a mouse rectangle.
     * <p>
     * By default this is turned off and also the call of 
     * {@link #convertToChartDataRanges(java.awt.geom.Rectangle2D)} method
     * is forbidden. If the implementation of this class supports mouse dragging
     * selection, then <code>convertToChartDataRanges</code> must also be
     * implemented accordingly.
     * <p>
     * If this method is turned on and selection by a mouse click is needed, call the
     * constructor {@link #IJCChartPanel(IJCJFreeChart, Chart, boolean)} with
     * <code>simulateRectangleDragOnClick</code> parameter enabled.
     * 
     * @return true if the chart panel implementation supports mouse dragging
     * selection; false otherwise (which is the default value if not overridden)
     */
    protected boolean isMouseDraggingSelectionSupported() {
        return false;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Registered on addNotify and removed on removeNotify, so the listener is attached only
        // while the panel is displayable and is not added twice when the panel is re-added.
        addMouseWheelListener(this);
    }

    @Override
    public void removeNotify() {
        removeMouseWheelListener(this);
        super.removeNotify();
    }

    @Override
    public IJCJFreeChart getChart() {
        return (IJCJFreeChart) super.getChart();
    }

    protected ChartSettings<S, ? extends AbstractWidget> getChartSettings() {
        return (ChartSettings<S, ? extends AbstractWidget>) getChartWidget().getWidgetSettings();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        if (uiMessage != null) {
            paintUIMessage(g);
        }

        // Drawn on a copy so that XOR or paint changes do not leak into the caller's Graphics. The
        // copy is disposed right after use.
        Graphics2D g2 = (Graphics2D) g.create();
        drawSelectionRectangle(g2, !isUseBuffer());
        g2.dispose();
    }

    /**
     * This method is called at the start of {@link #getPopupMenu() } method
     * 
     * @see #getPopupMenu()
     */
    protected void initPopupMenu(JPopupMenu popupMenu) {
        // do nothing
    }
    
    @VisibleForTesting
    public Chart<T, S, P> getChartWidget() {
        return chartWidget;
    }

    protected boolean isUseBuffer() {
        return useBuffer;
    }
    
    /**
     * Returns the chart panel's popup menu.
     * 
     * @return JPopupMenu that pops up when the right mouse button is clicked
     */
    public JPopupMenu getPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();

        // Called first, so subclass items appear above Copy and Save As.
        initPopupMenu(popupMenu);

        popupMenu.add(createMenuItem(getMessage("IJCChartPanel.Menu.Copy"), "COPY")); //NOI18N
        popupMenu.add(createMenuItem(getMessage("IJCChartPanel.Menu.SaveAs"), "SAVE")); //NOI18N
        popupMenu.addSeparator();

        // add new menu items here:
        addMenuBeforeCustomizerMI(popupMenu);

        // Last menu item is always a customizer:
        CommonWidgetsUtils.addActionToMenu(popupMenu, IJCWidgetPropertiesAction.class);

        return popupMenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        // A listed zoom command switches off the settings zoom, then ChartPanel zooms.
        // "ZOOM_RESET_BOTH" is not in the list, so it goes to super alone.
        if (Arrays.binarySearch(ZOOM_STANDARD_COMMANDS, command) >= 0) {
            getChartWidget().setUseSettingsZoom(false);
            super.actionPerformed(event);
        } else if (command.equals("SAVE")) { //NOI18N
            try {
                // Handled here so that an IOException from the save, such as an unwritable target,
                // is logged rather than thrown out of the action listener.
                doSaveAs();
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Problem with saving the file: ", ex); //NOI18N
            }
        } else {
            super.actionPerformed(event);
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Any wheel movement counts as a manual zoom, so the axes stop following the zoom stored
        // in the settings.
        getChartWidget().setUseSettingsZoom(false);
    }

    protected void displayPopupMenu(int x, int y) {
        getPopupMenu().show(this, x, y);
    }

    private static String getMessage(String key) {
        return NbBundle.getMessage(IJCChartPanel.class, key);
    }

    protected JMenuItem createMenuItem(String text, String actionCommand) {
        JMenuItem menuItem = new JMenuItem(text);
        menuItem.setActionCommand(actionCommand);
        menuItem.addActionListener(this);
        return menuItem;
    }

    protected void addForegroundLayerSubmenu(JPopupMenu menu, String fgSubmenuLabel) {
        ButtonGroup foregroundBG = new ButtonGroup();
        JMenuItem fgSelectionItem = createLayerItem("IJCChartPanel.Menu.Data.Selection", true, DatasetType.SELECTION); //NOI18N
        JMenuItem fgCurrentResultsItem = createLayerItem("IJCChartPanel.Menu.Data.CurrentResults", true, DatasetType.CURRENT_RESULTS); //NOI18N
        // The group makes the two radio items mutually exclusive.
        foregroundBG.add(fgSelectionItem);
        foregroundBG.add(fgCurrentResultsItem);
        
        DatasetType fgDatasetType = getChartSettings().getForegroundDatasetType();
        // The foreground setting must be SELECTION or CURRENT_RESULTS. Any other value fails with
        // an AssertionError while the menu is being built.
        switch (fgDatasetType) {
            case SELECTION:
                fgSelectionItem.setSelected(true);
                break;
            case CURRENT_RESULTS:
                fgCurrentResultsItem.setSelected(true);
                break;
            default:
                throw new AssertionError("Invalid foreground DatasetType: " + fgDatasetType); //NOI18N
        }
        
        JMenu fgLayerMenu = new JMenu(fgSubmenuLabel);
        fgLayerMenu.add(fgSelectionItem);
        fgLayerMenu.add(fgCurrentResultsItem);
        menu.add(fgLayerMenu);
    }
    
    protected void addBackgroundLayerSubmenu(JPopupMenu menu, String bgSubmenuLabel) {
        ButtonGroup backgroundBG = new ButtonGroup();
        JMenuItem bgAllDataItem = createLayerItem("IJCChartPanel.Menu.Data.All", false, DatasetType.ALL); //NOI18N
        JMenuItem bgNoneItem = createLayerItem("IJCChartPanel.Menu.Data.None", false, DatasetType.NONE); //NOI18N
        backgroundBG.add(bgAllDataItem);
        backgroundBG.add(bgNoneItem);
        
        DatasetType bgDatasetType = getChartSettings().getBackgroundDatasetType();
        // The background setting must be ALL or NONE. Any other value fails with an
        // AssertionError.
        switch (bgDatasetType) {
            case ALL:
                bgAllDataItem.setSelected(true);
                break;
            case NONE:
                bgNoneItem.setSelected(true);
                break;
            default:
                throw new AssertionError("Invalid background DatasetType: " + bgDatasetType); //NOI18N
        }
        
        JMenu bgLayerMenu = new JMenu(bgSubmenuLabel);
        bgLayerMenu.add(bgAllDataItem);
        bgLayerMenu.add(bgNoneItem);
        menu.add(bgLayerMenu);
    }
    
    protected void addResetRangeItem(JPopupMenu menu) {
        menu.add(createMenuItem(getMessage("IJCChartPanel.Menu.ResetRange"), "ZOOM_RESET_BOTH")); //NOI18N
    }

    private JMenuItem createLayerItem(String bundleKey, final boolean foreground, final DatasetType datasetType) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(getMessage(bundleKey));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (foreground) {
                    getChartSettings().setForegroundDatasetType(datasetType) ;
                } else {
                    getChartSettings().setBackgroundDatasetType(datasetType) ;
                }
            }
        });
        return item;
    }

    /**
     * Called by mouse handling methods to determine if the model is ready for mouse
     * interactions (like zooming). By default the model is not ready if it
     * is computing or if any of its data set series are empty.
     * 
     * @return true if the model is ready to interact with, false otherwise
     */
    public boolean isModelReadyForInteraction() {
        // Mouse zooming and selection are ignored while the model computes or has an empty series.
        return !getChartWidget().isComputingModel()
                && !getChartWidget().getModel().hasEmptySeries();
    }
    
    protected boolean isLongTimeComputingModel() {
        return getChartWidget().isLongTimeComputingModel();
    }

    protected boolean isShowToolTip() {
        return false;
    }

    /**
     * This is called by getPopupMenu() before the customizer menu item is added.
     * @param menu
     * @see #getPopupMenu()
     */
    protected void addMenuBeforeCustomizerMI(JPopupMenu menu) {
        // do nothing
    }
    
    protected boolean isButtonSelected(ActionEvent event) {
        return ((AbstractButton) event.getSource()).isSelected();
    }
    
    /**
     * Sets the message that will be displayed in the center
     * of the plot (on top of whatever is displayed in the plot) until cleared by
     * the {@link #clearUIMessage() } method. Only one message at a time is displayed.
     * 
     * @param message the message showed in the widget
     * @param color color of the message
     */
    protected final void setUIMessage(String message, Color color) {
        uiMessage = Pair.of(message, color);
    }
    
    /**
     * Clears the previously set widget message.
     * 
     * @see #setUIMessage(java.lang.String, java.awt.Color) 
     */
    protected final void clearUIMessage() {
        uiMessage = null;
    }
    
    private void paintUIMessage(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        Rectangle2D dataArea = getChartRenderingInfo().getPlotInfo().getDataArea();
        double plotW = dataArea.getWidth();
        double plotH = dataArea.getHeight();
        double plotX = dataArea.getX();
        double plotY = dataArea.getY();
        Title title = createTitle(uiMessage.first, uiMessage.second);
        Size2D titleBlockSize = title.arrange(g2,
                new RectangleConstraint(new Range(plotX, plotW), new Range(plotY, plotH)));
        double titleW = titleBlockSize.width;
        double titleH = titleBlockSize.height;
        // Centers the message in the data area. For example, plotX 50, plotW 400 and titleW 100
        // give x = 50 + (400 - 100) / 2 = 200.
        Rectangle2D.Double titleArea = new Rectangle2D.Double(
                plotX + (plotW - titleW) / 2, plotY + (plotH - titleH) / 2,
                titleW, titleH);
        title.draw(g2, titleArea);
    }

    private Title createTitle(String message, Color color) {
        TextTitle title = new TextTitle(message);
        title.setPaint(color);
        // semi-transparent black background and frame:
        Color bgPaint = new Color(0, 0, 0, 130);
        title.setBackgroundPaint(bgPaint);
        title.setFrame(new BlockBorder(1, 1, 1, 1, bgPaint));
        return title;
    }


    /**
     * @param visible the boolean value to set the chart's legend visibility to.
     */
    public void setLegendVisible(boolean visible) {
        getChart().setLegendVisible(visible);
    }

    public boolean containsInScreenDataArea(Point p) {
        return getScreenDataArea(p.x, p.y).contains(p);
    }

    public void restoreAutoBounds() {
        getChartWidget().setUseSettingsZoom(true);
        getChartWidget().updateAxesFromSettings();
    }

    @Override
    public void mousePressed(MouseEvent e) {

        // Guarantee that keyboard actions will be fired in the chart:
        requestFocusInWindow();
        
        if (e.isPopupTrigger()) {
            displayPopupMenu(e.getX(), e.getY());
            return;
        } else if (Utilities.isWindows() && (e.getButton() == MouseEvent.BUTTON3)) {
            // Windows interpret mousePressed event as popup trigger
            return;
        }

        if (e.isConsumed() || !isModelReadyForInteraction()) {
            return;
        }

        // If the mouse press is not within the chart's data area on screen, do not continue:
        Rectangle2D screenDataArea = getScreenDataArea(e.getX(), e.getY());
        // A null data area does not stop the press. It only leaves origin null further down.
        if (screenDataArea != null && !screenDataArea.contains(e.getX(), e.getY())) {
            return;
        }

        // Ctrl, or Cmd on Mac, means zoom. The modifiers are stripped so ChartPanel sees a plain
        // drag and zooms.
        if (hasZoomingModifier(e)) {
            super.mousePressed(removeModifiers(e));
        } else if (UIUtilities.hasAltModifier(e)) {
            // ChartPanel's pan modifier is Ctrl except on Mac, where it is Alt, so Alt is
            // rewritten to Ctrl on other systems.
            super.mousePressed(Utilities.isMac() ? e : withCtrlModifier(e));
        } else if (!isMouseDraggingSelectionSupported()) {
            // do nothing
        } else {
            // A new selection may only start after the previous one was cleared. mouseReleased and
            // the zoom or pan branches reset the rectangle to null.
            Preconditions.checkState(selectionRectangle == null, "selectionRectangle should be null"); // NOI18N, this is just an informative message
            if (screenDataArea != null) {
                // The origin is clamped into the data area, so a selection always starts inside
                // the plot.
                origin = getPointInRectangle(e.getX(), e.getY(), screenDataArea);
            } else {
                origin = null;
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {

        if (!isModelReadyForInteraction()) {
            return;
        }

        if (hasZoomingModifier(e)) {
            super.mouseDragged(removeModifiers(e));
        } else if (UIUtilities.hasAltModifier(e)) {
            super.mouseDragged(Utilities.isMac() ? e : withCtrlModifier(e));
        } else if (origin == null) {
            return;
        } else {
            Graphics2D g2 = (Graphics2D) getGraphics();
            if (!isUseBuffer()) {
                drawSelectionRectangle(g2, false);
            }

            // Make sure pointer inside plot area:
            Rectangle2D scaledDataArea = getScreenDataArea((int)getXOrigin(), (int)getYOrigin());
            int mouseX = e.getX();
            int mouseY = e.getY();
            double xStart = Math.max(Math.min(mouseX, getXOrigin()), scaledDataArea.getMinX());
            double yStart = Math.max(Math.min(mouseY, getYOrigin()), scaledDataArea.getMinY());
            double xEnd = Math.min(Math.max(mouseX, getXOrigin()), scaledDataArea.getMaxX());
            double yEnd = Math.min(Math.max(mouseY, getYOrigin()), scaledDataArea.getMaxY());
            // Because the origin lies inside the area, the width and height are never negative.
            selectionRectangle = new Rectangle2D.Double(xStart, yStart, xEnd - xStart, yEnd - yStart);

            if (isUseBuffer()) {
                repaint();
            } else {
                drawSelectionRectangle(g2, false);
            }
            g2.dispose();
        }
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            displayPopupMenu(e.getX(), e.getY());
            return;
        }

        if (!isModelReadyForInteraction()) {
            return;
        }

        if (hasZoomingModifier(e)) {
            // A zoom release also drops any half-made selection.
            getChartWidget().setUseSettingsZoom(false);
            origin = null;
            selectionRectangle = null;
            super.mouseReleased(removeModifiers(e));
        } else if (UIUtilities.hasAltModifier(e)) {
            getChartWidget().setUseSettingsZoom(false);
            origin = null;
            selectionRectangle = null;
            super.mouseReleased(Utilities.isMac() ? e : withCtrlModifier(e));
        } else if (origin == null) {
            return;
        } else {

            Rectangle2D selectionArea = null;

            // A null rectangle means there was no drag. Only with simulateRectangleDragOnClick
            // does a plain click select a small square around the origin.
            if (selectionRectangle == null) {
                if (simulateRectangleDragOnClick) {
                    // Mouse was only clicked:
                    selectionArea = getRectangleForPoint(getXOrigin(), getYOrigin());
                }
            } else {
                selectionArea = new Rectangle2D.Double(
                        selectionRectangle.getX(), selectionRectangle.getY(),
                        selectionRectangle.getWidth(), selectionRectangle.getHeight());
            }

            if (selectionArea != null) {
                // Shift adds to the existing selection instead of replacing it.
                select(selectionArea, UIUtilities.hasShiftModifier(e));
            }

            Graphics2D g2 = (Graphics2D) getGraphics();
            if (isUseBuffer()) {
                // repaint is queued and runs after origin and selectionRectangle are cleared
                // below, which removes the rectangle from the screen.
                repaint();
            } else {
                drawSelectionRectangle(g2, false);
            }
            g2.dispose();

            origin = null;
            selectionRectangle = null;
        }
    }

    protected void select(Rectangle2D selection, boolean addToSelection) {
        // ignore empty rectangle selection
        if (selection.getHeight() > 0.0 && selection.getWidth() > 0.0) {
            Pair<Range, Range> dataRanges = convertToChartDataRanges(selection);
            Range xAxisSelection = dataRanges.first;
            Range yAxisSelection = dataRanges.second;
            getChartWidget().changeChartSelection(xAxisSelection, yAxisSelection, addToSelection);
        }
    }

    private void drawSelectionRectangle(Graphics2D g2, boolean xor) {
        if (selectionRectangle != null) {
            if (xor) {
                g2.setXORMode(Color.GRAY);
            }
            g2.setPaint(Color.BLUE);
            g2.draw(selectionRectangle);
            if (xor) {
                g2.setPaintMode();
            }
        }
    }
    
    private double getXOrigin() {
        return origin.getX();
    }

    private double getYOrigin() {
        return origin.getY();
    }

    /**
     * Computes a diameter for a rectangle where one should click in order to
     * select a point.
     * 
     * @param p Point in screen coordinates to compute the diameter for
     * 
     * @return Diameter of the mouse rectangle where one should click in order
     * to select (4.0 by default)
     */
    protected Double getMousePointerDiameter(Point p) {
        return 4.0;
    }
    
    protected Rectangle2D getRectangleForPoint(double x, double y) {

        // With the default diameter of 4, the radius is 2, giving the square (x-2, y-2, 4, 4).
        double diameter = getMousePointerDiameter(new Point((int) x, (int) y));
        if (diameter < 4) {
            // Set sensible (4.0) minimum for the diameter of the rectangle.
            // Without it the width of the diameter of the point can be 0 which
            // is useless for selection using simulation.
            diameter = 4;
        }

        double radius = diameter / 2;

        return new Rectangle2D.Double(x - radius, y - radius, diameter, diameter);
    }

    private static Point2D getPointInRectangle(int x, int y, Rectangle2D area) {
        // Clamps each coordinate into the area. For example, x 10 with minX 40 gives 40.
        double xx = Math.max(area.getMinX(), Math.min(x, area.getMaxX()));
        double yy = Math.max(area.getMinY(), Math.min(y, area.getMaxY()));
        return new Point2D.Double(xx, yy);
    }
    
    private static boolean hasZoomingModifier(MouseEvent e) {
        // && binds tighter than ||, so Meta counts only on Mac, while Ctrl counts everywhere.
        return UIUtilities.hasCtrlModifier(e)
                || Utilities.isMac() && UIUtilities.hasMetaModifier(e);
    }

    private static MouseEvent removeModifiers(MouseEvent e) {
        // Modifiers 0 also drops Shift, Alt and the button masks.
        MouseEvent adjusted = new MouseEvent(
                (Component) e.getSource(),
                e.getID(), e.getWhen(), 0,
                e.getX(), e.getY(),
                e.getXOnScreen(), e.getYOnScreen(),
                e.getClickCount(), e.isPopupTrigger(), e.getButton());
        return adjusted;
    }

    private static MouseEvent withCtrlModifier(MouseEvent e) {

        MouseEvent adjusted = new MouseEvent(
                (Component) e.getSource(),
                e.getID(), e.getWhen(), InputEvent.CTRL_MASK,
                e.getX(), e.getY(),
                e.getXOnScreen(), e.getYOnScreen(),
                e.getClickCount(), e.isPopupTrigger(), e.getButton());
        return adjusted;
    }
    
    // Like ChartPanel#doSaveAs but proposes a file name made of the form name
    // and the chart's class name.
    public void doSaveAs() throws IOException {
        final String extension = ".png";
        JFileChooser fileChooser = new JFileChooser();
        // The directory is static, so it is shared by all chart panels. While it is still null,
        // the chooser opens in its default directory.
        fileChooser.setCurrentDirectory(defaultDirectory);
        
        Chart chart = getChartWidget();
        String formName = chart.getForm().getName();
        String chartType = chart.getClass().getSimpleName();
        // For example, form "Sales" with the chart class "ScatterChart" gives "Sales
        // ScatterChart". The ".png" suffix is added after approval.
        String defaultFilename = formName + " " + chartType; //NOI18N
        File defaultFile = new File(defaultDirectory, defaultFilename);
        fileChooser.setSelectedFile(defaultFile);

        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                localizationResources.getString("PNG_Image_Files"), "png"); //NOI18N
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);

        int option = fileChooser.showSaveDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            String filename = fileChooser.getSelectedFile().getPath();
            // The directory is remembered only when the dialog is approved.
            defaultDirectory = fileChooser.getCurrentDirectory();
            if (isEnforceFileExtensions()) {
                if (!filename.endsWith(extension)) {
                    filename = filename + extension;
                }
            }
            File file = new File(filename);
            if (checkFile(file)) {
                // The image uses the panel's current pixel width and height.
                ChartUtilities.saveChartAsPNG(file, getChart(),
                        getWidth(), getHeight());
            }
        }
    }
    
    private static boolean checkFile(File file) throws IOException {
        // An existing file that is not writable aborts the save with an IOException.
        if (file.exists() && !file.canWrite()) {
            throw new IOException("Cannot write file "
                    + file.getAbsolutePath()); //NOI18N
        }
        // createNewFile throws an IOException when the file cannot be created, for example when
        // its folder is missing. An existing file is left untouched.
        if (file.createNewFile()) {
            // Only probes that the file can be created, without leaving it behind.
            file.delete();
        }
        return confirmFileOverwrite(file);
    }

    private static boolean confirmFileOverwrite(File file) {
        Preconditions.checkNotNull(file, "file cannot be null");
        if (file.exists()) {
            NotifyDescriptor.Confirmation confirmation = new NotifyDescriptor.Confirmation(
                    NbBundle.getMessage(IJCChartPanel.class, "MSG_ConfirmOverwrite", file.getPath()),
                    NbBundle.getMessage(IJCChartPanel.class, "TITLE_Overwrite"),
                    NotifyDescriptor.YES_NO_OPTION);
            // Any answer other than Yes, including closing the dialog, cancels the save.
            if (DialogDisplayer.getDefault().notify(confirmation) != DialogDescriptor.YES_OPTION) {
                return false;
            }
        }
        return true;
    }
}
