/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry
 * here serves: names the interpolation that JAI's scale asks Java2D for.
 */
package javax.media.jai;

import java.awt.RenderingHints;

public class Interpolation {

	public static final int INTERP_BILINEAR = 1;

	final Object hint;

	private Interpolation(Object hint) {
		this.hint = hint;
	}

	public static Interpolation getInstance(int type) {
		// Any other type gives nearest neighbour here; JAI gives bicubic for INTERP_BICUBIC.
		return new Interpolation(type == INTERP_BILINEAR ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}
}
