/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry
 * here serves: the operations scale, lookup, BandCombine and ErrorDiffusion,
 * done with java.awt.image on BufferedImages.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

public class JAI {

	public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new RenderingHints.Key(1) {
		public boolean isCompatibleValue(Object value) {
			return value instanceof ImageLayout;
		}
	};

	public static RenderedImage create(String name, ParameterBlock pb) {
		return create(name, pb, null);
	}

	public static RenderedImage create(String name, RenderedImage source, Object param) {
		return create(name, new ParameterBlock().addSource(source).add(param), null);
	}

	/**
	 * Only four operations are done here, at once, on a BufferedImage source; JAI accepts any
	 * RenderedImage and many more operations.
	 */
	public static RenderedImage create(String name, ParameterBlock pb, RenderingHints hints) {
		BufferedImage source = (BufferedImage) pb.getRenderedSource(0);
		if (name.equalsIgnoreCase("scale")) {
			// Parameters 2 and 3, the translation in JAI's scale, are ignored here.
			return scale(source, pb.getFloatParameter(0), pb.getFloatParameter(1), (Interpolation) pb.getObjectParameter(4));
		} else if (name.equalsIgnoreCase("lookup")) {
			return lookup(source, (LookupTableJAI) pb.getObjectParameter(0));
		} else if (name.equalsIgnoreCase("BandCombine")) {
			return bandCombine(source, (double[][]) pb.getObjectParameter(0));
		} else if (name.equalsIgnoreCase("ErrorDiffusion")) {
			ImageLayout layout = (ImageLayout) hints.get(KEY_IMAGE_LAYOUT);
			return errorDiffusion(source, (LookupTableJAI) pb.getObjectParameter(0), (KernelJAI) pb.getObjectParameter(1), layout.colorModel);
		}
		throw new IllegalArgumentException("Unknown operation: " + name);
	}

	private static BufferedImage newImage(int width, int height, int bands) {
		return new BufferedImage(width, height, bands == 1 ? BufferedImage.TYPE_BYTE_GRAY
				: bands == 3 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR);
	}

	/** A palette is expanded to its colours, as JAI does when it interpolates; any other colour model stays. */
	private static BufferedImage scale(BufferedImage source, float xScale, float yScale, Interpolation interpolation) {
		int width = Math.max(1, Math.round(source.getWidth() * xScale));
		int height = Math.max(1, Math.round(source.getHeight() * yScale));
		ColorModel cm = source.getColorModel();
		BufferedImage scaled = cm instanceof IndexColorModel
				? newImage(width, height, cm.hasAlpha() ? 4 : 3)
				: new BufferedImage(cm, cm.createCompatibleWritableRaster(width, height), cm.isAlphaPremultiplied(), null);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation.hint);
		g.drawImage(source, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	/** One output band for each band of the table, each looking up the source's sample. */
	private static BufferedImage lookup(BufferedImage source, LookupTableJAI table) {
		Raster in = source.getRaster();
		BufferedImage result = newImage(in.getWidth(), in.getHeight(), table.data.length);
		WritableRaster out = result.getRaster();
		for (int y = 0; y < in.getHeight(); y++) {
			for (int x = 0; x < in.getWidth(); x++) {
				for (int b = 0; b < table.data.length; b++) {
					out.setSample(x, y, b, table.data[b][in.getSample(x, y, Math.min(b, in.getNumBands() - 1))] & 0xff);
				}
			}
		}
		return result;
	}

	/** One row of the matrix for each output band: a weight for each source band, then an optional constant. */
	private static BufferedImage bandCombine(BufferedImage source, double[][] matrix) {
		Raster in = source.getRaster();
		int bands = in.getNumBands();
		BufferedImage result = newImage(in.getWidth(), in.getHeight(), matrix.length);
		WritableRaster out = result.getRaster();
		for (int y = 0; y < in.getHeight(); y++) {
			for (int x = 0; x < in.getWidth(); x++) {
				for (int r = 0; r < matrix.length; r++) {
					// A missing last column counts as a zero constant here; JAI requires one
					// column per band plus one.
					double value = matrix[r].length > bands ? matrix[r][bands] : 0;
					for (int b = 0; b < bands; b++) {
						value += matrix[r][b] * in.getSample(x, y, b);
					}
					out.setSample(x, y, r, (int) Math.round(value));
				}
			}
		}
		return result;
	}

	/** Each pixel takes the nearest entry of the colour map; its error is spread over its neighbours by the kernel. */
	private static BufferedImage errorDiffusion(BufferedImage source, LookupTableJAI colorMap, KernelJAI kernel, ColorModel cm) {
		Raster in = source.getRaster();
		int width = in.getWidth();
		int height = in.getHeight();
		// Only band 0 of the map and the source is used, where JAI's ErrorDiffusion dithers every
		// band.
		byte[] map = colorMap.data[0];
		BufferedImage result = new BufferedImage(cm, cm.createCompatibleWritableRaster(width, height), false, null);
		WritableRaster out = result.getRaster();
		float[] error = new float[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				float value = in.getSample(x, y, 0) + error[y * width + x];
				int nearest = 0;
				for (int i = 1; i < map.length; i++) {
					if (Math.abs(value - (map[i] & 0xff)) < Math.abs(value - (map[nearest] & 0xff))) {
						nearest = i;
					}
				}
				out.setSample(x, y, 0, nearest);
				float e = value - (map[nearest] & 0xff);
				for (int ky = 0; ky < kernel.height; ky++) {
					for (int kx = 0; kx < kernel.width; kx++) {
						int tx = x + kx - kernel.xOrigin;
						int ty = y + ky - kernel.yOrigin;
						if (tx >= 0 && tx < width && ty < height) {
							error[ty * width + tx] += e * kernel.data[ky * kernel.width + kx];
						}
					}
				}
			}
		}
		return result;
	}
}
