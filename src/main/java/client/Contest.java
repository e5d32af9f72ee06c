/*
 * Shows a modal contest dialog with an info line, a Ready button and an AutoStart check box, and
 * lets another thread wait on the dialog's monitor for the user's choices. Pressing Ready, by hand
 * or through setReady, works only once: it greys out the button, calls the subclass's
 * enableComponent(false) and notifies one waiting thread. Toggling AutoStart saves the choice into
 * the room settings and notifies as well. Closing the window asks for confirmation and then passes
 * the close on to the room, and close() removes that prompt before hiding the dialog.
 */
package client;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class Contest extends JDialog {
	private JLabel Info_Label;
	/**
	 * Guarded by the dialog's monitor; a thread woken by notify reads it through checkReady to
	 * tell a Ready press apart, since AutoStart toggles also notify.
	 */
	private boolean isPressed = false;
	private JButton Ready_Button;
	
	public Contest(final Room room, final Room_SettingFile roomSetting) {
		setTitle("Contest");
		setSize(550, 300);

		// The close box does nothing by itself; it is handled only by the confirmation listener
		// added below.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		toFront();
		setModal(true);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{550, 0};
		// Rows 1 and 4 take the spare height, with the label in row 0 and the button panel in row
		// 4.
		gridBagLayout.rowHeights = new int[]{84, 33, 0, 60, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);
		
		
		//Info Label
		Info_Label = new JLabel("INFO");
		Info_Label.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		Info_Label.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gbc_Info_Label = new GridBagConstraints();
		gbc_Info_Label.fill = GridBagConstraints.BOTH;
		gbc_Info_Label.insets = new Insets(0, 0, 5, 0);
		gbc_Info_Label.gridx = 0;
		gbc_Info_Label.gridy = 0;
		getContentPane().add(Info_Label, gbc_Info_Label);
		
		
		//Ready Panel
		final JPanel Ready_Panel = new JPanel();
		GridBagConstraints gbc_Ready_Panel = new GridBagConstraints();
		gbc_Ready_Panel.fill = GridBagConstraints.BOTH;
		gbc_Ready_Panel.gridx = 0;
		gbc_Ready_Panel.gridy = 4;
		getContentPane().add(Ready_Panel, gbc_Ready_Panel);
		// Three equal cells: an empty spacer, the button in the middle and the AutoStart panel on
		// the right.
		Ready_Panel.setLayout(new GridLayout(1, 3, 0, 0));
		
		Ready_Panel.add(new JPanel());
		
		//Ready Button
		Ready_Button = new JButton("Ready");
		Ready_Button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				synchronized (Contest.this) {
					if(!isPressed) {
						Ready_Button.setBackground(new Color(153, 153, 153));
						Ready_Button.setForeground(Color.BLACK);
						Contest.this.notify();
						enableComponent(false);
						Ready_Button.setEnabled(false);
						isPressed = true;
					}
				}
			}
		});
		Ready_Button.setBackground(new Color(30, 144, 255));
		Ready_Button.setContentAreaFilled(false);
		Ready_Button.setOpaque(true);
		Ready_Button.setForeground(Color.WHITE);
		Ready_Button.setFocusable(false);
		Ready_Button.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		Ready_Panel.add(Ready_Button);
		
		addWindowListener(new WindowAdapter() {	
			public void windowClosing(WindowEvent e) {
				int PromptResult = JOptionPane.showConfirmDialog(Contest.this, "Do you want to quit the contest?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if(PromptResult == JOptionPane.YES_OPTION) {
					setVisible(false);
					dispose();
					// The room receives a closing event as if its own window had been closed.
					room.dispatchEvent(new WindowEvent(room, WindowEvent.WINDOW_CLOSING));
				}
			}
		});
		
		//Auto Start CheckBox
		final JPanel AutoReady_Panel = new JPanel();
		Ready_Panel.add(AutoReady_Panel);
		AutoReady_Panel.setLayout(new BoxLayout(AutoReady_Panel, BoxLayout.X_AXIS));
		
		AutoReady_Panel.add(Box.createHorizontalGlue());
		
		final JCheckBox AutoReady_CheckBox = new JCheckBox("AutoStart");
		AutoReady_CheckBox.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		AutoReady_CheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(AutoReady_CheckBox.isSelected()) roomSetting.contestAutoReady = Room_SettingFile.ContestAutoReady.YES;
				else roomSetting.contestAutoReady = Room_SettingFile.ContestAutoReady.NO;
				
				synchronized (Contest.this) {
					Contest.this.notify();
				}
			}
		});
		AutoReady_Panel.add(AutoReady_CheckBox);
		// setSelected fires no ActionEvent, so loading the saved setting neither writes it back
		// nor notifies.
		AutoReady_CheckBox.setSelected(roomSetting.contestAutoReady == Room_SettingFile.ContestAutoReady.YES);
	}
	
	
	
	protected void changeInfo(String info) { 
		Info_Label.setText(info);
		Info_Label.repaint();
	}
	
	protected boolean checkReady() {
		synchronized (Contest.this) {
			return isPressed;
		}
	}
	
	protected void close() {
		// With the listeners removed first, no confirmation prompt or room close can follow once
		// the contest itself closes the dialog.
		for(WindowListener listener : getWindowListeners()) removeWindowListener(listener);
		
		setVisible(false);
		dispose();
	}
	
	public void setReady() {
		// doClick runs the same listener, so the once-only rule holds and any call after the first
		// press does nothing.
		Ready_Button.doClick();
	}
	
	protected abstract void enableComponent(boolean enable);
}
