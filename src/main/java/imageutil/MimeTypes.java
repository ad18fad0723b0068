/*
 * Maps a format name, written as a lowercase file extension, to its MIME type; any other key,
 * "jpeg" among them, gives null from the map.
 */
package imageutil;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
	
	private Map<String, String> types = new HashMap<String, String>();
	
	public MimeTypes() {
		types.put("jpg", "image/jpeg");
		types.put("gif", "image/gif");
		types.put("png", "image/png");
		types.put("bmp", "image/bmp");
		types.put("wbmp", "image/vnd.wap.wbmp");
	}
	
	public String get(String format) {
		return types.get(format);
	}
}
