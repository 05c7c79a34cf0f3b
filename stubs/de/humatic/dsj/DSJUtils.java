// Stand-in for dsj (de.humatic.dsj), the Java bridge to Windows DirectShow, which can't be had
// here: see DSFiltergraph.
package de.humatic.dsj;

import java.beans.PropertyChangeEvent;

public class DSJUtils {

	/** The graph event an event carries: the stand-in's graphs send none. */
	public static int getEventType(PropertyChangeEvent evt) {
		return -1;
	}
}
