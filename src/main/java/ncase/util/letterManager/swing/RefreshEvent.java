/*
 * Carries the page images, the page to show and two maps of text fields and images to replace, for
 * RefreshListener.refreshImage. It keeps the references it is given and the getters return those
 * same objects.
 */
package ncase.util.letterManager.swing;

import java.awt.image.BufferedImage;
import java.util.HashMap;

public class RefreshEvent
{
	private BufferedImage[] imageArray;
	private int displayPage;
	private HashMap replaceTextFields, replaceImages;

	public RefreshEvent(BufferedImage[] images, int page, HashMap replaceTextFields, HashMap replaceImages)
	{
		this.imageArray=images;
		this.displayPage=page;
		this.replaceTextFields = replaceTextFields;
		this.replaceImages = replaceImages;
	}

	public BufferedImage[] getImages()
	{
		return imageArray;
	}

	public int getDisplayPage()
	{
		return displayPage;
	}

	public HashMap getTextToReplace()
	{
		return replaceTextFields;
	}
	public HashMap getImagesToreplace()
	{
		return replaceImages;
	}



}
