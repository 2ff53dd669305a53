package com.mivazo.showcase.applet.utils.wigets;

import com.mivazo.showcase.applet.utils.Constants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A very simple dialog that prints a message and that is not modal.
 * We need to have an object of this type because we want to control it
 * in order to remove it from a set that we keep of the open dialogs.
 */
public class ShowcaseJDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Construct, add self to set of our dialogs
	 * and set message as specified.
	 */
	public ShowcaseJDialog(String title, String message)
	{
		// Registered first; only dispose removes it, so the dialog stays in the set until
		// disposed.
		Constants.JDIALOG_SET.add(this);
		setTitle(title);
		// Closing the window then calls the overridden dispose, so the set stays in step.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Container cp = getContentPane();
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.add(Box.createVerticalStrut(5));
		JLabel label = new JLabel(message);
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(label);
		panel.add(Box.createVerticalStrut(5));
		JButton button = new JButton("OK");
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		/**
		 * Support this minuscule action.
		 */
		button.addActionListener(new ActionListener()
		{
			/**
			 * Get out of the door as fast as sanely possible.
			 */
			public void actionPerformed(ActionEvent arg0)
			{
				Runnable r = new Runnable()
				{
					public void run()
					{
						dispose();
					}

				};
				// The dispose is deferred to a later event on the Swing event thread.
				SwingUtilities.invokeLater(r);
			}
			
		});
		panel.add(button);
		panel.setBorder(BorderFactory.createLineBorder(Color.black));
		Dimension d = panel.getPreferredSize();
		cp.add(panel);
		// Sized from the panel's preferred size plus 100 pixels each way: a 200x60 panel gives a
		// 300x160 dialog.
		setSize(d.width + 100, d.height + 100);
	}

	/**
	 * Override to update state in the associated set.
	 */
	public void dispose()
	{
		super.dispose();
		// Removed from the set only after the window itself is disposed.
		Constants.JDIALOG_SET.remove(this);
	}
}
