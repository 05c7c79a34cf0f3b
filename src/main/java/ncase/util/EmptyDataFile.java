package ncase.util;

/**
 * A placeholder for an image that is not loaded: its header keys and dimensions only, no data.
 */
public class EmptyDataFile extends DataFile {

	public EmptyDataFile() {
		super();
	}

	/**
	 * Only the dimensions are set; the file still holds no pixel data.
	 */
	public EmptyDataFile(int width, int height, int frames) {
		super();
		dimension[0] = width;
		dimension[1] = height;
		dimension[2] = frames;
	}
}
