package ncase.util;

import java.io.IOException;

/**
*	Data file from the MICAS device.
*/
public class MicasCurveFile extends CurveFile
{
	/**
	*	Constructor
	*	Empty file object
	*/
	public MicasCurveFile()
	{
		super();
	}

	/**
	*	Constructor with file name
	*	@param filename	path, abs or file: schema
	*/
	public MicasCurveFile(String filename) throws Exception
	{
		super(filename);

		decodeMicasCurveFile();
	}

	/**
	*	Constructor with file name
	*	@param filename path, file: schema
	*	@param username
	*	@param password
	*/
	public MicasCurveFile(String filename, String username, String password) throws Exception
	{
		super(filename,username,password);

		decodeMicasCurveFile();
	}

	/**
	*	Constructor with file name
	*	@param filename path, file: schema
	*	@param username
	*	@param password
	*	@param baby preset attributes
	*/
	public MicasCurveFile(String filename, String username, String password, Hdr baby) throws Exception
	{
		super(filename,username,password);

		if(baby != null)
		{
			copy(baby);
		}

		decodeMicasCurveFile();
	}

	private void decodeMicasCurveFile() throws IOException
	{
		String metaPath = this.path;
		if(this.path.startsWith("file:/"))
		{ //strip the file: prefix
			// Drops the five characters of "file:", so "file:/data/a.hd" becomes "/data/a.hd".
			metaPath = this.path.substring(5);
		}
		MicasHdr hila = new MicasHdr(metaPath,user,pw);

		copy(hila);
		subtype = getInteger("type");

		// The curve size is taken from the rows tag and the frame count tag. Both tags, and the
		// columns tag, are then blanked so that image code does not read them as image geometry.
		dimension[0] = getInteger("[0x0028][0x0010]");
		put("dimension[0]",dimension[0]+"");
		put("[0x0028][0x0011]","");
		dimension[1] = getInteger("[0x0028][0x0008]");
		put("dimension[1]",dimension[1]+"");
		put("[0x0028][0x0010]","");

		// A curve has no slices.
		dimension[2] = 0;
		put("dimension[2]",dimension[2]+"");
		put("[0x0028][0x0008]","");
	} //decodeMicasCurveFile

	/**
	*	To obtain real (vendor defined) name of input
	*	@return null if none
	*/
	public String getDataName()
	{
		if(path == null)
		{
			return null;
		}

		int v = path.indexOf(".hd");
		if(v >= 0)
		{
			// Everything from the first ".hd" onward is replaced, so "scan.hdr" becomes "scan.im".
			return path.substring(0,v) + ".im";
		}
		else
		{
			return path + ".im";
		}
	} //getDataName

	/**
	*	To obtain real (vendor defined) name of input; default other.
	*	@return null if none
	*/
	public String getZipName()
	{
		return getZipName("im.Z");
	} //getZipName

	/**
	*	To obtain real (vendor defined) name of input
	*	@return null if none
	*/
	public String getZipName(String defaultOther)
	{
		// The argument is ignored; the name is always the data name plus ".Z".
		return getDataName() + ".Z";
	} //getZipName

	public String toString()
	{
		return "MicasCurveFile=" + super.toString();
	}
}
