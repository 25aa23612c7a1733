/*
 * Shows an error message in a fixed-size, non-resizable dialog with a label above an OK button,
 * stacked vertically. A caller sets the text with setErrorText and makes the dialog visible. The
 * dialog listens to its own OK button and disposes itself on click. Listeners added through
 * addListeners run alongside that, so callers can react to OK as well.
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

public class ErrorDialog extends JDialog implements ActionListener {

	public JButton okButton;
	private final JLabel errorLabel;

	public ErrorDialog() {
		setTitle("Capital Venture CRR Generator : Erreur");
		setSize(600, 120);
		setVisible(false);
		setResizable(false);
		setLocationRelativeTo(null);
		// The window's close button does nothing, so OK is the only way to dismiss the dialog from
		// the UI.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		try {
			// Sets the application-wide look and feel, which applies to components created
			// afterwards, including those built below. If this fails, the previous one stays.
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
		errorLabel = new JLabel();
		globalPanel.add(UIUtils.center(errorLabel));
		globalPanel.add(Box.createVerticalStrut(20));
		okButton = new JButton("OK");
		okButton.addActionListener(this);
		globalPanel.add(UIUtils.center(okButton));
		globalPanel.add(Box.createVerticalStrut(25));
		getContentPane().add(globalPanel);
	}

	public void setErrorText(final String errorText) {
		errorLabel.setText(errorText);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Only clicks coming from okButton dispose the dialog.
		if (e.getSource() == okButton) {
			this.dispose();
		}
	}

	/**
	 * These listeners are extra and do not replace the dialog's own, so it still disposes itself
	 * when OK is clicked.
	 */
	public void addListeners(final ActionListener actionListener) {
		okButton.addActionListener(actionListener);
	}
}
