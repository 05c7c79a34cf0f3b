/*
 * Holds one shared maps server and one shared DICOM server, both created at class load, with the
 * maps server pointed at the configured server's "/study" path. The thumbnail server is created on
 * its first request and initialized from the icon directory.
 */
package ncase.query;

import ncase.tree.DefaultThumbnailServer;
import ncase.util.NCaseUI;

public class ImageServerFactory
{
	private static final MapsImageServer maps = new MapsImageServer();
	private static final DicomImageServer dicom = new DicomImageServer();
	static
	{
		maps.initImageServer (NCaseUI.getServer() + "/study");
	}

	public static MapsImageServer getMapsServer()
	{
		return maps;
	}
	public static DicomImageServer getDicomServer()
	{
		return dicom;
	}

	private static DefaultThumbnailServer dts;
	private static String getIconDirectory()
	{
		String dir = NCaseUI.getString("ThumbnailServer.iconDirectory", "jar:$SERVER/icons.jar!/icons");
		// If resolving the configured value fails, the unresolved string is used as it stands.
		try { dir = NCaseUI.getURL(dir).toString(); } catch (Exception ex) {}
		return dir;
	}
	public static synchronized DefaultThumbnailServer getDefaultThumbnailServer()
	{
		if (dts == null)
		{
			dts = new DefaultThumbnailServer();
			dts.init(getIconDirectory());
		}
		return dts;
	}

}
