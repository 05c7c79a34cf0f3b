package ncase.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Draws a PICT format image into a single ARGB BufferedImage plane.
 * <p>
 * Only a small subset of possible codes are decoded.<br> Unhandled codes are
 * skipped based on the argument length of their format.
 */

public class PictImageFile extends SecondaryCaptureFile {

	/**
	 * Set only by decodeColorTable, and kept unchanged when a table declares more than 256
	 * entries.
	 */
	private int[] clut = null;
	/**
	 * Set by decodePixMap for the last pixmap read; the pixel opcodes use them right after that
	 * call.
	 */
	private int pmPackType = 0;
	private int rowCount;
	/**
	 * Created only by a rectangular 0x0001 opcode; while null, the drawing opcodes only track the
	 * pen position and colors.
	 */
	private Graphics g = null;
	//Current pen position
	private int currentX = 0;
	private int currentY = 0;

	/** Reusable Pict background color */
	private Color bg = null;
	/** Reusable Pict context foreground color */
	private Color fg = Color.white;

	/**
	 * Creates an ordered list of pixel planes.
	 *
	 * @param	pictPath File system path of file holding pict data.
	 * @exception	IOException Thrown if unable to open file.
	 */
	public PictImageFile(String pictPath) throws IOException	{
		this(pictPath, null);
	}

	/**
	 * Creates an ordered list of pixel planes.
	 * <p>
	 * The given hdr, if any, is copied before decoding.
	 *
	 * @param	pictPath File system path of pict data file.
	 * @param	pictHdr Hdr instance of info about the pict.
	 * @exception	IOException Thrown if unable to open the file.
	 */
	public PictImageFile(String pictPath, Hdr pictHdr) throws IOException	{
		preserveColors = true;

		subtype = 0;
		putInteger("image type", subtype);

		if (null != pictHdr ) copy(pictHdr);
		// Drops the 5 characters "file:" but keeps the slash, so "file:/tmp/a.pict" becomes
		// "/tmp/a.pict".
		if (pictPath.startsWith("file:/")) pictPath = pictPath.substring(5);

		FileInputStream fis = new FileInputStream(pictPath);
		byte[] b = new byte[fis.available()];
		fis.read(b);
		fis.close();
		decode(b);

		// Only the file name is kept, e.g. "/tmp/a.pict" gives "a.pict".
		put("[0x0008][0x103e]", new File(pictPath).getName());	//SeriesDescription
	}
	/**
	 * Decodes and draws a Pict format code sequence.
	 * <p>
	 * When a frame is given, the image container has its dimensions
	 * rounded up to the next multiple of 16 lines or columns.
	 *
	 * @param	pictA a Pict code sequence
	 * @exception	IOException if format does not conform to PICT specification.
	 */
	public PictImageFile(byte[] pictA) throws IOException{
		// This constructor only decodes; the settings the path constructor makes before decoding
		// are not made here.
		decode(pictA);
	}
	/**
	 * Rough test of validity of PICT format (MacOS image) as opposed to PICS
	 * format (editable shapes).
	 *
	 * @param	pictPath File system path to a PICT format file.
	 */
	public static boolean isPictFile(String pictPath)	{

		// Same path rule as the constructor.
		if (pictPath.startsWith("file:/")) pictPath = pictPath.substring(5);
		try {
			FileInputStream fis = new FileInputStream(pictPath);
			byte[] x512 = new byte[512];	//moving through header
			fis.read(x512);

			byte[] b = new byte[14];
			fis.read(b);
			fis.close();
			// b holds file bytes 512..525. Offsets 10 and 12 follow picSize (2 bytes) and picFrame
			// (8 bytes), the same words decode tests. A short file leaves zeros in b and fails the
			// test; an exception also gives false.
			if ( 0x0011 != getShort(b, 10) ) return false;
			else if ( 0x02ff != getShort(b, 12) ) return false;
			return true;
		}
		catch (Exception e) { return false; }
	}
	/**
	 * Draw in the Pict format for given data stream.
	 * <p>
	 * Walks the opcodes, creating the image and filling it with AWT
	 * drawing calls and decoded pixel data.
	 */
	private void decode(byte[] pict) throws IOException {

		final int PICT_HDR_LEN = 512;	//leading file header
		// 2 for picSize + 8 for picFrame + 2 for the version opcode + 2 for its argument = 14.
		final int LEN_PIC_HEADER = 14;	//picSize, picFrame and version opcode

		int index = PICT_HDR_LEN;

		// ---------------------------------------------------------------------
		// Check declared format
		// ---------------------------------------------------------------------
		short picCodeTop = getShort(pict, PICT_HDR_LEN + 0x0a);
		short picCodeBot = getShort(pict, PICT_HDR_LEN + 0x0c);

		if ( picCodeTop == 0x0011 && picCodeBot == 0x02ff ) {
			index += LEN_PIC_HEADER;
		} else{
			throw new IOException("PictImageFile: Not QuickDraw Format");
		}

		// ---------------------------------------------------------------------
		// Get Pic tag Id and data.
		// ---------------------------------------------------------------------
		while ( index < pict.length-1 ){
			short pktag = getShort(pict, index);	//2-bytes
			index += 2;							//2-bytes
			// 0x00ff is stepped over here with no argument, and the walk goes on after it.
			if ( pktag == (short) 0x00ff ) continue;

			int toSkip = getLenForOpcode(pktag, pict, index);
			// A negative length ends the walk; whatever was drawn so far is kept.
			if ( toSkip < 0 ){
				break;
			}
			index += toSkip;
			// this is odd length, pad with nulls to even length
			while (index < pict.length && (index % 2 != 0) ){
				if ( pict[index] != 0x000 ) break;	//i.e.: Hit first Opcode, pad len == 0
				index++;
			}
		}
		// Released only after the walk, once all drawing is done.
		if ( null != g ) g.dispose();
		updateIOD(null);
	}

	//Returns the argument length of the given opcode, drawing or decoding
	//it where supported. A negative length stops the decoding.
	private int getLenForOpcode (short ptag, byte[] pict, int index) throws IOException {

		// Returns the number of bytes after the 2-byte opcode; decode adds it to index.
		if ( ptag == (short) 0x0000) {
			return 0;
		}
		else if ( ptag == (short) 0x0001) {
			short pictSize = getShort(pict, index);
			// A size of 10 (2 size bytes + 8 rectangle bytes) is a rectangular region and fixes
			// the image size; other sizes are only skipped. Each such opcode replaces images[0]
			// and g.
			if (pictSize == 0x000a) {
				//Get Frame Rectangle
				Rectangle pictFrame = getRectangle(pict, index+2);
				int pictRight = pictFrame.x + pictFrame.width;
				//Lay out on 16x16 pixel tiles:
				//make it next multiple of 16
				if ( pictRight%16 != 0 ) pictFrame.width = ((pictRight / 16) + 1) * 16;
				int pictBottom = pictFrame.y + pictFrame.height;
				if ( pictBottom%16 != 0 ) pictFrame.height = ((pictBottom / 16) + 1) * 16;

				if ( pictFrame.width <= 0 || pictFrame.height <= 0 ){
					throw new IOException("PictImageFile: invalid picture frame");
				}
				images = new Image[1];
				BufferedImage plane0 = new BufferedImage(
					pictFrame.width, pictFrame.height,
					BufferedImage.TYPE_INT_ARGB);
				images[0] = plane0;
				g = plane0.getGraphics();

				//Save info about this image
				dimension[2] = 1;
				putInteger("dimension[2]", dimension[2]);
				dimension[0] = pictFrame.width;
				dimension[1] = pictFrame.height;
				putInteger("dimension[0]", dimension[0]);
				putInteger("dimension[1]", dimension[1]);

				put("element interpretation", "RGB");
				put("elements per pixel", "4");
				put("element bits", "8");
				put("element bits used", "8");
				put("planar configuration", "0");
			}
			return pictSize;
		}
		else if ( ptag == (short) 0x0007) {
			// Read but not applied; only the 4-byte length matters.
			int px = getShort(pict, index + 0) & 0x00ffff;	//Shorty
			int py = getShort(pict, index + 2) & 0x00ffff;	//Shorty
			return 4;                            //2-bytes (x) + 2-bytes (y)
		}
		else if ( ptag == (short) 0x0008) {
			return 2;                            //2-bytes (cmd)
		}
		else if ( ptag == (short) 0x0009) {
			return 8;
		}
		else if ( ptag == (short) 0x000a) {
			return 8;
		}
		else if ( ptag == (short) 0x000e) {
			//14|0CD0 4D2E|0001
			if ( null != g ){
				// Without an image this opcode leaves fg unchanged, while 0x000f always stores bg.
				fg = new Color(getInt(pict, index));	//LONG_ARG
				g.setColor(fg);
			}
			return 4;                            //4-bytes
		}
		else if ( ptag == (short) 0x000f) {
			// 15|0E30|140E 4602|0001
			bg = new Color(getInt(pict, index));	//LONG_ARG
			return 4;                            //4-bytes
		}
		else if ( ptag == (short) 0x001a) {
			// 26|0001 8F1E|0001 E11F|0001 E11F
			fg = new Color(
				getShort(pict, index + 0) & 0x0000ff,
				getShort(pict, index + 2) & 0x0000ff,
				getShort(pict, index + 4) & 0x0000ff);
			// Each component keeps the low byte of its 16-bit word, so 0x8F1E gives 0x1E. fg is
			// kept even when there is no image.
			if ( null != g ) g.setColor(fg);
			return 6;                            //6-bytes
		}
		else if ( ptag == (short) 0x001b) {
			// 1B|FF8F 222A|FF57 2D84|002A 4703
			bg = new Color(
				getShort(pict, index + 0) & 0x0000ff,
				getShort(pict, index + 2) & 0x0000ff,
				getShort(pict, index + 4) & 0x0000ff);
			// The drawing color stays bg until a later 0x000e, 0x001a or 0x001e.
			if ( null != g ) g.setColor(bg);
			return 6;                            //6-bytes
		}
		else if ( ptag == (short) 0x001e) {
			// Restores fg as the drawing color after 0x001b.
			if ( null != g && null != fg ) g.setColor(fg);
			return 0;                            //FLAG: no arguments
		}
		else if ( ptag == (short) 0x0020) {
			// Coordinates are read unsigned, 0..65535, so a word 0xFFFF gives 65535, not -1.
			int x1 = getShort(pict, index + 0) & 0x00ffff;	//Shorty
			int y1 = getShort(pict, index + 2) & 0x00ffff;	//Shorty
			int x2 = getShort(pict, index + 4) & 0x00ffff;	//Shorty
			int y2 = getShort(pict, index + 6) & 0x00ffff;	//Shorty
			if ( null != g ) g.drawLine(x1, y1, x2, y2);
			// The pen position is tracked even with no image, for use by later 0x0021 and 0x0023
			// opcodes.
			currentX = x2;
			currentY = y2;
			return 8;                            //2*4-bytes
		}
		else if ( ptag == (short) 0x0021) {
			int px = getShort(pict, index + 0) & 0x00ffff;	//Shorty
			int py = getShort(pict, index + 2) & 0x00ffff;	//Shorty
			if ( null != g ) g.drawLine(currentX, currentY, px, py);
			currentX = px;
			currentY = py;
			return 4;                            //2*2-bytes (p = pt)
		}
		else if ( ptag == (short) 0x0022) {
			//22|0008 0014 0005 0014|0001
			//22|0014 0005 00FF|0001
			int px = getShort(pict, index + 0) & 0x00ffff;	//Shorty
			int py = getShort(pict, index + 2) & 0x00ffff;	//Shorty
			// dy and then dx are signed bytes (-128..127) after a 4-byte point. For 0014 0005
			// 00FF, the line runs from (20,5) to (19,5).
			int dy = pict[index + 4];			//byte
			int dx = pict[index + 5];			//byte
			if ( null != g ) g.drawLine(px, py, px+dx, py+dy);
			currentX = px + dx;
			currentY = py + dy;
			return 6;                            //2+4-bytes (pn + pt)
		}
		else if ( ptag == (short) 0x0023) {
			//23|2303 0E34|F71F F003|0001
			int dy = pict[index];			//byte
			int dx = pict[index + 1];		//byte
			if ( null != g ) {
				if ( null != fg ) g.setColor(fg);
				g.drawLine(currentX, currentY, currentX+dx, currentY+dy);
			}
			currentX += dx;
			currentY += dy;

			return 2;	                         //2-bytes (drLoc)
		}

		else if ( ptag == (short) 0x0071) {
			short pictSize = getShort(pict, index);		//2-bytes (PolySize)
			if ( null == g){
			}
			else{
				//Create Polygon from poly data
				int nVertices = (pictSize - 10)/4;
				int[] xA = new int[nVertices];
				int[] yA = new int[nVertices];
				// Skips the size word and the bounding box; index is local here, so the return
				// still uses pictSize.
				index += 10;
				for ( int i=0; i<nVertices; i++){
					xA[i] = getShort(pict, index) & 0x00ffff;
					index += 2;
					yA[i] = getShort(pict, index) & 0x00ffff;
					index += 2;
				}
				// Filled half-transparent (alpha 0x80), with red and blue fixed and green taken
				// from fg.
				if ( null != fg ) g.setColor(new Color(0x00ff,fg.getGreen(),0x0080,0x0080));
				g.fillPolygon(xA, yA, nVertices);
			}
			// Returned even without an image, so the polygon bytes are always skipped.
			return pictSize;
		}
		else if ( ptag == (short) 0x0084) {
			short pictSize = getShort(pict, index);		//2-bytes (region size)
			//Only rectangular regions are filled
			if ( null != g && pictSize == 0x000a ){
				//Create Filled bounds array
				Rectangle r = getRectangle(pict, index+2);
				// Only a 10-byte region, a single rectangle, is filled; the fill is
				// half-transparent, with blue taken from fg.
				if ( null != fg ) g.setColor(new Color(0x0080,0x00ff,fg.getBlue(),0x0080));
				g.fillRect(r.x, r.y, r.width, r.height);
			}
			return pictSize;
		}
		else if ( ptag == (short) 0x0098) {       // PackBitsRect
			// 98| pixMap:variable(not packbits)
			//	| colortable:(not packbits)
			//	| srcRect,dstRect:8 + mode 2
			//	| packbits[rows]:packbits
			int var = index;

			//PixMap
			int pixMapLen = decodePixMap(pict, var);		//vars: rowCount, pmPackType
			// decodePixMap always returns 46 and sets rowCount and pmPackType for the code below.
			var += pixMapLen;

			//ColorTable: nSeed(LONG), nFlags(Short),nSize(Short)+1[8bytes]
			int clutLen = decodeColorTable(pict, var);		// vars: clut[]
			// The table length is returned even when its entries are not loaded.
			var += clutLen;

			//Src and Dest Rect & transfer mode
			getRectangle(pict, var);		//source rect is not used
			var += 8;
			// Only the destination rectangle places pixels; pixels falling outside images[0] are
			// dropped.
			Rectangle dest = getRectangle(pict, var);
			var += 8;
			int mode = getShort(pict, var) & 0x00ffff;	//Shorty
			var += 2;

			Object data = null;
			BufferedImage im = null;
			if ( dest.width <= 0 || dest.height <= 0 ){
				throw new IOException("PictImageFile: invalid destination rectangle");
			}
			// With no earlier rectangular 0x0001 opcode, the image is sized to the destination
			// rectangle.
			if ( null == images ){
				images = new Image[1];
				im = new BufferedImage(dest.width, dest.height, BufferedImage.TYPE_INT_ARGB);
				images[0] = im;

				//Save info about this image
				dimension[2] = 1;
				putInteger("dimension[2]", dimension[2]);
				dimension[0] = dest.width;
				dimension[1] = dest.height;
				putInteger("dimension[0]", dimension[0]);
				putInteger("dimension[1]", dimension[1]);
			}
			else{
				im = (BufferedImage) images[0];
				//Because dims have already been setup
				if ( dest.width > im.getWidth() || dest.height > im.getHeight() ){
					throw new IOException("PictImageFile size mismatch");
				}
			}

			// Pack type 0 is unpacked the same way as type 4.
			if ( pmPackType == 0 || pmPackType == 4 ){				//4=PackBits Run-length
				int row = 0;
				for ( int r = 0; r<dest.height; r++ ){

					int packLen;
					// Rows wider than 250 bytes carry a 2-byte packed length; narrower rows carry
					// a 1-byte length.
					if ( rowCount > 250 ){
						if ( var + 2 > pict.length ) throw new IOException("PictImageFile: truncated packed data");
						packLen = getShort(pict, var) & 0x00ffff;	//Shorty
						var += 2;
					}
					else{
						if ( var >= pict.length ) throw new IOException("PictImageFile: truncated packed data");
						packLen = pict[var++] & 0x000ff;	//Byte
					}

					// Bytes to unpack follow
					int rowLen = 0;
					int outLen = 0;
					int i = var;
					// A fresh, zeroed row each time; bytes the packed data does not fill stay 0.
					byte[] rowBytes = new byte[Math.max(rowCount, dest.width)];
	
					// PackBits rules: a count n >= 0 copies the next n+1 bytes; n from -1 to -127
					// repeats the next byte 1-n times; -128 is skipped. For example, FD 07 gives
					// four 7s and consumes 2 bytes. rowLen counts consumed bytes against packLen.
					while ( rowLen < packLen ){
						if ( i >= pict.length ) throw new IOException("PictImageFile: truncated packed data");
						int nCount = pict[i];
						i++;
						rowLen++;

						if ( nCount >= 0 ){
							int nCountX = nCount + 1;
							if ( outLen + nCountX > rowBytes.length || i + nCountX > pict.length ){
								throw new IOException("PictImageFile: packed row exceeds row length");
							}
							for ( int j=0; j<nCountX; j++ ){
								rowBytes[outLen++] = pict[i];
								i++;
							}
							rowLen += nCountX;
						}
						else if ( (byte) nCount != (byte) 0x0080 ){
							int nCountX = -nCount + 1;
							if ( outLen + nCountX > rowBytes.length || i >= pict.length ){
								throw new IOException("PictImageFile: packed row exceeds row length");
							}
							for ( int j=0; j<nCountX; j++ ){
								rowBytes[outLen++] = pict[i];
							}
							i++;
							rowLen++;
						}
					}
					var = i;

					//Write the row of unpacked bytes
					for ( int x=0; x<dest.width; x++ ){
						int pixIndex = rowBytes[x] & 0x00ff;	//Byte
						int pixel;
						// With no table, or an index past its end, the pixel is gray: index 0x40
						// becomes 0xff404040.
						if ( null != clut && pixIndex < clut.length ) pixel = clut[pixIndex];
						else pixel =  0xff000000
							| (pixIndex << 16)
							| (pixIndex << 8)
							| (pixIndex);
						int px = dest.x + x;
						int py = dest.y + row;
						if ( px >= 0 && px < im.getWidth() && py >= 0 && py < im.getHeight() ){
							im.setRGB(px, py, pixel);
						}
					}
					row++;
				} 
				dataComplete = true;
				percentLoaded = 100;

				return var - index;	        //Full length
			}
			else if ( pmPackType == 1 ){
				//Packing is ignored, and samples are byte sized
				return var + dest.width * dest.height - index;
			}
			else{
				// Other pack types stop the walk.
				return -1;
			}
		}
		else if ( ptag == (short) 0x009a) {       // DirectBitsRect
			//9a| baseAddr:4
			//	| pixMap:(not packbits)
			//	| srcRect,dstRect:8 + mode 2
			//	| packbits[rows]:packbits
			int var = index + 4;		//skip baseAddr

			//PixMap
			int pixMapLen = decodePixMap(pict, var);	//vars: rowCount, pmPackType
			// No color table follows the pixmap in this opcode.
			var += pixMapLen;

			//Source rect is not used; the dest rect is the roi
			getRectangle(pict, var);
			var += 8;
			Rectangle roi = getRectangle(pict, var);
			var += 8;
			int mode = getShort(pict, var) & 0x00ffff;	//Shorty
			var += 2;

			Object data = null;
			BufferedImage im = null;
			if ( roi.width <= 0 || roi.height <= 0 ){
				throw new IOException("PictImageFile: invalid destination rectangle");
			}
			if ( null == images ){
				images = new Image[1];
				im = new BufferedImage(roi.width, roi.height, BufferedImage.TYPE_INT_ARGB);
				images[0] = im;

				//Save info about this image
				dimension[2] = 1;
				putInteger("dimension[2]", dimension[2]);
				dimension[0] = roi.width;
				dimension[1] = roi.height;
				putInteger("dimension[0]", dimension[0]);
				putInteger("dimension[1]", dimension[1]);
			}
			else{
				im = (BufferedImage) images[0];
				//Because dims have already been setup
				if ( roi.width > im.getWidth() || roi.height > im.getHeight() ){
					throw new IOException("PictImageFile size mismatch");
				}
			}
			//Image is RGB taken in a packbits compressed plane-interleaved
			//row format with a byte per sample.
			if ( pmPackType == 0 || pmPackType == 4 ){
				int row = 0;
				for ( int r = 0; r<roi.height; r++ ){

					int packLen;
					if ( rowCount > 250 ){
						if ( var + 2 > pict.length ) throw new IOException("PictImageFile: truncated packed data");
						packLen = getShort(pict, var) & 0x00ffff;	//Shorty
						var += 2;
					}
					else{
						if ( var >= pict.length ) throw new IOException("PictImageFile: truncated packed data");
						packLen = pict[var++] & 0x000ff;	//Byte
					}

					// Bytes to unpack follow
					int rowLen = 0;
					int outLen = 0;
					int i = var;
					// Room for four planes of width bytes each; only the first three are read.
					byte[] rowBytes = new byte[roi.width * 4];

					while ( rowLen < packLen ){
						if ( i >= pict.length ) throw new IOException("PictImageFile: truncated packed data");
						int nCount = pict[i];
						i++;
						rowLen++;

						if ( nCount >= 0 ){
							int nCountX = nCount + 1;
							if ( outLen + nCountX > rowBytes.length || i + nCountX > pict.length ){
								throw new IOException("PictImageFile: packed row exceeds row length");
							}
							for ( int j=0; j<nCountX; j++ ){
								rowBytes[outLen++] = pict[i];
								i++;
							}
							rowLen += nCountX;
						}
						else if ( (byte) nCount != (byte) 0x0080 ){
							int nCountX = -nCount + 1;
							if ( outLen + nCountX > rowBytes.length || i >= pict.length ){
								throw new IOException("PictImageFile: packed row exceeds row length");
							}
							for ( int j=0; j<nCountX; j++ ){
								rowBytes[outLen++] = pict[i];
							}
							i++;
							rowLen++;
						}
					}
					var = i;

					//Write the row of unpacked bytes:
					//red plane, then green plane, then blue plane
					for ( int x=0; x<roi.width; x++ ){
						// For width 100, red is bytes 0..99, green 100..199 and blue 200..299.
						int pixel = 0xff000000
							| (rowBytes[x + 0 * roi.width] & 0x000000ff) << 16		//Byte
							| (rowBytes[x + 1 * roi.width] & 0x000000ff) << 8		//Byte
							| (rowBytes[x + 2 * roi.width] & 0x000000ff);			//Byte

						int px = roi.x + x;
						int py = roi.y + row;
						if ( px >= 0 && px < im.getWidth() && py >= 0 && py < im.getHeight() ){
							im.setRGB(px, py, pixel);
						}
					}
					row++;
				} 
				dataComplete = true;
				percentLoaded = 100;

				return var - index;	        //Full length
			}
			else {
				// Only pack types 0 and 4 are decoded; others stop the walk.
				return -1;
			}
		}
		else if ( ptag == (short) 0x00a0) {
			//Short Comment
			return 2;	                         //2-bytes (int)
		}
		else if ( ptag == (short) 0x00a1) {
			int longKind = getShort(pict, index + 0) & 0x00ffff;	//Shorty
			int longSize = getShort(pict, index + 2) & 0x00ffff;	//Shorty
			// Kind and size words come before the data, so a size of 6 gives 10.
			return 4 + longSize;	              //LONG length
		}
		else if ( ptag == (short) 0x0c00) {
			return 24;	                         //Length of optional header
		}
		else if ( ptag == (short) 0x00ff) {
			return -1;
		}
		else if ( (ptag & 0x0ffff) >= 0x8100 ) {
			int lenLong = getInt(pict, index + 0);		//LONG_LONG
			// A negative length stops the walk.
			if ( lenLong < 0 ){
				return -1;
			}
			else if ( lenLong + 4 + index > pict.length ){
				// Clamps the skip to the data, leaving index 4 bytes before the end.
				return pict.length - (index + 4);
			}
			return 4 + lenLong;	              //Length of 4=long + length
		}
		NCaseUI.trace("PictImageFile", "Unknown Pic Op code = 0x"+ Integer.toHexString(ptag & 0x0ffff), 3);
		// Any other opcode stops the walk, because its length is not known.
		return -1;
	}
	// -------------------------------------------------------------------------
	// Mac fields are big-endian
	// -------------------------------------------------------------------------
	private static short getShort(byte[] pict, int n){
		// Signed big-endian; callers mask with 0xffff for unsigned values, so FF FE gives -2, or
		// 65534 when masked.
		return (short) ((pict[n] & 0x00ff) << 8 | pict[n + 1] & 0x00ff);
	}
	private int getInt(byte[] pict, int n){
		return (pict[n] & 0x00ff) << 24
		  | (pict[n + 1] & 0x00ff) << 16
		  | (pict[n + 2] & 0x00ff) << 8
		  | (pict[n + 3] & 0x00ff);		//4-bytes
	}
	//Little-endian long
	private int getAppleLong(byte[] pict, int n){
		return (pict[n + 3] & 0x000ff) << 24
		  | (pict[n + 2] & 0x000ff) << 16
		  | (pict[n + 1] & 0x000ff) << 8
		  | (pict[n]     & 0x000ff);		//4-bytes
	}
	//Big-endian 8-byte value
	private long getLong(byte[] pict, int n){
		return (pict[n] & 0xffL) << 56
		  | (pict[n + 1] & 0xffL) << 48
		  | (pict[n + 2] & 0xffL) << 40
		  | (pict[n + 2] & 0xffL) << 32
		  | (pict[n + 4] & 0xffL) << 24
		  | (pict[n + 5] & 0xffL) << 16
		  | (pict[n + 6] & 0xffL) << 8
		  | (pict[n + 7] & 0xffL);
	}
	private Rectangle getRectangle(byte[] pict, int index){
		short top = getShort(pict, index);
		short left = getShort(pict, index + 2);
		short bottom = getShort(pict, index + 4);
		short right = getShort(pict, index + 6);
		// Stored as top, left, bottom, right: 0,0,480,640 gives x 0, y 0, width 640, height 480.
		return new Rectangle(left, top, right - left, bottom - top);
	}
	private int decodePixMap(byte[] pict, int var) throws IOException {

		final int LEN_BASIC = 0x002e;

		// The two top bits are masked off, leaving 0..16383.
		rowCount = getShort(pict, var+0x00) & 0x03fff;	//shorty
		Rectangle b = getRectangle(pict, var+0x02);		//lorty
		int pmVersion = getShort(pict, var+0x0a);		//shorty
		pmPackType = getShort(pict, var+0x0c);			//shorty
		int pmPackSize = getInt(pict, var+0x0e);
		int imgHRes = getInt(pict, var+0x12);
		int imgVRes = getInt(pict, var+0x16);
		int pixelType = getShort(pict, var+0x1a);		//shorty
		int pixSize = getShort(pict, var+0x1c);			//shorty
		int cmpCount = getShort(pict, var+0x1e);		//shorty
		int cmpSize = getShort(pict, var+0x20);			//shorty
		int planeBytes = getInt(pict, var+0x22);
		int pmTable = getInt(pict, var+0x26);
		int pmReserved_0 = getInt(pict, var+0x2a);
		// A fixed length; only rowCount and pmPackType are kept from the fields read.
		return LEN_BASIC;
	}
	private int decodeColorTable(byte[] pict, int var) throws IOException {
			//Decode the ColorTable

		int seedOdd = getInt(pict, var+0x00);
		int clutFlags = getShort(pict, var+0x04) & 0x00ffff;
		// The stored count is the number of entries minus one, so 0x00ff means 256 entries.
		int clutSize = (getShort(pict, var+0x06) & 0x00ffff) + 1;

		// Larger tables are not loaded, and clut keeps its previous contents.
		if ( clutSize > 256 ){
			//Can't allocate clut
NCaseUI.trace("PictImageFile", "Unexpected lut size="+clutSize, 3);
		}
		else{
			clut = new int[clutSize];
	
			int clutIndex = var+0x08;	//Start of entries in clut table
			for (int i=0;(i<clutSize);i++){
				//Low byte of each 16 bit sample
				int val = (getShort(pict, clutIndex+2) & 0x00ffff & 0x000000ff) << 16		//16x
						| (getShort(pict, clutIndex+4) & 0x00ffff & 0x000000ff) << 8		//16x
						| (getShort(pict, clutIndex+6) & 0x00ffff & 0x000000ff);			//16x
				// Each 8-byte entry is a value word, then red, green and blue words. Entries fill
				// clut in table order, so red 0x12AB gives 0xAB.
				clut[i] = val | 0xff000000;
				clutIndex += 0x08;
			}
		}
		// An 8-byte header plus 8 bytes per entry, so 256 entries give 2056.
		return 0x08 + (clutSize * 0x08);
	}
}
