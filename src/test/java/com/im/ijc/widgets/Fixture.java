/*
 * Builds an in-memory schema of compounds with a one-to-many detail of tests, a data tree rooted
 * at compounds and a form view over it, and resets the static state of Dialogs whenever a Fixture
 * or SampleForm is made. Static helpers let the test thread run code on the event thread (onEdt),
 * wait for background queues and the event queue to drain (settle, waitUntil), and send keys,
 * clicks and right-button presses whose popup menus are then collected. Dialogs replaces the
 * platform's DialogDisplayer: it records each descriptor and returns whatever the answer function
 * picks. Tests therefore set answer before the action that opens a dialog and put OK back
 * afterwards, as editProperty does.
 */
package com.im.ijc.widgets;

import com.im.commons.ui.PlatformDialogDisplayer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplConstants;
import com.im.df.mem.FieldType;
import com.im.df.mem.MemoryDataTree;
import com.im.df.mem.MemoryEntity;
import com.im.df.mem.MemoryField;
import com.im.df.mem.MemorySchema;
import com.im.df.mem.MemoryTasks;
import com.im.df.mem.MemoryView;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.example.FormExample;
import com.im.ijc.widgets.common.StoreHelper;
import com.im.ijc.widgets.common.table.CopyToMSOfficeAction;
import com.im.ijc.widgets.table.WBTable;
import com.im.ijc.widgets.table.WBTableModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.RequestProcessor;

/**
 * The tests' data: compounds (name, count, date made) with a one-to-many detail of tests (note),
 * in the in-memory data framework, with a form view over them. Also the dialog displayer the
 * tests answer dialogs with, and helpers for the event thread.
 */
public final class Fixture {

    /**
     * The field initializers run in order, so each one can use the fields above it: the tree needs
     * cpds, and the view needs the tree. The constructor then adds the foreign key and the
     * relationship.
     */
    public final MemorySchema schema = MemorySchema.create();
    public final MemoryEntity cpds = schema.addEntity("cpd", "Compounds");
    public final MemoryField name = cpds.addField("cpd_name", "Name", FieldType.TEXT, false);
    public final MemoryField count = cpds.addField("cpd_count", "Count", FieldType.INTEGER, false);
    public final MemoryField made = cpds.addField("cpd_made", "Made", FieldType.DATE, false);
    public final MemoryEntity tests = schema.addEntity("test", "Tests");
    public final MemoryField note = tests.addField("test_note", "Note", FieldType.TEXT, false);
    /**
     * The tree starts with compounds alone. The tests detail hangs under the root only after the
     * constructor adds the edge.
     */
    public final MemoryDataTree tree = schema.createDataTree(cpds);
    public final MemoryView view = tree.createView("Form", DBImplConstants.VIEW_TYPE_FORM);

    public Fixture() {
        // The key field lives on tests and is passed to the relationship from cpds to tests, so
        // each test row refers to one compound.
        MemoryField fk = tests.addField("test_cpd", "Compound", FieldType.INTEGER, false);
        tree.addEdge(tree.getRootVertex(), schema.addRelationship(cpds, tests, fk));
        // Dialogs state is static and shared by every test. Each new fixture clears the recorded
        // descriptors, makes OK the answer and turns on-screen mode off, so an earlier test's
        // answer cannot leak into this one.
        Dialogs.SHOWN.clear();
        Dialogs.answer = d -> NotifyDescriptor.OK_OPTION;
        Dialogs.onScreen = false;
    }

    /** Adds a compound; returns its id. */
    public Integer compound(String compoundName, Integer compoundCount) {
        // Keys are field ids, not display names. The made field is not set here.
        Map<String, Object> values = new HashMap<>();
        values.put(name.getId(), compoundName);
        values.put(count.getId(), compoundCount);
        return cpds.getDataProvider().insert(values);
    }

    /** The ids of the compounds the result set holds now. */
    public List<? extends Comparable<?>> shownCompounds() {
        // Reads the ids held by the root vertex state of the tree's current result set at the
        // moment of the call; nothing is waited for, so a pending change needs settle first.
        return tree.getResultSet().getRootVertexState().getIds();
    }

    /**
     * Wraps the task in a FutureTask, queues it on the event thread and blocks on get. The caller
     * receives the task's result, or an ExecutionException that carries its failure. If this were
     * called on the event thread itself, get would wait for a task queued behind the running one
     * and never return.
     */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> t = new FutureTask<>(task);
        EventQueue.invokeLater(t);
        return t.get();
    }

    /**
     * The project's own one-thread background queues that work started on the event thread goes to
     * (a store, a table edit or undo, a table selection update, a copy), besides the data framework's queue.
     */
    private static final List<RequestProcessor> QUEUES = Arrays.asList(
            queue(StoreHelper.class, "REQUEST_PROCESSOR"), queue(WBTableModel.class, "REQUEST_PROCESSOR"),
            queue(WBTable.class, "SELECTION_UPDATER_RP"), queue(CopyToMSOfficeAction.class, "REQUEST_PROCESSOR"));

    /** The private static request processor of the class. */
    public static RequestProcessor queue(Class<?> owner, String field) {
        // The field is static, so get is passed null as the instance, and setAccessible lets a
        // private field be read. A missing field or refused access becomes an AssertionError; a
        // field holding another type fails the cast. When the QUEUES initializer hits either
        // failure, class initialization of Fixture fails.
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            return (RequestProcessor) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the project's background queues and the data framework's, then for the event
     * thread, a few rounds (work on one often posts work on the other).
     */
    public static void settle() throws Exception {
        // Runs three rounds because finishing work on one side can post more work on the other.
        // Each round lets the four project queues finish what they hold, then waits for the data
        // framework's tasks, then for the event queue. Work posted after the last round is not
        // waited for.
        for (int i = 0; i < 3; i++) {
            for (RequestProcessor q : QUEUES) {
                // On a one-thread queue the empty task runs only after everything posted before
                // it, so waitFinished returns once that earlier work is done.
                q.post(() -> { }).waitFinished();
            }
            MemoryTasks.waitIdle();
            onEdt(() -> null);
        }
    }

    /**
     * Settles until the condition holds (work on other background threads, e.g. a store or a
     * parse, is not waited for by settle); gives up after about 5 seconds.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any sleep, so one that already holds costs nothing. Each
        // retry sleeps 50 ms and then settles, for at most 100 tries. When time runs out the
        // method returns normally, so callers such as shown must cope with the condition still
        // being false.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            settle();
        }
    }

    /** On the event thread: handles the events queued so far, as a modal dialog would. */
    public static void pump() {
        // The exit request is queued behind the events already pending, and enter dispatches
        // events until it runs. Events that those handlers post land behind the exit and stay
        // queued. This must be called on the event thread.
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        EventQueue.invokeLater(loop::exit);
        loop.enter();
    }

    /** On the event thread: a key press on the component (modifiers e.g. InputEvent.CTRL_DOWN_MASK). */
    public static void key(Component c, int keyCode, int modifiers) {
        // Only KEY_PRESSED is dispatched, synchronously; no KEY_TYPED or KEY_RELEASED follows, so
        // anything bound to those does not fire.
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    /** On the event thread: a mouse click (or a double click: count 2) in the middle of the component. */
    public static void click(Component c, int count, int button) {
        // Any button other than BUTTON3 gets the first button's mask, and popupTrigger is true
        // only for BUTTON3. For example, click(c, 2, MouseEvent.BUTTON1) on a 100×40 component
        // dispatches one MOUSE_CLICKED with count 2 at (50, 20), with no press or release before
        // it.
        int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), mask,
                c.getWidth() / 2, c.getHeight() / 2, count, button == MouseEvent.BUTTON3, button));
    }

    /**
     * On the event thread: a right button press at the point of the component, {@link #post posted}
     * to its window; the items of the popup menus it opened, which are closed again.
     */
    public static List<JMenuItem> popup(Component c, int x, int y) {
        // The press is posted rather than dispatched, so Swing routes it to whichever component
        // lies under the point. Pumping then handles the press and whatever it queued to open the
        // menu.
        post(c, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        pump();
        List<JMenuItem> items = new ArrayList<>();
        for (Window win : Window.getWindows()) {
            // Every window's tree is searched because a popup may sit in its own window or inside
            // a window's layered pane. isShowing skips menus from earlier calls that are hidden
            // now. Each open menu is hidden once its items are taken.
            for (JPopupMenu menu : findAll(win, JPopupMenu.class)) {
                if (menu.isShowing()) {
                    items.addAll(findAll(menu, JMenuItem.class));
                    menu.setVisible(false);
                }
            }
        }
        return items;
    }

    /**
     * On the event thread: a mouse event at the point of the component, posted to its window on the
     * system event queue as the system sends it (Swing picks the component that gets it).
     */
    public static void post(Component c, int id, int x, int y, int modifiers, int button) {
        // The event's source is the window, so the point is converted from the component's
        // coordinates to the window's, and the component must be inside a window. For a component
        // at (10, 30) in its window, x = 5 and y = 5 become (15, 35). The click count is always 1,
        // and popupTrigger is true only for a BUTTON3 press.
        Window window = SwingUtilities.getWindowAncestor(c);
        Point p = SwingUtilities.convertPoint(c, x, y, window);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(window, id, System.currentTimeMillis(),
                modifiers, p.x, p.y, 1, button == MouseEvent.BUTTON3 && id == MouseEvent.MOUSE_PRESSED, button));
    }

    /** On the event thread: the item with the text of the popup menu that a right button press at the point opens. */
    public static JMenuItem popupItem(Component c, int x, int y, String text) {
        // Items come from every menu that was open, in window order, and the first exact text
        // match wins. All menus are hidden by the time the item is returned.
        for (JMenuItem item : popup(c, x, y)) {
            if (text.equals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** The button with the text in the component. */
    public static JButton button(Component c, String text) {
        // Depth-first; the first button whose text matches exactly is returned, and an
        // AssertionError naming the text is thrown when none does.
        for (JButton b : findAll(c, JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Returns null rather than throwing when nothing matches. The component itself comes first if
     * it has the type.
     */
    public static <T extends Component> T find(Component c, Class<T> type) {
        List<T> all = findAll(c, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The texts of the labels in the tool tip windows on screen, joined by "|". */
    public static String toolTipTexts() {
        // Any visible JWindow counts, and every label in it is taken, so the result is empty when
        // no such window is up.
        List<String> texts = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window instanceof JWindow && window.isVisible()) {
                for (JLabel label : findAll(window, JLabel.class)) {
                    texts.add(label.getText());
                }
            }
        }
        return String.join("|", texts);
    }

    /** The component and its descendants of the type, in depth-first order. */
    public static <T extends Component> List<T> findAll(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Recurses through every Container, so a whole subtree is searched and the parent comes
        // before its children.
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                found.addAll(findAll(child, type));
            }
        }
        return found;
    }

    /**
     * Answers a bind dialog as a user would: opens the entities, selects the fields in the tree,
     * then presses the approve button, or closes the dialog when that button is disabled.
     */
    public static Object pick(NotifyDescriptor bindDialog, DFField... fields) {
        // The message must be a Component that holds a JTree; otherwise find returns null and the
        // next line throws.
        JTree fieldTree = find((Component) bindDialog.getMessage(), JTree.class);
        // Runs from the last row up, because expanding a row inserts rows below it; going downward
        // would shift the rows still to visit. Only one level is opened, since the newly revealed
        // rows are not expanded.
        for (int row = fieldTree.getRowCount() - 1; row >= 0; row--) {
            fieldTree.expandRow(row);
        }
        List<TreePath> paths = new ArrayList<>();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) fieldTree.getModel().getRoot();
        // Walks the tree model rather than the visible rows, so nodes still collapsed are matched
        // too. A node matches when its user object equals one of the given fields, and each node
        // is visited once.
        for (Object node : Collections.list(root.depthFirstEnumeration())) {
            if (Arrays.asList(fields).contains(((DefaultMutableTreeNode) node).getUserObject())) {
                paths.add(new TreePath(((DefaultMutableTreeNode) node).getPath()));
            }
        }
        fieldTree.setSelectionPaths(paths.toArray(new TreePath[0]));
        // The first option is taken as the approve button. When it is disabled, the answer is
        // CLOSED_OPTION, as if the user had shut the dialog.
        JButton approve = (JButton) bindDialog.getOptions()[0];
        return approve.isEnabled() ? approve : NotifyDescriptor.CLOSED_OPTION;
    }

    /** The property of the node with the name (as on its property sheet). */
    @SuppressWarnings("unchecked")
    public static org.openide.nodes.Node.Property<Object> property(org.openide.nodes.Node node, String name) {
        // Matches the programmatic name, not the display name, and returns the first match over
        // all property sets in order.
        for (org.openide.nodes.Node.PropertySet set : node.getPropertySets()) {
            for (org.openide.nodes.Node.Property<?> p : set.getProperties()) {
                if (p.getName().equals(name)) {
                    // The unchecked cast lets callers pass any Object; a value of the wrong type
                    // fails only when setValue runs.
                    return (org.openide.nodes.Node.Property<Object>) p;
                }
            }
        }
        throw new AssertionError("no property " + name + " on " + node.getDisplayName());
    }

    /** Sets the property of the node as the property sheet does. */
    public static void setProperty(org.openide.nodes.Node node, String name, Object value) {
        // setValue's reflective failures become an AssertionError; unchecked exceptions such as
        // IllegalArgumentException pass through unchanged.
        try {
            property(node, name).setValue(value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Property edit on a sheet: gets the property and its editor (attached and set to the value, as the sheet does). */
    public interface PropertyEdit {
        /**
         * Declared to throw Exception so an edit can call reflective property methods freely.
         * editProperty turns any failure into an AssertionError inside the dialog answer.
         */
        void edit(org.openide.nodes.Node.Property<Object> property, java.beans.PropertyEditor editor) throws Exception;
    }

    /**
     * From the test thread: opens the widget's properties dialog (the Widget Properties action), edits the named
     * property on its sheet, then presses OK; the answer of other dialogs stays OK.
     */
    public static void editProperty(IJCWidget widget, String name, PropertyEdit edit) throws Exception {
        // The answer is installed before the action runs, so it is in place when the action shows
        // its dialog. A dialog whose message is not an ExplorerManager.Provider simply gets OK.
        Dialogs.answer = d -> {
            if (!(d.getMessage() instanceof org.openide.explorer.ExplorerManager.Provider)) {
                return NotifyDescriptor.OK_OPTION;
            }
            // The root context of the dialog's explorer manager is the settings node whose
            // properties the sheet lists.
            org.openide.nodes.Node settings = ((org.openide.explorer.ExplorerManager.Provider) d.getMessage()).getExplorerManager().getRootContext();
            org.openide.nodes.Node.Property<Object> p = property(settings, name);
            java.beans.PropertyEditor editor = p.getPropertyEditor();
            // attachEnv is called as the sheet would call it; an editor that is not an
            // ExPropertyEditor only gets setValue.
            if (editor instanceof org.openide.explorer.propertysheet.ExPropertyEditor) {
                ((org.openide.explorer.propertysheet.ExPropertyEditor) editor).attachEnv(
                        org.openide.explorer.propertysheet.PropertyEnv.create(p, settings));
            }
            // The editor starts at the property's current value. Nothing here copies the editor's
            // value back into the property, so an edit meant to change the widget must set the
            // property itself.
            try {
                editor.setValue(p.getValue());
                edit.edit(p, editor);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The first option is pressed, as OK.
            return d.getOptions()[0];
        };
        // A leaf node whose lookup holds only a widget cookie for the widget is the context the
        // properties action is given.
        org.openide.nodes.Node node = new org.openide.nodes.AbstractNode(org.openide.nodes.Children.LEAF,
                org.openide.util.lookup.Lookups.singleton((com.im.ijc.core.api.cookie.IJCWidgetCookie) () -> widget));
        onEdt(() -> {
            org.openide.util.actions.SystemAction.get(com.im.ijc.core.api.actions.IJCWidgetPropertiesAction.class)
                    .createContextAwareInstance(org.openide.util.lookup.Lookups.singleton(node))
                    .actionPerformed(new java.awt.event.ActionEvent(widget, java.awt.event.ActionEvent.ACTION_PERFORMED, "properties"));
            return null;
        });
        // OK is restored before settling, so any dialog that the drained work shows gets a plain
        // OK rather than the property edit.
        Dialogs.answer = d -> NotifyDescriptor.OK_OPTION;
        settle();
    }

    /**
     * The DialogDisplayer of the tests (registered in META-INF/services): keeps every descriptor
     * shown and closes it with the option {@link #answer} picks.
     */
    public static final class Dialogs extends DialogDisplayer {

        /**
         * notify may run on any thread while the test thread reads the list; copy-on-write keeps
         * iteration from failing.
         */
        public static final List<NotifyDescriptor> SHOWN = new CopyOnWriteArrayList<>();
        /**
         * Volatile, so a value set on the test thread is seen by notify on the event thread or a
         * queue. It must not be null when notify runs off screen; both constructors set it.
         */
        public static volatile Function<NotifyDescriptor, Object> answer;
        /** When set, dialogs are shown by the example's displayer, to be answered with the mouse and keys. */
        public static volatile boolean onScreen;

        /**
         * Off screen, the descriptor is recorded and then answered, and setValue stores the answer
         * on the descriptor so code that reads getValue afterwards sees it. On screen, a new
         * PlatformDialogDisplayer handles each call and nothing is recorded.
         */
        @Override
        public Object notify(NotifyDescriptor descriptor) {
            if (onScreen) {
                return new PlatformDialogDisplayer().notify(descriptor);
            }
            SHOWN.add(descriptor);
            Object value = answer.apply(descriptor);
            descriptor.setValue(value);
            return value;
        }

        /** A dialog that, when shown, is answered and closed at once as {@link #notify} does. */
        @Override
        public Dialog createDialog(final DialogDescriptor descriptor) {
            // Off screen, the returned JDialog is never shown: setVisible(true) just records and
            // answers the descriptor through notify, and setVisible(false) does nothing.
            if (onScreen) {
                return new PlatformDialogDisplayer().createDialog(descriptor);
            }
            return new JDialog() {
                @Override
                public void setVisible(boolean visible) {
                    if (visible) {
                        Dialogs.this.notify(descriptor);
                    }
                }
            };
        }
    }

    /**
     * The example's sample data and form (one widget of each registered factory), shown in a
     * window in browse mode with the first row selected. Call from the test thread.
     */
    public static final class SampleForm {

        /**
         * The sample is built before the constructor body runs. The frame initializer may throw
         * through onEdt, which Java allows because the constructor declares Exception.
         */
        public final FormExample.Sample sample = FormExample.createSampleView();
        public final FormExample.Form form;
        private final JFrame frame = onEdt(JFrame::new);

        public SampleForm() throws Exception {
            // The same reset of the shared dialog state as Fixture's constructor does.
            Dialogs.SHOWN.clear();
            Dialogs.answer = d -> NotifyDescriptor.OK_OPTION;
            Dialogs.onScreen = false;
            // The form is created on the event thread and set to browse mode before the frame
            // shows it.
            form = onEdt(() -> FormExample.createForm(sample));
            mode(ViewMode.BROWSE);
            onEdt(() -> {
                frame.add(new JScrollPane(form));
                frame.pack();
                frame.setVisible(true);
                return null;
            });
            // Settles so the form's initial loading and painting finish before a test starts.
            settle();
        }

        public <T extends IJCWidget> T widget(Class<T> type) {
            // Widgets are taken in form order, and a subclass of the type also matches.
            for (IJCWidget w : form.getWidgets()) {
                if (type.isInstance(w)) {
                    return type.cast(w);
                }
            }
            throw new AssertionError("no " + type.getSimpleName() + " on the form");
        }

        public void mode(ViewMode mode) throws Exception {
            onEdt(() -> {
                form.setViewMode(mode);
                return null;
            });
            settle();
        }

        /** Previous (-1) or next (+1) row. */
        public void move(int delta) throws Exception {
            // Called from the test thread, unlike mode and runQuery, which go through onEdt.
            FormExample.moveSelection(sample.resultSet, delta);
            settle();
        }

        public void runQuery() throws Exception {
            onEdt(() -> {
                FormExample.runQuery(form);
                return null;
            });
            settle();
        }

        /** The value the data framework holds for the compound (0: the first inserted) and field. */
        public Object value(int compound, String fieldId) {
            // The compound index picks a position in the provider's id list, and the field is
            // resolved through the sample by its id; an index past the end throws.
            return sample.compounds.getDataProvider().getValue(sample.compounds.getDataProvider().getIds().get(compound),
                    sample.field(fieldId));
        }

        public void close() throws Exception {
            // Only disposes the frame. The dialog state stays as it is until the next SampleForm
            // or Fixture resets it.
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        }
    }
}
