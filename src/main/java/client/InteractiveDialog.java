/*
 * Modal log window that shows an exchange as colored text and keeps two buffers for the clipboard.
 * Every text passed to dealText goes into allText, and only text not starting with ">>" also goes
 * into sendText. The Copy All and Copy Send buttons copy the matching buffer to the system
 * clipboard. clearText empties the pane and both buffers together so the three stay in step. The
 * dialog starts hidden and closing only hides it, so content survives reopening.
 */
package client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.commons.lang3.exception.ExceptionUtils;

class InteractiveDialog extends JDialog
{
	private JTextPane textpane;
	private JScrollPane scrollPane;
	private StringBuilder sendText;
	private StringBuilder allText;

	InteractiveDialog(Component parent, Game game)
	{
		setTitle("Interactive Log");
		setSize(new Dimension(500, 600));
		setModal(true);
		getContentPane().setLayout(new BorderLayout());
		setLocationRelativeTo(parent);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		sendText = new StringBuilder();
		allText = new StringBuilder();

		textpane = new JTextPane();
		scrollPane = new JScrollPane(textpane);

		textpane.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		textpane.setOpaque(true);
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		{
			JButton copyAllButton = new JButton("Copy All");
			copyAllButton.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 18));
			buttonPane.add(copyAllButton);
			getRootPane().setDefaultButton(copyAllButton);

			copyAllButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					StringSelection stringSelection = new StringSelection(allText.toString());
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(stringSelection, null);
				}
			});
		}
		{
			JButton copySendButton = new JButton("Copy Send");
			copySendButton.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 18));
			buttonPane.add(copySendButton);
			// This second call replaces the earlier one, so Enter triggers Copy Send, not Copy
			// All.
			getRootPane().setDefaultButton(copySendButton);

			copySendButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					StringSelection stringSelection = new StringSelection(sendText.toString());
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(stringSelection, null);
				}
			});
		}

		setVisible(false);
	}

    private void appendToPane(String msg, Color c)
	{
        StyleContext sc = StyleContext.getDefaultStyleContext();
        // Each call builds a fresh attribute set starting from empty, so one message's background
        // never carries over to the next.
        AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Background, c);
		
        aset = sc.addAttribute(aset, StyleConstants.FontFamily, "Microsoft JhengHei");
        aset = sc.addAttribute(aset, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED);

        // Inserting at the current length appends to the end; a BadLocationException is logged
        // through Message rather than rethrown.
        int len = textpane.getDocument().getLength();
        StyledDocument doc = textpane.getStyledDocument();
        try
		{
            doc.insertString(len, msg, aset);
		}
		catch(BadLocationException e)
		{
			Message.printError(ExceptionUtils.getStackTrace(e));
		}
    }

	void dealText(String text)
	{
		// For example ">>move" is shown on light grey and stored only in allText, while "move" is
		// shown on white and stored in both buffers.
		if (text.startsWith(">>"))
			appendToPane(text, new Color(230, 230, 230));
		else
		{
			sendText.append(text);
			appendToPane(text, Color.WHITE);
		}
		allText.append(text);
	}

	void clearText()
	{
		textpane.setText("");
		allText.delete(0, allText.length());
		sendText.delete(0, sendText.length());
	}
}
