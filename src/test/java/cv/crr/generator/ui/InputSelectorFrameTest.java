/*
 * Swing tests that run inside invokeAndWait on the event dispatch thread and find components by
 * their exact visible text. One test clicks Convertir with no file chosen, expects a showing
 * ErrorDialog with the prompt, and checks that OK closes it. The other checks that the success
 * frame is laid out when it is built.
 */
package cv.crr.generator.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class InputSelectorFrameTest {

	@Test
	public void convertWithNoFileShowsTheErrorDialogUntilOk() throws Exception {
		// A one-element array lets the lambda pass the dialog out for the check made after
		// invokeAndWait returns.
		final ErrorDialog[] shown = new ErrorDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			final InputSelectorFrame frame = new InputSelectorFrame();
			// A positive width before setVisible shows that the constructor already laid out the
			// frame.
			assertTrue("laid out when shown", find(frame, "Convertir").getWidth() > 0);
			frame.setVisible(true);
			((AbstractButton) find(frame, "Convertir")).doClick();
			// Scans every window of the application; if several showing ErrorDialogs exist, the
			// last one found is kept.
			for (final Window window : Window.getWindows()) {
				if (window instanceof ErrorDialog && window.isShowing()) {
					shown[0] = (ErrorDialog) window;
				}
			}
			assertNotNull("the error dialog is showing", shown[0]);
			assertTrue(find(shown[0], "Veuillez choisir un fichier.") instanceof JLabel);
			shown[0].okButton.doClick();
			frame.dispose();
		});
		// Checked after invokeAndWait returns: the OK click has disposed the dialog.
		assertFalse(shown[0].isShowing());
	}

	@Test
	public void successFrameIsLaidOutWhenShown() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			final ConversionSuccessFrame frame = new ConversionSuccessFrame("CRR_1_2.txt", "CRR_1_2.GZ", "/tmp");
			assertTrue(find(frame, "Nouvelle Conversion").getWidth() > 0);
			frame.dispose();
		});
	}

	/**
	 * Depth-first search that returns the first button or label whose text matches exactly, or
	 * null. && binds tighter than ||, so each type check pairs with its own text test.
	 */
	private static Component find(final Container container, final String text) {
		for (final Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())
					|| component instanceof JLabel && text.equals(((JLabel) component).getText())) {
				return component;
			}
			if (component instanceof Container) {
				final Component found = find((Container) component, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
