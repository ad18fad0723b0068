/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry
 * here serves: an error kernel for JAI's ErrorDiffusion.
 */
package javax.media.jai;

public class KernelJAI {

	/** 7/16 right of the pixel; 3/16, 5/16 and 1/16 on the row below. */
	public static final KernelJAI ERROR_FILTER_FLOYD_STEINBERG = new KernelJAI(3, 2, 1, 0,
			new float[] {0, 0, 7 / 16f, 3 / 16f, 5 / 16f, 1 / 16f});

	final int width;
	final int height;
	final int xOrigin;
	final int yOrigin;
	final float[] data;

	/**
	 * Private here, so no other kernel can be built, unlike JAI's public constructors.
	 */
	private KernelJAI(int width, int height, int xOrigin, int yOrigin, float[] data) {
		this.width = width;
		this.height = height;
		this.xOrigin = xOrigin;
		this.yOrigin = yOrigin;
		this.data = data;
	}
}
