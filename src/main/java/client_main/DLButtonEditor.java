/*
 * Turns a Download cell into a click. getTableCellEditorComponent keeps the cell's text and
 * returns the single shared button. The listener splits that text at the first comma only, so a
 * URL that contains commas stays whole. It stops editing first, then queues the callback on the
 * event thread so that it runs after the current event.
 */
package client_main;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * The List table's Download button. The cell holds "gameType,url"; a click hands both to the
 * callback.
 */
class DLButtonEditor extends AbstractCellEditor implements TableCellEditor {
    private final JButton button = new JButton("Download");
    private String value;

    DLButtonEditor(DLCallback callback) {
        button.addActionListener(e -> {
            String[] cell = value.split(",", 2);
            fireEditingStopped();
            SwingUtilities.invokeLater(() -> callback.updateLibrary(cell[0], cell[1]));
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = (String) value;
        return button;
    }

    @Override
    public Object getCellEditorValue() {
        return value;
    }
}
