/*
 * Holds a stack of 16-bit frames in the inherited data array, each frame dimension[0]*dimension[1]
 * pixels and the frames stored one after another, with an optional AWT Image per frame for colour
 * content. Constructors either load a file or copy a run of frames from another file, re-numbering
 * the per-frame keys to start at zero. group, coronal and sagittal build new ImageFile objects by
 * summing source pixels into a long accumulator; scaleData then folds that into shorts and divides
 * the slope by the same factor. With a listener, coronal and sagittal allocate the result in
 * corIfl or sagIfl, start a ProcessingThread and return at once; calcCoronal or calcSagittal later
 * fills the data and informs listeners. The static do* helpers turn raw byte, int and RGB buffers
 * into shorts, floats, doubles or packed ints.
 */
package ncase.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/** DataFile wrapper that provides support for multi-frame images
 */
public class ImageFile extends DataFile
	implements Serializable
{
	/**
	 * Image subtypes, each also an index into imageTypes; setImageType keeps subtype and the
	 * "image type" key equal to one of these.
	 */
	public static final int IT_STATIC=0;
	public static final int IT_DYNAMIC=1;
	public static final int IT_MASK=2;
	public static final int IT_GATED=3;
	public static final int IT_PLANAR=4;
	public static final int IT_AXIAL=5;
	public static final int IT_SINOGRAM=6;
	public static final int IT_UNIFORMITY=7;
	public static final int IT_GATED_PLANAR=8;
	public static final int IT_GATED_AXIAL=9;
	public static final int IT_GATED_SINOGRAM=10;
	public static final int IT_WHOLE_BODY=11; 
	public static final int IT_REPORT=12; 
	public static final int IT_DYNAMIC_PLANAR=13;
	public static final int IT_DYNAMIC_SINOGRAM=14;
	public static final int IT_DYNAMIC_AXIAL=15;

	/**
	 * Sixteen names, one per IT_ constant in order; getImageType returns "*" for any index outside
	 * 0..15.
	 */
	public static final String[] imageTypes={
		"static",
		"dynamic",
		"mask",
		"gated",
		"planar",
		"axial",
		"sinogram",
		"uniformity",
		"gated planar",
		"gated axial",
		"gated sinogram",
		"wholebody",
		"report",
		"dynamic planar",
		"dynamic sinogram",
		"dynamic axial"
	};

	/**
	 * View selectors; ProcessingThread runs calcCoronal for CORONAL and calcSagittal for any other
	 * value.
	 */
	public static final int AXIAL=0;
	public static final int CORONAL=1;
	public static final int SAGITTAL=2;

	/**
	 * Frame layout of gated data, as returned by getGatedSliceOrder: GATED_OBJECT keeps all slices
	 * of one phase together (frame a+k*frameDepth), GATED_SLICE interleaves the phases of each
	 * slice (frame a*gateFrames+k).
	 */
	public static final int GATED_SLICE=0;
	public static final int GATED_OBJECT=1;

	/**
	 * Chooses, for report images, whether the low byte (true) or the high byte (false) of each
	 * 16-bit value becomes overlay text in readShortData.
	 */
	protected boolean reportHasReversedBytes = false;

	/**
	 * Runs the reslice of its owner off the caller's thread; calcCoronal or calcSagittal must find
	 * corIfl or sagIfl already allocated, which coronal and sagittal do before starting it.
	 * Exceptions are printed only, so listeners get no completion event on failure.
	 */
	private static class ProcessingThread extends Thread
	{
		private int type;
		private final ImageFile owner;

		public ProcessingThread(ImageFile owner,int addType) 
		{
			super("ImageFile.ProcessingThread");
			this.owner = owner;
			this.type = addType;
		}

		public void run() 
		{
			try {
				if (type == CORONAL) {
					owner.calcCoronal(true);
				}
				else {
					owner.calcSagittal(true);
				}
			}
			catch (Exception e) {
				System.out.println((new StringBuffer("ImageFile.processingThread")).toString());
				e.printStackTrace();
			}
		}
	}
	
	/** coronal image that may exist if delayed coronal data was requested.
	  */
	protected ImageFile corIfl;

	/** sagittal image that may exist if delayed sagittal data was requested.
	  */
	protected ImageFile sagIfl;

	/**
	 * Per-frame colour images; transient, so after deserialisation they exist only when readObject
	 * can rebuild them from int[] data.
	 */
	protected transient Image[] images;
	/**
	 * When true and images exist, setPreserveColors drops the pixel data, and the frame-copy
	 * constructor copies Image references instead of pixels.
	 */
	protected boolean preserveColors;

	/**
	 * Empty image with no data; callers size it with createData before filling pixels.
	 */
	public ImageFile()
	{
		super(0);
	}

	/**
	 * Loads the file through DataFile, then caches the stored "image type" in subtype.
	 */
	public ImageFile(String fileName) 
		throws Exception
	{
		super(0, fileName);
		subtype = getInteger("image type");
	}

	/**
	 * Same as the single-argument loader, passing password and keyName through to DataFile.
	 */
	public ImageFile(String fileName, String password, String keyName) 
		throws Exception
	{
		super(0, fileName,password,keyName);
		subtype = getInteger("image type");
	}

	/**
	 * Builds a new image from frames frame..frame+frameCount-1 of sourceFile. Per-frame keys are
	 * re-indexed so source index frame+k becomes index k; for example frame 3 with frameCount 2
	 * turns entries [3] and [4] into [0] and [1].
	 */
	public ImageFile(DataFile sourceFile, int frame, int frameCount)
	{
		super(0);
		copyNonIndexedKeys(sourceFile);

		dimension[0] = sourceFile.dimension[0];
		dimension[1] = sourceFile.dimension[1];
		dimension[2] = frameCount;
		copyIndexedKey(sourceFile, "dimension");
		putInteger("dimension", frameCount, 2);
		// The frame count is written both as index 2 of "dimension" and under this key, so both
		// agree with dimension[2].
		putInteger("[0x0028][0x0008]", frameCount);

		copyAndReIndexKey(sourceFile, "start time", frame, frameCount);
		copyAndReIndexKey(sourceFile, "duration", frame, frameCount);
		copyAndReIndexKey(sourceFile, "label", frame, frameCount);
		copyAndReIndexKey(sourceFile, "[0x0028][0x0030]", frame, frameCount);
		copyAndReIndexKey(sourceFile, "[0x0020][0x1041]", frame, frameCount);
		copyAndReIndexKey(sourceFile, "[0x0020][0x0032]", frame, frameCount);
		copyAndReIndexKey(sourceFile, "[0x0008][0x0033]", frame, frameCount);
		copyAndReIndexKey(sourceFile, "[0x0020][0x0037]", frame, frameCount);

		// Without a source value for this key, frames are numbered from one: frame 3 gives "4",
		// "5", and so on. With a single frame the value is also stored without an index.
		String tmp = sourceFile.getString("[0x0020][0x0013]"+"["+frame+"]");
		if (tmp==null) {
			for (int k=0; k<frameCount; k++) put("[0x0020][0x0013]"+"["+k+"]", ""+(frame+k+1));
		}
		else {
			copyAndReIndexKey(sourceFile, "[0x0020][0x0013]", frame, frameCount);
			if (frameCount==1) put("[0x0020][0x0013]", tmp);
		}

		// Same pattern as the previous key but numbered from zero, so frame 3 gives "3", "4".
		tmp = sourceFile.getString("[0x0054][0x1330]"+"["+frame+"]");
		if (tmp==null) {
			for (int k=0; k<frameCount; k++) put("[0x0054][0x1330]"+"["+k+"]", ""+(frame+k));
		}
		else {
			copyAndReIndexKey(sourceFile, "[0x0054][0x1330]", frame, frameCount);
			if (frameCount==1) put("[0x0054][0x1330]", tmp);
		}

		// Each frame without a source value here gets a fresh value from
		// DicomDict.uniqueInstanceID.
		tmp = sourceFile.getString("[0x0008][0x0018]["+frame+"]");
		if (tmp==null) {
			for (int k=0; k<frameCount; k++) put("[0x0008][0x0018]"+"["+k+"]", DicomDict.uniqueInstanceID(this));
		}
		else {
			copyAndReIndexKey(sourceFile, "[0x0008][0x0018]", frame, frameCount);
			if (frameCount==1) put("[0x0008][0x0018]", tmp);
		}
		// Runs after all keys are copied so defaults only fill gaps; subtype is read last because
		// it comes from the copied "image type" key.
		setDefaultsForNonIndexedKeys(0);
		initDfl();
		subtype = getInteger("image type");
		// Colour path: copies one Image reference per frame starting at frame. If getImage throws,
		// the failure is only printed and setPrefersTrueColor(true) is still called.
		if (sourceFile instanceof ImageFile && ((ImageFile)sourceFile).getPreserveColors() && ((ImageFile)sourceFile).getAllImages() != null) { 
			try {
				images = new Image[dimension[2]];
				for (int k=0; k<dimension[2]; k++) images[k] = ((ImageFile)sourceFile).getImage(frame+k);
			}
			catch (Exception e) { System.out.println("New ifl subframes failed from "+sourceFile+":"+e); }
			setPrefersTrueColor(true);
		}
		else if (sourceFile.getData()!=null) {
			try {
				data = new short[dimension[0]*dimension[1]*dimension[2]];
				System.arraycopy(
					((short[])(sourceFile.getData())),
					frame*dimension[0]*dimension[1],
					((short[])data),
					0,
					((short[])data).length
				);
				dataComplete=true;
			} 
			catch (Exception e) { System.out.println("New ifl subframes failed from "+sourceFile+(" => ")+(this)+(" <")+e+(">")); }
		}
	}

	/**
	 * Default serialisation only; the transient images array is not written.
	 */
	private void writeObject(ObjectOutputStream out) 
		throws IOException
	{
		out.defaultWriteObject();
	}

	/** on retrieval, reconvert data into images.
	  */
	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException
	{
		// Rebuilds one RGB BufferedImage per frame from int[] pixel data when the inherited type
		// is 0. For a 4x3 frame, frameSize is 12, frame k starts at iData[k*12] and each scanline
		// is 4 ints wide.
		in.defaultReadObject();
		
		if (type==0 && data instanceof int[]) {
			int[] iData = (int[])data;
			int frameSize = dimension[0]*dimension[1];

			images = new Image[dimension[2]];
			for (int k=0; k<dimension[2]; k++) {
				images[k] = new BufferedImage(dimension[0],dimension[1], BufferedImage.TYPE_INT_RGB);
				((BufferedImage)(images[k])).setRGB(0,0,dimension[0],dimension[1],iData,k*frameSize,dimension[0]);
			}
		} 
	}

	/**
	 * Returns data already held without reading again, and null while a load is in progress. For
	 * report images each 16-bit value is split into a pixel byte kept in the returned array and an
	 * overlay byte stored in overlayData.
	 */
	public short[] readShortData(String filename, int headerOffset, Object listener) 
		throws IOException
	{
		if (data != null) {
			return (short[])data;
		}

		if (isLoading) return null;

		short[] reads = super.readShortData(filename, headerOffset, listener);
		if (reads == null) return reads;

		if (subtype == IT_REPORT) { //put the value to overlay
			byte[] charData = new byte[reads.length];
			// The loops below have no bound check and end when count reaches reads.length and the
			// array access throws. Example for 0x4120: reversed stores overlay 0x20 and pixel
			// 0x41; the other branch stores overlay 0x41 and pixel 0x20.
			if (reportHasReversedBytes) { // switch bytes
				int count = 0;
				try {
					while (true) {
						int tmp = (reads[count] & 0xff);
						charData[count] = (byte)tmp;
						tmp = (reads[count] >> 8);
						tmp = tmp & 0xff;
						reads[count] = (short)tmp;
						count ++;
					}
				} catch (Exception e) {}
			} else { // high byte to overlay, low byte stays as pixel
				int count = 0;
				try {
					while (true) {
						charData[count] = (byte)(reads[count] >> 8);
						charData[count] &= 0xff;
						reads[count] &= 0xff;
						count ++;
					}
				} catch (Exception e) { }
			}
			overlayData = charData;
		}

		return reads;
	}

	public boolean getPreserveColors() { return preserveColors; }

	/**
	 * Switching on with images present releases the pixel data; switching off again does not bring
	 * it back.
	 */
	public void setPreserveColors(boolean b) 
	{
		preserveColors = b;
		if (b && images!=null) data = null;
	}

	/**
	 * Negative or too large indexes raise ArrayIndexOutOfBoundsException inside, which is turned
	 * into "*".
	 */
	public static String getImageType(int subType)
	{
		try {return imageTypes[subType];}
		catch (Exception e) {return "*";}
	}

	/**
	 * Both a null images array and a frame out of range surface as DataFileException.
	 */
	public Image getImage(int frame) throws DataFileException
	{
		try {
			return images[frame];
		} catch (Exception e) { 
			throw new DataFileException("ImageFile get NULL image:"+e);
		}
	}

	public Image[] getAllImages() { return images; }
		

	/** group images from this frame forward
	  */
	public ImageFile group(int frame, int frameCount, int step)
		throws DataFileException
	{
		// Result frame q is the sum of step consecutive source frames starting at frame+q*step,
		// for each gated phase. Example: frame 2, frameCount 3, step 2 sums source frames 2+3, 4+5
		// and 6+7.
		ImageFile retFile = new ImageFile();
		// Runs on this file with the start frame, before its non-indexed keys are copied into
		// retFile.
		setDefaultsForNonIndexedKeys(frame);
		retFile.copyNonIndexedKeys(this);
		retFile.setImageType(subtype);
		retFile.putInteger("axial start",frame);
		retFile.putInteger("axial step",step);
		retFile.setDefaultsForNonIndexedKeys(0);
		// remove planar keywords if step != 1
		if (step!=1) {
			retFile.remove("[0x0028][0x1051]");
			retFile.remove("[0x0028][0x1050]");
			retFile.remove("[0x0054][0x1330]");
		}
		// With a single output frame these two keys are removed from the result.
		if (frameCount==1) {
			retFile.remove("[0x0028][0x0009]");
			retFile.remove("[0x0028][0x0008]");
		}

		int gateFrames=1;
		int gateSliceOrder = getGatedSliceOrder();
		// Only gated axial data has more than one phase; frameDepth is then slices per phase, e.g.
		// 40 frames with 8 phases gives 5.
		if (subtype == IT_GATED_AXIAL) gateFrames = getNumPhases();

	 	int frameDepth = dimension[2]/gateFrames;
		// get the frame data
		short[] src,dest;
		// createData also sets retFile's dimensions to frameCount*gateFrames frames of this frame
		// size.
		dest = retFile.createData(dimension[0],dimension[1],frameCount*gateFrames);
		src = (short[])data;

		int frameSize = dimension[0]*dimension[1];
		// Sums are kept in longs and pixels read as unsigned (0..65535) via &0xffff, so adding
		// step frames cannot overflow before scaleData rescales.
		long[] acc = new long[dest.length];
		try {
			int destIndex=0;
			// Phase k starts k*frameDepth frames into the data and slices are consecutive. Example
			// with frameSize 100, frameDepth 5, frame 1, phase 2: fstart = 2*5*100+1*100 = 1100.
			if (gateSliceOrder == GATED_OBJECT) {
				for (int k=0; k<gateFrames; k++) {
					int fstart = k*frameDepth*frameSize+frame*frameSize;
					for (int q=0; q<frameCount; q++, fstart+=frameSize*step) {
						for (int j=0, i=fstart; j<dimension[1]; j++) {
							for (int x=0; x<dimension[0]; x++, destIndex++, i++) {
								// The catch breaks out of the step loop at the first source index
								// past the data, so output frames near the end sum fewer than step
								// frames.
								for (int m=0, ii=i; m<step; m++, ii+=frameSize) {
									try {acc[destIndex] += (long)((src[ii])&0xffff);}
									catch (Exception e) {break;}
								}
							}
						}
						// fix slice location keywords
						String s = getString("[0x0020][0x1041]", frame+q*step);
						// Without a stored slice location, the position is derived as source frame
						// number times pixelZ().
						if (s==null) s = ""+((frame+q*step)*pixelZ());
						retFile.putString("[0x0020][0x1041]", q, s);
						retFile.putString("[0x0020][0x0013]", k*frameDepth+q, ""+frame);
					}
				}
			} else {
				for (int k=0; k<gateFrames; k++) {
					// Phases are interleaved per slice, so slice s of phase k is frame
					// s*gateFrames+k; with 8 phases, frame 2 and phase 3 start at frame 19, and
					// moving one slice jumps gateFrames frames.
					int fstart = (frame*gateFrames+k)*frameSize;
					for (int q=0; q<frameCount; q++, fstart+=step*gateFrames*frameSize) {
						for (int j=0, i=fstart; j<dimension[1]; j++) {
							for (int x=0; x<dimension[0]; x++, destIndex++, i++) {
								for (int m=0, ii=i; m<step; m++, ii+=frameSize*gateFrames) {
									try {acc[destIndex] += (long)((src[ii])&0xffff);}
									catch (Exception e) {break;}
								}
							}
						}
						// fix slice location keywords
						String s = getString("[0x0020][0x1041]", frame+q*step);
						if (s==null) s = ""+((frame+q*step)*pixelZ());
						retFile.putString("[0x0020][0x1041]", q, s);
						retFile.putString("[0x0020][0x0013]", k*frameDepth+q, ""+frame);
					}
				}
			}
		} catch (Exception e) { throw new DataFileException("totalize: "+e);}
		// now fixup the data
		double scaleFactor = scaleData(acc,dest);
		if (scaleFactor != 1.0) {
			double oldSlope = retFile.getSlope();
			retFile.put("[0x0028][0x1053]",""+(oldSlope/scaleFactor));
		}
		return retFile;
	}

	/** return an image with frames inserted at a point.
	  */
	public ImageFile insertFrames(ImageFile frames, int frame)
	{
		// Result holds this file's frames with all frames of the argument placed before index
		// frame. Example: 5 frames, 2 inserted at 3 gives 0,1,2,new0,new1,3,4. Both files must
		// have short[] data of the same frame size.
		ImageFile ifl = new ImageFile();
		ifl.createData(dimension[0], dimension[1], dimension[2]+frames.dimension[2]);
		ifl.copyNonIndexedKeys(this);
		ifl.setImageType(subtype);
		short[] dData = (short[])ifl.getData();
		short[] sData = (short[])data;
		int frameSize = dimension[0]*dimension[1];
		// first copy the old image data after insertion
		if (frame < dimension[2]) {
			// Frames from frame onward move up by the inserted count; frame equal to dimension[2]
			// appends, so nothing is moved.
			System.arraycopy(sData, (frame)*frameSize, dData, 
				(frame+frames.dimension[2])*frameSize, frameSize*(dimension[2]-frame));
		}
		// copy the indexed stuff
		for (int k=dimension[2]-1; k>=frame; k--) {
			for (int i=0; i<indexableKeys.length; i++) {
				String tmp = getString(indexableKeys[i], k);
				if (tmp != null) {
					ifl.putString(indexableKeys[i], k+frames.dimension[2], tmp);
				}
			}
		}
		// now copy the start of the old image data
		if (frame > 0) {
			System.arraycopy(sData, 0, dData, 0, frame*frameSize);
		}
		// copy the indexed stuff
		for (int k=0; k<frame; k++) {
			for (int i=0; i<indexableKeys.length; i++) {
				String tmp = getString(indexableKeys[i], k);
				if (tmp != null) {
					ifl.putString(indexableKeys[i], k, tmp);
				}
			}
		}
		// end of new data copy
		sData=(short[])frames.getData();
		// Copies the whole inserted array, which assumes its frames match this file's width and
		// height.
		System.arraycopy(sData, 0, dData, frame*frameSize, sData.length);
		// copy the new indexed stuff
		for (int k=0; k<frames.dimension[2]; k++) {
			for (int i=0; i<indexableKeys.length; i++) {
				String tmp = frames.getString(indexableKeys[i], k);
				if (tmp != null) {
					ifl.putString(indexableKeys[i], frame+k, tmp);
				}
			}
		}
		return ifl;
	}

	/** start coronal thread
	  */
	public ImageFile coronal(DataFileListener listener)
		throws DataFileException
	{
		// Full coronal set (every row, step 1); a non-null listener runs the work on a
		// ProcessingThread.
		return coronal(listener, 0, dimension[1], 1);
	}

	/** calc coronal in caller's thread.
	  */
	public ImageFile coronal()
		throws DataFileException
	{
		// Full coronal set computed before returning.
		return coronal(null, 0, dimension[1], 1);
	}

	/** calc coronal in caller's thread.
	  */
	public ImageFile coronal(int start, int end, int step)
		throws DataFileException
	{
		// Coronal range computed before returning; see the four-argument form for how start, end
		// and step are used.
		return coronal(null, start, end, step);
	}

	/** calc coronal in caller's thread if listener is null else start coronal thread.
	  */
	public ImageFile coronal(DataFileListener listener, int cStart, int cEnd, int cStep)
		throws DataFileException
	{
		// Only axial and gated axial stacks can be resliced. cEnd is a count of output frames, not
		// an end row: frame k sums cStep consecutive rows from cStart+k*cStep, so start 10, end 4,
		// step 2 uses rows 10-11, 12-13, 14-15 and 16-17.
		if (subtype!=IT_AXIAL && subtype!=IT_GATED_AXIAL) {
			throw new DataFileException("Coronal: Not axial data"); 
		}
		// calcCoronal reads its input parameters and output buffer from this field, so it must be
		// assigned before that runs; a later call replaces it.
		corIfl = new ImageFile();
		corIfl.copyNonIndexedKeys(this);
		corIfl.setImageType(subtype);
		corIfl.putInteger("axial start",cStart);
		corIfl.putInteger("axial step",cStep);
		// fix the indexed keywords
		double pix = pixelWidth();
		// Slice positions are written for the cEnd frame indexes only, as pixel width times the
		// first source row of each frame.
		for (int k=0; k<cEnd; k++) {
			corIfl.putString("[0x0020][0x1041]", k, ""+(pix*(cStart+k*cStep)));
			corIfl.putString("[0x0020][0x0013]", k,""+(k+cStart));
		}
		// remove planar keywords
		corIfl.remove("[0x0028][0x1051]");
		// The orientation key is removed here and set again below only when getCoronalOrientation
		// recognises the source orientation.
		corIfl.remove("[0x0028][0x1050]");
		corIfl.remove("[0x0054][0x1330]");
		corIfl.remove("[0x0020][0x0020]");
		corIfl.remove("[0x0020][0x0037]");
		corIfl.remove("label");

		String s = getCoronalOrientation();
		if (s != null) corIfl.put("[0x0020][0x0037]", s);

		corIfl.setDefaultsForNonIndexedKeys(0);
		// Output is dimension[0] wide and getStackHeight rows tall, one frame per chosen row per
		// phase. With a listener the returned file is still all zeros until the thread finishes
		// and informs listeners with 100 percent.
		corIfl.createData(dimension[0], getStackHeight(), cEnd*getNumPhases());
		// now start the thread to calc the image
		if (listener!=null) addProcessor(listener,CORONAL);
		else calcCoronal(false);
		return corIfl;
	}


	/** calc coronal frames
	  */
	public ImageFile coronalFrames(DataFileListener listener, ImageFile dest)
	{
		// Reformats the whole stack into coronal frames without summing or interpolation: output
		// frame k is source row dimension[1]-1-k, and output row j within it is source slice j.
		dest.copyNonIndexedKeys(this);
		dest.setImageType(IT_AXIAL);
		// remove planar keywords
		dest.remove("[0x0028][0x1051]");
		dest.remove("[0x0028][0x1050]");
		dest.remove("[0x0054][0x1330]");
		dest.remove("[0x0020][0x0020]");
		dest.remove("[0x0020][0x0037]");
		dest.remove("label");
		dest.putInteger("axial start",0);
		dest.putInteger("axial step",1);
		String s = getCoronalOrientation();
		if (s != null) dest.put("[0x0020][0x0037]", s);

		dest.setDefaultsForNonIndexedKeys(0);
		// Width stays dimension[0], height becomes the slice count and the frame count becomes the
		// number of source rows.
		dest.createData(dimension[0], dimension[2], dimension[1]);
		double pix = pixelWidth();
		for (int k=0; k<dest.dimension[2]; k++) {
			dest.putString("[0x0020][0x1041]", k, ""+(pix*k));
			dest.putString("[0x0020][0x0013]", k,""+k);
		}
		// now copy the new coronal data
		short[] dData = (short[])dest.getData();
		short[] sData = (short[])data;
		int frameSize = dimension[0]*dimension[1], inc = 0;
		// Example with 128 source rows: output frame 0 reads row 127 and frame 127 reads row 0.
		for (int k=0; k<dest.dimension[2]; k++) { // rows taken in reverse order
			int sindex = dest.dimension[2]-(k+1);
			for (int j=0; j<dest.dimension[1]; j++) {
				int i = j*frameSize+dimension[0]*sindex;
				for (int ii=0; ii<dest.dimension[0]; ii++) {
					dData[inc++] = sData[i++];
				}
			}
			// Progress is sent synchronously to the listener; values below 100 are sent per frame
			// and exactly one 100 event follows the loop. With 128 frames, k=63 reports 64*100/128
			// = 50.
			int pct = (k+1)*100/dest.dimension[2];
			if (listener != null && pct<100) 
				listener.dataUpdate(new DataFileEvent(dest,null,pct));
		}
		// end of new data copy
		if (listener!=null) 
			listener.dataUpdate(new DataFileEvent(dest,null,100));
		return dest;
	}

	/**
	 * Number of output rows spanning the slice axis so each row is one pixel width apart. Example:
	 * 40 slices per phase, slice separation 4.0, pixel width 2.0 gives 40*2 = 80 rows; a
	 * non-positive pixel width keeps the scaling at 1.
	 */
	public int getStackHeight()
	{
		double zpix = pixelWidth();
		double  szpix = sliceSeparation();

		double scaling = 1;
		if (zpix>0) scaling = szpix/zpix;
		return (int)(scaling*(dimension[2]/getNumPhases()));
	}

	/**
	 * The listener is added before the thread starts so it is registered when the thread's
	 * completion event is sent.
	 */
	private void addProcessor(DataFileListener listener,int type) 
	{
		addListener(listener);
		ProcessingThread tmp = new ProcessingThread(this,type);
		tmp.start();
	}


	/** calculate the coronal image by summing and interpolating rows.
	  */
	protected void calcCoronal(boolean doUpdate) 
		throws DataFileException
	{
		// Fills corIfl. For each phase and output frame, row b of the slice axis takes source
		// slice (int)(b*ratio). Rows that map to the same slice as the row before are skipped and
		// later filled by interpolation between the filled rows on either side.
		int w = dimension[0];

		int stackHeight = getStackHeight(); 
			
		short[] dst = (short[])corIfl.data;
		int areaSlice = dimension[0]*dimension[1];
		short[] src = (short[])data;

		int cStart = corIfl.getInteger("axial start");
		int cStep = corIfl.getInteger("axial step") ;
		long[] acc = new long[dst.length];
		int gateFrames = getNumPhases();
		int frameDepth = dimension[2]/gateFrames;
		int gateSliceOrder = getGatedSliceOrder();
		int cEnd = corIfl.dimension[2]/gateFrames;
		// Slices per phase divided by output rows; below 1 when getStackHeight stretches the
		// stack, so several rows share one slice.
		double ratio = (double)dimension[2]/getNumPhases()/stackHeight;
		try {
			int destIndex=0;
			for (int k=0; k<gateFrames; k++) {
				for (int q=0; q<cEnd; q++) {
					// Reset per output frame, so row 0 of each frame is always filled from slice
					// 0.
					int lastRSlice = -1, lastFilledRow = -1;
					for (int b=0; b<stackHeight; b++) { 
						int a = (int)(b*ratio); // source slice for this row
						// Skipped row: only the write position moves; its values come from the
						// interpolation below once the next distinct slice is filled.
						if (a==lastRSlice) destIndex+=w;
						else {
							lastRSlice = a;
							int sIndex;
							if (gateSliceOrder == GATED_OBJECT) {
								// Start of row cStart+q*cStep in slice a of phase k, for
								// object-ordered gated data.
								sIndex = (a+k*frameDepth)*areaSlice+(cStart+q*cStep)*dimension[0];
							} 
							else {
								// Same row for slice-interleaved data, where slice a of phase k is
								// frame a*gateFrames+k.
								sIndex = (a*gateFrames+k)*areaSlice+(cStart+q*cStep)*dimension[0];
							}
							// y is not reset between passes, so each pass adds the next source
							// row: cStep consecutive rows are summed into one output row.
							for (int z=0,y=sIndex; z<cStep; z++) {
								int x=destIndex;
								for (int ii=0; ii<w; ii++, x++, y++) { 
									acc[x]+=(long)((src[y])&0xffff); 
								}
							}
							destIndex+=w;
							// interpolate the rows skipped since the last filled row
							if (b > lastFilledRow+1) {
								// lrow is the start of the last filled row, urow that of row b,
								// and ulrad the number of rows skipped between them.
								int lrow = destIndex-w*(b-lastFilledRow+1);
								int ulrow = lrow+w;
								int urow = destIndex-w;
								int ulrad = b-lastFilledRow-1;
								// Skipped row iii weights the lower row by (ulrad-iii)/(ulrad+1);
								// with one skipped row both weights are 0.5. Each sample is
								// smoothed 1-2-1 across neighbouring columns and divided by 4.
								double llrad = 1.0/(ulrad+1);
								for (int iii=0; iii<ulrad; iii++) {
									int z = ulrow+iii*w+1;
									double ull = llrad*(ulrad-iii);
									double lll = 1.0-ull;
									int ll=lrow+1, ul=urow+1;
									// Runs w-2 times, writing columns 1..w-2; the first and last
									// columns of an interpolated row are not written.
									for (int y=2; y<w; y++) {
										acc[z++] = (long)(
											(ull*(acc[ll-1]+2.0*acc[ll]+acc[ll+1])+
											lll*(acc[ul-1]+2.0*acc[ul]+acc[ul+1]))
											/4.0);
										ll++; ul++;
									}
								}
							}
							lastFilledRow=b;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception in the loops, not only an index error, is reported with this message.
			throw new DataFileException("Coronal: IndexOutOfRange");
		}

		// now fixup the data
		double scaleFactor = scaleData(acc,dst);
		// Same slope compensation as in group, applied to corIfl.
		if (scaleFactor != 1.0) {
			double oldSlope = corIfl.getSlope();
			corIfl.put("[0x0028][0x1053]",""+(oldSlope/scaleFactor));
		}

		// Only the thread path passes true; the synchronous call returns without informing
		// listeners.
		if(doUpdate) {
			informListeners(new DataFileEvent(corIfl, null, 100));
		}
	}

	public void reverseFrames()
		throws DataFileException
	{
		// Swaps frames from both ends inward; with 5 frames it swaps 0 with 4 and 1 with 3 and
		// leaves frame 2. Per-frame keys are not reordered.
		if (!(data instanceof short[])) {
			throw new DataFileException("ImageFile: reverseFrames:short[] data only");
		}
		int a=0,b=dimension[2]-1,frameSize = dimension[0]*dimension[1];
		short[] holder = new short[frameSize];
		short[] image = (short[])data;
		while (a<b) {
			System.arraycopy(image,b*frameSize,holder,0,frameSize);
			System.arraycopy(image,a*frameSize,image,b*frameSize,frameSize);
			System.arraycopy(holder,0,image,a*frameSize,frameSize);
			b--; a++;
		}
	}

	public void convertHeadInToFeetIn()
		throws DataFileException
	{
		// Reverses frame order and mirrors every row left to right; the middle frame of an odd
		// count is only mirrored.
		if (!(data instanceof short[])) {
			throw new DataFileException("ImageFile: convertHeadToFeetIn:short[] data only");
		}
		int a=0,b=dimension[2]-1,frameSize = dimension[0]*dimension[1];
		short[] holder = new short[frameSize];
		short[] image = (short[])data;
		while (a<=b) {
			if (a==b) {
				reverseLines(image,a*frameSize,dimension[0],dimension[1]);
			}
			else {
				System.arraycopy(image,b*frameSize,holder,0,frameSize);
				System.arraycopy(image,a*frameSize,image,b*frameSize,frameSize);
				reverseLines(image,b*frameSize,dimension[0],dimension[1]);
				System.arraycopy(holder,0,image,a*frameSize,frameSize);
				reverseLines(image,a*frameSize,dimension[0],dimension[1]);
			}
			b--; a++;
		}
	}

	private void reverseLines(short[] stuff, int offset, int w, int h)
	{
		// Mirrors each of h rows of w values starting at offset, in place.
		int a,b;
		short z;
		for (int y=0; y<h; y++) {
			a = offset+y*w;
			b = a+w-1;
			while (a<b) {z = stuff[b]; stuff[b] = stuff[a]; stuff[a]=z; a++; b--;}
		}
	}

	public void mirrorY()
	{
		// Flips rows top to bottom within each frame; with an odd height the middle row stays.
		// Errors such as non-short data are traced rather than thrown.
		if (data == null) return;
		try {
			short[] stuff = (short[])data;
			short[] line = new short[dimension[0]];

			for (int frame=0; frame<dimension[2]; frame++) {
				int endLine = dimension[1]-1;
				int pos = frame*dimension[0]*dimension[1];
				for (int a=0; a<endLine; a++, endLine--) {
					System.arraycopy(stuff, pos+a*dimension[0], line, 0, dimension[0]);
					System.arraycopy(stuff, pos+endLine*dimension[0], stuff, pos+a*dimension[0], dimension[0]);
					System.arraycopy(line, 0, stuff, pos+endLine*dimension[0], dimension[0]);
				}
			}
		}
		catch (Exception e) {
			NCaseUI.trace("ImageFile","mirrorY - "+e,2);
		}
	}

	/** start sagittal thread
	  */
	public ImageFile sagittal(DataFileListener listener) 
		throws DataFileException
	{
		// Full sagittal set (every column, step 1); a non-null listener runs the work on a
		// ProcessingThread.
		return sagittal(listener, 0,dimension[0],1);
	}
	
	/** call sagittal in this thread
	  */
	public ImageFile sagittal() 
		throws DataFileException
	{
		// Full sagittal set computed before returning.
		return sagittal(null, 0,dimension[0],1);
	}
	
	/** call sagittal in this thread
	  */
	public ImageFile sagittal(int start, int end, int step) 
		throws DataFileException
	{
		// Sagittal range computed before returning; sEnd is a frame count, as in the four-argument
		// form.
		return sagittal(null, start,end,step);
	}
	
	/** call sagittal in this thread if listener is null else start sagittal thread
	  */
	public ImageFile sagittal(DataFileListener listener,int sStart, int sEnd, int sStep) 
		throws DataFileException
	{
		// Mirrors coronal but across columns: frame k sums sStep consecutive columns from
		// sStart+k*sStep, and slice positions use pixel height instead of pixel width.
		if (subtype!=IT_AXIAL && subtype!=IT_GATED_AXIAL) {
			throw new DataFileException("Sagittal: Not axial data"); 
		}
		// calcSagittal reads its parameters and output buffer from this field, so it must be set
		// before that runs.
		sagIfl = new ImageFile();
		sagIfl.copyNonIndexedKeys(this);
		sagIfl.setImageType(subtype);
		sagIfl.putInteger("axial start",sStart);
		sagIfl.putInteger("axial step",sStep);
		// fix the indexed keywords
		double pix = pixelHeight();
		for (int k=0; k<sEnd; k++) {
			sagIfl.putString("[0x0020][0x1041]", k, ""+(pix*(sStart+k*sStep)));
			sagIfl.putString("[0x0020][0x0013]", k, ""+(k+sStart));
		}
		// remove planar keywords
		sagIfl.remove("[0x0028][0x1051]");
		sagIfl.remove("[0x0028][0x1050]");
		sagIfl.remove("[0x0054][0x1330]");
		sagIfl.remove("[0x0020][0x0020]");
		sagIfl.remove("[0x0020][0x0037]");
		sagIfl.remove("label");

		String s = getSagittalOrientation();
		if (s != null) sagIfl.put("[0x0020][0x0037]", s);

		sagIfl.setDefaultsForNonIndexedKeys(0);
		// Output rows hold dimension[1] values each, one per source row.
		sagIfl.createData(dimension[1], getStackHeight(), sEnd * getNumPhases());
		// now start the thread to calc the image
		if (listener!=null) addProcessor(listener,SAGITTAL);
		else calcSagittal(false);
		return sagIfl;
	}

	/** calculate the sagittal image by summing and interpolating rows.
	  */
	protected void calcSagittal(boolean doUpdate) 
		throws DataFileException
	{
		// Same row selection and interpolation as calcCoronal, but each output row is a source
		// column read from the bottom row upward.
		int w = dimension[1];
		int stackHeight = getStackHeight(); 

		int areaSlice = dimension[0]*dimension[1];
		short[] dst = (short[])sagIfl.data;
		short[] src = (short[])data;
			
		int sStart = sagIfl.getInteger("axial start");
		int sStep = sagIfl.getInteger("axial step") ;
		long[] acc = new long[dst.length];
		int gateFrames = getNumPhases();
		int frameDepth = dimension[2]/gateFrames; 
		int gateSliceOrder = getGatedSliceOrder();
		int sEnd = sagIfl.dimension[2]/gateFrames;

		// Slices per phase divided by output rows, as in calcCoronal.
		double ratio = (double)dimension[2]/getNumPhases()/stackHeight;
		try {
			int destIndex=0;
			for (int k=0; k<gateFrames; k++) {
				for (int q=0; q<sEnd; q++) {
					int lastRSlice=-1, lastFilledRow=-1, a, sIndex;
					for (int b=0; b<stackHeight; b++) { 
						// Output rows mapping to the slice already used are skipped and later
						// interpolated.
						if ((a=(int)(b*ratio))==lastRSlice) destIndex+=w;
						else {
							lastRSlice=a;
							// start at the last row of the slice and walk upwards
							if (gateSliceOrder == GATED_OBJECT) {
								// Points at the last row of slice a (phase k, object order) in the
								// chosen column. Example: 4x3 slice, slice 0, column 1 gives
								// 12-4+1 = 9, then 5 and 1 as it walks up.
								sIndex = (a+1+k*frameDepth)*areaSlice-dimension[0]+sStart+q*sStep;
							} 
							else {
								// Same bottom-row start for interleaved data, where slice a of
								// phase k is frame a*gateFrames+k.
								sIndex = (k+1+a*gateFrames)*areaSlice-dimension[0]+sStart+q*sStep;
							}
							// ii moves one column right per pass, so sStep neighbouring columns
							// are summed.
							for (int z=0,ii=sIndex; z<sStep; z++,ii++) {
								for (int iii=0,i=ii,j=destIndex; iii<w; iii++,j++,i-=dimension[0]) { 
									acc[j]+=(long)((src[i])&0xffff); 
								}
							}
							destIndex+=w;
							// interpolate the rows skipped since the last filled row
							if (b > lastFilledRow+1) {
								// Same interpolation bookkeeping as calcCoronal, with w being the
								// number of source rows.
								int lrow = destIndex-w*(b-lastFilledRow+1);
								int ulrow = lrow+w;
								int urow = destIndex-w;
								int ulrad = b-lastFilledRow-1;
								double llrad = 1.0/(ulrad+1);
								for (int iii=0; iii<ulrad; iii++) {
									int z = ulrow+iii*w+1;
									double ull = llrad*(ulrad-iii);
									double lll = 1.0-ull;
									int ll=lrow+1, ul=urow+1;
									for (int y=2; y<w; y++) {
										acc[z++] = (long)(
											(ull*(acc[ll-1]+2.0*acc[ll]+acc[ll+1])+
											lll*(acc[ul-1]+2.0*acc[ul]+acc[ul+1]))
											/4.0);
										ll++; ul++;
									}
								}
							}
							lastFilledRow=b;
						}
					}
				}
			}
		} catch (Exception e) {
			throw new DataFileException("Sagittal: IndexOutOfRange");
		}

		// now fixup the data
		double scaleFactor = scaleData(acc,dst);
		if (scaleFactor != 1.0) {
			double oldSlope = sagIfl.getSlope();
			sagIfl.put("[0x0028][0x1053]",""+(oldSlope/scaleFactor));
		}

		if(doUpdate) {
			informListeners(new DataFileEvent(sagIfl,null,100));
		}
	}

	/** calc sagittal frames
	  */
	public ImageFile sagittalFrames(DataFileListener listener, ImageFile dest)
	{
		// Reformats the whole stack into sagittal frames without summing: output frame k is source
		// column k, output row j is slice j, and each row reads that column from the bottom source
		// row up.
		dest.copyNonIndexedKeys(this);
		dest.setImageType(IT_AXIAL);
		// remove planar keywords
		dest.remove("[0x0028][0x1051]");
		dest.remove("[0x0028][0x1050]");
		dest.remove("[0x0054][0x1330]");
		dest.remove("[0x0020][0x0020]");
		dest.remove("[0x0020][0x0037]");
		dest.remove("label");

		String s = getSagittalOrientation();
		if (s != null) dest.put("[0x0020][0x0037]", s);

		dest.setDefaultsForNonIndexedKeys(0);
		// Width becomes the source row count, height the slice count and the frame count the
		// number of source columns.
		dest.createData(dimension[1], dimension[2], dimension[0]);

		// now copy the new sagittal data
		short[] dData = (short[])dest.getData();
		short[] sData = (short[])data;
		int frameSize = dimension[0]*dimension[1], inc=0;
		for (int k=0; k<dest.dimension[2]; k++) { // slice #
			// i starts at the last row of slice j in column k and moves up one row per output
			// pixel.
			for (int j=0, i=(j+1)*frameSize-dimension[0]+k; j<dest.dimension[1]; 
							j++, i=(j+1)*frameSize-dimension[0]+k) {
				for (int ii=0; ii<dest.dimension[0]; ii++, i-=dimension[0]) {
					dData[inc++] = sData[i];
				}
			}
			int pct = (k+1)*100/dest.dimension[2];
			if (listener != null && pct<100) 
				listener.dataUpdate(new DataFileEvent(dest,null,pct));
		}
		// end of new data copy
		if (listener!=null) 
			listener.dataUpdate(new DataFileEvent(dest,null,100));
		return dest;
	}

	/** calc inverse sagittal frames.
	  */
	public ImageFile invSagittalFrames(DataFileListener listener, ImageFile dest)
	{
		// Reverse reformat: output frame k is source row k, output row j is source column j, and
		// pixel ii in that row comes from slice ii.
		dest.copyNonIndexedKeys(this);
		dest.setImageType(IT_AXIAL);
		// remove planar keywords
		dest.remove("[0x0028][0x1051]");
		dest.remove("[0x0028][0x1050]");
		dest.remove("[0x0054][0x1330]");
		dest.remove("[0x0020][0x0020]");
		dest.remove("[0x0020][0x0037]");
		dest.remove("label");

		// Sets a fixed orientation rather than deriving one from the source.
		dest.put("[0x0020][0x0037]", "1.0\\0.0\\0.0\\0.0\\1.0\\0.0");
		double v1 = pixelWidth();
		if (v1<=0.0) v1 = 1.0;
		double v2 = pixelHeight();
		if (v2<=0.0) v2 = 1.0;
		double v3 = pixelZ();
		if (v3<=0.0) v3 = 1.0;
		// Stores pixelZ and pixel width as the new in-plane spacing and pixel height under the
		// second key; any non-positive value becomes 1.0.
		dest.put("[0x0028][0x0030]", ""+v3+"\\"+v1);
		dest.put("[0x0018][0x0050]", ""+v2);

		dest.setDefaultsForNonIndexedKeys(0);
		// Width becomes the slice count, height the source column count and the frame count the
		// source row count.
		dest.createData(dimension[2], dimension[0], dimension[1]);
		short[] dData = (short[])dest.getData();
		short[] sData = (short[])data;
		int frameSize = dimension[0]*dimension[1], inc=0;
		for (int k=0; k<dest.dimension[2]; k++) { // slice #
			// i starts at row k, column j of slice 0 and steps one whole frame per output pixel.
			for (int j=0, i=k*dimension[0]+j; j<dest.dimension[1]; 
							j++, i=k*dimension[0]+j) {
				for (int ii=0; ii<dest.dimension[0]; ii++, i+=frameSize) {
					dData[inc++] = sData[i];
				}
			}
			int pct = (k+1)*100/dest.dimension[2];
			if (listener != null && pct<100) 
				listener.dataUpdate(new DataFileEvent(dest,null,pct));
		}
		// end of new data copy
		if (listener!=null) 
			listener.dataUpdate(new DataFileEvent(dest,null,100));
		return dest;
	}

	public short[] createData(int width, int height, int frameCount)
	{
		// Replaces any existing data with a zeroed array and keeps the dimension array and
		// "dimension" keys in step; data is marked complete even though it is still empty.
		data = new short[width*height*frameCount];
		dimension[0] = width; dimension[1] = height; dimension[2] = frameCount;
		putInteger("dimension", width, 0); 
		putInteger("dimension", height, 1); 
		putInteger("dimension", frameCount, 2); 
		dataComplete=true;
		return (short[]) data;
	}

	/** reverse the bytes in this buffer
	  */
	public static void doReverseBytes(byte[] bytes)
	{
		// Swaps each adjacent pair in place; the loop ends when the index passes the array, so an
		// odd final byte is left as is.
		int index = 0;
		try {
			while (true) {
				byte tmp = bytes[index];
				bytes[index] = bytes[index+1];
				bytes[index+1] = tmp;
				index+=2;
			}
		} catch (Exception e) {}
	}

	/** reverse the bytes in this buffer
	  */
	public static void doReverseShortBytes(short[] shorts)
	{
		int index = 0;
		try {
			while (true) {
				int value = shorts[index];
				// Swaps the two bytes of each short, e.g. 0x1234 becomes 0x3412; the final mask
				// drops the sign bits shifted in from negative values.
				shorts[index++] = (short)((value<<8 | (value>>8 & 0xff)) & 0xffff);
			}
		} catch (Exception e) {}
	}

	/**
	 * Decodes len big-endian floats and maps min..max linearly onto 0..65535, returning gradient
	 * and intercept so value = intercept + gradient*stored. Example: min -1, max 1 maps 0 to
	 * 32767.
	 */
	protected StraightLine doFloatsToShorts(byte[] bytes, int index, int len, short[] result)
		throws ArrayIndexOutOfBoundsException
	{
		// get length of float buffer
		float[] fData = doBytesToFloats(bytes, index, len*4);

		if (fData.length > result.length) {
			throw new ArrayIndexOutOfBoundsException("ImageFile.doFloatsToShorts");
		}

		StraightLine line = new StraightLine();
		// No floats leaves result untouched and returns a default StraightLine.
		if (fData.length <1) return line;
		float max,min;
		max=min=fData[0];
		for (int k=1; k<fData.length; k++) {
			if (fData[k] > max) max = fData[k];
			else if (fData[k] < min) min = fData[k];
		}

		// If all values are equal the gradient is 0, each division gives NaN and every result
		// becomes 0.
		line.gradient = (max-min)/65535.0;
		line.intercept = min;

		for (int k=0; k<fData.length; k++) {
			// Values are stored as unsigned 16-bit, so the maximum 65535 appears in the short
			// array as -1.
			int ival = (int)((fData[k]-line.intercept)/line.gradient);
			result[k] = (short)(ival & 0xffff);
		}
		return line;
	}

	public static float[] doBytesToFloats(byte[] bytes, int index, int len)
	{
		return doBytesToFloats(bytes,index,len,true);
	}

	/**
	 * Produces len/4 floats; the first byte of each group is most significant when isBigEndian. A
	 * trailing partial group or a read past the array stops the loop, leaving the rest of the
	 * result 0.
	 */
	public static float[] doBytesToFloats(byte[] bytes, int index, int len, 
													boolean isBigEndian)
	{
		float[] result = new float[len/4];
		int rindex = 0;
		try {
			int end = index+len;
			while (index < end) {
				int ival;
				// Bytes are masked with 0xff so sign extension does not spill into the higher
				// bytes.
				if (isBigEndian) {
					ival = (((int)bytes[index] & 0xff)<<24) |
							(((int)bytes[index+1] & 0xff)<<16) |
							(((int)bytes[index+2] & 0xff)<<8) |
							((int)bytes[index+3] & 0xff);
				} else {
					ival = (((int)bytes[index+3] & 0xff)<<24) |
							(((int)bytes[index+2] & 0xff)<<16) |
							(((int)bytes[index+1] & 0xff)<<8) |
							((int)bytes[index] & 0xff);
				}
				index+=4;
				result[rindex++] = Float.intBitsToFloat(ival);
			}
		} catch (Exception e) {}
		return result;
	}

	public static double[] doBytesToDoubles(byte[] bytes, int index, int len)
	{
		return doBytesToDoubles(bytes,index,len,true);
	}

	/**
	 * Eight-byte version of doBytesToFloats with the same byte order choice and the same silent
	 * stop on short input.
	 */
	public static double[] doBytesToDoubles(byte[] bytes, int index, int len, 
													boolean isBigEndian)
	{
		double[] result = new double[len/8];
		int rindex = 0;
		try {
			int end = index+len;
			while (index < end) {
				long ival;
				if (isBigEndian) {
					ival = (
								((long)bytes[index] & 0xff)<<56) |
							(((long)bytes[index+1] & 0xff)<<48) |
							(((long)bytes[index+2] & 0xff)<<40) |
							(((long)bytes[index+3] & 0xff)<<32) |
							(((long)bytes[index+4] & 0xff)<<24) |
							(((long)bytes[index+5] & 0xff)<<16) |
							(((long)bytes[index+6] & 0xff)<<8) |
							((long)bytes[index+7] & 0xff);
				} else {
					ival = ((long)bytes[index+7] & 0xff)<<56 |
							(((long)bytes[index+6] & 0xff)<<48) |
							(((long)bytes[index+5] & 0xff)<<40) |
							(((long)bytes[index+4] & 0xff)<<32) |
							(((long)bytes[index+3] & 0xff)<<24) |
							(((long)bytes[index+2] & 0xff)<<16) |
							(((long)bytes[index+1] & 0xff)<<8) |
							((long)bytes[index] & 0xff);
				}
				index+=8;
				result[rindex++] = Double.longBitsToDouble(ival);
			}
		} catch (Exception e) {}
		return result;
	}

	/** return an array that is 8 times larger than bits with set bits replaced by value
	  */
	public static byte[] doBitsToBytes(byte[] bits, byte value)
	{
		return doBitsToBytes(bits,new byte[bits.length*8], value);
	}

	/**
	 * Bits are read least significant first, so bits[0]=0x05 marks bytes 0 and 2. bytes.length
	 * must be a multiple of 8 and at most 8*bits.length, otherwise ArrayIndexOutOfBoundsException
	 * is thrown; unset bits leave bytes unchanged.
	 */
	public static byte[] doBitsToBytes(byte[] bits, byte[] bytes, byte value)
	{
		int index = 0;
		for (int i=0; i<bytes.length; ) {
			int abyte = bits[index++];
			if ((abyte&1)!=0) bytes[i++]=value; else i++;
			if ((abyte&2)!=0) bytes[i++]=value; else i++;
			if ((abyte&4)!=0) bytes[i++]=value; else i++;
			if ((abyte&8)!=0) bytes[i++]=value; else i++;
			if ((abyte&0x10)!=0) bytes[i++]=value; else i++;
			if ((abyte&0x20)!=0) bytes[i++]=value; else i++;
			if ((abyte&0x40)!=0) bytes[i++]=value; else i++;
			if ((abyte&0x80)!=0) bytes[i++]=value; else i++;
		}
		return bytes;
	}

	/** set bytes to value where the w x h bit block placed at x1,y1 has bits set,
	  * clipped to cw x ch.
	  */
	public static byte[] doBitsToBytes(byte[] bits, int x1, int y1,int w, int h,
										byte[] bytes, int cw, int ch, byte value)
	{
		// Bits are packed row after row with no padding at row ends; for w=3 the second row starts
		// at bit 3 of the first byte.
		int ii=0, bitnum=8, start = y1*cw+x1;
		byte abyte=0;
		for (int j=0; j<h; j++) {
			int index = start+j*cw;
			for (int i=0; i<w; i++, index++) {
				if (bitnum==8) {
					abyte = bits[ii++];
					bitnum=0;
				}
				// Positions outside the cw by ch target are skipped but still consume a bit,
				// keeping later rows aligned.
				if ((i+x1)>=0 && (j+y1)>=0) {
					if ((i+x1) < cw && (j+y1)<ch) {
						if ((abyte&(1<<bitnum))!=0) bytes[index]=value; 
					}
				}
				bitnum++;
			}
		}
		return bytes;
	}

	public static short[] doBytesToShorts(byte[] bytes)
	{
		return doBytesToShorts(bytes,0,bytes.length);
	}

	public static short[] doBytesToShorts(byte[] bytes, int index, int len)
	{
		short[] result = new short[len];
		doBytesToShorts(result,0,bytes,index,len);
		return result;
	}

	/** convert len byte values from bytes beginning at index to
	  * len short values in result beginning at rindex.
	  */
	public static void doBytesToShorts(short[] result, int rindex,
													byte[] bytes, int index, int len)
	{
		try {
			for (int k=0; k<len; k++) {
				// Bytes are widened as unsigned, so 0xFF becomes 255; copying stops silently at
				// the end of either array.
				result[rindex+k] = (short)((int)bytes[index+k] & 0xff);
			}
		} catch (Exception e) {}
	}

	/**
	 * Two bytes per short, high byte first.
	 */
	public static byte[] doShortsToBytes(short[] stuff)
	{
		int byteIndex=0;
		int index = 0;
		byte[] bytes = new byte[stuff.length*2];
		try {
			while (true) {
				bytes[byteIndex++] = (byte)((stuff[index] & 0xff00)>>8);
				bytes[byteIndex++] = (byte)((int)(stuff[index++]) & 0xff);
			}
		} catch (Exception e) {}
		return bytes;
	}

	/**
	 * Two bytes per short, low byte first.
	 */
	public static byte[] doShortsToLittleEndianBytes(short[] stuff)
	{
		int byteIndex=0;
		int index = 0;
		byte[] bytes = new byte[stuff.length*2];
		try {
			while (true) {
				bytes[byteIndex++] = (byte)((int)stuff[index] & 0xff);
				bytes[byteIndex++] = (byte)((stuff[index++] & 0xff00)>>8);
			}
		} catch (Exception e) {}
		return bytes;
	}

	/**
	 * Every three bytes hold two 12-bit values: 0xAB 0xCD 0xEF gives 0xABC and 0xDEF. The result
	 * is sized from the whole array regardless of index, so slots not reached stay 0.
	 */
	public static short[] do12BitToShort(byte[] ushort, int index)
	{
		short[] result = new short[(ushort.length*8/12)];
		try {
			int i=0, j=index;
			while (true) {
				result[i++] = (short)(((int)ushort[j] & 0xff)<<4 | 
										(((int)ushort[j+1])&0xf0)>>4);
				result[i++] = (short)(((int)ushort[j+1] & 0xf)<<8 | 
										((int)ushort[j+2] & 0xff));
				j+=3;
			}
		} catch (Exception e) {
		}
		return result;
	}

	public static short[] doShortBytesToShort(byte[] ushort)
	{
		return doShortBytesToShort(ushort, 0);
	}

	public static short[] doShortBytesToShort(byte[] ushort, int index)
	{
		short[] result = new short[(ushort.length-index)/2];
		doShortBytesToShort(result,0,ushort,index, ushort.length-index);
		return result;
	}

	/**
	 * Pairs are little-endian: 0x34 then 0x12 gives 0x1234. An odd trailing byte or a full result
	 * ends the copy silently.
	 */
	public static void doShortBytesToShort(short[] result, int ind1, 
										byte[] ushort, int index, int len)
	{
		try {
			int i=0;
			for (int j=0; j<len; j+=2) {
				result[ind1+i++] = (short)(((int)ushort[index+j+1] & 0xff)<<8 |
										((int)ushort[index+j] & 0xff));
			}
		} catch (Exception e) {
		}
	}

	/** convert each int of the buffer to a short by scaling to 0..255
	  */
	public static short[] doIntBytesToShort(byte[] buff, boolean reverseBytes)
	{
		return doIntBytesToShort(buff, 0, reverseBytes);
	}

	/** convert each int of the buffer to a short by scaling to 0..255
	  */
	public static short[] doIntBytesToShort(byte[] buff, int index, boolean reversed)
	{
		short[] result = new short[(buff.length-index)/4];
		doIntBytesToShort(result,0,buff,index,buff.length-index, reversed);
		return result;
	}
	
	/**
	 * Reads 32-bit ints (reversed means least significant byte first) and scales them so the
	 * largest becomes 255; max 1000 turns 500 into 127. Negative ints never raise max and scale to
	 * negative shorts.
	 */
	public static void doIntBytesToShort(short[] result, int ind1,
										byte[] buff, int index, int len,
										boolean reversed)
	{
		int max = 0, inc=0;
		int[] rawData = new int[len/4];
		try {
			inc = 0;
			if (reversed) {
				for (int i=0; i<len; i+=4) {
					int ival = (((int)buff[index+i+3] & 0xff)<<24) | 
							(((int)buff[index+i+2] & 0xff)<<16) |
							(((int)buff[index+i+1] & 0xff)<<8) |
							((int)buff[index+i] & 0xff);
					if (ival>max) max = ival;
					rawData[inc++] = ival;
				}
			}
			else {
				for (int i=0; i<len; i+=4) {
					int ival = (((int)buff[index+i] & 0xff)<<24) | 
							(((int)buff[index+i+1] & 0xff)<<16) |
							(((int)buff[index+i+2] & 0xff)<<8) |
							((int)buff[index+i+3] & 0xff);
					if (ival>max) max = ival;
					rawData[inc++] = ival;
				}
			}	
		} catch (Exception e) {}

		// With no positive value result is left unchanged.
		if (max == 0) return;

		double scaleFactor = 255.0/(max);
		for (int i=0; i<rawData.length; i++) {
			result[ind1+i] = (short)(scaleFactor*rawData[i]);
		}
	}

	/**
	 * Grey level is sqrt(r*r+g*g+b*b)/1.732, so white (255,255,255) gives 255. sepPlanes means all
	 * red bytes, then all green, then all blue, each stuff.length/3 long; otherwise triples are
	 * interleaved.
	 */
	public static short[] doRGBToShorts(byte[] stuff, boolean sepPlanes)
	{
		short[] result = new short[stuff.length/3];
		try {
			int index=0, r,g,b, rpos=0, gpos=result.length, bpos=gpos*2;
			if (!sepPlanes) {
				while(true) {
					r = (int)stuff[rpos++]& 0xff; 
					g = (int)stuff[rpos++]& 0xff;
					b = (int)stuff[rpos++]& 0xff;
					result[index++] = (short)(Math.sqrt(r*r+g*g+b*b)/1.732);
				}
			}
			else {
				while(index<result.length) {
					r = (int)stuff[rpos++]& 0xff; 
					g = (int)stuff[gpos++]& 0xff;
					b = (int)stuff[bpos++]& 0xff;
					result[index++] = (short)(Math.sqrt(r*r+g*g+b*b)/1.732);
				}
			}
		} catch (Exception e) {}
		return result;
	}

	/**
	 * Packs each pixel as 0xRRGGBB, from interleaved triples or separate planes as in
	 * doRGBToShorts.
	 */
	public static int[] doRGBToInts(byte[] stuff, boolean sepPlanes)
	{
		int[] result = new int[stuff.length/3];
		try {
			int index=0, r,g,b, rpos=0, gpos=result.length, bpos=gpos*2;
			if (!sepPlanes) {
				while(true) {
					r = (int)stuff[rpos++]& 0xff; 
					g = (int)stuff[rpos++]& 0xff;
					b = (int)stuff[rpos++]& 0xff;
					result[index++] = (r<<16 | g<<8 | b);
				}
			}
			else {
				while(index<result.length) {
					r = (int)stuff[rpos++]& 0xff; 
					g = (int)stuff[gpos++]& 0xff;
					b = (int)stuff[bpos++]& 0xff;
					result[index++] = (r<<16 | g<<8 | b);
				}
			}
		} catch (Exception e) {}
		return result;
	}

	public static short[] doRGBAToShorts(byte[] stuff, boolean sepPlanes)
	{
		short[] result = new short[stuff.length/4];
		try {
			int indexr=0, r,g,b, index=0, len=result.length;
			if (!sepPlanes) {
				while(true) {
					// The first byte of each group of four is skipped; colour is taken from bytes
					// 2 to 4.
					indexr++;
					r = (int)stuff[indexr++]& 0xff; 
					g = (int)stuff[indexr++]& 0xff;
					b = (int)stuff[indexr++]& 0xff;
					result[index++] = (short)(Math.sqrt(r*r+g*g+b*b)/1.732);
				}
			}
			else {
				// The first plane is skipped: red starts at len, green at 2*len and blue at 3*len.
				int incg = len*2, incb = len*3;
				while(index<result.length) {
					r = (int)stuff[len++]& 0xff; 
					g = (int)stuff[incg++]& 0xff;
					b = (int)stuff[incb++]& 0xff;
					result[index++] = (short)(Math.sqrt(r*r+g*g+b*b)/1.732);
				}
			}
		} catch (Exception e) {}
		return result;
	}

	/**
	 * Packs 0xRRGGBB from four-byte groups, ignoring the first byte of each group or the first
	 * plane, as doRGBAToShorts does.
	 */
	public static int[] doRGBAToInts(byte[] stuff, boolean sepPlanes)
	{
		int[] result = new int[stuff.length/4];
		try {
			int indexr=0, r,g,b, index=0, len=result.length;
			if (!sepPlanes) {
				while(true) {
					indexr++;
					r = (int)stuff[indexr++]& 0xff; 
					g = (int)stuff[indexr++]& 0xff;
					b = (int)stuff[indexr++]& 0xff;
					result[index++] = (r<<16 | g<<8 | b);
				}
			}
			else {
				int incg = len*2, incb = len*3;
				while(index<result.length) {
					r = (int)stuff[len++]& 0xff; 
					g = (int)stuff[incg++]& 0xff;
					b = (int)stuff[incb++]& 0xff;
					result[index++] = (r<<16 | g<<8 | b);
				}
			}
		} catch (Exception e) {}
		return result;
	}

	/**
	 * Four bytes per int, most significant first.
	 */
	public static byte[] doIntToRGBA(int[] stuff)
	{
		int byteIndex=0;
		int index = 0;
		byte[] bytes = new byte[stuff.length*4];
		try {
			while (true) {
				bytes[byteIndex++] = (byte)((stuff[index] & 0xff000000)>>24);
				bytes[byteIndex++] = (byte)((stuff[index] & 0xff0000)>>16);
				bytes[byteIndex++] = (byte)((stuff[index] & 0xff00)>>8);
				bytes[byteIndex++] = (byte)((stuff[index++]) & 0xff);
			}
		} catch (Exception e) {}
		return bytes;
	}

	/**
	 * Three bytes per int, dropping the top byte.
	 */
	public static byte[] doIntToRGB(int[] stuff)
	{
		int byteIndex=0;
		int index = 0;
		byte[] bytes = new byte[stuff.length*3];
		try {
			while (true) {
				bytes[byteIndex++] = (byte)((stuff[index] & 0xff0000)>>16);
				bytes[byteIndex++] = (byte)((stuff[index] & 0xff00)>>8);
				bytes[byteIndex++] = (byte)((stuff[index++]) & 0xff);
			}
		} catch (Exception e) {}
		return bytes;
	}

	/**
	 * Keeps the cached subtype and the stored key the same.
	 */
	public void setImageType(int imageType)
	{
		subtype = imageType;
		putInteger("image type",imageType);
	}

	public String toString()
	{
		return new StringBuffer("ImageFile").append("=").append(super.toString()).toString();
	}

	public void dispose()
	{
		// Disposes derived coronal and sagittal images too; the catch absorbs the
		// NullPointerException when none was made.
		try {corIfl.dispose();} catch (Exception e){}
		corIfl = null;
		try {sagIfl.dispose();} catch (Exception e){}
		sagIfl = null;
		images = null;
		super.dispose();
	}

	/** return the maximum value of the array and set all negative values to 0	
	  */
	private long getMaxAndClearNegatives(long[] stuff)
	{
		// max starts at 0, so an empty or all-negative array returns 0 after clamping.
		long max=0;
		int k=0;
		try {
			while (true){
				if (stuff[k]<0) stuff[k] = 0; else if (stuff[k]>max) max = stuff[k];
				k++;
			}
		} catch (Exception e) {}
		return max;
	}

	/** scale the data
	  */
	protected double scaleData(long[] acc, short[] dst)
	{
		double scaleFactor = 1.0;
		double max = getMaxAndClearNegatives(acc);
		// Zero maximum leaves dst untouched and the slope unchanged.
		if (max==0) return scaleFactor;
		int k  = 0;
		// Example: max 100000 gives factor 0.32767, so 50000 is stored as 16383; otherwise values
		// are copied unchanged. Copying stops when either array ends.
		if (max > Short.MAX_VALUE) {
			scaleFactor = (Short.MAX_VALUE)/max;
			try {
				while(true) {
					dst[k] = (short)(scaleFactor*acc[k]);
					k++;
				}
			}catch (Exception e) {}
		}
		else {
			try {while(true) {dst[k] = (short)acc[k];k++;}}
			catch (Exception e) {}
		}
		return scaleFactor;
	}
	
	/**
	 * Gives a sagittal orientation only when the stored orientation is the standard axial one,
	 * otherwise null so callers leave the key unset.
	 */
	public String getSagittalOrientation()
	{
		String s = getString("[0x0020][0x0037]");
		if (s==null) return null;
		if (orientationEquals(s,1.0,0.0,0.0,0.0,1.0,0.0)) {
			return "0.0\\-1.0\\0.0\\0.0\\0.0\\1.0";
		}
		else return null;
	}

	/**
	 * Coronal counterpart of getSagittalOrientation, with the same null result for other
	 * orientations.
	 */
	public String getCoronalOrientation()
	{
		String s = getString("[0x0020][0x0037]");
		if (s==null) return null;
		if (orientationEquals(s,1.0,0.0,0.0,0.0,1.0,0.0)) {
			return "1.0\\0.0\\0.0\\0.0\\0.0\\-1.0";
		}
		else return null;
	}
	
	public boolean isStandardAxialView()
	{
		String s = getString("[0x0020][0x0037]");
		if (s==null) return false;
		if (orientationEquals(s,1.0,0.0,0.0,0.0,1.0,0.0)) {
			return true;
		}
		else return false;
	}

	public int getGatedSliceOrder()
	{
		try {
			int[] temp = getIntegerArray("[0x0054][0x0070]");
			// Fewer than two entries, a missing key or unequal first two entries all give
			// GATED_SLICE.
			if (temp.length<=1) return GATED_SLICE;
			if (temp[0]== temp[1]) return GATED_OBJECT;
			else return GATED_SLICE;
		} catch (Exception e) {return GATED_SLICE;}
	}

	public int getNumSlices()
	{
		// A positive stored count wins; otherwise gated axial stacks divide frames by phases.
		int result = getInteger("[0x0054][0x0081]");
		if (result > 0) return result;
		if (subtype == IT_GATED_AXIAL) {
			return (dimension[2]/getNumPhases());
		}
		else return dimension[2];
	}

	public int getNumPhases()
	{
		// Never returns less than 1: each stored count must be positive, the run count includes
		// the first element, and any failure returns 1.
		if (subtype != IT_GATED_AXIAL) return 1;
		int result = getInteger("gated frames per angle");
		if (result >0) 	return result;
		result = getInteger("[0x0054][0x0071]");
		if (result > 0) {
			return result;
		}
		try {
			// try and calculate from phases
			int[] rr = getIntegerArray("[0x0054][0x0070]");
			int last = rr[0];
			Vector tmp = new Vector();
			tmp.addElement(new Integer(rr[0]));
			for (int k=1; k<rr.length; k++) {
				if (rr[k] != last) {
					tmp.addElement(new Integer(rr[k]));
					last = rr[k];
				}
			}
			return tmp.size();
		} catch (Exception e) {return 1;}
	}

	public void rotateData(double angleDegrees)
	{
		if (!(data instanceof short[])) {
			System.out.println(new StringBuffer("ImageFile rotate unsupported for ").append(data).toString());
		}
		short[] ddata = (short[])data;
		short[] data2 = new short[ddata.length];
		data = data2;
		int width = dimension[0];
		int height = dimension[1];
		int index, inc;
		for (int count=0; count<dimension[2]; count++) {
			int pos = count*width*height;
			// 90 rotates clockwise: a 3x2 frame with rows "a b c" and "d e f" becomes 2x3 with
			// rows "d a", "e b", "f c". Width and height swap.
			if (angleDegrees == 90.0) {
				index = pos+(height-1);
				inc=0;
				try {
					while (inc++<height) {
						int ii=0;
						while (ii++<width) {
							data2[index] = ddata[pos++];
							index+=height;
						}
						index-=width*height+1;
					}
				} catch(Exception e){}
				dimension[0] = height;
				dimension[1] = width;
			}
			else if (angleDegrees == 180.0) {
				// Writes the frame back to front.
				index = pos+(width*height-1);
				try {
					for (int i=0; i++<width*height;) {
						data2[index--] = ddata[pos++];
					}
				} catch(Exception e){}
			}
			else if (angleDegrees == 270.0) {
				// 270 rotates the other way: the same 3x2 frame becomes rows "c f", "b e", "a d".
				index = pos+(width-1)*height;
				inc=0;
				try {
					while (inc++<height) {
						int ii=0;
						while (ii++<width) {
							data2[index] = ddata[pos++];
							index-=height;
						}
						index += height*width+1;
					}
				} catch(Exception e){}
				dimension[0] = height;
				dimension[1] = width;
			}
		}
	}

	/** convert RGB image to index color, placing each color in the
	 * color table near its grey level.
	 * index[] buffer must be pre-allocated.
	 */
	public static IndexColorModel convertRGBToIndex(Image im, byte[] index)
	{
		return convertRGBToIndex(im,index,0);
	}

	/** convert RGB image to index color, placing each color in the
	 * color table near its grey level.
	 * index[] buffer must be pre-allocated.
	 */
	public static IndexColorModel convertRGBToIndex(Image im, byte[] index, int minGrade)
	{
		// Returns null if the pixels cannot be grabbed. Pure black pixels are skipped and keep
		// whatever index holds.
		int w = im.getWidth(null), h = im.getHeight(null);
		int[] buff = new int[w*h];
		PixelGrabber grab = new PixelGrabber(im, 0, 0, w, h, buff, 0, w);
		try{grab.grabPixels();}catch(Exception e){
			 return null;}
		byte[] r = new byte[256];
		byte[] g = new byte[256];
		byte[] b = new byte[256];

		int[] colors = new int[256];
		boolean skip;
		
		int next=1;
		for (int k=0; k<buff.length; k++) {
			int grade;
			if ((buff[k]&0xffffff) == 0) {
				continue; 
			}
			skip=false;
			// Reuses the entry of an identical colour; empty entries hold 0 and never match, since
			// black was skipped above.
			for (int i=1; i<colors.length; i++) {
				if ((buff[k]&0xffffff)==colors[i]) {
					index[k] = (byte)i;
					skip = true;
					break;
				}
			}
			if (skip) continue;
			else {
				double db = (buff[k]&0xff)/255.0;
				double dg = ((buff[k]>>8)&0xff)/255.0;
				double dr = ((buff[k]>>16)&0xff)/255.0;
				// Grey level of the colour on 0..255; white gives 255.
				grade = (int)(255*Math.sqrt((dr*dr+dg*dg+db*db))/Math.sqrt(3.0));
			}
			// Pixels at or below minGrade are skipped; with the default 0 this keeps entry 0 free.
			if (grade <= minGrade) continue;
			// All 255 entries are used, so the colour is averaged into the entry at its grey
			// level.
			if (next > 255) {
				// table full: blend into the entry at this grey level
				int h1 = grade;
				b[h1] = (byte)(((buff[k]&0xff)+(b[h1]&0xff))/2);
				g[h1] = (byte)(((((buff[k]>>8)&0xff)+(g[h1]&0xff)))/2);
				r[h1] = (byte)((((buff[k]>>16)&0xff)+(r[h1]&0xff))/2);
				colors[h1] = ((b[h1]&0xff) | ((g[h1]&0xff)<<8) | ((r[h1]&0xff)<<16));
				index[k] = (byte)h1;
			}
			else {
				// find the nearest free entry, searching down and up from the grey level
				int hlower=grade, hupper=grade+1, fill=grade;
				// Searches down from the grey level and up from one above it, one step each way
				// per pass; entry 0 is never chosen.
				while (hlower>0 || hupper<256) {
					if (hlower>0) {
						if (colors[hlower]==0) {
							fill = hlower; 
							break;
						}
						hlower--;
					}
					if (hupper>=256) continue;
					if (colors[hupper]==0){
						fill = hupper; 
						break;
					}
					hupper++;
				}
				colors[fill] = buff[k]&0xffffff;
				b[fill] = (byte)(colors[fill]&0xff);
				g[fill] = (byte)((colors[fill]>>8)&0xff);
				r[fill] = (byte)((colors[fill]>>16)&0xff);
				index[k] = (byte)fill; 
				next++;
			}
		}
		// Fills each empty entry with the nearest used entry above it; entries above the highest
		// used one stay 0xff.
		byte lr=-1,lg=-1,lb=-1;
		// fill in all empty spaces
		for (int i=255; i>0; i--) {
			if (colors[i]==0) {
				r[i] = lr; g[i]=lg; b[i] = lb;
			}
			else {lr=r[i]; lg=g[i]; lb=b[i];}
		}
		// 8-bit, 256-entry model with entry 0 as the transparent pixel.
		return new IndexColorModel(8, 256, r, g, b, 0);
	}

	public void addSeriesImages(Vector ims, int startIndex, int count,
		double intercept, double slope, boolean autoDispose)
		throws DataFileException
	{

		// Appends count single-frame images from ims, starting at startIndex, after this image's
		// only frame.
		if (dimension[2] != 1) throw new DataFileException("Adding images to images is unsupported");
		// A non-zero slope first rescales this frame if its slope or intercept differs.
		if (slope!=0.0) {
			if ((slope != getSlope() || intercept!=getIntercept()) && (data instanceof short[])) {
				rescale(intercept, slope);
			}
		}
		indexKeys(); 
		if (data instanceof short[]) {
			// Frame 0 is kept and room for count more frames is added.
			short[] temp = new short[(count+1)*dimension[0]*dimension[1]];
			try {System.arraycopy(((short[])data),0,temp,0,((short[])data).length);}
			catch (Exception e) {
				throw new DataFileException(new StringBuffer("addSeriesImages:").append(e).toString());
			}
			data = temp;
		} 
		else if (data instanceof byte[]) {
			byte[] temp = new byte[(count+1)*((byte[])data).length];
			try {System.arraycopy(((byte[])data),0,temp,0,((byte[])data).length);}
			catch (Exception e) {
				throw new DataFileException(new StringBuffer("addSeriesImages:").append(e).toString());
			}
			data = temp;
		}
		else if (data instanceof int[]) {
			int[] temp = new int[(count+1)*((int[])data).length];
			try {System.arraycopy(((int[])data),0,temp,0,((int[])data).length);}
			catch (Exception e) {
				throw new DataFileException(new StringBuffer("addSeriesImages:").append(e).toString());
			}
			data = temp;
		}
		else if (data != null) {
			throw new DataFileException(new StringBuffer("addSeriesImage:Bad type:").append(data).toString());
		}

		maximumIsValid = false;
		minimumIsValid = false;
		// Only frame 0's Image is kept; later slots are filled from each added file.
		if (images!=null && images.length>0) {
			Image[] ttt = new Image[count+1];
			ttt[0] = images[0];
			images = ttt;
		}
		if (overlayData!=null && (overlayData instanceof byte[])) {
			byte[] tmp = new byte[(count+1)*dimension[0]*dimension[1]];
			System.arraycopy((byte[])overlayData, 0, tmp, 0, ((byte[])overlayData).length);
			overlayData = tmp;
		}
			

		dimension[2] = count+1;
		putInteger("dimension[2]",dimension[2]);
		putInteger("[0x0028][0x0008]",dimension[2]);
		// Frame k receives the per-frame keys, Image, overlay and pixels of the k-th added file.
		int k=1; // skip frame 0
		for (int i=startIndex; i<startIndex+count; i++) {
			Object o = ims.elementAt(i);
			if (!(o instanceof ImageFile)) {
				throw new DataFileException("addSeriesImages:not an image");
			}
			ImageFile ifl = (ImageFile)o;
			if (ifl.numberOfFrames() != 1) {
				throw new DataFileException("addSeriesImages:More than 1 image");
			}
			insertIndexableKeys(ifl,k);
			if (images!=null && images.length>0) {
				images[k] = ifl.getImage(0);
			}
			Object tmpO = ifl.getOverlayData();
			if (tmpO instanceof byte[]) {
				if (overlayData==null) {
					overlayData = new byte[(count+1)*dimension[0]*dimension[1]];
				}
				System.arraycopy((byte[])tmpO,0,(byte[])overlayData,
					 k*dimension[0]*dimension[1],dimension[0]*dimension[1]);
			}
			if (data instanceof short[]) {
				// When slope is 0 but the intercept differs, slope becomes 1.0 here, and from then
				// on every later image is rescaled too.
				if ((int)ifl.getIntercept() != intercept || slope!=0.0) {
					if (slope==0.0) slope=1.0;
					ifl.rescale(intercept, slope);
				}
				System.arraycopy((short[])ifl.getData(), 0, (short[])data,
					 k*dimension[0]*dimension[1],dimension[0]*dimension[1]);
			}
			else if (data instanceof byte[]) {
				System.arraycopy((byte[])ifl.getData(), 0, (byte[])data,
					 k*dimension[0]*dimension[1],dimension[0]*dimension[1]);
			}
			else if (data instanceof int[]) {
				System.arraycopy((int[])ifl.getData(), 0, (int[])data,
					 k*dimension[0]*dimension[1],dimension[0]*dimension[1]);
			}
			// Disposal happens only after the pixels and overlay have been copied out.
			if (autoDispose) ifl.dispose();
			k++;
		}
	}

	public void setImages(Image[] im) 
	{
		images = im;
	}

	public void setPreferredWidth(int pct, boolean isGrayScale)
		throws DataFileException
	{
		super.setPreferredWidth(pct, isGrayScale);
		// Clears the Image frames, so getAllImages returns null afterwards and the frame-copy
		// constructor takes the pixel path.
		images = null;
	}
}
