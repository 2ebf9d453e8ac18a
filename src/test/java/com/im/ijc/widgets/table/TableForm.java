package com.im.ijc.widgets.table;

import static com.im.ijc.widgets.Fixture.onEdt;

import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;

import com.im.ijc.core.api.cookie.IJCWidgetCookie;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.Lookups;

/** The example form with its table widget, for the table tests. */
final class TableForm {

    final SampleForm f;
    final WBTableWidget w;

    TableForm() throws Exception {
        f = new SampleForm();
        w = f.widget(WBTableWidget.class);
    }

    static WBTableFactory factory() {
        return (WBTableFactory) IJCWidgetFactoriesProvider.getDefault().findFactoryById("tableWidgetFactory");
    }

    WBTable table() {
        return w.getTable();
    }

    Object cell(int row, int col) throws Exception {
        return onEdt(() -> table().getValueAt(row, col));
    }

    /** Binds the table to the fields (ids), picked in the factory's bind dialog, as the host rebinds it. */
    void bindTo(String... fieldIds) throws Exception {
        DFField[] fields = new DFField[fieldIds.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = f.sample.field(fieldIds[i]);
        }
        Fixture.Dialogs.answer = d -> Fixture.pick(d, fields);
        DesignerHandleDescriptor bound = onEdt(() -> factory().askRebind(w.getWidgetDescriptor(),
                Collections.<DFField>emptyList()).get());
        onEdt(() -> {
            w.rebind(bound);
            return null;
        });
        Fixture.settle();
    }

    /** On the event thread: selects the cell as a click would. */
    void select(int row, int col) throws Exception {
        onEdt(() -> {
            table().changeSelection(row, col, false, false);
            return null;
        });
    }

    /**
     * After a selection change in the table: waits until the table has passed it on (it does so on
     * its selection queue 100 and 200 ms after the last change), then settles.
     */
    void selectionPassedOn() throws Exception {
        Fixture.queue(WBTable.class, "SELECTION_UPDATER_RP").post(() -> { }, 300).waitFinished();
        Fixture.settle();
    }

    /** Makes the form the active window with the table's node activated, as the host does when the table has the focus. */
    void activate() throws Exception {
        onEdt(() -> {
            f.form.setActivatedNodes(new Node[]{new AbstractNode(Children.LEAF, Lookups.singleton((IJCWidgetCookie) () -> w))});
            f.form.requestActive();
            return null;
        });
    }

    /**
     * On the event thread: a right button press at the point of the component, then the item of
     * the popup menu that it opened, with the text.
     */
    static JMenuItem popupItem(Component c, int x, int y, String text) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                x, y, 1, true, MouseEvent.BUTTON3));
        for (Window win : Window.getWindows()) {
            for (JPopupMenu menu : Fixture.findAll(win, JPopupMenu.class)) {
                if (menu.isShowing()) {
                    for (JMenuItem item : Fixture.findAll(menu, JMenuItem.class)) {
                        if (text.equals(item.getText())) {
                            menu.setVisible(false);
                            return item;
                        }
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }
}
