/*
 * Tests the checkbox widget: in browse mode the label's icon shows the field's boolean, and clicks
 * change it only in edit mode; in query mode a popup of operators, or the query view's last
 * button, writes the condition that the query runs. The state shown is found by comparing the
 * icon's image with each State's image. Keys and clicks go to the browse label on the event thread
 * and are settled afterwards, and the form is closed after each test.
 */
package com.im.ijc.widgets.checkbox;

import static com.im.ijc.widgets.Fixture.click;
import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;

import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.checkbox.BrowseCheckBox.State;

import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Test;

public class WBCheckboxTest {

    private final SampleForm f;
    private final WBCheckbox w;
    private final JLabel browse;

    public WBCheckboxTest() throws Exception {
        f = new SampleForm();
        w = f.widget(WBCheckbox.class);
        // The browse component's label shows the state through its icon.
        browse = Fixture.find(w.getBrowseModeComponent(), JLabel.class);
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    private State shown() {
        Image icon = ((ImageIcon) browse.getIcon()).getImage();
        // Images are compared by identity; get throws if the icon belongs to no State.
        return Arrays.stream(State.values()).filter(s -> s.getIcon().getImage() == icon).findFirst().get();
    }

    private void onBrowse(int keyCode, int clicks) throws Exception {
        onEdt(() -> {
            // A key code of 0 means no key is sent.
            if (keyCode != 0) {
                Fixture.key(browse, keyCode, 0);
            }
            for (int i = 0; i < clicks; i++) {
                click(browse, 1, MouseEvent.BUTTON1);
            }
            return null;
        });
        Fixture.settle();
    }

    @Test
    public void showsTheBooleanAndAClickInEditTogglesItThenEnterStoresIt() throws Exception {
        assertEquals(State.TRUE, shown());
        // move is relative: rows 0 → 6 → 7, and then -7 returns to row 0.
        f.move(6);
        assertEquals("Ethanol: no value", State.NULL, shown());
        f.move(1);
        assertEquals(State.FALSE, shown());
        f.move(-7);

        onBrowse(0, 1);
        assertEquals("a click outside edit changes nothing", State.TRUE, shown());
        // F2 enters edit mode, in which clicks toggle the value.
        onBrowse(KeyEvent.VK_F2, 0);
        // Two clicks cycle true → null → false.
        onBrowse(0, 2);
        assertEquals("true, then empty, then false", State.FALSE, shown());
        // Enter stores the edited value into row 0's field.
        onBrowse(KeyEvent.VK_ENTER, 0);
        assertEquals(Boolean.FALSE, f.value(0, "cpd_approved"));
        assertEquals(State.FALSE, shown());
    }

    @Test
    public void queryModeOffersTheOperatorsAndWritesTheCondition() throws Exception {
        f.mode(ViewMode.QUERY);
        JLabel query = (JLabel) w.getQueryEditComponent();
        List<String> offered = onEdt(() -> {
            click(query, 1, MouseEvent.BUTTON3);
            // The right click opens a popup, which is the first element of the menu selection
            // path.
            JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            List<JMenuItem> items = Fixture.findAll(popup, JMenuItem.class);
            // Item 2 is "Is null", as the assertion below lists.
            items.get(2).doClick();
            // The popup is hidden before returning, so it stays open no longer than this task.
            popup.setVisible(false);
            return items.stream().map(JMenuItem::getText).collect(Collectors.toList());
        });
        assertEquals(Arrays.asList("false", "true", "Is null", "Is not null", "Ignore"), offered);
        Fixture.settle();
        // Only one of the eight rows has no value, so the query finds one row.
        f.runQuery();
        assertEquals("Is null: Ethanol", 1, f.sample.resultSet.getRootVertexState().getSize());

        f.mode(ViewMode.QUERY);
        onEdt(() -> {
            click(query, 1, MouseEvent.BUTTON1);
            List<JButton> arrows = Fixture.findAll(AbstractViewTopComponent.getComponent(w, ViewMode.QUERY), JButton.class);
            // Clicking the last button of the query view changes the condition to one that the
            // next run answers with the other 7 rows.
            arrows.get(arrows.size() - 1).doClick();
            return null;
        });
        Fixture.settle();
        f.runQuery();
        assertEquals("Is not null", 7, f.sample.resultSet.getRootVertexState().getSize());
    }
}
