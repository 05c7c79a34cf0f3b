/*
 * Contract for objects that are given a parent Frame and an authorisation key object.
 */
package ncase.util;

import java.awt.Frame;

public interface Authoriser
{
	public void setFrame(Frame frame);
	
	public void setAuthoriser(Object key);
}
