/*
 * Callback reporting a finished transfer of an object with its QueryListModel.
 */
package ncase.query;

import ncase.tree.QueryListModel;

public interface TransferListener
{
	public void transferDone(Object _object, QueryListModel _listModel);
}
