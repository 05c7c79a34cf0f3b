package ncase.dicom;

import ncase.util.DataSource;

// title:        DicomInBox
// description:
//
// A DicomBox is a Dicom server where one can send data to (to be stored)
// and it may also recall the data.  This is a generalization of the
// DicomCache.
//

public class DicomInBox extends DicomBox
	{
	/**
	 * Defaults to port 4104; storage goes under the user root in dcminbox.
	 */
	public DicomInBox()
		{
		super("dcminbox", 4104, "INBOXSCP", "INBOXSCU");
		}

	public DicomInBox(int port)
		{
		super("dcminbox", port, "INBOXSCP", "INBOXSCU");
		}

	public DicomInBox(int port, String boxAE, String boxClientAE)
		{
		super("dcminbox", port, boxAE, boxClientAE);
		}

	public DicomInBox(int port, String dicomRoot)
		{
		super("dcminbox", port, "INBOXSCP", "INBOXSCU", dicomRoot);
		}

	public DicomInBox(String dicomRoot)
		{
		super("dcminbox", 4104, "INBOXSCP", "INBOXSCU", dicomRoot);
		}

	/**
	 * Renames the shared data source object itself, so the base-class field also shows the new
	 * name.
	 */
	public DataSource getBoxDataSource()
		{
		DataSource ds = super.getBoxDataSource();
		ds.name = "DICOM InBox";
		return ds;
		}
	}
