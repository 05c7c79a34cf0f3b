/*
 * Callbacks reporting added, updated and deleted groups and the end of grouping.
 */
package com.dalriria;

public interface GroupListener{
	public void newGroup( GroupBlock gb);
	public void updateGroup( String oldCode, GroupBlock gb);
	public void deleteGroup( GroupBlock gb);
	public void doneGrouping();
}
