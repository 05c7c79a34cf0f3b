package ncase.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.IOException;

public class DicomFile extends ImageFile implements DataFileListener
{
	protected transient MessageItem IOD;
	protected int originalHiBit = 15;
	protected Color[] overlayColours = {Color.white, Color.red, Color.green, Color.blue, Color.orange, Color.pink,
			Color.magenta, Color.yellow, Color.cyan};

	private Object getEncodedImages (Object work) throws IOException
	{
		IOD.forceUnlimitedLength("[0x7fe0][0x0010]", false);

		String colorModel = getString("[0x0028][0x0004]", "MONOCHROME2");
		if (getPrefersTrueColor() || subtype == 12 || "RGB".equals(colorModel) || "PALETTE COLOR".equals(colorModel))
		{
			if ((images == null) || (images.length == 0) || !(images[0] instanceof Image))
				{
				if (work instanceof short[])
				{
					int[] rgb = new int[dimension[0] * dimension[1] * dimension[2]];
					short[] data = (short[]) work;
					double scale = 1.0;
					if (subtype == 12) // color overlay
					{
						if ((overlayData != null) && (overlayData instanceof byte[]))
						{
							byte[] overlayData8 = (byte[]) overlayData;
							for (int i = 0; i < rgb.length; i++)
							{
								// An overlay byte of 0 means no overlay; value n picks colour
								// (n-1) mod 9, so 1 is white and 10 wraps back to white.
								int over = overlayData8[i] & 0xff;
								if (over > 0)
									rgb[i] = overlayColours[(over - 1) % overlayColours.length].getRGB();
								else
								{
									int d = data[i] & 0xff;
									rgb[i] = (d << 16) | (d << 8) | d;
								}
							}
						}
						else
						{
							for (int i = 0; i < rgb.length; i++)
							{
								// In the packed form the high byte of each short carries the
								// overlay index and the low byte the grey level.
								if ((data[i] & 0xff00) != 0)
								{
									int over = (data[i] & 0xff00) >> 8;
									rgb[i] = overlayColours[(over - 1) % overlayColours.length].getRGB();
								}
								else
								{
									int d = data[i]  & 0xff;
									rgb[i] = (d << 16) | (d << 8) | d;
								}
							}
						}
					}
					else
					{
						int max = getMaximum();
						// Grey values are scaled so the maximum maps to 255; for a maximum of
						// 1023, scale is about 4.01 and 1023 becomes 255. A maximum of 0 or 1
						// keeps scale at 1.
						if (max > 1)
							scale = ((double) max) / 255.0;
						for (int i = 0; i < rgb.length; i++)
						{
							int d = (int) ((data[i]  & 0xffff) / scale);
							rgb[i] = (d << 16) | (d << 8) | d;
						}
					}
					work = doIntToRGB(rgb);
				}
				else if (work != null)
					throw new IOException("RGB encoding unsupported for input type " + work);
				else
					NCaseUI.trace("DicomFile", "getEncodedImages - no data:" + this, 3);
				}
			else
				{
				// Frames are grabbed back to back into one array, frame i starting at offset
				// i*cols*rows; grab failures are only traced, leaving those pixels zero.
				int rgb[] = new int[dimension[0] * dimension[1] * images.length];
				for (int i = 0; i < images.length; i++)
				{
					PixelGrabber pg = new PixelGrabber(images[i], 0, 0, dimension[0],
													   dimension[1], (rgb), i * dimension[0] * dimension[1], dimension[0]);
					try	{ pg.grabPixels(); }
					catch (Exception e) { NCaseUI.trace("DicomFile", "updateIOD - RGB grabPixels:" + e, 2); }
				}
				work = doIntToRGB(rgb);
				}

			// After conversion the pixel description is rewritten to 8-bit, 3-sample, interleaved
			// RGB so the tags match the data written out.
			IOD.addString("[0x0028][0x0004]", "RGB");
			IOD.addShort("[0x0028][0x0002]", 3);
			IOD.addShort("[0x0028][0x0006]", 0);
			IOD.addShort("[0x0028][0x0100]", 8);
			IOD.addShort("[0x0028][0x0101]", 8);
			IOD.addShort("[0x0028][0x0102]", 7);
			IOD.addShort("[0x0028][0x0103]", 0);

			// Rescale and palette lookup tags no longer apply to true-colour data and are removed.
			IOD.deleteValue("[0x0028][0x1052]");
			IOD.deleteValue("[0x0028][0x1053]");
			IOD.deleteValue("[0x0028][0x1054]");

			IOD.deleteValue("[0x0028][0x1101]");
			IOD.deleteValue("[0x0028][0x1201]");
			IOD.deleteValue("[0x0028][0x1102]");
			IOD.deleteValue("[0x0028][0x1202]");
			IOD.deleteValue("[0x0028][0x1103]");
			IOD.deleteValue("[0x0028][0x1203]");
		}
		else if (!colorModel.startsWith("MONO"))
			throw new IOException("Color Model unsupported " + colorModel);
		else if ((images != null) && (images.length > 0) && (images[0] instanceof BufferedImage))
		{
			IOD.addString("[0x0028][0x0004]", "MONOCHROME2");
			IOD.addShort("[0x0028][0x0002]", 1);
			IOD.deleteValue("[0x0028][0x0006]");

			IOD.addShort("[0x0028][0x0100]", 16);
			IOD.addShort("[0x0028][0x0101]", 16);
			IOD.addShort("[0x0028][0x0102]", 15);
			IOD.addShort("[0x0028][0x0103]", 0);

			BufferedImage bi = (BufferedImage) images[0];
			short[] sArray = null;
			if ((bi.getType() == BufferedImage.TYPE_USHORT_GRAY) || (bi.getType() == BufferedImage.TYPE_CUSTOM))
			{
				Raster raster = bi.getData();
				DataBuffer db = raster.getDataBuffer();
				if (db instanceof DataBufferUShort)
				{
					sArray = new short[dimension[0] * dimension[1]];
					raster.getDataElements(0, 0, dimension[0], dimension[1], sArray);
					// Grey data is written unsigned (pixel representation 0), so negative samples
					// are cleared first.
					removeNegatives((short []) sArray);
				}
				else if (db instanceof DataBufferByte)
				{
					byte[] bArray = ((DataBufferByte) db).getData();
					// A byte buffer is used only when it holds exactly one cols*rows frame;
					// otherwise the image falls back to an RGB grab.
					if (bArray.length == dimension[0] * dimension[1])
						sArray = doBytesToShorts(bArray);
				}
			}

			// No usable grey buffer was found, so the image is written as RGB and the tags set
			// above are overwritten to match.
			if (sArray == null)
			{
				int[] rgb = new int[dimension[0] * dimension[1]];
				PixelGrabber pg = new PixelGrabber(images[0], 0, 0, dimension[0], dimension[1], (rgb), 0, dimension[0]);
				try { pg.grabPixels(); }
				catch (Exception e) { NCaseUI.trace("DicomFile", "updateIOD - grabPixels:" + e, 2); }
				IOD.addString("[0x0028][0x0004]", "RGB");
				IOD.addShort("[0x0028][0x0002]", 3);
				IOD.addShort("[0x0028][0x0006]", 0);
				IOD.addShort("[0x0028][0x0100]", 8);
				IOD.addShort("[0x0028][0x0101]", 8);
				IOD.addShort("[0x0028][0x0102]", 7);
				IOD.addShort("[0x0028][0x0103]", 0);
				work = doIntToRGB((rgb));
			}
			else
				work = sArray;
		}
		else
		{
			readShortData();
			work = data;

			// Data whose high bit was below 8 is narrowed back to bytes; the cast keeps the low 8
			// bits of each sample.
			if (originalHiBit < 8)
			{
				IOD.addShort("[0x0028][0x0100]", 8);
				IOD.addShort("[0x0028][0x0101]", 8);
				IOD.addShort("[0x0028][0x0102]", 7);

				short[] sData = (short[]) work;
				byte[] bData = new byte[sData.length];
				for (int i = 0; i < bData.length; i++)
					bData[i] = (byte) sData[i];
				work = bData;
			}
		}
		return (work);
	}

	private Object getJpegEncodedImages (Object work) throws IOException
	{
		// The same flag sets both the unlimited length of the pixel data element and how the
		// fragments are built, so both must agree.
		boolean withFF00 = lossyJpegLengthRuleApplies();
		IOD.forceUnlimitedLength("[0x7fe0][0x0010]", withFF00);

		byte[][] jpegData = null;
		try
		{
			if ((images != null) && (images.length > 0) && (images[0] instanceof BufferedImage))
			{
				int[] rgb;
				int size = dimension[0] * dimension[1];
				rgb = new int[size * dimension[2]];
				for (int i = 0; i < dimension[2]; i++)
				{
					BufferedImage bi = (BufferedImage) images[i];
					PixelGrabber pg = new PixelGrabber(bi, 0, 0, dimension[0], dimension[1], (rgb), size * i, dimension[0]);
					pg.grabPixels();
				}
				// Baseline, extended and lossless JPEG syntaxes use the plain encoder; the JPEG
				// 2000 syntaxes pass true to the same encoder. Any other syntax leaves jpegData
				// null.
				if ("1.2.840.10008.1.2.4.50".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.51".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.57".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.70".equals(transferSyntax))
					jpegData = getJpegEncoding(rgb);
				else if ("1.2.840.10008.1.2.4.90".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.91".equals(transferSyntax))
					jpegData = getJpegEncoding(rgb, true);

				// Buffered images return here, so the compression scale tag below is not written
				// for them.
				return makeFragmentedStream(jpegData, withFF00);
			}
			else if (work instanceof short[])
			{
				if ("1.2.840.10008.1.2.4.50".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.51".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.57".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.70".equals(transferSyntax))
					jpegData = getJpegEncoding((short[]) work);
				else if ("1.2.840.10008.1.2.4.90".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.91".equals(transferSyntax))
					jpegData = getJpegEncoding((short[]) work, true);
			}
			else if (work instanceof byte[])
			{
				if ("1.2.840.10008.1.2.4.50".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.51".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.57".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.70".equals(transferSyntax))
					jpegData = getJpegEncoding((byte[]) work);
				else if ("1.2.840.10008.1.2.4.90".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.91".equals(transferSyntax))
					jpegData = getJpegEncoding((byte[]) work, true);
			}
			else if (work instanceof int[])
			{
				if ("1.2.840.10008.1.2.4.50".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.51".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.57".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.70".equals(transferSyntax))
					jpegData = getJpegEncoding((int[]) work);
				else if ("1.2.840.10008.1.2.4.90".equals(transferSyntax) ||
						"1.2.840.10008.1.2.4.91".equals(transferSyntax))
					jpegData = getJpegEncoding((int[]) work, true);
			}
			work = makeFragmentedStream(jpegData, withFF00);
		}
		catch (Exception e)
		{
			// Every encoding failure, including an interrupted pixel grab, is reported as an
			// IOException.
			throw new IOException("DicomFile: encode JPEG-16:" + e);
		}
		// A scale of 0 or 1 is treated as no scaling and is not recorded.
		if ((compressionScale != 0) && (compressionScale != 1))
			IOD.addString("[0x0009][0x3100]", compressionScale + "");

		return (work);
	}

	private Object getMpegEncodedImages (Object work) throws IOException
	{
		if (!(work instanceof byte[]))
			throw new IOException("DicomFile: encode MPEG2:Not a byte stream");
		// The whole MPEG stream goes in as a single fragment.
		byte[][] mpegData = new byte[1][];
		mpegData[0] = (byte[]) work;
		work = makeFragmentedStream(mpegData, true);

		return (work);
	}

	public int getSerializedSize () throws IOException
	{
		// The IOD is built on demand; the size then includes every element now held.
		if (IOD == null)
			updateIOD(null);

		return (IOD.size());
	}

	public byte[] serializeIOD () throws IOException
	{
		return (serializeIOD(false));
	}

	public byte[] serializeIOD (boolean part10) throws IOException
	{
		boolean oow = false;
		boolean evr = false;

		// With no syntax or an unknown one, the default is implicit VR with no OW output.
		if (transferSyntax != null)
			if (transferSyntax.startsWith("1.2.840.10008.1.2.4."))
			{
				oow = false;
				evr = true;
			}
			else if ("1.2.840.10008.1.2.2".equals(transferSyntax))
			{
				oow = true;
				evr = true;
			}
			else if ("1.2.840.10008.1.2.1".equals(transferSyntax))
				evr = true;
		return (serializeIOD(part10, evr, oow));
	}

	public byte[] serializeIOD (boolean part10, boolean explicitVR, boolean outputOW) throws IOException
	{
		byte[] data;

		if (IOD == null)
			updateIOD(null);

		if (transferSyntax != null && transferSyntax.startsWith("1.2.840.10008.1.2.4."))
		{
			// Encapsulated JPEG syntaxes always need explicit VR, so the caller's flags are
			// overridden after a trace.
			if (outputOW || !explicitVR)
				NCaseUI.trace("DicomFile", "serializeIOD: JPEG requires big Endian & Explicit VR", 3);
			outputOW = false;
			explicitVR = true;
		}

		// Meta tags are added or removed before the encoding is set and the size is read, so the
		// buffer size covers exactly what is written.
		if (part10)
		{
			addPart10MetaTags (explicitVR, outputOW);
		}
		else
		{
			removePart10MetaTags();
		}

		IOD.setEncoding(explicitVR, outputOW);
		if (part10)
		{
			// Part 10 output has a 128-byte zero preamble followed by the 4-byte "DICM" marker, so
			// the data set starts at offset 132.
			data = new byte[IOD.size() + 132];
			System.arraycopy("DICM".getBytes(), 0, data, 128, 4);
			IOD.write(data, 132);
		}
		else
		{
			data = new byte[IOD.size()];
			IOD.write(data, 0);
		}
		return (data);
	}



  public int flavor;

  public void setManufacturer (int flavor)
  {
	  this.flavor = flavor;
  }

  public int getManufacturer ()
  {
	  return (flavor);
  }



  private void normalizeMarkers ()
  {
	  // runs until the marker arrays are exhausted
	  for (int i = 0; ; i++)
	  {
		  try
		  {
			  float x = (float) markerX[i] / (float) dimension[0];
			  // Y is flipped so 0 is the bottom edge; for a 256-row image, markerY 64 gives 1 -
			  // 0.25 = 0.75.
			  float y = 1.0f - (float) markerY[i] / (float) dimension[1];
			  putFloat("marker x-coord", x, i);
			  putFloat("marker y-coord", y, i);
		  }
		  catch (Exception e) { break; }
	  }
  }

  private int[] markerY =  new int[256];
  private int[] markerX = new int[256];

  private void getDataSpec () throws IOException
  {
	String iodClassUID = IOD.getUID("[0x0008][0x0016]");
	if (DicomUID.isCurve(iodClassUID))
	{
		type = 1;
		getCurveDataSpec();
	}
	else if (DicomUID.isText(iodClassUID))
	{
		type = 3;
	}
	else
	{
		getStandaloneCurveSpec (false);

		// Columns are dimension[0] and rows dimension[1].
		int cols = IOD.getShort("[0x0028][0x0011]");
		putInteger("dimension[0]", cols);

		int rows = IOD.getShort("[0x0028][0x0010]");
		putInteger("dimension[1]", rows);

		String modality = IOD.getString("[0x0008][0x0060]");
		if (modality == null)
			modality = "NM";
		put("modality", modality);


		// Allocated bits choose the storage type; anything above 32 is rejected.
		int bits = IOD.getShort("[0x0028][0x0100]");
		if (bits <= 8)
			put("element type", "DM_BYTE");
		else if (bits <= 16)
			put("element type", "DM_SHORT");
		else if (bits <= 32)
			put("element type", "DM_LONG");
		else throw new IOException("DicomFile: Unsupported bits " + bits);

		putInteger("element bits", bits);

		int s = IOD.getShort("[0x0028][0x0103]");
		putInteger("element signed", s);
		if (s == 1)
			signed = true;
		s = IOD.getShort("[0x0028][0x0102]");
		if (s > 0)
			originalHiBit = s;
		// When bits stored is missing or not positive it is taken as hi bit + 1, 16 by default.
		int u = IOD.getShort("[0x0028][0x0101]");
		if (u <= 0)
			u = originalHiBit + 1;
		putInteger("element bits used", u);

		s = IOD.getShort("[0x0028][0x0002]");
		if (s <= 0)
			s = 1;
		putInteger("elements per pixel", s);

		String ei = IOD.getString("[0x0028][0x0004]");
		if (ei != null)
			put("element interpretation", ei);

		s = IOD.getShort("[0x0028][0x0006]");
		if (s < 0)
			s = 0;
		putInteger("planar configuration", s);

		int frames = 1;
		// A missing or unparsable frame count falls back to 1.
		try { frames = intValueOf(IOD.getString("[0x0028][0x0008]")); }
		catch (Exception e) {}

		if (frames <= 1)
		{
			// For flavor 6, a private tag supplies the frame count when the standard one gives 1
			// or less.
			if (flavor == 6)
				frames = IOD.getShort("[0x6b01][0x1001]");
		}
		if (frames < 1)
			frames = 1;

		// The product is checked in 64-bit arithmetic so a cols*rows*frames overflow is caught
		// here instead of producing a negative or wrapped int array size later; a zero or negative
		// cols or rows skips the check.
		if ((cols > 0) && (rows > 0) && ((long) cols * (long) rows * (long) frames > Integer.MAX_VALUE))
			throw new IOException("DicomFile: Unsupported image size " + cols + "x" + rows + "x" + frames);

		putInteger("dimension[2]", frames);

		String imageType = IOD.getString("[0x0008][0x0008]");
		if (imageType == null)
			imageType = IOD.getString("[0x0008][0x0041]");
		String typeOf = null;
		if (imageType != null)
		{
			typeOf = imageType.trim().toUpperCase(NCaseUI.getSystemLocale());
			// Checks run in order, so more specific phrases such as "RECON GATED TOMO" must come
			// before "TOMO" and "GATED".
			if (typeOf.indexOf("STATIC") >= 0)
				subtype = 0;
			else if (typeOf.indexOf("WHOLE BODY") >= 0)
				subtype = 11;
			else if (typeOf.indexOf("WHOLEBODY") >= 0)
				subtype = 11;
			else if (typeOf.indexOf("DYNAMIC") >= 0)
				subtype = 1;
			else if (typeOf.indexOf("RECON GATED TOMO") >= 0)
				subtype = 9;
			else if (typeOf.indexOf("GATED RECON TOMO") >= 0)
				subtype = 9;
			else if (typeOf.indexOf("RECON TOMO") >= 0)
				subtype = 5;
			else if (typeOf.indexOf("GATED TOMO") >= 0)
				subtype = 8;
			else if (typeOf.indexOf("TOMO") >= 0)
				subtype = 4;
			else if (typeOf.indexOf("SPECT") >= 0)
				subtype = 4;
			else if (typeOf.indexOf("GATED") >= 0)
				subtype = 3;
			else if (typeOf.indexOf("DOSE") >= 0)
				subtype = 5;
		}
		// A static MR, CT or PT image is treated as subtype 5 unless its value for tag (0018,0024)
		// is "scout".
		if ((subtype == 0) && (modality.equals("MR") || modality.equals("CT") || modality.equals("PT")))
		{
			// scout images stay static
			String time = IOD.getString("[0x0018][0x0024]");
			if ((time != null) && (time.trim().equalsIgnoreCase("scout")))
				subtype = 0;
			else
				subtype = 5;
		}
		else if ((subtype == 0) && (modality.equals("US") || modality.equals("USM")))
		{
			String t = IOD.getString("[0x0018][0x1063]");
			if (t != null)
				subtype = 1;
		}
		else if ((subtype == 0) && modality.equals("XA") &&
				 imageType != null && imageType.indexOf("SINGLE PLANE") >= 0)
			subtype = 1;

		int[] angles = getIntegerArray ("[0x0018][0x2001]", "\\");
		// A per-frame angle list on a static image marks it as subtype 1.
		if ((subtype == 0) && (angles != null) && (angles.length == frames))
			subtype = 1;

		try
		{
			// A missing value or wrong type throws, and the catch leaves subtype unchanged; the
			// same holds for the next block.
			byte[] buff = (byte[]) IOD.getValue("[0x0011][0x1010]");
			typeOf = (new String(buff)).toUpperCase(NCaseUI.getSystemLocale());
			if (typeOf.indexOf("MIP") >= 0)
				subtype = 0;
		}
		catch (Exception e) {}
		try
		{
			byte[] buff = (byte[]) IOD.getValue("[0x0054][0x1000]");
			typeOf = (new String(buff)).toUpperCase(NCaseUI.getSystemLocale());
			if (typeOf.indexOf("REPROJECTION") >= 0)
				subtype = 1;
		}
		catch (Exception e) {}
		if ("PT".equals(modality) && "PHASED".equals(IOD.getString("[0x0018][0x1064]")))
		{
			int stacks = IOD.getInt("[0x0054][0x0081]");
			int phases = IOD.getInt("[0x0054][0x0071]");

			// Reads dimension[2] before it is replaced below, so the stacks*phases test compares
			// against the frame count held before this call, not the value just parsed.
			if (dimension[2] == stacks * phases)
				subtype = 9;
		}
		putInteger("image type", subtype);

		// The dimension array is replaced last, after all tag lookups, so the code above still
		// sees the previous dimensions.
		dimension = new int[3];
		dimension[0] = cols;
		dimension[1] = rows;
		dimension[2] = frames;
	}
  }
}
