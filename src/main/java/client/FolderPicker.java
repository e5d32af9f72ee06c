/*
 * Shows a modal folder browser that starts at a given folder and returns the folder the user
 * picks, or null on cancel or when the window is closed. The list shows the current folder's
 * subfolders, newest first, led by an "up" entry when the folder has a parent. Double-clicking an
 * entry or pressing the enter button moves into it, and refresh rebuilds the path label and the
 * list. The listeners share the current folder and the result through one-element arrays, because
 * locals captured by lambdas cannot be reassigned.
 */
package client;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

class FolderPicker {
    /**
     * This marker entry is matched with File.equals, which compares paths. Listed subfolders carry
     * their parent's path, so they never equal it.
     */
    private static final File UP_DIR = new File("..");

    private static File[] listSubFolders(File dir) {
        // listFiles returns null when the folder cannot be listed. That case becomes an empty
        // array, so the list shows only the up entry.
        File[] subs = dir.listFiles(File::isDirectory);
        if (subs == null) return new File[0];
        // The sort puts the most recently modified folder first.
        Arrays.sort(subs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return subs;
    }

    static File choose(Window parent, File startDir, String title) {
        // Stays null unless the select button sets it, so closing the window through its frame
        // returns null.
        File[] result = { null };

        JDialog dialog = new JDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setSize(560, 480);
        dialog.setLayout(new BorderLayout(0, 0));

        Font font = new Font("Microsoft JhengHei", Font.PLAIN, 14);

        JLabel pathLabel = new JLabel();
        pathLabel.setFont(font);
        pathLabel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        dialog.add(pathLabel, BorderLayout.NORTH);

        DefaultListModel<File> model = new DefaultListModel<>();
        JList<File> list = new JList<>(model);
        list.setFont(font);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer((jlist, value, index, selected, focused) -> {
            JLabel lbl = new JLabel(value == null ? "" :
                UP_DIR.equals(value) ? I18n.t("room.folder.up") : value.getName());
            lbl.setFont(font);
            lbl.setOpaque(true);
            if (selected) {
                lbl.setBackground(jlist.getSelectionBackground());
                lbl.setForeground(jlist.getSelectionForeground());
            }
            lbl.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
            return lbl;
        });
        dialog.add(new JScrollPane(list), BorderLayout.CENTER);

        File[] current = { startDir };

        Runnable refresh = () -> {
            pathLabel.setText(current[0].getAbsolutePath());
            model.clear();
            // A root folder, or a one-name relative path such as "games", has no parent file, so
            // no up entry is added.
            if (current[0].getParentFile() != null) model.addElement(UP_DIR);
            for (File f : listSubFolders(current[0])) model.addElement(f);
        };
        refresh.run();

        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // The first click of a double-click has already selected the row, so the row is
                // read from the list selection.
                if (e.getClickCount() == 2) {
                    File sel = list.getSelectedValue();
                    if (sel == null) return;
                    if (UP_DIR.equals(sel)) {
                        File parentDir = current[0].getParentFile();
                        if (parentDir != null) { current[0] = parentDir; refresh.run(); }
                    } else {
                        current[0] = sel; refresh.run();
                    }
                }
            }
        });

        JPanel buttons = new JPanel();
        JButton openBtn   = new JButton(I18n.t("room.folder.enter"));
        JButton selectBtn = new JButton(I18n.t("room.folder.select"));
        JButton cancelBtn = new JButton(I18n.t("room.folder.cancel"));
        for (JButton b : new JButton[]{ openBtn, selectBtn, cancelBtn }) {
            b.setFont(font);
            b.setPreferredSize(new Dimension(140, 32));
            buttons.add(b);
        }
        dialog.add(buttons, BorderLayout.SOUTH);

        openBtn.addActionListener(e -> {
            File sel = list.getSelectedValue();
            if (sel == null) return;
            if (UP_DIR.equals(sel)) {
                File parentDir = current[0].getParentFile();
                if (parentDir != null) { current[0] = parentDir; refresh.run(); }
            } else {
                current[0] = sel; refresh.run();
            }
        });

        selectBtn.addActionListener(e -> {
            File sel = list.getSelectedValue();
            // With nothing selected, or with the up entry selected, the folder being viewed is
            // returned instead.
            result[0] = (sel != null && !UP_DIR.equals(sel)) ? sel : current[0];
            dialog.dispose();
        });

        cancelBtn.addActionListener(e -> {
            result[0] = null;
            dialog.dispose();
        });

        dialog.setLocationRelativeTo(parent);
        // An application-modal dialog blocks here until one of the buttons or the close box
        // disposes it, so result[0] is final when it is read below.
        dialog.setVisible(true);

        return result[0];
    }

    private FolderPicker() {}
}
