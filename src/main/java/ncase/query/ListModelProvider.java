/*
 * Factory that returns a QueryListModel for a query string.
 */
package ncase.query;

import ncase.tree.QueryListModel;

public interface ListModelProvider {
	QueryListModel provideModel(String query, boolean force);
}
