/*
 * Fits one image to the device of a user agent from the command line, passing the image name
 * before the base folder, then prints the output path and the device size that the same Converter
 * stored.
 */
import imageutil.Converter;

/**
 * Fits an image to a device: java ConvertExample.java USER_AGENT BASE_FOLDER IMAGE_NAME
 */
public class ConvertExample {

	public static void main(String[] args) throws Exception {
		Converter converter = new Converter();
		String path = converter.convert(args[0], args[2], args[1], null);
		System.out.println("converted: " + path);
		System.out.println("device: " + converter.getDeviceWidth() + " x " + converter.getDeviceHeight());
	}
}
