/*
 * Tree list that can also hand out data files picked by an integer.
 */
package ncase.tree;

import ncase.util.DataFile;

public interface ProtocolList extends TreeList {

	abstract public DataFile [] getDataFiles(int which);

}
