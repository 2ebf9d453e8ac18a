/*
 * Exercises the table widget bound to a few fields of the sample form, through a fresh TableForm
 * for each test. Each test binds columns with bindTo, then reads counts, cells and selections on
 * the event thread through onEdt. The tests cover rows loaded only once scrolled into view,
 * selection carried both ways between the table and the result set's root vertex state, column
 * groups, sorting from the header menu, the row-number menu, copying and tool tips. After each
 * step that changes the table, settle, pump or selectionPassedOn runs before the assertions that
 * depend on that step.
 */
package com.im.ijc.widgets.table;

import static com.im.ijc.widgets.Fixture.onEdt;
import static com.im.ijc.widgets.Fixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.support.SelectionDescription;

import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.abstractwidget.WidgetToolTip;

import com.im.ijc.widgets.common.table.CopyToMSOfficeAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.util.actions.SystemAction;

public class WBTableTest {

    /**
     * t.f is the sample form with its data provider and result set, and t.w is the widget whose
     * browse component holds the table's scroll pane.
     */
    private final TableForm t;

    /**
     * JUnit builds a new instance for every test, so every test starts from its own TableForm.
     */
    public WBTableTest() throws Exception {
        t = new TableForm();
    }

    @After
    public void close() throws Exception {
        // Runs after every test, failed ones included, so no test's form outlives it.
        t.f.close();
    }

    @Test
    public void showsTheRowsLoadsThemAsTheyScrollAndKeepsTheSelectionInStep() throws Exception {
        // Sixty name-only rows are added to the sample's 8, giving 68 rows, more than fit in view,
        // so some rows start out unloaded.
        for (int i = 0; i < 60; i++) {
            t.f.sample.compounds.getDataProvider().insert(Collections.singletonMap("cpd_name", "Compound " + i));
        }
        t.bindTo("cpd_name", "cpd_mw", "cpd_hbd");
        DFResultSet.VertexState vs = t.f.sample.resultSet.getRootVertexState();
        WBTable table = t.table();
        // The row count covers all 68 ids even though only the rows in view have their data
        // loaded.
        assertEquals(68, (int) onEdt(() -> table.getRowCount()));
        assertEquals(3, (int) onEdt(() -> table.getColumnCount()));
        assertEquals("Caffeine", t.cell(1, 0));
        assertEquals(194.19, t.cell(1, 2));
        // Row 2 is in view and so is loaded, while row 60, the 61st id, is not until it is
        // scrolled to.
        assertTrue(table.getModel().getData().hasRow(vs.getIdAt(2)));
        assertFalse("a row out of view is not loaded", table.getModel().getData().hasRow(vs.getIdAt(60)));
        onEdt(() -> {
            // Bringing row 60's cell rectangle into view is what makes the table request that
            // row's data, which is checked only after the queue has settled twice.
            table.scrollRectToVisible(table.getCellRect(60, 0, true));
            return null;
        });
        settle();
        settle();
        assertTrue(table.getModel().getData().hasRow(vs.getIdAt(60)));

        // Moving the form's selection must move the table's selected row, and a table selection of
        // rows 4 to 5 must come back as the vertex state's SelectionDescription from 4 to 5.
        t.f.move(2);
        assertEquals(2, (int) onEdt(() -> table.getSelectedRow()));
        onEdt(() -> {
            table.setRowSelectionInterval(4, 5);
            return null;
        });
        t.selectionPassedOn();
        assertEquals(SelectionDescription.create(4, 5), vs.getSelection());
    }

    @Test
    public void aClickOnTheNumberOfTheSelectedRowLeavesTheTableSelectionPassedOn() throws Exception {
        t.bindTo("cpd_name", "cpd_mw", "cpd_hbd");
        WBTable table = t.table();
        // The row numbers are the JList in the row header of the scroll pane, which is the browse
        // component's first child.
        JList<?> rowNumbers = onEdt(() -> Fixture.find(((JScrollPane) t.w.getBrowseModeComponent().getComponent(0)).getRowHeader(), JList.class));
        // Vertical middle of row 1: with 16-pixel rows, row 1 starts at y 16, so y is 16 + 8 = 24.
        int y = onEdt(() -> table.getCellRect(1, 0, true).y + table.getRowHeight(1) / 2);
        // row 1 is clicked twice in the middle of its number, without a drag: the second click changes nothing
        for (int i = 0; i < 2; i++) {
            onEdt(() -> {
                // Press and release land at the same point, x 5, with no drag events between them.
                Fixture.post(rowNumbers, MouseEvent.MOUSE_PRESSED, 5, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
                Fixture.post(rowNumbers, MouseEvent.MOUSE_RELEASED, 5, y, 0, MouseEvent.BUTTON1);
                return null;
            });
            // Lets the posted press and release be handled before the selection is checked.
            Fixture.pump();
            t.selectionPassedOn();
        }
        onEdt(() -> {
            // A later table selection must still reach the vertex state, which shows the clicks
            // left the passing-on working.
            table.setRowSelectionInterval(4, 5);
            return null;
        });
        t.selectionPassedOn();
        assertEquals(SelectionDescription.create(4, 5), t.f.sample.resultSet.getRootVertexState().getSelection());
    }

    @Test
    public void aColumnGoesUnderItsOwnTopGroupWhenItsSubGroupHasTheNameOfThePreviousOne() throws Exception {
        // Both group paths have two levels ending in the same name, Values, yet each column must
        // list its own top group before Values.
        t.f.sample.field("cpd_hbd").getXAttributes().put(DFFieldsUtils.GROUP_ATTRIBUTE, "Counted/Values");
        t.f.sample.field("cpd_mw").getXAttributes().put(DFFieldsUtils.GROUP_ATTRIBUTE, "Measured/Values");
        t.bindTo("cpd_hbd", "cpd_mw");
        WBTable table = t.table();
        assertEquals("[Counted, Values]", onEdt(() -> table.getTableHeader().findColumnGroups(table.getColumnModel().getColumn(0)).toString()));
        assertEquals("[Measured, Values]", onEdt(() -> table.getTableHeader().findColumnGroups(table.getColumnModel().getColumn(1)).toString()));
    }

    @Test
    public void sortingFromTheHeaderMenuReordersTheRowsAndTheHeaderShowsTheArrowAndPosition() throws Exception {
        t.bindTo("cpd_name", "cpd_hbd", "cpd_mw");
        WBTable table = t.table();
        onEdt(() -> {
            // Opens the header menu 5 pixels inside the third column's header and clicks its Sort
            // Descending item.
            java.awt.Rectangle r = table.getTableHeader().getHeaderRect(2);
            Fixture.popupItem(table.getTableHeader(), r.x + 5, r.y + 5, "Sort Descending").doClick();
            return null;
        });
        settle();
        // Sorted by weight from heaviest down, Morphine comes first and the lightest value, 46.07,
        // is last at row 7 of 8.
        assertEquals("Morphine", t.cell(0, 0));
        assertEquals(46.07, t.cell(7, 2));
        JLabel sortInfo = onEdt(() -> {
            // The renderer is asked for column 2's header, and the label holding the sort text is
            // the first child of its first child.
            Component header = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, "Mol weight", false, false, -1, 2);
            return (JLabel) ((Container) ((Container) header).getComponent(0)).getComponent(0);
        });
        // The position shows as "(1) " because this is the only sort column, and the icon is the
        // direction arrow.
        assertEquals("(1) ", sortInfo.getText());
        assertTrue(sortInfo.isShowing() || sortInfo.getParent().isVisible());
        assertNotNull(sortInfo.getIcon());
    }

    @Test
    public void insertRowAndDeleteRowsFromTheRowNumberMenuChangeTheDataAndTheTable() throws Exception {
        t.bindTo("cpd_name", "cpd_hbd", "cpd_mw");
        WBTable table = t.table();
        JList<?> rowNumbers = onEdt(() -> Fixture.find(((JScrollPane) t.w.getBrowseModeComponent().getComponent(0)).getRowHeader(), JList.class));
        // The name question must show as a real dialog for the typed keys to reach it, and the
        // flag is set back to false once the row exists.
        Fixture.Dialogs.onScreen = true;
        // Posted with invokeLater instead of onEdt so the test thread stays free to type while the
        // question is open.
        EventQueue.invokeLater(() -> Fixture.popupItem(rowNumbers, 5, 5, "Insert Row").doClick());
        // the name's question opens with the focus in its text field, so the keys typed answer it
        Fixture.waitUntil(() -> onEdt(() -> {
            Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            return focused instanceof JTextField && SwingUtilities.getWindowAncestor(focused) instanceof JDialog;
        }));
        // Robot sends real key presses to the focused text field, typing "water" and then Enter.
        Robot keyboard = new Robot();
        for (int key : new int[]{KeyEvent.VK_W, KeyEvent.VK_A, KeyEvent.VK_T, KeyEvent.VK_E, KeyEvent.VK_R, KeyEvent.VK_ENTER}) {
            keyboard.keyPress(key);
            keyboard.keyRelease(key);
        }
        // Waits for the ninth id, since the new row exists only after the question is answered.
        Fixture.waitUntil(() -> t.f.sample.compounds.getDataProvider().getIds().size() == 9);
        Fixture.Dialogs.onScreen = false;
        assertEquals(9, t.f.sample.compounds.getDataProvider().getIds().size());
        assertEquals(9, (int) onEdt(() -> table.getRowCount()));
        // The inserted row goes last, at row 8, and becomes the selected row.
        assertEquals("water", t.cell(8, 0));
        assertEquals(8, (int) onEdt(() -> table.getSelectedRow()));

        onEdt(() -> {
            // Selects rows 1 and 2 and scrolls to the top, so y 20 in the row numbers falls on the
            // top rows when the menu opens there.
            table.setRowSelectionInterval(1, 2);
            table.scrollRectToVisible(table.getCellRect(0, 0, true));
            return null;
        });
        t.selectionPassedOn();
        onEdt(() -> {
            Fixture.popupItem(rowNumbers, 5, 20, "Delete Rows").doClick();
            return null;
        });
        settle();
        // Deleting two of nine rows leaves 7, and Ibuprofen moves up to row 1.
        assertEquals(7, t.f.sample.compounds.getDataProvider().getIds().size());
        assertEquals(7, (int) onEdt(() -> table.getRowCount()));
        assertEquals("Ibuprofen", t.cell(1, 0));

        // Every dialog is now answered with OK, so the properties dialog closes; the last dialog
        // shown must carry a TableEditorPanel.
        Fixture.Dialogs.answer = d -> NotifyDescriptor.OK_OPTION;
        onEdt(() -> {
            Fixture.popupItem(table, 5, 5, "Widget Properties...").doClick();
            return null;
        });
        settle();
        assertTrue("the cell menu opens the table's settings", Fixture.Dialogs.SHOWN.get(Fixture.Dialogs.SHOWN.size() - 1).getMessage()
                instanceof com.im.ijc.widgets.table.settings.TableEditorPanel);
    }

    @Test
    public void ctrlCCopiesTheTextOfTheSelectedCell() throws Exception {
        t.bindTo("cpd_name", "cpd_hbd", "cpd_mw");
        WBTable table = t.table();
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Emptying the clipboard first means the wait below cannot pass on text left by an earlier
        // copy.
        clipboard.setContents(new StringSelection(""), null);
        onEdt(() -> {
            table.requestFocusInWindow();
            // Selects only the single cell at row 2, column 2.
            table.changeSelection(2, 2, false, false);
            return null;
        });
        t.selectionPassedOn();
        onEdt(() -> {
            Fixture.key(table, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
            return null;
        });
        // Polls because the clipboard gets the text only once the key has been handled.
        Fixture.waitUntil(() -> "151.16".equals(clipboard.getData(DataFlavor.stringFlavor)));
        assertEquals("151.16", clipboard.getData(DataFlavor.stringFlavor));
    }

    @Test
    public void copyToMSOfficePutsTheSelectedCellsOnTheClipboardAsCXNXml() throws Exception {
        t.bindTo("cpd_name", "cpd_hbd", "cpd_mw");
        WBTable table = t.table();
        onEdt(() -> {
            table.requestFocusInWindow();
            // The second call extends the selection, so the block spans rows 1 to 2 and columns 0
            // to 2, and row 0 (Aspirin) stays outside it.
            table.changeSelection(1, 0, false, false);
            table.changeSelection(2, 2, false, true);
            return null;
        });
        t.selectionPassedOn();
        onEdt(() -> {
            SystemAction.get(CopyToMSOfficeAction.class).actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "copy"));
            return null;
        });
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        String xml = null;
        // Polls up to 100 times at 50 ms, about 5 seconds, for any flavour carried as a byte
        // array, and decodes it as UTF-16LE.
        for (int i = 0; i < 100 && xml == null; i++) {
            Thread.sleep(50);
            for (DataFlavor flavor : clipboard.getAvailableDataFlavors()) {
                if (flavor.getRepresentationClass() == byte[].class) {
                    xml = new String((byte[]) clipboard.getData(flavor), StandardCharsets.UTF_16LE);
                }
            }
        }
        assertNotNull("nothing on the clipboard", xml);
        assertTrue(xml, xml.contains("Caffeine") && xml.contains("Paracetamol") && xml.contains("151.16"));
        assertFalse(xml, xml.contains("Aspirin"));
    }

    @Test
    public void hoveringACellShowsTheColumnsToolTipFieldOfItsRowAndHoveringTheScrollBarNone() throws Exception {
        // The extra rows make the scroll pane show a vertical scroll bar that can be hovered.
        for (int i = 0; i < 60; i++) {
            t.f.sample.compounds.getDataProvider().insert(Collections.singletonMap("cpd_name", "Compound " + i));
        }
        t.bindTo("cpd_name", "cpd_mw");
        WBTable table = t.table();
        onEdt(() -> {
            ((WBTableColumn) table.getColumnModel().getColumn(0)).setToolTip(new WidgetToolTip(t.f.sample.field("cpd_mw")));
            return null;
        });
        Rectangle cell = onEdt(() -> table.getCellRect(2, 0, false));
        // Expected text is the field's label plus row 2's value as read from column 1.
        assertEquals("Mol weight: " + t.cell(2, 1), hover(table, cell));
        JScrollBar bar = ((JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, table)).getVerticalScrollBar();
        // Hovering the middle of the scroll bar must give no tool tip text.
        assertEquals("", hover(bar, onEdt(() -> new Rectangle(bar.getSize()))));
    }

    /** The texts of the tool tip window shown on moving the mouse to the middle of the rectangle of the component. */
    private static String hover(Component c, Rectangle r) throws Exception {
        return onEdt(() -> {
            // Hides every JWindow first, so the texts read afterwards come from whatever this move
            // shows.
            for (Window window : Window.getWindows()) {
                if (window instanceof JWindow) {
                    window.setVisible(false); // also those other tests left open
                }
            }
            // A plain move to the rectangle's centre, with no modifiers and a click count of 0.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                    (int) r.getCenterX(), (int) r.getCenterY(), 0, false));
            return Fixture.toolTipTexts();
        });
    }
}
