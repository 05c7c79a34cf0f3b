package ncase.util;

import java.awt.Image;

/**
Listen for thumbnail availability
*/
public interface ThumbnailListener {

	/** @param key the key of the associated DataFile,ThumbImage
	@param image the thumbnail
	*/
	 public void thumbReady(String key,Image image);
	}
