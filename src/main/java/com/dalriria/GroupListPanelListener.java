/*
 * Receives the group list panel's button and double-click actions.
 */
package com.dalriria;

public interface GroupListPanelListener{

	public void newGroup();
	public void editGroup( String groupCode);
	public void deleteGroup( String groupCode);
	public void publish();
	public void cancel();
}
