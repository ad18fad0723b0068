/*
 * Tests FileImageWrapper's file caches against real files in a temporary folder. These are a
 * remote image copied locally and refreshed through If-Modified-Since, and a side file holding the
 * image size. Converted files are reused until the source is newer, and ImageMagick is the
 * fallback for sources ImageIO can't decode. Timestamps are set explicitly, a second apart, so
 * each test decides which file counts as newer.
 */
package imageutil;

import static imageutil.ConverterTest.describe;
import static imageutil.ConverterTest.image;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class FileImageWrapperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * What the test server sends, and the time it compares If-Modified-Since with; tests change
	 * both between requests.
	 */
	private byte[] served;
	private long servedModified;

	@Test
	public void remoteImageIsFetchedWhenMissingOrRefreshed() throws IOException {
		File remote = folder.newFolder("remote");
		File local = folder.newFolder("local");
		List<Integer> answers = new ArrayList<Integer>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			// 304 when the client's date is at or after servedModified; the header's date has
			// whole-second precision.
			if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= servedModified) {
				answers.add(304);
				exchange.sendResponseHeaders(304, -1);
			} else {
				answers.add(200);
				exchange.sendResponseHeaders(200, served.length);
				exchange.getResponseBody().write(served);
			}
			exchange.close();
		});
		server.start();
		try {
			// Host, port and path prefix, without a scheme.
			String location = "127.0.0.1:" + server.getAddress().getPort() + "/img";
			served = Files.readAllBytes(image(remote, "photo.jpg", 40, 30).toPath());
			servedModified = 0;
			assertEquals(40, new FileImageWrapper(local.getPath(), "/photo.jpg", location, false).getWidth());
			// Without refresh, the second wrapper reads the local copy, so the server saw one
			// request.
			assertEquals(40, new FileImageWrapper(local.getPath(), "/photo.jpg", location, false).getWidth());
			assertEquals("[200]", answers.toString());

			served = Files.readAllBytes(image(remote, "photo.jpg", 60, 30).toPath());
			// servedModified 0 makes any date answer 304, so the old 40-wide copy stays although
			// 60-wide bytes are served.
			assertEquals(40, new FileImageWrapper(local.getPath(), "/photo.jpg", location, true).getWidth());
			// A minute ahead of now, any date the client sends is older, so the 60-wide image is
			// sent and stored.
			servedModified = System.currentTimeMillis() + 60000;
			assertEquals(60, new FileImageWrapper(local.getPath(), "/photo.jpg", location, true).getWidth());
			assertEquals("[200, 304, 200]", answers.toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sizeCacheIsReadWhileNotOlderThanTheImage() throws IOException {
		String base = folder.getRoot().getPath();
		File image = image(folder.getRoot(), "photo.jpg", 40, 30);
		File info = new File(base, "photo.jpg.txt");
		// Width then height, one per line; 7 differs from the real 40, so its use shows.
		Files.write(info.toPath(), "7\n5\n".getBytes());
		info.setLastModified(image.lastModified());
		assertEquals(7, new FileImageWrapper(base, "/photo.jpg", null, false).getWidth());
		// One second older than the image, the side file is ignored and the image is decoded.
		info.setLastModified(image.lastModified() - 1000);
		FileImageWrapper wrapper = new FileImageWrapper(base, "/photo.jpg", null, false);
		assertEquals(40, wrapper.getWidth());
		assertEquals(30, wrapper.getHeight());
	}

	@Test
	public void convertedImageIsReusedUntilItsSourceIsNewerAndStreams() throws IOException {
		String base = folder.getRoot().getPath();
		File source = image(folder.getRoot(), "photo.jpg", 400, 300);
		File converted = new File(base, "photo.jpg-0.25.png");
		// Four bytes that are no png: a reused file is returned as is, and the length is the
		// file's.
		Files.write(converted.toPath(), "kept".getBytes());
		converted.setLastModified(source.lastModified());
		FileImageWrapper wrapper = new FileImageWrapper(base, "/photo.jpg", null, false);
		assertEquals(converted.getPath(), wrapper.convertToFormatRatio("png", 0.25f));
		assertEquals(4, wrapper.getLength());

		// Now older than its source, the kept file is rewritten: 400 × 300 at 0.25 is 100 × 75,
		// and write streams exactly the file's bytes.
		converted.setLastModified(source.lastModified() - 1000);
		wrapper = new FileImageWrapper(base, "/photo.jpg", null, false);
		wrapper.convertToFormatRatio("png", 0.25f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wrapper.write(out);
		assertArrayEquals(Files.readAllBytes(converted.toPath()), out.toByteArray());
		assertEquals(out.size(), wrapper.getLength());
		assertEquals("png 100x75", describe(out.toByteArray()));
	}

	@Test
	public void imageThatImageIOCannotDecodeIsConvertedByImageMagick() throws Exception {
		String base = folder.getRoot().getPath();
		// The source is made by ImageMagick's convert under the imagemagick.path property, as a
		// TIFF with LZMA compression, which the test relies on ImageIO not decoding.
		Process convert = new ProcessBuilder(System.getProperty("imagemagick.path") + "/convert", "-size", "40x30", "gradient:",
				"-compress", "lzma", base + "/photo.tif").inheritIO().start();
		assertEquals(0, convert.waitFor());
		assertEquals(40, new FileImageWrapper(base, "/photo.tif", null, false).getWidth());
		// The fallback leaves photo_rgb.jpg beside the source.
		assertTrue(new File(base, "photo_rgb.jpg").exists());
	}
}
