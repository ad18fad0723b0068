/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry
 * here serves: the colour model that an operation's output is to have.
 */
package javax.media.jai;

import java.awt.image.ColorModel;

/**
 * Only the colour model is kept, unlike JAI's ImageLayout, which also holds bounds and tile
 * layout.
 */
public class ImageLayout {

	ColorModel colorModel;

	public void setColorModel(ColorModel colorModel) {
		this.colorModel = colorModel;
	}
}
