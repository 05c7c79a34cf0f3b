/*
 * A DataFile built with type code 3 that holds text.
 */
package ncase.util;

public class TextFile extends DataFile {

    public TextFile(String path) throws Exception {
		super(3,path);
		}

	public TextFile(String path,String hdrPath,String dataPath) throws Exception {
		super(3,path,hdrPath,dataPath);
		}

	// creates an empty TextFile
	public TextFile() {
		super(3);
		}

	/**
	Sets the text
	*/
	public void setText(String s) {
		// The string replaces the data directly.
		data=s;
		}
	}
