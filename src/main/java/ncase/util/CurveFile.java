package ncase.util;

/** <code>CurveFile</code> is a <code>DataFile</code> holding a
 *  single group of float curves. The first dimension is the
 *  number of samples per curve and the second is the number
 *  of curves.
 *
*/
public class CurveFile extends DataFile {

		// curve type
	/** curve Type TAC */	public static final int CT_TAC						= 0;
	/** curve Type profile */ public static final int CT_PROFILE					= 1;
	/** curve Type histogram */ public static final int CT_HISTOGRAM				= 2;
	/** curve Type kernel */ public static final int CT_KERNEL						= 3;
	/** curve Type polar */ public static final int CT_POLAR						= 4;
	/** curve Type data */ public static final int CT_DATA							= 5;
	/** curve Type scattergram */ public static final int CT_SCATTER				= 6;
	/** curve Type waveform */ public static final int CT_WAVEFORM				= 7;
	/** curve Type XA electrocardiogram */ public static final int CT_XA_ECG				= 8;
	/** Human readable descriptors. */  
	public static final String[] curveTypes		= {
		"Time-Activity",
		"Profile",
		"Histogram",
		"Kernel",
		"Polar",
		"Data",
		"Scattergram",
		"Waveform",
		"ECG"
	};

	/* ******************************************************************* *
	 *	Constructors.
	 * ******************************************************************* */

	public CurveFile() {
		// The argument 1 is passed to DataFile as its identifier for this kind of file.
		super( 1 );
	}

		/** Construct a <code>CurveFile</code> from a file.
		 * @param filename
		 */
	public CurveFile(String filename) throws Exception {
		super(1, filename);
		// The stored "curve type" value is expected to be one of the CT_ constants, which also
		// index curveTypes.
		subtype	= getInteger("curve type");
	}

		/** Construct a <code>CurveFile</code> from a buffer.
		 * @param buffer name
		 * @param type
		 * @param binary
		 */
	public CurveFile(String buffer, String type, String binary) throws Exception {
		super(1, buffer, type, binary);
		subtype	= getInteger("curve type");
	}

	/* ************************************************ *
	 *		Implementation of abstracts
	 * ************************************************ */

		/** Implements <code>getNumCurveGroups</code>. */
	public int getNumCurveGroups() {
		return 1;
	}

		/** Implements <code>getNumCurves</code>.
		 * @param group
		 */
	public int getNumCurves(int group) {
		// Only group 0 exists; its curve count is dimension[1].
		if( group == 0 )
			return dimension[1];
		return 0;
	}

		/** Implements <code>getCurveGroup</code>.
		 * @param group
		 */
	public DataFile getCurveGroup(int group) {
		// Every group number returns this file itself, since there is only one group.
		return this;
	}

		/** Implements <code>getCurve</code>.
		 * @param group		must be 0
		 * @param curve		first curve to copy
		 * @param slice		number of curves to copy
		 */
	public float[] getCurve(int group, int curve, int slice) {
		if( group != 0 ) {
			NCaseUI.trace("CurveFile",
						"getCurve, no such group="+group, 2);
			return null;
		}
		// Float data is loaded lazily on first access.
		if( data == null ) readFloatData();
		int sz		= dimension[0];
		int cnt	= sz*slice;
		// Returns null when slice or the sample count is zero or negative.
		if( cnt <= 0 ) return null;

		float[] ret	= new float[cnt];
		try {
			// On an out of range request the copy fails silently and a zero filled array is
			// returned; for example 100 samples with curve 2, slice 3 copies floats 200 to 499.
			System.arraycopy( (float[])data, curve*sz, ret, 0, cnt );
		} catch(Exception e) {
		}
		return ret;
	}

	/* ************************************************ *
	 *		Others.
	 * ************************************************ */

		/** Create a number of new curves.
		 * @param len
		 * @param num
		 */
	public void createCurves( int len, int num ) {
		// Any existing curve data is replaced by zeroed floats of len*num.
		dimension[0] = len;
		dimension[1] = num;
		data = new float[len*num];
	}

		/** Append Curves.
		 * @param cf
		 */
	public void appendCurves(CurveFile cf) {
		// Curves of a different sample length are ignored rather than appended.
		if( cf.dimension[0] != dimension[0] ) return;
		float[] f1 = (float[])getData();
		float[] f2 = (float[])cf.getData();
		float[] nf = new float[f1.length + f2.length];
		System.arraycopy( f1, 0, nf, 0, f1.length );
		System.arraycopy( f2, 0, nf, f1.length, f2.length );
		dimension[1] += cf.dimension[1];
		data = nf;
	}

		/** Get maximum data location for a given curve
		 * @param ix	curve index
		 */
	public int getMaxLocation( int ix ) {
		float[] f = (float[])getData();
		// Curve ix starts at ix*dimension[0]; for example curve 3 of 64 samples starts at 192.
		int ptr = ix*dimension[0];
		int mx = 0;
		float maxVal = f[ptr];
		// The first maximum wins on ties, and the result is relative to the curve's start.
		for( int i=1;i<dimension[0];i++ ) {
			if( f[ptr+i] > maxVal ) {
				maxVal = f[ptr+i];
				mx = i;
			}
		}
		return mx;
	}

}
