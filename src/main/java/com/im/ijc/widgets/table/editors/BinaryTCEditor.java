/*
 * Edits binary cells through a file or URL chooser instead of editing in place. A double click
 * shows a placeholder label, and a queued task then cancels the edit, opens the chooser over the
 * main window and loads the file bytes or URL data. The field's convertor validates that data, and
 * it is written straight into the table with table.setValueAt, so the editor value itself is never
 * used. Deleting in the chooser writes null the same way.
 */
package com.im.ijc.widgets.table.editors;

import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.ui.BinaryDataSupport;
import com.im.ijc.widgets.common.CommonWidgetsUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

/** Cell editor for binary values.
 */
public class BinaryTCEditor extends DefaultCellEditor {

    private static final Logger LOG = Logger.getLogger(BinaryTCEditor.class.getName());

    private final DFField field;

    /** Constructor which creates new editor for binary data.
     *
     * @param field column field
     */
    public BinaryTCEditor(DFField field) {
        super(new JTextField());
        this.field = field;
        // Editing needs a double click.
        setClickCountToStart(2);

        JLabel lab = new JLabel(NbBundle.getMessage(BinaryTCEditor.class, "LBL_OpeningEditor"));
        lab.setHorizontalAlignment(JLabel.CENTER);
        // The placeholder label replaces the text field given to the superclass as the component
        // returned for the cell.
        editorComponent = lab;
    }

    @Override
    public Object getCellEditorValue() {
        //This method should not be called at all because the stopCellEditing returns true always.
        return null;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, final Object value, boolean isSelected,
            final int row, final int column) {
        // The task is queued so the table installs the label first. It then cancels editing before
        // the modal dialog blocks, so the table is no longer editing when the value is written.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                fireEditingCanceled();
                BinaryDataSupport.FileURLChooser fileChooser = BinaryDataSupport.createFileURLChooser(new BinaryDataSupport.FileFilter());
                BinaryDataSupport.ImagePreview imagePreview = BinaryDataSupport.createImagePreview(fileChooser.getFileChooser(), true);
                fileChooser.setAccessory(imagePreview);

                fileChooser.addDeleteButtonActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        // The delete action closes the dialog by approving it and writes null
                        // through the same validity check.
                        if (BinaryDataSupport.DELETE_VALUE_ACTION.equals(evt.getActionCommand())) {
                            fileChooser.getFileChooser().approveSelection();
                            setValueAt(table, null, row, column);
                        }
                    }
                });
                int retVal = fileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow());

                if (retVal == JFileChooser.APPROVE_OPTION) {
                    if (fileChooser.isFileChooser()) {
                        if (fileChooser.getSelectedFile() != null) {
                            //file chooser
                            FileObject fo = FileUtil.toFileObject(fileChooser.getSelectedFile());
                            try {
                                // A file that cannot be mapped to a FileObject is reported as a
                                // FileNotFoundException through the shared error notifier.
                                if (fo == null) {
                                    throw new FileNotFoundException(fileChooser.getSelectedFile().getPath());
                                }
                                BinaryTCEditor.this.setValueAt(table, fo.asBytes(), row, column);
                            } catch (IOException iae) {
                                CommonWidgetsUtils.notifyErrorWhenSettingValue(iae);
                            }
                        }
                    } else { //url chooser
                        String url = fileChooser.getSelectedURLString();
                        // An empty URL string writes nothing.
                        if (url.length() > 0) {
                            try {
                                BinaryTCEditor.this.setValueAt(table, BinaryDataSupport.FileURLChooser.getURLData(url), row, column);
                            } catch (Exception iae) {
                                CommonWidgetsUtils.notifyErrorWhenSettingValue(iae);
                            }
                        }
                    }
                }
                // Focus returns to the table whether the value was set, rejected or cancelled.
                table.requestFocus();
            }

        });

        return this.editorComponent;
    }

    protected void setValueAt(JTable table, Object value, int row, int column) {

        try {
            // Values the convertor rejects are logged and shown as an information message, and the
            // cell is left unchanged.
            if (checkDataValidity(value)) {
                table.setValueAt(value, row, column);
            } else {
                String msg = NbBundle.getMessage(BinaryTCEditor.class, "MSG_ErrorInvalidDataValue");
                LOG.log(Level.INFO, msg);
                Dialogs.showInfo(msg);
            }
        } catch (IllegalArgumentException iae) {
            CommonWidgetsUtils.notifyErrorWhenSettingValue(iae);
        }
    }

    @Override
    public boolean stopCellEditing() {
        // Stopping always succeeds because nothing is held in the editor.
        return true;
    }


    private boolean checkDataValidity(Object value) {
        // Without a field every value, null included, is rejected, so nothing is written.
        return field == null?false:field.getConvertor().checkDataAcceptance(value, null);
    }

}
