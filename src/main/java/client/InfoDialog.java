/*
 * Undecorated, application-modal message box showing one centered line of text, optionally with a
 * Cancel button that sets isCanceled and closes the dialog; callers set the text with setInfo, and
 * because the dialog is modal, setVisible(true) blocks until it is hidden.
 */
package client;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class InfoDialog extends JDialog
{
	private JLabel label;
	boolean isCanceled = false;

	public InfoDialog(Frame owner, boolean canCancel)
	{
		setSize(430, 120);
		// Window close requests are ignored, so only the Cancel button or the owning code can
		// close the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setModal(true);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setUndecorated(true);

		// When the owner is minimized, passing null centers the dialog on the screen rather than
		// over the iconified frame.
		setLocationRelativeTo((owner.getState() == Frame.ICONIFIED) ? null : owner);

		label = new JLabel();
		label.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		label.setHorizontalAlignment(SwingConstants.CENTER);

		getContentPane().setLayout(new BorderLayout(0, 0));
		getContentPane().add(label, BorderLayout.CENTER);

		if (canCancel)
		{
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

			JButton button = new JButton("Cancel");
			button.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
			button.setAlignmentX(0.5f);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// The flag is set before closing so that code blocked on the modal dialog sees
					// it as soon as setVisible returns.
					isCanceled = true;
					dispose();
					setVisible(false);
				}
			});
			button.setFocusPainted(false);
			panel.add(button);
			panel.add(Box.createRigidArea(new Dimension(0, 10)));
			
			getContentPane().add(panel, BorderLayout.SOUTH);
		}
	}

	public void setInfo(String text)
	{
		label.setText(text);
	}

}
