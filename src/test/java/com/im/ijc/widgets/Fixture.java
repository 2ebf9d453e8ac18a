package com.im.ijc.widgets;

import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplConstants;
import com.im.df.mem.FieldType;
import com.im.df.mem.MemoryDataTree;
import com.im.df.mem.MemoryEntity;
import com.im.df.mem.MemoryField;
import com.im.df.mem.MemorySchema;
import com.im.df.mem.MemoryTasks;
import com.im.df.mem.MemoryView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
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
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * The tests' data: compounds (name, count, date made) with a one-to-many detail of tests (note),
 * in the in-memory data framework, with a form view over them. Also the dialog displayer the
 * tests answer dialogs with, and helpers for the event thread.
 */
public final class Fixture {

    public final MemorySchema schema = MemorySchema.create();
    public final MemoryEntity cpds = schema.addEntity("cpd", "Compounds");
    public final MemoryField name = cpds.addField("cpd_name", "Name", FieldType.TEXT, false);
    public final MemoryField count = cpds.addField("cpd_count", "Count", FieldType.INTEGER, false);
    public final MemoryField made = cpds.addField("cpd_made", "Made", FieldType.DATE, false);
    public final MemoryEntity tests = schema.addEntity("test", "Tests");
    public final MemoryField note = tests.addField("test_note", "Note", FieldType.TEXT, false);
    public final MemoryDataTree tree = schema.createDataTree(cpds);
    public final MemoryView view = tree.createView("Form", DBImplConstants.VIEW_TYPE_FORM);

    public Fixture() {
        MemoryField fk = tests.addField("test_cpd", "Compound", FieldType.INTEGER, false);
        tree.addEdge(tree.getRootVertex(), schema.addRelationship(cpds, tests, fk));
        Dialogs.SHOWN.clear();
        Dialogs.answer = d -> NotifyDescriptor.OK_OPTION;
    }

    /** Adds a compound; returns its id. */
    public Integer compound(String compoundName, Integer compoundCount) {
        Map<String, Object> values = new HashMap<>();
        values.put(name.getId(), compoundName);
        values.put(count.getId(), compoundCount);
        return cpds.getDataProvider().insert(values);
    }

    /** The ids of the compounds the result set holds now. */
    public List<? extends Comparable<?>> shownCompounds() {
        return tree.getResultSet().getRootVertexState().getIds();
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> t = new FutureTask<>(task);
        EventQueue.invokeLater(t);
        return t.get();
    }

    /** Waits for the data framework's background queue, then for the event thread. */
    public static void settle() throws Exception {
        MemoryTasks.waitIdle();
        onEdt(() -> null);
    }

    public static <T extends Component> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Answers a bind dialog as a user would: opens the entities, selects the fields in the tree,
     * then presses the approve button, or closes the dialog when that button is disabled.
     */
    public static Object pick(NotifyDescriptor bindDialog, DFField... fields) {
        JTree fieldTree = find((Component) bindDialog.getMessage(), JTree.class);
        for (int row = fieldTree.getRowCount() - 1; row >= 0; row--) {
            fieldTree.expandRow(row);
        }
        List<TreePath> paths = new ArrayList<>();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) fieldTree.getModel().getRoot();
        for (Object node : Collections.list(root.depthFirstEnumeration())) {
            if (Arrays.asList(fields).contains(((DefaultMutableTreeNode) node).getUserObject())) {
                paths.add(new TreePath(((DefaultMutableTreeNode) node).getPath()));
            }
        }
        fieldTree.setSelectionPaths(paths.toArray(new TreePath[0]));
        JButton approve = (JButton) bindDialog.getOptions()[0];
        return approve.isEnabled() ? approve : NotifyDescriptor.CLOSED_OPTION;
    }

    /**
     * The DialogDisplayer of the tests (registered in META-INF/services): keeps every descriptor
     * shown and closes it with the option {@link #answer} picks.
     */
    public static final class Dialogs extends DialogDisplayer {

        public static final List<NotifyDescriptor> SHOWN = new CopyOnWriteArrayList<>();
        public static volatile Function<NotifyDescriptor, Object> answer;

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            SHOWN.add(descriptor);
            Object value = answer.apply(descriptor);
            descriptor.setValue(value);
            return value;
        }

        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            throw new UnsupportedOperationException("The tests answer dialogs through notify");
        }
    }
}
