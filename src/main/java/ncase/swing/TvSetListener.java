package ncase.swing;

import javax.swing.JComponent;

/**
* Interface that listens to events when images are selected and changed.
*/
public interface TvSetListener {

	/**
	* Set the number of images Visible. Call after all images set.
	* @param i The number of visible images
	*/
	public void setVisibleCellCount (int i);
	
	
	/**
	* Tells which image the user is currently focused on.
	* @param i Index of image
	*/
	public void setVisibleImageCount (int i);
	
	/**
	* Allows others to change the drag action.
	* @param i The drag action
	*/
	public void setDragAction (int i);
	
	
	/**
	* When one or more images selections changes. Each image tells who is selected.
	*/
	public void selectionChanged ();
	
	
	/**
	* Called when cine changed. Allows for normal cine : x-dim. Standard cine : All in focus dim. Fused cine : fusion. Stripped.
	*/
	public void cineChanged ();



	/**
	* Maximise a component that is a child of a set.
	*/
	public void goFullScreen(JComponent focus);
}
