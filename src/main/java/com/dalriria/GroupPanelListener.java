/*
 * Callbacks through which the group editor asks to save or cancel a group.
 */
package com.dalriria;

public interface GroupPanelListener{
	public void saveGroup(String groupCode, GroupBlock gb, boolean isEdit);
	public boolean cancelGroup();
}
