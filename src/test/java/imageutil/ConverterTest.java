/*
 * Tests Converter end to end on real image files in a temporary folder. The areas covered are
 * device look-up by user agent, fitting to a device's size and first format, explicit box, ratio
 * and format conversions, the servlet path, and logo sizing. Each test draws a gradient with
 * image(), calls Converter, and checks both the returned path and what ImageIO decodes from it
 * through describe(). Output names carry the scale ratio and format, as in photo.jpg-0.57.gif, so
 * expected names also check the ratio arithmetic. The servlet path runs with a mocked request,
 * response and context. Tests that set system properties clear them in finally.
 */
package imageutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class ConverterTest {
	/**
	 * Device user agents; tests rely on the sizes and formats the device file gives them, such as
	 * 234 × 300 for N95.
	 */
	static final String N95 = "Mozilla/5.0 (SymbianOS/9.2; U; Series60/3.1 NokiaN95/11.0.026; Profile/MIDP-2.0 Configuration/CLDC-1.1) AppleWebKit/413 (KHTML, like Gecko) Safari/413";
	static final String K800I = "SonyEricssonK800i/R1CB Browser/NetFront/3.3 Profile/MIDP-2.0 Configuration/CLDC-1.1";
	static final String NOKIA7110 = "Nokia7110/1.0 (05.01)";
	/**
	 * A device with no image format the converter can use, so convert1 throws and the servlet
	 * answers 404.
	 */
	static final String NO_FORMAT = "SAMSUNG-SGH-A300/1.0 UP/4.1.19k";

	/**
	 * A fresh folder for each test, removed afterwards; sources and conversions are written into
	 * it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A red to blue gradient, in the format of the name's extension. */
	static File image(File dir, String name, int width, int height, int type) throws IOException {
		// The format is the text after the last dot. Callers pair a type with a format whose
		// writer takes it (indexed with gif, ARGB with png), since ImageIO.write returns false and
		// writes nothing otherwise.
		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D g = image.createGraphics();
		// A diagonal gradient changes along both axes, so a shifted or mirrored scale shows in
		// sampled pixels.
		g.setPaint(new GradientPaint(0, 0, Color.RED, width, height, Color.BLUE));
		g.fillRect(0, 0, width, height);
		g.dispose();
		File file = new File(dir, name);
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
		return file;
	}

	static File image(File dir, String name, int width, int height) throws IOException {
		// Three bytes per pixel without alpha, which the jpg and png writers used by these tests
		// accept.
		return image(dir, name, width, height, BufferedImage.TYPE_3BYTE_BGR);
	}

	/** The format name of the image reader that decodes the bytes, and its size. */
	static String describe(byte[] data) throws IOException {
		// The first reader that recognises the bytes is used, and its name is lowercased, so a
		// .jpg file reports "jpeg"; only image 0 is measured, and bytes no reader takes make
		// next() throw.
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		return reader.getFormatName().toLowerCase() + " " + reader.getWidth(0) + "x" + reader.getHeight(0);
	}

	static String describe(String path) throws IOException {
		return describe(java.nio.file.Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void deviceSpecsComeFromTheDeviceFile() throws IOException {
		Converter converter = new Converter();
		converter.getDeviceSpecs(N95);
		// A delta of 0 makes these comparisons exact.
		assertEquals(234, converter.getDeviceWidth(), 0);
		assertEquals(300, converter.getDeviceHeight(), 0);
		// Each look-up replaces the size stored on the converter, so these asserts see only the
		// second device.
		converter.getDeviceSpecs("browser");
		assertEquals(320, converter.getDeviceWidth(), 0);
		assertEquals(320, converter.getDeviceHeight(), 0);
	}

	@Test
	public void convertFitsTheDevicesLargestImageInItsFirstFormat() throws IOException {
		String base = folder.getRoot().getPath();
		image(folder.getRoot(), "photo.jpg", 400, 300);
		Converter converter = new Converter();
		// Source name, '-', ratio and format; 400 × 0.57 = 228 and 300 × 0.57 = 171, as describe
		// checks.
		assertEquals(base + "/photo.jpg-0.57.gif", converter.convert(K800I, "/photo.jpg", base, null));
		assertEquals("gif 228x171", describe(base + "/photo.jpg-0.57.gif"));
		assertEquals(0.57f, converter.getRatio(), 0);
		// a palette source, expanded to its colours for jpg
		image(folder.getRoot(), "logo.gif", 468, 312, BufferedImage.TYPE_BYTE_INDEXED);
		// At N95's 234 × 300 the 468 × 312 source is bound by width: 234 / 468 = 0.5, and 312 ×
		// 0.5 = 156.
		assertEquals("jpeg 234x156", describe(converter.convert(N95, "/logo.gif", base, null)));
		// no jpg of a transparent image: an error, not the path of an unwritten file
		image(folder.getRoot(), "clear.png", 40, 30, BufferedImage.TYPE_INT_ARGB);
		// An IOException is the expected outcome; reaching the next line fails the test.
		try {
			converter.convert(N95, "/clear.png", base, null);
			throw new AssertionError("no jpg written");
		} catch (IOException e) {
		}
	}

	@Test
	public void convertTakesTheDefaultImageFolder() throws IOException {
		image(folder.getRoot(), "photo.jpg", 400, 300);
		// The three-argument convert takes its base folder from this property; clearing it in
		// finally keeps it out of later tests in the same JVM.
		System.setProperty("imageserver.images", folder.getRoot().getPath());
		try {
			assertEquals(folder.getRoot().getPath() + "/photo.jpg-0.57.gif", new Converter().convert(K800I, "/photo.jpg", null));
		} finally {
			System.clearProperty("imageserver.images");
		}
	}

	@Test
	public void convert1FindsTheSameDeviceThroughTheOldApi() throws IOException {
		String base = folder.getRoot().getPath();
		image(folder.getRoot(), "photo.jpg", 400, 300);
		Converter converter = new Converter();
		// Equal paths show both APIs chose the same format and ratio for this device.
		assertEquals(converter.convert(NOKIA7110, "/photo.jpg", base, null), converter.convert1(NOKIA7110, "/photo.jpg", base, null));
		// 400 × 0.14666666 rounds to 59 and 300 × 0.14666666 to 44; the name holds the float as
		// Java prints it.
		assertEquals("wbmp 59x44", describe(base + "/photo.jpg-0.14666666.wbmp"));
		try {
			converter.convert1(NO_FORMAT, "/photo.jpg", base, null);
			throw new AssertionError("no format converted");
		} catch (IOException e) {
			assertEquals("Null format", e.getMessage());
		}
	}

	@Test
	public void convertFitsAGivenBoxAndFormat() throws IOException {
		String base = folder.getRoot().getPath();
		File source = image(folder.getRoot(), "photo.jpg", 400, 300);
		// The 200 × 200 box binds on width, since 200 / 400 = 0.5 is less than 200 / 300; this
		// gives 200 × 150 and the -0.5.png name.
		String path = new Converter().convert(200, 200, "png", "/photo.jpg", base, null);
		assertEquals(base + "/photo.jpg-0.5.png", path);
		BufferedImage before = ImageIO.read(source);
		BufferedImage after = ImageIO.read(new File(path));
		assertEquals(200, after.getWidth());
		assertEquals(150, after.getHeight());
		// Each output point is compared with the source at twice its coordinates; a red-plus-blue
		// difference under 24 allows for smoothing but not a shifted or mirrored picture.
		for (int[] p : new int[][] {{5, 5}, {100, 75}, {195, 145}}) {
			Color a = new Color(before.getRGB(p[0] * 2, p[1] * 2));
			Color b = new Color(after.getRGB(p[0], p[1]));
			assertTrue(Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getBlue() - b.getBlue()) < 24);
		}
		String named = base + "/small.bmp";
		// With an output name given, that path is written and returned; a 100 × 100 box fits 400 ×
		// 300 as 100 × 75.
		assertEquals(named, new Converter().convert(100, 100, "bmp", "/photo.jpg", base, null, named));
		assertEquals("bmp 100x75", describe(named));
	}

	@Test
	public void convertScalesByARatioDownToDitheredWbmp() throws IOException {
		String base = folder.getRoot().getPath();
		image(folder.getRoot(), "photo.jpg", 400, 300);
		BufferedImage wbmp = ImageIO.read(new File(new Converter().convert(0.5f, "wbmp", "/photo.jpg", base, null)));
		assertEquals(200, wbmp.getWidth());
		assertEquals(150, wbmp.getHeight());
		assertEquals(1, wbmp.getColorModel().getPixelSize());
		// dithered: black and white mixed in the middle of the gradient, not a hard edge
		Set<Integer> middle = new HashSet<Integer>();
		for (int x = 90; x < 110; x++) {
			// Row 75 and columns 90 to 109 are the centre of the 200 × 150 result.
			middle.add(wbmp.getRGB(x, 75));
		}
		assertEquals(2, middle.size());
		// a grey source is dithered from its own grey: about a fifth white, as its mean
		image(folder.getRoot(), "grey.jpg", 400, 300, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage grey = ImageIO.read(new File(new Converter().convert(0.5f, "wbmp", "/grey.jpg", base, null)));
		int white = 0;
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 150; y++) {
				// A 1-bit pixel reads back as opaque black or white, so the low bit counts white
				// pixels.
				white += grey.getRGB(x, y) & 1;
			}
		}
		// More than a tenth of the 30000 pixels, 3000, must be white: half of what a fifth gives,
		// which leaves room for dithering's spread.
		assertTrue(white > 200 * 150 / 10);
	}

	/**
	 * Parameters not listed return null by Mockito's default, and the context maps images to
	 * images under the temporary folder. body may be null only when nothing gets written.
	 */
	private HttpServletResponse serve(String name, String[][] parameters, String userAgent, ByteArrayOutputStream body) throws IOException {
		HttpServletRequest request = mock(HttpServletRequest.class);
		for (String[] p : parameters) {
			when(request.getParameter(p[0])).thenReturn(p[1]);
		}
		when(request.getHeader("User-Agent")).thenReturn(userAgent);
		ServletContext context = mock(ServletContext.class);
		when(context.getRealPath("images")).thenReturn(folder.getRoot().getPath() + "/images");
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}
		});
		new Converter().convert(name, request, response, context);
		// Returned so callers can verify the headers and errors sent on it.
		return response;
	}

	@Test
	public void servletSendsTheConvertedImage() throws IOException {
		image(folder.newFolder("images"), "photo.jpg", 400, 300);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The UA parameter wins over the NOKIA7110 header: 234 × 176 is N95's jpg at 234 / 400 =
		// 0.585, with 300 × 0.585 = 175.5 rounded up.
		HttpServletResponse response = serve("/photo.jpg", new String[][] {{"UA", N95}}, NOKIA7110, body);
		verify(response).setContentType("image/jpeg");
		// The declared length must equal the bytes actually written.
		verify(response).setContentLength(body.size());
		assertEquals("jpeg 234x176", describe(body.toByteArray()));

		body.reset();
		// 100 × 75 is a quarter of the source: the box fit of 0.5 and the ratio 0.5 together.
		response = serve("/photo.jpg", new String[][] {{"format", "png"}, {"width", "200"}, {"height", "200"}, {"ratio", "0.5"}}, NOKIA7110, body);
		verify(response).setContentType("image/png");
		assertEquals("png 100x75", describe(body.toByteArray()));

		// a remote location is fetched only when the setting lists it
		byte[] served = Files.readAllBytes(image(folder.newFolder("remote"), "remote.jpg", 40, 30).toPath());
		// Port 0 lets the system pick a free port; every path gets the same jpg bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, served.length);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		server.start();
		String location = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// Without the location in imageserver.remotes, the servlet answers 404 instead of
			// fetching.
			verify(serve("/remote.jpg", new String[][] {{"location", location}}, N95, new ByteArrayOutputStream())).sendError(eq(404), anyString());
			System.setProperty("imageserver.remotes", location);
			body.reset();
			serve("/remote.jpg", new String[][] {{"location", location}}, N95, body);
			assertEquals("jpeg 40x30", describe(body.toByteArray()));
		} finally {
			System.clearProperty("imageserver.remotes");
			server.stop(0);
		}
	}

	@Test
	public void servletAnswers404ForAMissingOrOutsideImageOrNoFormat() throws IOException {
		image(folder.newFolder("images"), "photo.jpg", 400, 300);
		image(folder.getRoot(), "outside.jpg", 40, 30);
		// A missing file, a name climbing out of images although outside.jpg exists there, and a
		// device with no format each give 404; body is null because nothing is written.
		verify(serve("/missing.jpg", new String[0][], N95, null)).sendError(eq(404), anyString());
		verify(serve("/../outside.jpg", new String[0][], N95, null)).sendError(eq(404), anyString());
		verify(serve("/photo.jpg", new String[0][], NO_FORMAT, null)).sendError(eq(404), anyString());
		// and nothing outside the folder is served for a format that leads out of it
		new File(folder.getRoot(), "images/photo.jpg-1.0.").mkdir();
		try {
			// The 800 × 800 box would allow 2.0, but the -1.0. name shows the ratio stays at 1.0.
			serve("/photo.jpg", new String[][] {{"format", "/../../outside.jpg"}, {"width", "800"}, {"height", "800"}}, N95, new ByteArrayOutputStream());
			throw new AssertionError("served a file outside the image folder");
		} catch (IOException e) {
		}
	}

	@Test
	public void logoConvertMakesA100PixelHighLogo() throws Exception {
		String base = folder.getRoot().getPath();
		image(folder.getRoot(), "logo.png", 300, 150);
		String path = new Converter().logoConvert(N95, "/logo.png", base, null);
		// Height 100 scales 300 × 150 to 200 wide, and the name ends in that width as a float.
		assertEquals(base + "/logo_200.0.png", path);
		assertEquals("png 200x100", describe(path));
	}

	@Test
	public void logoConvert1TakesHalfTheDeviceWidthAtMost90High() throws Exception {
		String base = folder.getRoot().getPath();
		image(folder.getRoot(), "wide.png", 234, 100);
		image(folder.getRoot(), "tall.png", 200, 400);
		Converter converter = new Converter();
		// Half of N95's 234 width is 117, ratio 0.5, so 100 becomes 50.
		assertEquals("png 117x50", describe(converter.logoConvert1(N95, "/wide.png", base, null)));
		String tall = converter.logoConvert1(N95, "/tall.png", base, null);
		// Here the 90 cap binds: 90 / 400 = 0.225 and 200 × 0.225 = 45. Unlike logoConvert, this
		// name carries the ratio.
		assertEquals(base + "/tall_0.225.png", tall);
		assertEquals("png 45x90", describe(tall));
	}
}
