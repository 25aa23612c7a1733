/*
 * Streams the bytes of one or more files into a single gzip file. The constructor opens the output
 * chain, addFile appends a file's bytes, and close must be called last to finish the gzip data and
 * release the file. Successive files are joined with no boundary between them.
 */
package cv.crr.generator.converter;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipGenerator {

	private GZIPOutputStream gzipOutputStream;

	public GzipGenerator(final String gzipFile) throws IOException {
		final FileOutputStream fos = new FileOutputStream(gzipFile);
		final CheckedOutputStream checksum = new CheckedOutputStream(fos, new Adler32());
		// Bytes pass through gzip, then the buffer, then the Adler32 checksum, then the file, so
		// the checksum covers the compressed bytes.
		gzipOutputStream = new GZIPOutputStream(new BufferedOutputStream(checksum), 9);
	}

	public void addFile(final String fileName) throws IOException {
		try (FileInputStream fis = new FileInputStream(fileName)) {
			final byte[] buffer = new byte[1024];
			int size;
			// Copies in 1 KB chunks until read returns -1 at end of file.
			while ((size = fis.read(buffer, 0, buffer.length)) > 0) {
				gzipOutputStream.write(buffer, 0, size);
			}
		}
	}

	public void close() throws IOException {
		gzipOutputStream.close();
	}
}
