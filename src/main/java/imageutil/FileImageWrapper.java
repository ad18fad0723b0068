/*
 * Wraps one image file under a base directory, optionally mirrored from a remote HTTP location,
 * and writes resized and reformatted copies beside it. The constructor checks that the path stays
 * inside the base, downloads the remote copy when needed, then reads the dimensions from a sidecar
 * name.txt file or decodes the image and writes that sidecar. Decoding is lazy and cached in the
 * image field, which the download and the conversion also fill. After convertToFormatRatio,
 * fileName names the converted file, so getLength and write act on the output rather than the
 * source.
 */
package imageutil;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.media.jai.ImageLayout;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.KernelJAI;
import javax.media.jai.LookupTableJAI;

import org.apache.log4j.Logger;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;

public class FileImageWrapper implements ImageWrapper {
	Logger logger = Logger.getLogger(this.getClass());
	
	private String imageName;
	private String fileName;
	private String remoteLocation;
	
	private RenderedImage image;
	
	private int width;
	private int height;
	
	
	/**
	 * refreshRemotes is unboxed in refreshRemoteIfNecessary, so null throws NullPointerException
	 * whenever a remote location is set; basePath must end with a separator because it is
	 * concatenated directly.
	 */
	public FileImageWrapper(String basePath, String imageName, String remoteLocation, Boolean refreshRemotes) throws IOException {
		this.imageName = imageName;
		this.fileName = basePath + imageName;
		
		// The check runs before any download or file access, so a name such as ../x is rejected
		// before anything is fetched.
		if (!isWithinBase(basePath, this.fileName)) {
			throw new IOException("Image name outside of base path: " + imageName);
		}
		
		this.remoteLocation = remoteLocation;
		
		logger.debug("FileImageWrapper: basePath, imageName,remoteLoc: "+ basePath +", "+ imageName+", " + remoteLocation);
		
		refreshRemoteIfNecessary(refreshRemotes);
		
		File imageFile = new File(this.fileName);
		File info = new File(this.fileName+".txt");
		
		// The sidecar is used only if it is at least as new as the image, so a fresh download
		// forces a new measurement; a sidecar holding 640 and 480 on two lines yields width 640
		// and height 480 without decoding.
		if (info.exists() && info.lastModified()>=imageFile.lastModified()) {
			FileInputStream in = new FileInputStream(info);
			BufferedReader b = new BufferedReader(new InputStreamReader(in));
			try {
				this.width = Integer.valueOf(b.readLine());
				this.height = Integer.valueOf(b.readLine());
			} finally {
				b.close();
			}
		} else {
			image = getImage();
			this.width = image.getWidth();
			this.height = image.getHeight();
			
			FileOutputStream out = new FileOutputStream(info);
			PrintStream p = new PrintStream(out);
			p.println(width);
			p.println(height);
			p.close();
		}
		
	}
	
	
	
	/**
	 * Walks from the canonical path up through its parents and returns true as soon as one equals
	 * the canonical base, so a path equal to the base also passes; canonicalisation resolves ..
	 * segments and symbolic links first.
	 */
	private static boolean isWithinBase(String basePath, String path) throws IOException {
		File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
		for (File f = new File(path).getCanonicalFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return true;
			}
		}
		return false;
	}
	
	private void refreshRemoteIfNecessary(Boolean refreshIfNecessary) throws IOException{
		
		File file = new File(this.fileName);
		
		if (	this.remoteLocation != null &&
				(refreshIfNecessary || !file.exists()) ) {
			
			URL url = null;
			
			try {
				url = new URL(remoteLocation+imageName);
			} catch (MalformedURLException e) {
				// Try add http://
				url = new URL("http://"+remoteLocation+imageName);
			}
			
			// Get a URI from the URL hopefully escaping any bad characters in the path  
			URI uri;
			try {
				// The multi-argument URI constructor percent-encodes illegal path characters such
				// as spaces; query and fragment are dropped.
				uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), null, null);
				url = uri.toURL();
			} catch (URISyntaxException e) {
				throw new IOException("Malformed location ("+remoteLocation+") or imageName ("+imageName+").");
			}
			
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			
			if (file.exists()) {
				connection.setIfModifiedSince(file.lastModified());
			}
			
			connection.connect();
			
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = connection.getInputStream();
				try {
					// The decoded image stays in the field, so the constructor's later getImage
					// call reuses it instead of reading the file back.
					image = ImageIO.read(is);
				} finally {
					is.close();
				}
				if (image == null) {
					throw new IOException("Not an image: " + url);
				}
				File parent = new File(file.getParent());
				parent.mkdirs();
				// The file is re-encoded in the format named by its own extension rather than
				// saved byte for byte.
				ImageIO.write(image, fileName.substring(fileName.lastIndexOf('.')+1), file);
			}
		}
	}
	
	/**
	 * On IIOException the file is treated as CMYK: ImageMagick writes an _rgb.jpg copy, which is
	 * decoded instead; a null path from that step makes new File throw, which is rethrown as
	 * IOException.
	 */
	private RenderedImage getImage() throws IOException {
		if (image == null){
			logger.debug("filename: " + this.fileName);
			File file = new File(this.fileName);
			try {
				image = ImageIO.read(file);
			} catch (IIOException e) {
				// image  is CMYK
				String rgbFileName;
				try {
					rgbFileName = convertCMYK2RGB(fileName);
					image = ImageIO.read(new File(rgbFileName));
				} catch (Exception ex) {
					throw new IOException(ex);
				}
			}
		}
		return image;
	}
	
	
	/* (non-Javadoc)
	 * @see imageutil.ImageWrapper#getWidth()
	 */
	public int getWidth() {
		return width;
	}

	/* (non-Javadoc)
	 * @see imageutil.ImageWrapper#getHeight()
	 */
	public int getHeight() {
		return height;
	}
	
	/* (non-Javadoc)
	 * @see imageutil.ImageWrapper#getLength()
	 */
	public int getLength() {
		File file = new File(fileName);
		
		return (int)file.length();
	}

	/* (non-Javadoc)
	 * @see imageutil.ImageWrapper#convertToFormatRatio(java.lang.String, java.lang.Float)
	 */
	public String convertToFormatRatio(String format, Float ratio) throws IOException {
		return convertToFormatRatio(format, ratio, null);
	}
	
	/**
	 * Without newName the output is named after the source plus ratio and format, so photo.jpg
	 * with 0.5 and png gives photo.jpg-0.5.png, and it must resolve inside the source's folder.
	 * The file is regenerated only when it is missing, empty or older than the source; otherwise
	 * the cached copy is reused.
	 */
	public String convertToFormatRatio(String format, Float ratio, String newName) throws IOException {
		
		if (newName == null) {
			newName = fileName+"-"+ratio.toString()+"."+format;
			if (!isWithinBase(new File(fileName).getParent(), newName)) {
				throw new IOException("Format outside of the image folder: " + format);
			}
		}
		File file = new File(newName);
		File baseFile = new File(this.fileName);
		
		if (!file.exists() || file.length() == 0 || file.lastModified()<baseFile.lastModified()){
			// resize stores its result in the field first, so the following getImage returns the
			// scaled image for reformatting; swapping the two lines would reformat the unscaled
			// source.
			image = resize(getImage(), ratio);
			image = reformat(getImage(), format);
			// ImageIO.write returns false when no writer exists for the format name.
			if (!ImageIO.write(image, format, file)) {
				throw new IOException("No " + format + " writer for the image: " + newName);
			}
			
			logger.debug("wrote file: " + newName);
		}
		
		// A second call on the same wrapper names its output after this converted file and
		// compares timestamps against it.
		fileName = newName;
		
		return fileName;
	}
	
	/* (non-Javadoc)
	 * @see imageutil.ImageWrapper#write(java.io.OutputStream)
	 */
	public void write(OutputStream out) throws IOException {
		// Copies in 1024-byte chunks until read returns -1, then closes both the file and the
		// caller's stream.
		FileInputStream in = new FileInputStream(fileName);
		
		byte[] buf = new byte[1024];
		int count = 0;
		try {
			while((count=in.read(buf))>=0) {
				out.write(buf, 0, count);
			}
		} finally {
			in.close();
		}
		out.close();
	}
	
	
	/**
	 * Scales both axes by the same factor, with no translation and bilinear interpolation; ratio
	 * 0.25 turns 640x480 into 160x120.
	 */
	private RenderedImage resize(RenderedImage image, float ratio) {
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(image); 
		pb.add(ratio);
		pb.add(ratio);
		pb.add(0.0F);
		pb.add(0.0F);
		pb.add(Interpolation.getInstance(Interpolation.INTERP_BILINEAR));
		
		return JAI.create("scale", pb);
	}
	
	/**
	 * Only wbmp is transformed, into a dithered 1-bit black and white image; every other format
	 * passes through unchanged for ImageIO to encode.
	 */
	private RenderedImage reformat(RenderedImage image, String format) {
		if (format.compareToIgnoreCase("wbmp") == 0) {

			// Palette images are first expanded through lookups on their red, green and blue
			// tables, so the band combine below works on actual colour values.
			if (image.getColorModel() instanceof IndexColorModel) {
				IndexColorModel icm = (IndexColorModel) image.getColorModel();
				byte[][] data = new byte[3][icm.getMapSize()];
				icm.getReds(data[0]);
				icm.getGreens(data[1]);            
				icm.getBlues(data[2]);
			
				LookupTableJAI lut = new LookupTableJAI(data);
				image = JAI.create("lookup", image, lut);
			}

			// First, do a band combine to go from color to a single channel
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(image);
			// Each row yields one grey band, and the extra trailing zero is the constant term that
			// BandCombine expects after one weight per source band.
			double[][] matrix = image.getSampleModel().getNumBands() == 1 ? new double[][] {{1, 0}} : new double[][] {{.114, .587, .299, 0}};
			pb.add(matrix);
			image = JAI.create("BandCombine", pb);

			// Create the lookup table
			byte[] map = {0, (byte) 255};
			pb = new ParameterBlock();
			pb.addSource(image);
			LookupTableJAI gslut = new LookupTableJAI(map);
			pb.add(gslut);

			// Floyd-Steinberg error diffusion maps each grey value to 0 or 255 and spreads the
			// rounding error to neighbouring pixels; the layout hint gives the result a two-entry
			// 1-bit palette.
			pb.add(KernelJAI.ERROR_FILTER_FLOYD_STEINBERG);
			ImageLayout layout = new ImageLayout();
			ColorModel cm = new IndexColorModel(1, 2, map, map, map); 
			layout.setColorModel(cm);
			RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT,layout);            
			
			image = JAI.create("ErrorDiffusion", pb, hints);
		}
		
		return image;
	}

	/**
	 * Converts through ColorConvertOp into a 3-byte BGR image and caches it in the field; the cast
	 * requires the argument to be a BufferedImage.
	 */
	private RenderedImage convertCMYK2RGB(RenderedImage image) throws IOException {
		logger.info("Converting a CYMK image to RGB");
		BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		ColorConvertOp op = new ColorConvertOp(null);
		op.filter((BufferedImage) image, rgbImage);
		this.image = rgbImage;
		return this.image;
	}
	
	/**
	 * Runs ImageMagick to write an RGB, metadata-stripped JPEG beside the input, named like
	 * photo_rgb.jpg, and returns its path; any failure is logged and null is returned.
	 */
	private String convertCMYK2RGB(String infile) {
		String imPath = System.getProperty("imagemagick.path", "D:\\Program Files\\ImageMagick-6.7.4-Q16");
		try {
			String outfile = infile.substring(0, infile.lastIndexOf("."))+"_rgb.jpg";
			ConvertCmd cmd = new ConvertCmd();
			cmd.setSearchPath(imPath);
			
			IMOperation op = new IMOperation();
			op.addImage(infile);
			op.colorspace("rgb");
			op.strip();
			op.addImage(outfile);
			
			// execute the command
			cmd.run(op);
			logger.debug("Converted to rgb: "+outfile);
			return outfile;
		} catch (Exception e) {
			logger.error("Error converting to RGB", e);
		}
		return null;
	}
}
