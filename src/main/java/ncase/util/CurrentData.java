package ncase.util;

import java.util.Hashtable;
import java.util.Vector;

/** <code>CurrentData</code> maintains real-time data per concept
 *  and pushes it directly to registered listeners. It must be
 *  accessed using <code>static</code> methods since there is
 *  only ever one possible instance.
 *
*/

public class CurrentData {

	/**
	 * Maps each concept name to its three element String array, reused and overwritten in place on
	 * each set.
	 */
	private static final Hashtable concepts	= new Hashtable();
	private static final Hashtable listeners	= new Hashtable();

		// don't instantiate
	private CurrentData() {}

	/* ******************************************************************* *
	 *	Concepts
	 * ******************************************************************* */

		/** set current matrix values expressed as three strings
		 *
		 * @param concept
		 * @param length sample size expressed as a string
		 * @param curve
		 * @param slice
		 */
	public static void set(String concept, String length, String curve, String slice) {
		// Listeners receive the same array object each time, so a listener that keeps it sees
		// later updates.
		String[] matrix	= (String[])concepts.get(concept);
		if( matrix == null ) {
			matrix = new String[3];
			concepts.put( concept, matrix );
		}
		matrix[0] = length;
		matrix[1] = curve;
		matrix[2] = slice;

		// Listeners are called on the caller's thread while the stored values are already updated.
		informListeners( concept, matrix );
	}

		/** set current TV values expressed as three strings
		 *
		 * @param length sample size expressed as a string
		 * @param curve
		 * @param slice
		 */
	public static void set(String length, String curve, String slice) {
		set("TV", length, curve, slice);
	}

		/** clear a concept.
		 *
		 * @param concept
		 */
	public static void clear(String concept) {
		set( concept, "", "", "" );
	}

		/** clear TV concept.
		 *
		 */
	public static void clear() {
		clear("TV");
	}

		/** add a listener.
		 *
		 * @param concept
		 * @param cdl
		 */
	public static void addListener(String concept, CurrentDataListener cdl) {
		Vector v = (Vector)listeners.get(concept);
		if( v == null ) {
			v = new Vector();
			listeners.put( concept, v );
		}
		// Adding the same listener twice for one concept has no effect.
		if( !v.contains(cdl) ) {
			v.addElement(cdl);
		}
	}

		/** add a TV listener.
		 *
		 * @param cdl
		 */
	public static void addListener(CurrentDataListener cdl) {
		addListener( "TV", cdl );
	}

		/** remove a listener.
		 *
		 * @param concept
		 * @param cdl
		 */
	public static void removeListener(String concept, CurrentDataListener cdl) {
		Vector v = (Vector)listeners.get(concept);
		if( v == null ) return;
		v.removeElement(cdl);
	}

		/** remove a TV listener.
		 *
		 * @param cdl
		 */
	public static void removeListener(CurrentDataListener cdl) {
		removeListener( "TV", cdl );
	}

		/** does it have listeners? 
		 */
	public static boolean hasListeners() {
		// True once any concept has had a listener vector, even if that vector has since been
		// emptied.
		return( listeners.size() > 0 );
	}

		/** inform listeners, dropping any that fail
		 *
		 * @param concept
		 * @param matrix
		 */
	private static void informListeners(String concept, String[] matrix) {
		Vector v = (Vector)listeners.get(concept);
		if( v == null ) return;
		// Walks backwards so removeElementAt on failure does not skip the next listener.
		for( int i=v.size()-1;i>=0;i-- ) {
			try {
				((CurrentDataListener)v.elementAt(i)).setCurrentData(matrix);
			} catch(Exception e) {
				// Any exception from a listener drops it permanently for this concept.
				v.removeElementAt(i);
				NCaseUI.trace("CurrentData","informListeners listener removed", 3);
			}
		}
	}


}
