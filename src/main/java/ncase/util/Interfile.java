package ncase.util;

import java.awt.Dimension;
import java.io.IOException;

/**
 * Interfile image loader...
 * <p>
 * Since data can be missing in the header file, this class makes
 * some assumptions.
 * <p>
 * Handles DICOM style data encoding in Interfile with an embedded
 * "DICOM File Format"
 * <p>
 * Supports image frames located in different data files.
 * @see ncase.util.ImageFile
 * @see ncase.util.InterfileHdr
 * @see ncase.util.DicomFile
 */
public class Interfile extends ImageFile {
	// Is the Y axis inverted?
	private boolean invertY = false;

	// Multi-Frame / Serial Data may or may not be already loaded in.
	private byte[] multiFrameData = null;
	private int currentSeries = 0;

	/**
	* Create empty Interfile.
	*/
	public Interfile() {
	}

	/**
	* Create Interfile, get dimension, data via path.
	* <p>
	* @param p Path or URL spec of image file.
	*/
	public Interfile(String p) throws Exception {
		path = p;
		decodeInterfile();
	}

	/**
	* Create Interfile, get dimension, data via path.
	* <p>
	* @param p Path or URL spec of image file.
	*/
	public Interfile(String p, String user, String pw) throws Exception {
		this(p, user, pw, false);
	}

	/**
	* Create Interfile, get dimension, data via path.
	* <p>
	* @param p Path or URL spec of image file.
	*/
	public Interfile(String p, String user, String pw, boolean invertedY) throws Exception {
		super(null, user, pw);
		path = p;
		invertY = invertedY;
		decodeInterfile();
	}

	private void decodeInterfile()
		throws IOException {
		String p = path;
		if (path.startsWith("file:/")) {
			p = path.substring(6);
		}
		copy(new InterfileHdr(p, user, pw));

		// Type of Interfile, is it Multi-Framed (as read in) or a Shell (already separated into images)
		subtype = getInteger("image type");

		// Make the default the first Series
		selectSeries(currentSeries);

		put("[0x0008][0x0005]", "ISO_IR 100");
		put("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.20");
		// Keep the original interfile filename
		put("[0x0009][0x4000]", path);
	}

	/**
	 * A DICOM data encoding always starts at byte 1024. Otherwise the start is the block number
	 * times 2048, so block 3 gives 6144. If that comes out as zero, the raw byte offset key is
	 * used instead.
	 */
	protected int getDataOffset() {
		if (getString("data encode", "if").equalsIgnoreCase("DICOM")) {
			return 1024;
		}
		int offs = getInteger("data starting block") * 2048;
		// Real interfile/minc uses the above, but then there is raw interfile...
		if (offs == 0) {
			offs = getInteger("data offset in bytes");
		}
		return offs;
	}

	/**
	 * An empty or missing data file name gives the header path. Any other name is resolved next to
	 * the header: path "/d/h.hdr" with "img.dat" gives "/d/img.dat". A path with no slash or
	 * backslash gives the bare name.
	 */
	public String getDataName() {
		String f = getString("name of data file");
		if (f == null || f.trim().length() < 1) {
			return path;
		}
		// Prepend the "main" filename to the separate data filename
		f = f.trim();
		// Absolute names, or names containing "..", keep only the text after the last '/', '\\' or
		// ':'. So "C:\\x\\img.dat" becomes "img.dat", and an empty or ".." remainder falls back to
		// the header path.
		if (!isRelativeWithinBase(f)) {
			// Keep only the file name part so it resolves next to the header
			int k = Math.max(f.lastIndexOf('/'), Math.max(f.lastIndexOf('\\'), f.lastIndexOf(':')));
			f = f.substring(k + 1);
			if (f.length() < 1 || f.equals("..")) {
				return path;
			}
		}
		if (path == null) {
			return f;
		}
		int n1 = path.lastIndexOf("/");
		int n2 = path.lastIndexOf("\\");
		if (n2 > n1)
			n1 = n2;
		if (n1 < 0) {
			return f;
		}
		String d = path.substring(0, n1 + 1);
		d += f;
		return d;
	}

	/**
	* Check that a data file name is relative and does not step out of
	* the header's folder.
	*/
	private static boolean isRelativeWithinBase(String f) {
		// A leading separator or any colon marks the name as not relative, which covers drive
		// letters and URL schemes.
		if (f.startsWith("/") || f.startsWith("\\") || f.indexOf(':') >= 0) {
			return false;
		}
		// Both separator kinds are split on, so "a\\..\\b" is caught as well as "a/../b".
		String[] parts = f.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	* The Y axis coming in is inverted, this causes an auto mirrored image
	* by flipping it upside down while reading.
	*/
	public void setInvertY(boolean yesOrNo) {
		invertY = yesOrNo;
	}

	/**
	* Get the number of series in this file.
	* @return number of diff'nt series
	*/
	public int getNumSeries() {
		// A non-zero image type is a shell that is already separated, so it always counts as one
		// series.
		if (subtype != 0) {
			return 1;
		}
		int cnt = 0;
		int x, y, bpp, x2, y2, bpp2;
		String s, s2;
		s2 = "1.0\\1.0";

		x2 = y2 = bpp2 = 0;
		// Frames are scanned until a frame has no width key. A new series starts at frame 0 and
		// wherever width, height, bytes per pixel or pixel spacing differs from the frame before.
		// Frames of 128x128, 128x128, 64x64 give two series.
		for (int i = 0; ; i++) {
			if (getString("[0x0028][0x0011][0]", i) == null) {
				break;
			}
			x = getInteger("[0x0028][0x0011][0]", i);
			y = getInteger("[0x0028][0x0010][0]", i);
			bpp = getInteger("number of bytes per pixel[0]", i);
			s = getString("[0x0028][0x0030][0]", i);
			// A frame with no spacing inherits the previous one, so it never starts a series by
			// itself.
			if (s == null)
				s = s2;
			if (i == 0 || (x2 != x || y2 != y || bpp2 != bpp || !s.equals(s2))) {
				// Different Series...
				cnt++;
			}
			x2 = x;
			y2 = y;
			bpp2 = bpp;
			s2 = s;
		}
		return cnt;
	}

	/**
	* Get the bytes per pixel for a series (many subheads can refer to it)
	* @param s index to series
	* @return bytes per pixel
	*/
	public int getSeriesBpp(int s) {
		// The header-wide value is the default. The first frame of the series overrides it only
		// when that value is present and parses as an integer.
		int bpp = getInteger("number of bytes per pixel");

		String ss = getString("number of bytes per pixel[0][" + getIndexOfFirstFrameInSeries(s) + "]");
		if (ss != null) {
			try {
				bpp = Integer.parseInt(ss.trim());
			} catch (Exception ex) {
			}
		}
		return bpp;
	}

	/**
	* Get the pixel spacing for any series (many subheads can refer to it)
	* @param s index to series
	* @return pixel spacing
	*/
	public String getSeriesPixelSpacing(int s) {
		return getString("[0x0028][0x0030][0][" + getIndexOfFirstFrameInSeries(s) + "]",
			getString("[0x0028][0x0030]"));
	}

	/**
	* Get the time for any series (many subheads can refer to it)
	* @param s index to series
	* @return start time
	*/
	public String getSeriesTime(int s) {
		return getString("[0x0008][0x0031][0][" + getIndexOfFirstFrameInSeries(s) + "]",
			getString("[0x0008][0x0031]"));
	}

	/**
	* Get the dimension of a particular series using the subhead info
	* @param s count of desired series
	* @return dimension
	*/
	public Dimension getSeriesDimension(int s) {
		Dimension d = new Dimension();
		int x, y, bpp;
		int x2, y2, bpp2;
		String scale, scale2;

		scale2 = "1.0\\1.0";
		int seriesNum = -1;

		x2 = y2 = bpp2 = 0;
		for (int i = 0; ; i++) {
			if (getString("[0x0028][0x0011][0]", i) == null) {
				break;
			}
			x = getInteger("[0x0028][0x0011][0]", i);
			y = getInteger("[0x0028][0x0010][0]", i);
			bpp = getInteger("number of bytes per pixel[0]", i);
			scale = getString("[0x0028][0x0030][0]", i);
			if (scale == null)
				scale = scale2;
			boolean newSeries = (i == 0 || (x2 != x || y2 != y || bpp2 != bpp || !scale.equals(scale2)));
			if (newSeries) {
				// Different Series...
				seriesNum++;
			}
			x2 = x;
			d.width = x;
			y2 = y;
			d.height = y;
			// Width and height are set before this check, so an s past the last series returns the
			// last frame's size, and no frames gives 0x0.
			if (seriesNum == s) {
				return d;
			}
			bpp2 = bpp;
			scale2 = scale;
		}
		return d;
	}

	public int getNumFramesInSeries(int s) {
		if (subtype != 0) {
			return getInteger("[0x0028][0x0008]");
		}
		int cnt = 0;
		int x, y, bpp;
		int x2, y2, bpp2;
		String scale, scale2;

		scale2 = "1.0\\1.0";
		int seriesNum = -1;

		x2 = y2 = bpp2 = 0;
		for (int i = 0; ; i++) {
			if (getString("[0x0028][0x0011][0]", i) == null) {
				break;
			}
			x = getInteger("[0x0028][0x0011][0]", i);
			y = getInteger("[0x0028][0x0010][0]", i);
			bpp = getInteger("number of bytes per pixel[0]", i);
			scale = getString("[0x0028][0x0030][0]", i);
			if (scale == null)
				scale = scale2;
			boolean newSeries = (i == 0 || (x2 != x || y2 != y || bpp2 != bpp || !scale.equals(scale2)));
			if (newSeries) {
				// Different Series...
				if (seriesNum == s) {
					return cnt;
				}
				seriesNum++;
				cnt = 1;
			}
			else {
				cnt++;
			}
			x2 = x;
			y2 = y;
			bpp2 = bpp;
			scale2 = scale;
		}
		return cnt;
	}

	/**
	* Get the index of the first image in a series.
	* NOTE: Assumes sequential series.
	* @param s count of desired series
	* @return frame index
	*/
	private int getIndexOfFirstFrameInSeries(int s) {
		int start = 0;
		// Series are assumed to be stored one after another. s is clamped to the last series, and
		// with no series at all the start is 0.
		int last = getNumSeries() - 1;
		if (s > last) {
			s = last;
		}
		for (int i = 0; i < s; i++) {
			start += getNumFramesInSeries(i);
		}
		return start;
	}

	/**
	* Get the size (in bytes) of a particular series using the subhead info
	* @param s count of desired series
	* @return size
	*/
	private int getSeriesSize(int s) {
		Dimension d = getSeriesDimension(s);
		int frames = getNumFramesInSeries(s);
		int bpp = getSeriesBpp(s);
		// For example 128 * 128 * 20 frames * 2 bytes is 655360 bytes.
		return (d.width * d.height * frames * bpp);
	}

	/**
	* Get the size (in bytes) of all the series
	* @return size
	*/
	public int getSizeOfAllSeries() {
		int cnt = getNumSeries();
		int size = 0;
		for (int s = 0; s < cnt; s++) {
			size += getSeriesSize(s);
		}
		return size;
	}

	/**
	* Get the byte offset to the first of a subimage's data.
	* @param s index of desired series
	* @return byte offset
	*/
	private int getSeriesOffset(int s) {
		// Series are packed back to back, so the offset is the sum of all earlier series sizes.
		int off = 0;
		for (int i = 0; i < s; i++) {
			off += getSeriesSize(i);
		}
		return off;
	}

	/**
	* Set the buffer which might have data from more than one series.
	* Useful if there are many series in one file.
	* @param d downloaded buffer from stream read
	*/
	public void setBufferedData(byte[] d) {
		multiFrameData = d;
	}

	/**
	* Select a series from the shell with simulated parsing of information,
	* given that this is really a series.
	* @param s index of desired series
	*/
	public void selectSeries(int s) {
		// Overwrites the top-level size, frame count, bytes per pixel, spacing and time with this
		// series' values. readShortData relies on currentSeries being set here first.
		currentSeries = s;

		Dimension d = getSeriesDimension(currentSeries);
		dimension[0] = d.width;
		put("dimension[0]", "" + d.width);
		put("[0x0028][0x0011]", "" + d.width);
		dimension[1] = d.height;
		put("dimension[1]", "" + d.height);
		put("[0x0028][0x0010]", "" + d.height);
		dimension[2] = getNumFramesInSeries(currentSeries);
		put("dimension[2]", "" + dimension[2]);
		put("[0x0028][0x0008]", "" + dimension[2]);

		int bpp = getSeriesBpp(currentSeries);
		put("number of bytes per pixel", "" + bpp);

		String s2 = getSeriesPixelSpacing(currentSeries);
		if (s2 != null) {
			put("[0x0028][0x0030]", s2);
		}

		s2 = getSeriesTime(currentSeries);
		if (s2 != null) {
			// The normalized time goes into both the series time tag and the content time tag.
			s2 = NCaseUI.getNormalizedTime(s2);
			put("[0x0008][0x0031]", s2);
			put("[0x0008][0x0033]", s2);
		}

		int fr = getIndexOfFirstFrameInSeries(currentSeries);
		// Label, number format and duration are taken from the series' first frame when present.
		String ss[] = { "label", "number format", "duration" };
		for (int i = 0; i < ss.length; i++) {
			String s3 = getString("" + ss[i] + "[0][" + fr + "]");
			if (s3 != null) {
				put(ss[i], s3);
			}
		}
	}

	/**
	* Select a series from the shell with simulated parsing of information
	* given that this is really a series, and read its data.
	* @param s index of desired series
	*/
	public void setCurrentSeries(int s) {
		selectSeries(s);
		// Data is cleared first, so a read that fails leaves data null. The failure is only
		// traced, never thrown.
		data = null;
		dataComplete = false;
		try {
			readShortData(getDataName(), getSeriesSize(currentSeries), null);
		}
		catch (Exception ioe) {
			NCaseUI.trace("Interfile", "setCurrentSeries = " + s +
				" read Exception:" + ioe, 2);
		}
	}

	/**
	* Get all series buried in one file using the subheader information.
	* @return all series
	*/
	public Interfile[] getAllSeries() {
		int cnt = getNumSeries();
		if (cnt <= 1) {
			Interfile[] single = new Interfile[1];
			single[0] = this;
			return single;
		}
		Interfile[] allseries = new Interfile[cnt];
		allseries[0] = this;
		// Reading series 0 loads the whole multi-series buffer when the raw path is used. Each
		// copy below then reuses it instead of rereading the file.
		setCurrentSeries(0);
		for (int i = 1; i < cnt; i++) {
			allseries[i] = new Interfile();
			allseries[i].path = path;
			// Header values must be copied before setCurrentSeries, because series selection reads
			// them.
			allseries[i].copy(this);
			allseries[i].copyWarnings(this);
			allseries[i].setBufferedData(multiFrameData);
			allseries[i].setInvertY(invertY);
			allseries[i].setCurrentSeries(i);
		}
		return allseries;
	}

	/**
	* Read interfile data, possibly compressed with a DATA_ENCODE = "DICOM"
	* into an array of shorts, some covering a 3D image.
	* <p>
	* @param path path or URL spec of file to load.
	* @param size expected size of data to be read as type of content.
	* @param extra optional parameter passed on to the base reader
	* @return array of shorts containing image data; null if none.
	* @throws IOException for missing or corrupted file.
	*/
	public short[] readShortData(String path, int size, Object extra)
		throws IOException {
		short sdata[] = null;
		int bpp = getSeriesBpp(currentSeries);
		String format = getString("[0x0018][0x1023]");
		String enc = getString("data encode", "if");
		if (enc.equalsIgnoreCase("DICOM")) {
			// For example size 1000 reads up to 6096 bytes.
			byte db[] = readByteData(path, (size * 2) + 4096);
			try {
				DicomFile df = new DicomFile(db);
				Object dcmdata = df.getData();
				if (dcmdata == null) {
					NCaseUI.trace("Interfile", "readShortData - Found DICOM Encoding with no data", 2);
					return null;
				}
				else if (!(dcmdata instanceof short[])) {
					NCaseUI.trace("Interfile", "readShortData - Found DICOM Encoding not short[] " + dcmdata, 2);
					return null;
				}
				sdata = (short[]) dcmdata;
				copy(df);
				// Pixel data taken from the embedded DICOM is never mirrored.
				invertY = false;
			}
			catch (Exception ex) {
				// Else not properly DICOM
				NCaseUI.trace("Interfile", "readShortData - Expected DICOM Encoding:" + ex, 2);
				return null;
			}
		}
		if ((sdata == null) && (
			("JFIF".equalsIgnoreCase(format)) ||
				("gif".equalsIgnoreCase(enc)) || ("jpg".equalsIgnoreCase(enc)))) {
			/* Interfile tag says JFIF type or an image filename extension */
			try {
				byte db[] = readByteData(path, -1);
				JPegDataFile jpeg = new JPegDataFile(db);
				// The gif and jpg encodings keep the colour images and return here. They skip the
				// 16-bit tags and the Y mirroring below. Any exception on this path is dropped,
				// and the raw read is tried next.
				if (!"JFIF".equalsIgnoreCase(format)) {
					// Keep the color images
					images = jpeg.getAllImages();
					preserveColors = true;
					// Make sure that image details are up to date
					dimension[0] = jpeg.dimension[0];
					dimension[1] = jpeg.dimension[1];
					dimension[2] = jpeg.dimension[2];
					copy(jpeg);
					dataComplete = true;
					jpeg.toShort();
					return (short[]) jpeg.getData();
				}
				sdata = jpeg.readShortData();
			}
			catch (Exception ex) {}
		}
		// Get the stream data buffer if not present
		if (sdata == null && multiFrameData == null && getNumSeries() > 1) {
			// Do it in one I/O operation to avoid any buffering inefficiencies 
			multiFrameData = readByteData(path, getSizeOfAllSeries());
		}

		if ((sdata == null) && (bpp == 1)) {
			if (multiFrameData != null) {
				int offset = getSeriesOffset(currentSeries);
				int len = getSeriesSize(currentSeries);
				sdata = doBytesToShorts(multiFrameData, offset, len);
			}
			else {
				sdata = doBytesToShorts(readByteData(path, size));
			}
		}
		else if ((sdata == null) && (bpp == 2)) {
			if (multiFrameData != null) {
				int offset = getSeriesOffset(currentSeries);
				int len = getSeriesSize(currentSeries);
				sdata = new short[len / 2];
				doShortBytesToShort(sdata, 0, multiFrameData, offset, len);
				doReverseShortBytes(sdata);
			}
			else {
				sdata = super.readShortData(path, size, extra);
			}
			String endian = getString("[0x0004][0x1512]", "");
			// This swap applies whether the shorts came from the buffer or from the base reader.
			if (InterfileHdr.IF_LITTLEENDIAN_INTEGER.equals(endian)) {
				// Swap for little-endian int
				doReverseShortBytes(sdata);
			}
		}
		else if ((sdata == null) && (bpp == 4)) {
			byte fb[] = null;
			if (multiFrameData != null) {
				int offset = getSeriesOffset(currentSeries);
				int len = getSeriesSize(currentSeries);
				fb = new byte[len];
				System.arraycopy(multiFrameData, offset, fb, 0, len);
			}
			else {
				fb = readByteData(path, getSeriesSize(0));
			}
			String endian = getString("[0x0004][0x1512]", "");
			if (InterfileHdr.IF_LITTLEENDIAN_FLOAT.equals(endian)) {
				byte ch;
				int cnt = fb.length / 4;
				// Each 4-byte group is reversed in place (b0 with b3, b1 with b2), so
				// little-endian floats go through the same conversion as big-endian ones.
				for (int i = 0; i < cnt; i++) {
					ch = fb[i * 4];
					fb[i * 4] = fb[i * 4 + 3];
					fb[i * 4 + 3] = ch;
					ch = fb[i * 4 + 1];
					fb[i * 4 + 1] = fb[i * 4 + 2];
					fb[i * 4 + 2] = ch;
				}
				sdata = new short[cnt];
				StraightLine line = doFloatsToShorts(fb, 0, cnt, sdata);
				// The float-to-short line is kept as rescale slope (0028,1053) and intercept
				// (0028,1052).
				put("[0x0028][0x1053]", "" + line.gradient);
				put("[0x0028][0x1052]", "" + line.intercept);
			}
			else if (InterfileHdr.IF_BIGENDIAN_FLOAT.equals(endian)) {
				int cnt = fb.length / 4;
				sdata = new short[cnt];
				StraightLine line = doFloatsToShorts(fb, 0, cnt, sdata);
				put("[0x0028][0x1053]", "" + line.gradient);
				put("[0x0028][0x1052]", "" + line.intercept);
			}
			else if (InterfileHdr.IF_LITTLEENDIAN_INTEGER.equals(endian)) {
				sdata = doIntBytesToShort(fb, true);
			}
			else {
				sdata = doIntBytesToShort(fb, false);
			}
		}
		else if (sdata == null) {
			// Reached only for bytes per pixel other than 1, 2 or 4 when no DICOM or JPEG data was
			// obtained.
			throw new IOException("Interfile: unsupported bytes per pixel = " + bpp);
		}

		// Now DICOM format
		put("[0x0028][0x0101]", "16");
		put("[0x0028][0x0100]", "16");
		put("[0x0028][0x0102]", "15");
		put("number of bytes per pixel", "2");
		dataComplete = true;
		data = sdata;

		// Mirroring runs only after data is stored. DICOM-encoded reads cleared invertY above.
		if (invertY) {
			mirrorY();
			addWarning("Interfile reader", "Image auto mirrored in Y");
		}
		return sdata;
	}

	/**
	* Display self as a String.
	*/
	public String toString() {
		return "Interfile=" + super.toString();
	}

}
