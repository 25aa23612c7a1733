/*
 * Builds a fixed-size yes/no dialog that warns a conversion will overwrite files. It starts
 * hidden; the owner shows it and hears the button clicks through addListeners, while the dialog's
 * own listener only closes it.
 */
package cv.crr.generator.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ConfirmationDialog extends JDialog implements ActionListener {

	/**
	 * Public so the owner's listener can tell which button fired by comparing the event source
	 * against these fields.
	 */
	public JButton confirmButton;
	public JButton abortButton;

	public ConfirmationDialog() {
		setTitle("Capital Venture CRR Generator : Veuillez confirmer l\'action");
		setSize(600, 120);
		setVisible(false);
		setResizable(false);
		setLocationRelativeTo(null);
		// The window's close control does nothing, so the user has to answer with one of the two
		// buttons.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// Nimbus is set globally through UIManager before the components below are created, so
		// they pick it up.
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Exception ignored) {
			// Keep the current look and feel
		}

		final JPanel globalPanel = new JPanel();
		globalPanel.setLayout(new BoxLayout(globalPanel, BoxLayout.PAGE_AXIS));
		globalPanel.add(Box.createVerticalStrut(10));
		final JLabel confirmLabel = new JLabel(
				"En confirmant cette conversion, vous allez écraser des fichiers. Veuillez confirmer.");
		globalPanel.add(UIUtils.center(confirmLabel));
		globalPanel.add(Box.createVerticalStrut(20));
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		confirmButton = new JButton("Oui");
		confirmButton.addActionListener(this);
		buttonPanel.add(confirmButton);
		abortButton = new JButton("Non");
		abortButton.addActionListener(this);
		buttonPanel.add(abortButton);
		globalPanel.add(buttonPanel);
		globalPanel.add(Box.createVerticalStrut(25));
		getContentPane().add(globalPanel);

	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == abortButton) {
			this.dispose();
		}
		if (e.getSource() == confirmButton) {
			this.dispose();
		}
	}

	/**
	 * Registers the owner's listener on both buttons; calling this twice would deliver each click
	 * twice.
	 */
	public void addListeners(final ActionListener actionListener) {
		confirmButton.addActionListener(actionListener);
		abortButton.addActionListener(actionListener);
	}
}
