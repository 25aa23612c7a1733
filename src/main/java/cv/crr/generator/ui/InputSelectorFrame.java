/*
 * Main window where the user picks an Excel CRR file and converts it through CRRHandler. The
 * constructor builds and shows the form, then loads the handler's specification file, reporting
 * any failure in an error dialog. Choosing a file runs an Excel check and stores the file in crr.
 * Pressing Convertir either converts at once or, when the handler reports that output already
 * exists, opens the confirmation dialog, whose Oui button then converts. Clicks from this frame
 * and from both dialogs all reach one actionPerformed, which dispatches on the event source.
 */
package cv.crr.generator.ui;

import cv.crr.generator.converter.CRRHandler;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class InputSelectorFrame extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JButton chooseCRRFileButton;
	private JButton convertCRRFileButton;
	private JTextField cRRFilePathField;
	private ConfirmationDialog confirmationDialog;
	private ErrorDialog errorDialog;
	/**
	 * Selected input file; it is null until a file is chosen and is set back to null when that
	 * file fails the Excel check.
	 */
	private File crr;
	/**
	 * Stays null if its constructor throws.
	 */
	private CRRHandler crrHandler;
	private static final String USER_DIR = "user.dir";

	public InputSelectorFrame() {
		setTitle("Capital Venture CRR Generator");
		setSize(500, 225);
		setResizable(false);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Both dialogs are built once and reused; registering this frame on them lets
		// actionPerformed handle their buttons.
		confirmationDialog = new ConfirmationDialog();
		confirmationDialog.addListeners(this);

		errorDialog = new ErrorDialog();
		errorDialog.addListeners(this);


		// The look and feel set here applies to components created from this point on, not to the
		// dialogs already built above.
		try {
			for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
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
		final JLabel cRRVersionLabel = new JLabel("Version du CRR");
		Font f = cRRVersionLabel.getFont();
		cRRVersionLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		globalPanel.add(UIUtils.leftJustify(cRRVersionLabel));
		final JLabel actualCRRVersionLabel = new JLabel("CRR 4.4");
		globalPanel.add(UIUtils.leftJustify(actualCRRVersionLabel));
		globalPanel.add(Box.createVerticalStrut(10));
		globalPanel.add(buildSelectCRRFilePanel());
		globalPanel.add(Box.createVerticalStrut(20));
		convertCRRFileButton = new JButton("Convertir");
		convertCRRFileButton.addActionListener(this);
		globalPanel.add(UIUtils.center(convertCRRFileButton));
		globalPanel.add(Box.createVerticalStrut(25));
		getContentPane().add(globalPanel);
		setVisible(true);

		// The specification is read after the window is shown, so a failure can appear over it;
		// any exception becomes one support message.
		try {
			crrHandler = new CRRHandler();
			crrHandler.readSpecificationFile();
		} catch (final Exception e1) {
			errorDialog.setErrorText("Erreur lors de la lecture du fichier de spécification. Veuillez contacter le support CV.");
			errorDialog.setVisible(true);
		}

	}

	public JPanel buildSelectCRRFilePanel() {

		final JPanel chooseCRRFilePanel = new JPanel();
		chooseCRRFilePanel.setLayout(new BoxLayout(chooseCRRFilePanel, BoxLayout.LINE_AXIS));
		chooseCRRFilePanel.setBorder(BorderFactory.createTitledBorder("Sélectionnez un fichier CRR au format XLS à convertir"));
		cRRFilePathField = new JTextField();
		// The field starts with the working directory and only displays a path; conversion uses
		// crr, never this text, so typing here has no effect.
		cRRFilePathField.setText(System.getProperty(USER_DIR));
		chooseCRRFilePanel.add(cRRFilePathField);
		chooseCRRFileButton = new JButton("Choisissez un fichier CRR");
		chooseCRRFileButton.addActionListener(this);
		chooseCRRFilePanel.add(chooseCRRFileButton);

		return chooseCRRFilePanel;
	}

	/**
	 * On success, closes this frame and opens the result window using the map entries
	 * outputFileName, compressedOutputFileName and outputPath; a missing key shows as null.
	 */
	public void convert() {
		try {
			Map<String, String> infoMap = crrHandler.convertInputFile(crr);
			this.dispose();
			final ConversionSuccessFrame conversionSuccessFrame = new ConversionSuccessFrame(
					infoMap.get("outputFileName"), infoMap.get("compressedOutputFileName"),
					infoMap.get("outputPath"));
			conversionSuccessFrame.setVisible(true);
		} catch (final IOException ex) {
			errorDialog.setErrorText("Le fichier Excel n\'a pas un format valide ou a été déplacé.");
			errorDialog.setVisible(true);
		} catch (InvalidFormatException ex) {
			errorDialog.setErrorText(ex.getMessage());
			errorDialog.setVisible(true);
		} catch (final NullPointerException nullex) {
			errorDialog.setErrorText("Veuillez choisir un fichier.");
			errorDialog.setVisible(true);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == chooseCRRFileButton) {
			final JFileChooser crrFileChooser = new JFileChooser();
			crrFileChooser.setCurrentDirectory(new File(System.getProperty(USER_DIR)));
			// Only an approved choice changes state; cancelling keeps the previous crr and field
			// text.
			if (crrFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				crr = crrFileChooser.getSelectedFile();
				cRRFilePathField.setText(crr.getAbsolutePath());

				// A file that fails the Excel check is rejected: the field goes back to the
				// working directory and crr is cleared so Convertir cannot use it.
				try {
					crrHandler.checkIfInputIsExcelFile(crr);

				} catch (final IOException ex) {
					errorDialog.setErrorText("Le fichier CRR n\'est pas un fichier Excel valide.");
					errorDialog.setVisible(true);
					crrFileChooser.setCurrentDirectory(new File(System.getProperty(USER_DIR)));
					cRRFilePathField.setText(System.getProperty(USER_DIR));
					crr = null;
				}

			}
		}
		if (e.getSource() == convertCRRFileButton) {

			try {
				// The overwrite question is asked only when a file is chosen and its output
				// already exists; otherwise convert runs straight away.
				if (crr != null && crrHandler.checkIfOuputExists(crr)) {
					confirmationDialog.setVisible(true);

				} else {
					convert();
				}
			} catch (final IOException ex) {
				errorDialog.setErrorText("Le fichier Excel n\'a pas un format valide ou a été déplacé.");
				errorDialog.setVisible(true);
			} catch (final EncryptedDocumentException dex) {
				errorDialog.setErrorText("Le fichier Excel estr crypté.");
				errorDialog.setVisible(true);
			} catch (InvalidFormatException imex) {
				errorDialog.setErrorText("Le fichier Excel n\'a pas un format valide");
				errorDialog.setVisible(true);
			}
		}
		// Oui hides the dialog and runs the same conversion as a direct click; Non only hides it
		// and keeps crr selected.
		if(e.getSource() == confirmationDialog.confirmButton) {
			confirmationDialog.setVisible(false);
			convert();
		}
		if(e.getSource() == confirmationDialog.abortButton) {
			confirmationDialog.setVisible(false);
		}
		if(e.getSource() == errorDialog.okButton) {
			errorDialog.setVisible(false);
		}
	}
}
