/*
 * Builds a modal dialog with a centred label and a 0–100 progress bar, plus a SwingWorker that
 * runs Update with the URL, label and bar off the event thread. When the update returns or throws,
 * done() hides and disposes of the dialog. task must be executed before setVisible(true), because
 * showing a modal dialog blocks the caller until done() hides it.
 */
package client_main;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Modal window showing an update's progress. task runs the update and closes the window when it
 * ends; its get() rethrows the update's error.
 */
class UpdateWindow extends JDialog {
    public final SwingWorker<Void, Void> task;

    UpdateWindow(String url) {
        setTitle("Update");
        setModal(true);
        setSize(430, 120);
        // The user can't close the window, so only done() closes it and the dialog stays up for
        // the whole update.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        JLabel label = new JLabel("", SwingConstants.CENTER);
        label.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        JProgressBar bar = new JProgressBar(0, 100);
        getContentPane().setLayout(new BorderLayout(0, 8));
        getRootPane().setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(label, BorderLayout.CENTER);
        getContentPane().add(bar, BorderLayout.SOUTH);

        task = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                new Update(url, label, bar).run();
                return null;
            }

            @Override
            protected void done() {
                setVisible(false);
                dispose();
            }
        };
    }
}
