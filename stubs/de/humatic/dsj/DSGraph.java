// Stand-in for dsj (de.humatic.dsj), the Java bridge to Windows DirectShow, which can't be had
// here: see DSFiltergraph.
package de.humatic.dsj;

import java.beans.PropertyChangeListener;

public class DSGraph extends DSFiltergraph {

	public static DSFiltergraph createFilterGraph(int flags, PropertyChangeListener listener) {
		return new DSGraph();
	}
}
