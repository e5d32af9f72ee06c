/*
 * Shows a modal dialog that lists the rooms fetched through GetRoomList for one game type and
 * player, and returns the room the user picks. Each fetch runs on a background thread, and its
 * results are posted to the event thread. The table shows a summary of each room, while RoomData
 * keeps every field so the detail pane can show the selected row in full. A double-click or OK
 * sends the row to checkLegel, and only an accepted row closes the dialog. getChooseRowInfo shows
 * the dialog and returns that row, or null.
 */
package client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class RoomList extends JDialog {

	private JTable table;

	private JLabel RoomCount_Label;
	/**
	 * Fields of the accepted room; stays null until checkLegel accepts a row and is reset to null
	 * after any rejected attempt, so a dialog closed without a valid pick yields null.
	 */
	private List<String> rowData = null;
	/**
	 * Background fetch thread; update starts a new one only when none is alive, so repeated Reload
	 * clicks never run two fetches at once.
	 */
	private Thread task;
	/**
	 * One comma-joined string per room, kept in table row order so a selected row index can index
	 * into it directly.
	 */
	private ArrayList<String> RoomData;
	/**
	 * Value labels of the detail pane, one per name from getColumnNames and in that order.
	 */
	private ArrayList<JLabel> DetailLabel;
	private String gameType;
	private GetRoomList getRoomList;
	private String playerName;

	/**
	 * Create the dialog.
	 * 
	 * @param parent    Room's JFrame
	 * @param gameType  Which game
	 * @param roomList  Got a room list instance can operate
	 */
	public RoomList(Room parent, String gameType, GetRoomList roomList) {
		// Modal, so getChooseRowInfo waits for the choice.
		super(parent, true);
		setSize(new Dimension(1000, 600));
		// When the parent is minimized the dialog is centred on the screen instead of over the
		// hidden frame.
		setLocationRelativeTo(parent.getState() == Frame.ICONIFIED ? null : parent);
		setTitle("Room List");
		this.gameType = gameType;
		this.getRoomList = roomList;
		// Sent with gameType on every fetch.
		this.playerName = parent.setting.account;
		// Cells are read-only, so a double-click selects a row instead of opening an editor.
		DefaultTableModel model = new DefaultTableModel() {
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}
		};
		String[] headerName = new String[] { "Room ID", "Room State", "Host", "Round" };
		for (String name : headerName) {
			model.addColumn(name);
		}
		// The same centred renderer is returned for every cell.
		table = new JTable(model) {
			DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();

			{
				renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
			};

			public TableCellRenderer getCellRenderer(int row, int column) {
				return renderCenter;
			}
		};
		table.setShowVerticalLines(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 16));
		table.setRowHeight(30);
		table.getTableHeader().setFont(new Font("Microsoft JhengHei", Font.BOLD, 17));
		// The first press of a double-click has already selected the row, so the press with click
		// count 2 acts on that row.
		MouseAdapter mouseadapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int selectRow = table.getSelectedRow();
				if (e.getClickCount() == 2 && selectRow != -1) {
					dealWithSelectRowData();
				}
			}
		};
		table.addMouseListener(mouseadapter);

		ListSelectionModel rowSM = table.getSelectionModel();
		ListSelectionListener listener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int selectRowIndex = table.getSelectedRow();
				if (selectRowIndex != -1) {
					// Field i of the selected room goes into the value label for column name i.
					String[] select_detail = RoomData.get(selectRowIndex).split(",");
					for (int i = 0; i < select_detail.length; i++) {
						JLabel label = DetailLabel.get(i);
						label.setText(select_detail[i]);

					}
				} else {
					// With no selection, every value label is blanked; this happens, for example,
					// when a reload clears the rows.
					for (int i = 0; i < getRoomList.getColumnNames().length; i++) {
						JLabel label = DetailLabel.get(i);
						label.setText("");
					}
				}
			}
		};
		rowSM.addListSelectionListener(listener);
		getContentPane().setLayout(new MigLayout("", "[grow][]", "[grow][baseline]"));

		JScrollPane Table_ScrollPane = new JScrollPane();
		getContentPane().add(Table_ScrollPane, "cell 0 0,grow");
		Table_ScrollPane.setViewportView(table);

		JScrollPane Detail_ScrollPane = new JScrollPane();
		getContentPane().add(Detail_ScrollPane, "cell 1 0,grow");

		JPanel Detail_Panel = new JPanel();
		Detail_ScrollPane.setViewportView(Detail_Panel);
		// Builds one MigLayout row per column name, so four names give "[fill][fill][fill][fill]".
		String[] all_header=getRoomList.getColumnNames();
		StringBuilder mig_row_setting=new StringBuilder();
		for (int i=0;i<all_header.length;i++) {
			mig_row_setting.append("[fill]");
		}
		Detail_Panel.setLayout(new MigLayout("gap 0 0 0 0", "[][150px,grow,left]",
				mig_row_setting.toString()));
		DetailLabel = new ArrayList<>();

		for (int i = 0; i < all_header.length; i++) {
			// Right-aligned, which puts each field name flush against its value.
			JLabel name = new JLabel(all_header[i] + ":", SwingConstants.RIGHT);
			name.setFont(new Font("Microsoft JhengHei UI", Font.PLAIN, 18));
			name.setOpaque(true);
			name.setBackground(Color.LIGHT_GRAY);
			name.setBorder(new EmptyBorder(0, 10, 0, 10));
			// Row i holds the field name in column 0 and its value in column 1.
			Detail_Panel.add(name, String.format("growx,cell 0 %d", i));
			JLabel value = new JLabel();
			value.setFont(new Font("Microsoft JhengHei UI", Font.PLAIN, 18));
			value.setBorder(new EmptyBorder(0, 10, 0, 10));
			Detail_Panel.add(value, String.format("cell 1 %d", i));
			DetailLabel.add(value);
		}

		JLabel lblDetail = new JLabel("Detail");
		lblDetail.setBackground(Color.LIGHT_GRAY);
		lblDetail.setHorizontalAlignment(SwingConstants.CENTER);
		lblDetail.setFont(new Font("Microsoft JhengHei UI", Font.PLAIN, 19));
		lblDetail.setOpaque(true);
		Detail_ScrollPane.setColumnHeaderView(lblDetail);

		JPanel Button_Panel = new JPanel();
		// Spans both columns, under the table and under the detail pane.
		getContentPane().add(Button_Panel, "cell 0 1 2 1,grow");
		Button_Panel.setLayout(new BoxLayout(Button_Panel, BoxLayout.X_AXIS));

		RoomCount_Label = new JLabel("Room Count: ");
		RoomCount_Label.setFont(new Font("Microsoft JhengHei UI", Font.PLAIN, 17));
		Button_Panel.add(RoomCount_Label);

		Component horizontalGlue = Box.createHorizontalGlue();
		Button_Panel.add(horizontalGlue);

		JButton Reload_Button = new JButton("Reload");
		Reload_Button.setFont(new Font("Microsoft JhengHei UI", Font.PLAIN, 17));
		Reload_Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		Button_Panel.add(Reload_Button);

		JButton OK_Button = new JButton("OK");
		OK_Button.setFont(new Font("Microsoft JhengHei UI", Font.PLAIN, 17));
		OK_Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dealWithSelectRowData();
			}
		});
		Button_Panel.add(OK_Button);
		// The first fetch starts here, so the list can fill while the dialog opens.
		update();
	}

	/**
	 * RoomData keeps every field of each room for the detail pane, but the table shows only the
	 * subset from chooseMainData. Any failure is logged and shown as a warning, and the previous
	 * rows stay in place. The rows and RoomData change together on the event thread, RoomData
	 * after the old rows are gone.
	 */
	protected void updateRoomList() {
		try {
			// Each fetched room string is split on commas, converted by changeShowType, and joined
			// again before it is stored.
			ArrayList<String> roomData = new ArrayList<>(getRoomList.get(gameType, playerName).stream()
					.map(info -> String.join(",",getRoomList.changeShowType(info.split(",")))).collect(Collectors.toList()));
			ArrayList<String> rooms = getRoomList.chooseMainData(roomData);
			SwingUtilities.invokeLater(() -> {
				setRoomList(rooms);
				RoomData = roomData;
				RoomCount_Label.setText("Room Count: " + RoomData.size());
			});
		} catch (Exception | Warning e) {
			Message.printError("ERROR: Get RoomList ERROR");
			Message.printError(ExceptionUtils.getStackTrace(e));
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(RoomList.this, "Get RoomList ERROR",
							"Get RoomList ERROR", JOptionPane.WARNING_MESSAGE);
				}
			});
		}
	}

	private void setRoomList(ArrayList<String> rooms) {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		int totalRowCount = model.getRowCount();
		for (int i = 0; i < totalRowCount; i++) {
			// Rows shift up after each removal, so removing index 0 as many times as the starting
			// count empties the model; with 3 rows, index 0 is removed three times.
			model.removeRow(0);
		}
		for (String s : rooms) {
			String[] s_array = s.split(",");
			// Each comma-separated field fills the next column in order.
			model.addRow(s_array);
		}
	}

	private void dealWithSelectRowData() {
		int selectRowIndex = table.getSelectedRow();
		if (selectRowIndex == -1) {
			JOptionPane.showMessageDialog(this, "You have not selected", "Error", JOptionPane.ERROR_MESSAGE);
			rowData = null;
			return;
		}
		rowData = Arrays.asList(RoomData.get(selectRowIndex).split(","));
		// Field a of the pair says whether the room is accepted; field b is the message shown when
		// it is not.
		Pair<Boolean, String> pair = getRoomList.checkLegel(rowData);
		if (pair.a) {
			// Stops the fetch thread before closing; dispose ends the modal wait, so
			// getChooseRowInfo returns with rowData set.
			task.interrupt();
			setVisible(false);
			dispose();
		} else {
			JOptionPane.showMessageDialog(this, pair.b, "Error", JOptionPane.ERROR_MESSAGE);
			rowData = null;
		}
	}

	/**
	 * setVisible blocks until the dialog closes because the dialog is modal.
	 */
	public List<String> getChooseRowInfo() {
		this.setVisible(true);
		return rowData;
	}

	private void update() {
		// A reload requested while a fetch is still alive is ignored.
		if (task == null || !task.isAlive()) {
			task = new Thread(new Runnable() {
				@Override
				public void run() {
					updateRoomList();
				}
			});
			task.start();
		}
	}

}
