/*
 * Contract that Converter works through: the source's dimensions, the current file's byte length,
 * a conversion returning the output path, and streaming that current file to an output stream.
 */
package imageutil;

import java.io.IOException;
import java.io.OutputStream;

public interface ImageWrapper {

	int getHeight();

	int getWidth();

	int getLength();

	/**
	 * resizes the image to ratio * original scale, and possibly 
	 * reformats the file to new format; returns the new file name
	 */
	String convertToFormatRatio(String format, Float ratio) throws IOException;

	/**
	 * resizes the image to ratio * original scale, and possibly 
	 * reformats the file to new format; returns the new file name,
	 * and can take a newName for the resized image instead of  
	 * automatically generating a new file name
	 */
	String convertToFormatRatio(String format, Float ratio, String newName) throws IOException;

	void write(OutputStream out) throws IOException;

}
