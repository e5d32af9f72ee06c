/*
 * Paints every cell it is set on with this one button, always labelled Download; the cell's value,
 * selection and focus are all ignored.
 */
package client_main;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the List table's Download cell as a button.
 */
class DLButtonRenderer extends JButton implements TableCellRenderer {
    DLButtonRenderer() {
        setText("Download");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return this;
    }
}
