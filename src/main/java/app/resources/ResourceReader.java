package app.resources;

import java.io.InputStream;

/**
 * A utility class for loading a binary resource
 * Format is:
 * <ul>
 * <li>byte1 & byte2 - length</li>
 * <li>byte3 - format version (must be 1)</li>
 * <li>byte4 - start of data</li>
 * <li>byte<i>n</i> - end of data</li>
 * </ul>
 */
public class ResourceReader {
	/**
	 * The resource format version number
	 */
	public static final int FORMAT_VERSION = 1;
	
	/**
	 * The path to the resource
	 */
	private String resourcePath;
	
	/**
	 * The resource's data
	 */
	public byte[] data;
	
	/**
	 * Creates a resource reader with the given path
	 * @param path the path to the resource
	 */
	public ResourceReader(String path) {
		// The path must be stored before load runs, since load reads this field rather than its
		// argument.
		resourcePath = path;
		
		// Load the resource info
		load(resourcePath);
	}
	
	/**
	 * Loads the resource at the stored resource path
	 * @param path the path to the resource (not used; the stored path is read)
	 */
	private void load(String path) {
		// Length is two big-endian bytes, so 0..65535; bytes 0x01 0x02 give 258. Any failure is
		// caught and ignored, and a version other than 1 skips the read, so data stays null in
		// either case.
		try {
			// Open a stream to the resource
			InputStream is = getClass().getResourceAsStream(resourcePath);
			
			// Get the length of the data
			int length = (is.read() << 8) + is.read();
			
			// Get the format version, checking that it's supported
			if (is.read() == FORMAT_VERSION) {
				// Construct the array of data
				data = new byte[length];
				
				// Read in the data
				for (int i = 0; i < length; i++) {
					int datum = is.read();
					// The cast keeps the low eight bits, so values 128..255 are stored as negative
					// bytes.
					data[i] = (byte)datum;
				}
			}
			
			// Close the input stream
			is.close();
		} catch (Exception ex) {
		}
	}
}
