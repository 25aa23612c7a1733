package cv.crr.generator;

import cv.crr.generator.ui.InputSelectorFrame;

/**
 *	Starts the CRR generator by showing the input selector frame
 */
public class StartApplication {

	/**
	 * Command-line arguments are ignored; startup only shows the selector frame.
	 */
	public static void main( String[] args ) {
		InputSelectorFrame sf = new InputSelectorFrame();
		sf.setVisible( true );
	}
}
