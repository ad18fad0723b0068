/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry
 * here serves: a byte table of one or more bands for JAI's lookup and
 * ErrorDiffusion.
 */
package javax.media.jai;

/**
 * Byte tables only, with no offset, unlike JAI's LookupTableJAI.
 */
public class LookupTableJAI {

	final byte[][] data;

	public LookupTableJAI(byte[][] data) {
		this.data = data;
	}

	public LookupTableJAI(byte[] data) {
		this(new byte[][] {data});
	}
}
