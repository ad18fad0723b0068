/*
 * Picks a target size and image format for a client device and has a FileImageWrapper produce a
 * scaled copy on disk. Most entry points load the source through the private getImage helpers.
 * They then read the device's max_image_width, max_image_height and first supported format among
 * jpg, gif, png, bmp and wbmp from the WURFL data, and derive a scale ratio capped at 1 so images
 * are only shrunk. The logo methods instead call the ImageMagick convert command through im4java,
 * and the servlet overload streams the result to the response. Every call overwrites the width,
 * height and ratio fields, so concurrent calls on one instance overwrite each other's values.
 */
package imageutil;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.wurfl.core.Device;
import net.sourceforge.wurfl.core.GeneralWURFLEngine;
import net.sourceforge.wurfl.core.WURFLEngine;
import net.sourceforge.wurfl.wurflapi.CapabilityMatrix;
import net.sourceforge.wurfl.wurflapi.OMWrapper;

import org.apache.commons.discovery.tools.DiscoverSingleton;
import org.apache.log4j.Logger;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;

public class Converter {
	Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Multiplier applied to the device limits before the scale ratio is computed; at 1.0 it leaves
	 * them unchanged, and the servlet overload can replace it with the request's ratio parameter.
	 */
	private static final float EXTRA_RESIZE_RATIO = 1.0f;
	
	
	/**
	 * Holds the last width used; set by every conversion path and by getDeviceSpecs, whose callers
	 * read it back straight after the call.
	 */
	private float deviceWidth;
	
	private float deviceHeight;
	
	private float ratio;

	public float getDeviceWidth() {
		return deviceWidth;
	}

	public void setDeviceWidth(float deviceWidth) {
		this.deviceWidth = deviceWidth;
	}

	public float getDeviceHeight() {
		return deviceHeight;
	}

	public void setDeviceHeight(float deviceHeight) {
		this.deviceHeight = deviceHeight;
	}

	public float getRatio() {
		return ratio;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	/**
	 * An explicit UA request parameter takes precedence over the User-Agent header, so a caller
	 * can ask for another device's rendition; the result is null if neither is present.
	 */
	private String getUA(HttpServletRequest request) {
		String UA = "";
		if (request.getParameter("UA") != null) {
			UA = request.getParameter("UA");
		} else {
			UA = request.getHeader("User-Agent");
		}
		return UA;
	}
	
	/**
	 * Builds the wrapper for a servlet request from the webapp's images directory; a refresh
	 * parameter of any value forces a re-download from the remote location.
	 */
	private ImageWrapper getImage(String name, HttpServletRequest req, ServletContext context) throws IOException {
		String location = req.getParameter("location");
		// The location must match an entry of the comma-separated imageserver.remotes property
		// exactly, with no trimming: with a.com,b.com, location b.com passes while b.com/ or "
		// b.com" is rejected.
		if (location != null && !Arrays.asList(System.getProperty("imageserver.remotes", "").split(",")).contains(location)) {
			throw new IOException("Remote location not allowed: " + location);
		}
		return new FileImageWrapper(context.getRealPath("images"),
				name,
				location,
				req.getParameter("refresh") != null);
	}
	
	/**
	 * Non-servlet variant: the caller supplies the base and remote paths, and the local copy is
	 * fetched only when it is missing, never forcibly refreshed.
	 */
	private ImageWrapper getImage(String basepath, String name, String remotepath) throws IOException {
		return new FileImageWrapper(basepath,
				name, remotepath, false);
	}
	
	
	/**
	 * Stores the device's maximum image width and height in the fields instead of returning them.
	 * The literal user agent browser short-circuits to 320 by 320 without any WURFL lookup;
	 * otherwise a new engine is constructed from the wurfl.file property on each call.
	 */
	public void getDeviceSpecs(String userAgent) throws IOException {
		
		if (userAgent.equals("browser")) {
			this.setDeviceWidth(320);
			this.setDeviceHeight(320);
			return;
		}
		
		String rootFile = System.getProperty("wurfl.file", "d:\\wurfl\\wurfl.xml");
		String patchFile = "d:\\wurfl\\wurfl_patch.xml";
		String patchWebBrowsersFile = "d:\\wurfl\\web_browsers_patch.xml";
		
		WURFLEngine wurflEngine = new GeneralWURFLEngine(rootFile,new String[]{});
		
		Device device = wurflEngine.getDeviceForRequest(userAgent);
		logger.debug("userAgent: " + userAgent);
		logger.debug("id: " + device.getId());
		device.getCapabilities();
		
		
		String format = null;
		String[] formats = new String[] {"jpg", "gif", "png", "bmp", "wbmp"};
		for(String f: formats) {
			if (device.getCapability(f).compareToIgnoreCase("true")==0) {
				format = f;
				break;
			}
		}
		
		if (format == null) {
			logger.error("convert: got null format");
		}
		
		// Integer.valueOf throws NumberFormatException if the capability is not a plain integer,
		// and that exception propagates to the caller.
		int width = Integer.valueOf(device.getCapability("max_image_width"));
		int height = Integer.valueOf(device.getCapability("max_image_height"));
		
		
		this.setDeviceWidth(width);
		this.setDeviceHeight(height);
		
		logger.debug("w, h:" + width + ", " + height);
	}
	
	/**
	 * Produces a logo copy that is always 100 pixels tall, with its width following the source
	 * aspect ratio, and returns the new file's path. Example: a 400x200 source has aspect ratio
	 * 2.0, giving a 200x100 target named like logo_200.0.png beside the source.
	 */
	public String logoConvert(
			String userAgent, String name, String basepath, String remotepath) throws Exception {
		
		ImageWrapper image = null;
		
		image = getImage(basepath, name, remotepath);
		
		getDeviceSpecs(userAgent);
		
		logger.debug("w, h:" + getDeviceWidth() + ", " + getDeviceHeight());
		logger.debug("image w, h:" + image.getWidth() + ", " + image.getHeight());
		
		float aspectRatio = 1.0f * image.getWidth()/image.getHeight();
		
		float resizeHeight = 100;
		float resizeWidth = aspectRatio * resizeHeight;
		
		logger.debug("aspect ratio: " + aspectRatio);
		logger.debug("resized width, height: " + resizeWidth + ", " + resizeHeight);
		
		// basepath and name are joined without a separator, so basepath must end with one; the
		// name must contain a dot, otherwise substring gets -1 and throws.
		String fName = basepath + name;
		int dotPos = fName.lastIndexOf('.');
		String imgFileName = fName.substring(0,dotPos);
		String fext = fName.substring(1+fName.lastIndexOf('.'));
		String rFile = imgFileName+"_"+resizeWidth+"."+fext;

		// The ImageMagick directory comes from the imagemagick.path property, falling back to a
		// fixed default; im4java looks up the convert executable there.
		String imPath = System.getProperty("imagemagick.path", "D:\\Program Files\\ImageMagick-6.7.4-Q16");
		
		ConvertCmd cmd = new ConvertCmd();
		cmd.setSearchPath(imPath);
		
		IMOperation op = new IMOperation();
		op.addImage(fName);
		// Both sizes are truncated to int, and ImageMagick's plain WxH resize fits the image
		// inside that box while keeping its proportions.
		op.resize((int)resizeWidth, (int)resizeHeight);
		op.addImage(rFile);
		
		// execute the operation 
		cmd.run(op);
		
		
		
		return rFile;
	}
	
	
	
	/**
	 * Sizes the logo to half the device's maximum width, then caps its height at 90 pixels and
	 * recomputes the width from the capped height. Example: device width 320 and a 400x300 source
	 * give logoWidth 160 and ratio 0.4, so 160x120; 120 exceeds 90, so ratio becomes 0.3 and the
	 * target is 120x90, named like logo_0.3.png.
	 */
	public String logoConvert1(
			String userAgent, String name, String basepath, String remotepath) throws Exception {
		
		ImageWrapper image = null;
		
		image = getImage(basepath, name, remotepath);
		
		// Must run before the next line, which reads the width this call stores.
		getDeviceSpecs(userAgent);
		
		logger.debug("w, h:" + getDeviceWidth() + ", " + getDeviceHeight());
		
		float logoWidth = getDeviceWidth()/2;
		float ratio=logoWidth/image.getWidth();
		
		logger.debug("logoWidth: "+logoWidth);		
		
		float extraRatio = EXTRA_RESIZE_RATIO;
		
		
		float resizeWidth = ratio * image.getWidth() / extraRatio;
		float resizeHeight = ratio * image.getHeight() / extraRatio;
		
		logger.debug("resized height: " + resizeHeight);
		if(resizeHeight>90) {
			resizeHeight=90;
			ratio = resizeHeight*extraRatio/image.getHeight();
			resizeWidth = ratio * image.getWidth() / extraRatio;
		}
		logger.debug("resized height: " + resizeHeight);

		
		String fName = basepath + name;
		int dotPos = fName.lastIndexOf('.');
		String imgFileName = fName.substring(0,dotPos);
		String fext = fName.substring(1+fName.lastIndexOf('.'));
		String rFile = imgFileName+"_"+ratio+"."+fext;

		String imPath = System.getProperty("imagemagick.path", "D:\\Program Files\\ImageMagick-6.7.4-Q16");
		
		ConvertCmd cmd = new ConvertCmd();
		cmd.setSearchPath(imPath);
		
		IMOperation op = new IMOperation();
		op.addImage(fName);
		op.resize((int)resizeWidth, (int)resizeHeight);
		op.addImage(rFile);
		
		// execute the operation 
		cmd.run(op);
		
		
		
		return rFile;
	}
	
		
	/**
	 * Takes the base directory from the imageserver.images property, or a fixed default, and
	 * defers to the four-argument overload.
	 */
	public String convert(
			String userAgent, String name, String remotepath) throws IOException {
		
		String basepath = System.getProperty("imageserver.images", "C:\\apache-tomcat-5.5.27\\webapps\\ImageServer\\images");
		
		return convert(userAgent, name, basepath, remotepath);
	}
	
	
	/**
	 * Uses the first format the device reports as supported, in the order jpg, gif, png, bmp,
	 * wbmp, and throws IOException when there is none. The browser user agent still goes through
	 * the WURFL lookup and format check; only its dimensions are replaced with 320 by 320.
	 */
	public String convert(String userAgent, String name, String basepath, String remotepath) throws IOException {
		
		String rootFile = System.getProperty("wurfl.file", "d:\\wurfl\\wurfl.xml");
		String patchFile = "d:\\wurfl\\wurfl_patch.xml";
		
		ImageWrapper image = null;
		
		image = getImage(basepath, name, remotepath);
		
		
		WURFLEngine wurflEngine = new GeneralWURFLEngine(rootFile,new String[]{});
		
		
		Device device = wurflEngine.getDeviceForRequest(userAgent);
		logger.debug("id: " + device.getId());
		device.getCapabilities();
		
		
		String format = null;
		String[] formats = new String[] {"jpg", "gif", "png", "bmp", "wbmp"};
		for(String f: formats) {
			if (device.getCapability(f).compareToIgnoreCase("true")==0) {
				format = f;
				break;
			}
		}
		
		if (format == null) {
			logger.error("convert: got null format");
			throw new IOException("Null format");
		}
		
			
		float extraRatio = EXTRA_RESIZE_RATIO;
		
		int width = Integer.valueOf(device.getCapability("max_image_width"));
		int height = Integer.valueOf(device.getCapability("max_image_height"));
		
		if (userAgent.equals("browser")) {
			width = 320;
			height = 320;
		}
		
		
		// Example: a 176x208 device and a 640x480 image give xRatio 0.275 and yRatio about 0.433,
		// so ratio 0.275 and a 176x132 output; a 100x100 image gives ratios above 1 and keeps its
		// size.
		float xRatio = width * extraRatio/ image.getWidth();
		float yRatio = height * extraRatio / image.getHeight();
		float ratio = Math.min(1.0f, Math.min(xRatio, yRatio));
		
		this.setDeviceWidth(width);
		this.setDeviceHeight(height);
		this.setRatio(ratio);
		
		logger.debug("w, h, ratio:" + width + ", " + height + ", " + ratio);
		
		return image.convertToFormatRatio(format, ratio);
	}
	
	
	/**
	 * Same calculation as convert, but resolves the device through the OMWrapper objects manager
	 * with a loose user-agent match instead of a WURFLEngine, and has no browser special case.
	 */
	public String convert1(String userAgent, String name, String basepath, String remotepath) throws IOException {
		
		ImageWrapper image = null;
		
		image = getImage(basepath, name, remotepath);
		
		
		String deviceId = OMWrapper.getObjectsManager().getUAManager().getDeviceIDFromUALoose(userAgent);
		CapabilityMatrix cm = OMWrapper.getObjectsManager().getCapabilityMatrix();
				
		logger.debug("deviceId: " + deviceId);
		
		String format = null;
		if (format == null) {
		
			String[] formats = new String[] {"jpg", "gif", "png", "bmp", "wbmp"};
			for(String f: formats) {
				if (cm.getCapabilityForDevice(deviceId, f).compareToIgnoreCase("true")==0) {
					format = f;
					break;
				}
			}
		}
		
		if (format == null) {
			throw new IOException("Null format");
		}
		
		float extraRatio = EXTRA_RESIZE_RATIO;
		
		
		int width = Integer.valueOf(cm.getCapabilityForDevice(deviceId, "max_image_width"));
		int height = Integer.valueOf(cm.getCapabilityForDevice(deviceId, "max_image_height"));
		
		
		float xRatio = width * extraRatio/ image.getWidth();
		float yRatio = height * extraRatio / image.getHeight();
		float ratio = Math.min(1.0f, Math.min(xRatio, yRatio));
		
		this.setDeviceWidth(width);
		this.setDeviceHeight(height);
		this.setRatio(ratio);
		
		logger.debug("w, h, ratio:" + width + ", " + height + ", " + ratio);
		
		return image.convertToFormatRatio(format, ratio);
	}
	
	
	/**
	 * Fits the image inside an explicit width by height box without enlarging it; the format is
	 * used as given, and a non-null newName becomes the output path instead of a generated one.
	 */
	public String convert(int width, int height, String format, String name, String basepath, String remotepath) throws IOException {
		return convert(width, height, format, name, basepath, remotepath, null);
	}
	
	public String convert(int width, int height, String format, String name, String basepath, String remotepath, String newName) throws IOException {
		
		ImageWrapper image = null;
		
		image = getImage(basepath, name, remotepath);
		
			
		float extraRatio = EXTRA_RESIZE_RATIO;
				
		float xRatio = width * extraRatio / image.getWidth();
		float yRatio = height * extraRatio / image.getHeight();
		float ratio = Math.min(1.0f, Math.min(xRatio, yRatio));
		
		this.setDeviceWidth(width);
		this.setDeviceHeight(height);
			
		logger.debug("w, h:" + getDeviceWidth() + ", " + getDeviceHeight());
		
		return image.convertToFormatRatio(format, ratio, newName);
	}
	
	/**
	 * Scales by a caller-given ratio with no cap, so values above 1 enlarge: 1.5 on a 200x100
	 * image gives 300x150, and those pixel sizes are what the fields record.
	 */
	public String convert(float ratio, String format, String name, String basepath, String remotepath) throws IOException {
		
		ImageWrapper image = null;
		
		image = getImage(basepath, name, remotepath);
		
		
		float extraRatio = EXTRA_RESIZE_RATIO;
		
			
		float width = ratio * image.getWidth() / extraRatio;
		float height = ratio * image.getHeight() / extraRatio;
		
		setDeviceWidth(width);
		setDeviceHeight(height);
			
		logger.debug("w, h:" + getDeviceWidth() + ", " + getDeviceHeight());
		
		return image.convertToFormatRatio(format, ratio);
	}

	/**
	 * Serves a device-fitted rendition straight to the HTTP response, and any failure loading the
	 * image, including a disallowed location, becomes a 404. The format, width, height and ratio
	 * request parameters override the device values. The ratio multiplies the box before the cap
	 * at 1, so ratio=2 with width 320 lets a 640-pixel-wide source go out at full width.
	 */
	public void convert(String name,
			HttpServletRequest request,
			HttpServletResponse response,
			ServletContext context
			) throws IOException {

		ImageWrapper image = null;
		
		try {
			image = getImage(name, request, context);
		} catch (IOException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getContextPath()+request.getServletPath());
			return;
		}
		
		
		String deviceId = OMWrapper.getObjectsManager().getUAManager().getDeviceIDFromUALoose(getUA(request));
		CapabilityMatrix cm = OMWrapper.getObjectsManager().getCapabilityMatrix();
		
		String format = request.getParameter("format");
		
		if (format == null) {
			String[] formats = new String[] {"jpg", "gif", "png", "bmp", "wbmp"};
			for(String f: formats) {
				if (cm.getCapabilityForDevice(deviceId, f).compareToIgnoreCase("true")==0) {
					format = f;
					break;
				}
			}
		}
		
		// Reached when no format was requested and the device supports none of the five, which is
		// also answered with 404.
		if (format == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getContextPath()+request.getServletPath());
			return;
		}
		
		
		float extraRatio = EXTRA_RESIZE_RATIO;
		
		// A non-numeric width or height parameter makes Integer.valueOf throw
		// NumberFormatException out of this method instead of producing an error response.
		int width = Integer.valueOf(cm.getCapabilityForDevice(deviceId, "max_image_width"));
		if (request.getParameter("width") != null) {
			width = Integer.valueOf(request.getParameter("width"));
			extraRatio = EXTRA_RESIZE_RATIO;
		}
		
		int height = Integer.valueOf(cm.getCapabilityForDevice(deviceId, "max_image_height"));
		if (request.getParameter("height") != null) {
			height = Integer.valueOf(request.getParameter("height"));
			extraRatio = EXTRA_RESIZE_RATIO;
		}
		
		if (request.getParameter("ratio") != null) {
			extraRatio = Float.valueOf(request.getParameter("ratio"));
		}
		
		
		float xRatio = width * extraRatio/ image.getWidth();
		float yRatio = height * extraRatio / image.getHeight();
		float ratio = Math.min(1.0f, Math.min(xRatio, yRatio));
		
		this.setDeviceWidth(width);
		this.setDeviceHeight(height);
			
		logger.debug("w, h:" + getDeviceWidth() + ", " + getDeviceHeight());
		
		// The returned path is not needed, because the wrapper has already switched its fileName
		// to the converted file, which getLength and write below then read.
		image.convertToFormatRatio(format, ratio);
		
		// MimeTypes is obtained as a discovered singleton and maps the format name to the
		// Content-Type value.
		MimeTypes mimeTypes = (MimeTypes) DiscoverSingleton.find(MimeTypes.class, MimeTypes.class.getName());
		response.setContentType(mimeTypes.get(format));
		response.setContentLength(image.getLength());
		
		// write closes the response stream when done, so nothing can be added to the response
		// after this call.
		image.write(response.getOutputStream());
		
	}
}
