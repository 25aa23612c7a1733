/*
 * Shows a result window that names the generated text file and its compressed copy, both in the
 * given output directory. Its single button closes this window and opens a fresh
 * InputSelectorFrame for another conversion. The frame makes itself visible at the end of its
 * constructor, so building it is enough to show it.
 */
package cv.crr.generator.ui;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConversionSuccessFrame extends JFrame implements ActionListener {

	/**
	 * Kept as a field so actionPerformed can recognise clicks on this button by their source.
	 */
	private JButton newConversionButton;

	public ConversionSuccessFrame(final String outputFileName, final String compressedOutputFileName,
			final String outputPath) {
		setTitle("Capital Venture CRR Generator");
		setSize(800, 200);
		setResizable(false);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		final JPanel globalPanel = new JPanel();
		globalPanel.setLayout(new BoxLayout(globalPanel, BoxLayout.PAGE_AXIS));
		globalPanel.add(Box.createVerticalStrut(10));
		JLabel textFileTitleLabel = new JLabel("Fichier Text généré");
		Font f = textFileTitleLabel.getFont();
		// OR-ing BOLD into the existing style keeps any italic the default font already had.
		textFileTitleLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		globalPanel.add(UIUtils.leftJustify(textFileTitleLabel));
		// A null name or path is shown as the text null, because of string concatenation.
		final JLabel textFileLabel = new JLabel(
				"Le fichier \"" + outputFileName + "\" a été généré dans le répertoire " + outputPath);
		globalPanel.add(UIUtils.leftJustify(textFileLabel));
		globalPanel.add(Box.createVerticalStrut(10));
		JLabel compressedFileTitleLabel = new JLabel("Fichier Zip généré");
		f = compressedFileTitleLabel.getFont();
		compressedFileTitleLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		globalPanel.add(UIUtils.leftJustify(compressedFileTitleLabel));
		final JLabel compressedFileLabel = new JLabel(
				"Le fichier \"" + compressedOutputFileName + "\" a été généré dans le répertoire " + outputPath);
		globalPanel.add(UIUtils.leftJustify(compressedFileLabel));
		globalPanel.add(Box.createVerticalStrut(20));
		newConversionButton = new JButton("Nouvelle Conversion");
		newConversionButton.addActionListener(this);
		globalPanel.add(UIUtils.center(newConversionButton));
		globalPanel.add(Box.createVerticalStrut(25));
		getContentPane().add(globalPanel);
		// Because the frame is shown here, a later setVisible(true) by the caller only repeats it.
		setVisible(true);

	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// This frame is disposed before the new selector opens, and that selector reads its
		// specification file again in its own constructor.
		if (e.getSource() == newConversionButton) {
			this.dispose();
			final InputSelectorFrame inputSelectorFrame = new InputSelectorFrame();
			inputSelectorFrame.setVisible(true);
		}
	}

}
