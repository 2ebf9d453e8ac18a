/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.ui;

import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Choosing the value of a binary field: a file (with an image preview) or a URL whose content is
 * read, or deleting the value.
 */
public final class BinaryDataSupport {

    /** The action command of the delete button's events. */
    public static final String DELETE_VALUE_ACTION = "deleteValue";

    private BinaryDataSupport() {
    }

    public static FileURLChooser createFileURLChooser(FileFilter filter) {
        return new FileURLChooser(filter);
    }

    /**
     * A preview of the image file selected in the chooser.
     * @param followSelection whether the preview follows the chooser's selection
     */
    public static ImagePreview createImagePreview(JFileChooser chooser, boolean followSelection) {
        ImagePreview preview = new ImagePreview();
        if (followSelection) {
            chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY,
                    e -> preview.setFile((File) e.getNewValue()));
        }
        return preview;
    }

    /** Accepts every file: any file can be a binary value. */
    public static class FileFilter extends javax.swing.filechooser.FileFilter {

        @Override
        public boolean accept(File f) {
            return true;
        }

        @Override
        public String getDescription() {
            return "All Files";
        }
    }

    /** Shows a scaled-down image of the file, or nothing when it is not an image. */
    public static class ImagePreview extends JComponent {

        private Image image;

        ImagePreview() {
            setPreferredSize(new Dimension(150, 150));
        }

        public void setFile(File file) {
            image = null;
            if (file != null && file.isFile()) {
                ImageIcon icon = new ImageIcon(file.getPath());
                if (icon.getIconWidth() > 0) {
                    image = icon.getImage();
                }
            }
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (image == null) {
                return;
            }
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            double scale = Math.min(1.0, Math.min((double) getWidth() / w, (double) getHeight() / h));
            g.drawImage(image, 0, 0, (int) (w * scale), (int) (h * scale), null);
        }
    }

    /**
     * A dialog with a file chooser, a URL field with a button to take the URL, and a delete
     * button. Approving in the file chooser chooses the file; the URL button chooses the URL.
     */
    public static class FileURLChooser {

        private final JFileChooser fileChooser = new JFileChooser();
        private final JTextField urlField = new JTextField(30);
        private final JButton urlButton = new JButton("Use URL");
        private final JButton deleteButton = new JButton("Delete Value");
        private final List<ActionListener> deleteListeners = new ArrayList<>();
        private boolean fileChosen = true;
        private int result = JFileChooser.CANCEL_OPTION;
        private JDialog dialog;

        FileURLChooser(FileFilter filter) {
            fileChooser.setFileFilter(filter);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.addActionListener(e -> close(JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())
                    ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION, true));
            urlButton.addActionListener(e -> close(JFileChooser.APPROVE_OPTION, false));
            deleteButton.setActionCommand(DELETE_VALUE_ACTION);
            deleteButton.addActionListener(e -> {
                fileChooser.setSelectedFile(null);
                for (ActionListener l : new ArrayList<>(deleteListeners)) {
                    l.actionPerformed(new ActionEvent(deleteButton, ActionEvent.ACTION_PERFORMED, DELETE_VALUE_ACTION));
                }
            });
        }

        private void close(int option, boolean file) {
            result = option;
            fileChosen = file;
            if (dialog != null) {
                dialog.dispose();
            }
        }

        public JFileChooser getFileChooser() {
            return fileChooser;
        }

        public void setAccessory(JComponent accessory) {
            fileChooser.setAccessory(accessory);
        }

        /** The listener gets an event with the command {@link BinaryDataSupport#DELETE_VALUE_ACTION}. */
        public void addDeleteButtonActionListener(ActionListener l) {
            deleteListeners.add(l);
        }

        /** Shows the modal dialog; returns {@link JFileChooser#APPROVE_OPTION} or {@link JFileChooser#CANCEL_OPTION}. */
        public int showOpenDialog(Component parent) {
            result = JFileChooser.CANCEL_OPTION;
            fileChosen = true;
            JPanel url = new JPanel(new BorderLayout(5, 5));
            url.add(new JLabel("URL:"), BorderLayout.WEST);
            url.add(urlField, BorderLayout.CENTER);
            JPanel buttons = new JPanel();
            buttons.add(urlButton);
            buttons.add(deleteButton);
            url.add(buttons, BorderLayout.EAST);
            Window owner = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
            dialog = new JDialog(owner, "Choose File or URL");
            dialog.setModal(true);
            dialog.getContentPane().add(fileChooser, BorderLayout.CENTER);
            dialog.getContentPane().add(url, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
            dialog = null;
            return result;
        }

        /** True when a file (not a URL) was chosen. */
        public boolean isFileChooser() {
            return fileChosen;
        }

        public File getSelectedFile() {
            return fileChooser.getSelectedFile();
        }

        public String getSelectedURLString() {
            return urlField.getText().trim();
        }

        /** The content at the URL ({@code project:} URLs are under the project directory). */
        public static byte[] getURLData(String url) throws IOException {
            try (InputStream in = new URL(IJCCoreUtils.checkProjectProtocol(url)).openStream()) {
                return in.readAllBytes();
            }
        }
    }
}
