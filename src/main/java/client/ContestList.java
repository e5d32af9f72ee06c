/*
 * Fetches contest names from the server and shows them in a one-column table, refilling the table
 * each time updateRoomList runs. The fetch uses the server, settings file and player kind given to
 * the constructor. If the fetch throws Warning, the table stays empty, the error and its stack
 * trace are printed, and an error dialog is queued on the Swing event thread.
 */
package client;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ContestList extends ListDialog {
    private Server server;
    private SettingFile settingFile;
    private int playerKind;

    public ContestList(JFrame _frame, Server _server, SettingFile _setting, int _playerKind) {
        super(_frame);
        server = _server;
        settingFile = _setting;
        playerKind = _playerKind;
        // The fields are assigned before initial runs, so they are already in place when it runs.
        super.initial();
        setSize(new Dimension(500, 300));
        // A minimized parent would place the dialog at its icon, so in that case the dialog is
        // centered on the screen instead.
        setLocationRelativeTo(_frame.getState() == Frame.ICONIFIED ? null : _frame);
    }

    @Override
    protected String[] getColumnNames() {
        return new String[] { "Contest Name" };
    }

    @Override
    protected Pair<Boolean, String> checkLegel(List<String> rowData) {
        return Pair.makePair(true, "");
    }

    @Override
    protected void updateRoomList() {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        int totalRowCount = model.getRowCount();
        // The count is read once before the loop because it shrinks as rows go, and removing row 0
        // that many times empties the model.
        for (int i = 0; i < totalRowCount; i++) {
            model.removeRow(0);
        }
        try {
            GetContestList getContestList = new GetContestList(server, settingFile, playerKind);
            ArrayList<String> rooms = getContestList.get();
            for (String r : rooms) {
                model.addRow(new String[] { r });
            }
            // The single column takes the dialog width less 20 pixels, e.g. 480 for the 500-pixel
            // width set in the constructor.
            table.getColumnModel().getColumn(0).setPreferredWidth((int) (this.getSize().getWidth() - 20));
            table.revalidate();
        } catch (Warning e) {
            Message.printError("ERROR: Get ContestList ERROR");
            Message.printError(ExceptionUtils.getStackTrace(e));
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(ContestList.this, "Get ContestList ERROR", "Get ContestList ERROR", JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }
}
