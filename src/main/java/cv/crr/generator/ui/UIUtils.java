/*
 * Static helpers that wrap a component in a horizontal Box for use in BoxLayout rows.
 */
package cv.crr.generator.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;

public class UIUtils {
	
	private UIUtils() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * A 15-pixel left margin plus trailing glue keeps the component at the left, and any spare
	 * width goes to its right.
	 */
	public static Component leftJustify(final Component panel) {
		final Box b = Box.createHorizontalBox();
		b.add(Box.createRigidArea(new Dimension(15, 0)));
		b.add(panel);
		b.add(Box.createHorizontalGlue());
		return b;
	}

	/**
	 * Wraps the component alone, with no margin or glue.
	 */
	public static Component center(final Component panel) {
		final Box b = Box.createHorizontalBox();
		b.add(panel);
		return b;
	}
}
