/*
 * Table dialog for picking one row, with subclasses supplying the column names, the row check and
 * the loading of rows. initial() must run after construction to build the table and start the
 * first load. update() runs updateRoomList on a new thread only when no earlier load is alive. A
 * double-click or OK copies the selected row into rowData and passes it to checkLegel: true stops
 * the loader and closes the dialog, false shows the returned message and clears rowData.
 * getChooseRowInfo returns rowData once setVisible(true) returns.
 */
package client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class ListDialog extends JDialog
{
	protected JTable table;
	/**
	 * Null until a row passes checkLegel, and reset to null whenever a choice is refused or
	 * nothing is selected.
	 */
	private List<String> rowData = null;
	/**
	 * Set by update(); the close and accept handlers interrupt it, which relies on initial()
	 * having started a load before either can fire.
	 */
	protected Thread task;
	private JFrame parent;

	ListDialog(JFrame p)
	{
		parent = p;
	}

	protected void initial()
	{
		setSize(new Dimension(900, 450));
		setLocationRelativeTo((parent.getState() == Frame.ICONIFIED) ? null : parent);
		getContentPane().setLayout(new BorderLayout());

		String[] headerName = getColumnNames();

		DefaultTableModel model = new DefaultTableModel()
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;//This causes all cells to be not editable
			}
		};

		for(String s : headerName)
			model.addColumn(s);

		table = new JTable(model)
		{
			// One shared renderer is returned for every cell, so every column is centered whatever
			// its value type.
			DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();

			{
				renderCenter.setHorizontalAlignment(SwingConstants.CENTER); //将里面的内容都设置为水平居中
			}

			public TableCellRenderer getCellRenderer(int row, int column) {
				return renderCenter;
			}
		};

		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setShowVerticalLines(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 16));
		table.setRowHeight(30);
		table.getTableHeader().setFont(new Font("Microsoft JhengHei", Font.BOLD, 17));

		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent mouseEvent)
			{
				// A double-click acts only when some row is selected, so double-clicking before
				// any selection does nothing.
				int selectedRow = table.getSelectedRow();
				if (mouseEvent.getClickCount() == 2 && selectedRow != -1)
					dealWithSelectRowData();
			}
		});

		JScrollPane scrollPane = new JScrollPane(table);
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		{
			JButton reloadButton = new JButton("Reload");
			reloadButton.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 18));
			buttonPane.add(reloadButton);

			reloadButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					update();
				}
			});
		}

		{
			JButton okButton = new JButton("OK");
			okButton.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 18));
			buttonPane.add(okButton);

			getRootPane().setDefaultButton(okButton);
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dealWithSelectRowData();
				}
			});
		}

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				// Fires after dispose, including the dispose on an accepted row, so the loader
				// gets interrupted on every close path.
				task.interrupt();
			}
		});
		
		update();
	}

	private void dealWithSelectRowData()
	{
		int selectedRow = table.getSelectedRow();
		if (selectedRow == -1)
		{
			JOptionPane.showMessageDialog(this, "You have not selected", "Error", JOptionPane.ERROR_MESSAGE);
			rowData = null;
			return ;
		}

		rowData = new ArrayList<String>();
		// Cells are cast to String, so the model must hold only strings; rowData gets one entry
		// per column in view order.
		for (int i = 0, n = table.getColumnCount(); i < n; i++)
			rowData.add((String)table.getValueAt(selectedRow, i));

		Pair<Boolean, String> pair = checkLegel(rowData);

		if (pair.a)
		{
			// The loader is stopped before the dialog is hidden, so a load still in progress stops
			// before the caller reads rowData.
			task.interrupt();
			setVisible(false);
			dispose();
		}
		else
		{
			JOptionPane.showMessageDialog(this, pair.b, "Error", JOptionPane.ERROR_MESSAGE);
			rowData = null;
		}
	}

	public List<String> getChooseRowInfo()
	{
		setVisible(true);
		return rowData;
	}

    /**
     * Sizes each column to the wider of its header and its widest cell plus intercell spacing,
     * capped at the column's maximum width. It then widens the dialog to fit the table and
     * re-centers it.
     */
    protected void adjustColumnWidth() {
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
        for (int column = 0; column < table.getColumnCount(); column++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(column);

            // Starting from the minimum width keeps a column from being set narrower than that
            // minimum.
            int preferredWidth = tableColumn.getMinWidth();
            int maxWidth = tableColumn.getMaxWidth();

            TableCellRenderer renderer = tableColumn.getHeaderRenderer();
            if (renderer == null) {
                renderer = table.getTableHeader().getDefaultRenderer();
            }
            Component comp = renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, 0, 0);
            preferredWidth = Math.max(comp.getPreferredSize().width, preferredWidth);

			for (int row = 0; row < table.getRowCount(); row++) {
				TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
				Component c = table.prepareRenderer(cellRenderer, row, column);
				int width = c.getPreferredSize().width + table.getIntercellSpacing().width;
				preferredWidth = Math.max(preferredWidth, width);
				
				// We've exceeded the maximum width, no need to check other rows
				if (preferredWidth >= maxWidth) {
					preferredWidth = maxWidth;
					break;
				}
			}

            tableColumn.setPreferredWidth(preferredWidth);
        }
		// Switching back to fill mode lets the columns stretch when the dialog ends up wider than
		// the sum of their preferred widths.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.repaint();
		Rectangle r = getBounds();
		Dimension d = table.getPreferredSize();
		// The width only grows: a 900-pixel dialog with a 1000-pixel table becomes 1025 wide,
		// while a 700-pixel table leaves it at 900.
		setBounds(r.x, r.y, (int) Math.max(r.getWidth(), d.getWidth()+25), r.height);
		setLocationRelativeTo((parent.getState() == Frame.ICONIFIED) ? null : parent);
    }

	private void update()
	{
		// While a load is still running this does nothing, so repeated Reload clicks never run two
		// loaders at once.
		if (task == null || !task.isAlive())
		{
			task = new Thread(new Runnable()
				{
					public void run()
					{
						updateRoomList();
					}
				});
			task.start();
		}
	}

	protected abstract String[] getColumnNames();
	protected abstract Pair<Boolean, String> checkLegel(List<String> rowData);
	protected abstract void updateRoomList();
}
