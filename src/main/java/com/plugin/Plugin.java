/*
 * Fetches a plug-in list from the host's /plugin/plugin.list, parses it into PluginElement
 * records, and checks them against the local plugin.lst record before handing them to the manager
 * dialog. When the user picks a plug-in, it downloads the package, shows its licence first if it
 * has one, unpacks the jar and rewrites plugin.lst. Every download reports back through the
 * downloader callbacks, which compare the download name with th01 to tell the list apart from a
 * plug-in. plugList is shared by all the steps, and plv holds the licence viewer from
 * downloadCompleted until licenceAccepted or licenceDenailed ends it.
 */
package com.plugin;

import com.plugin.ui.PluginLicenceViewer;
import com.plugin.ui.PluginLicenceViewerIntf;
import com.plugin.ui.PluginManager;
import com.plugin.ui.PluginManagerIntf;
import com.plugin.util.PluginDownloader;
import com.plugin.util.PluginDownloaderIntf;
import com.plugin.util.PluginTools;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URL;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import ncase.util.NCaseUI;

/**Plug-in installer and management
 *
 */
public class Plugin implements PluginDownloaderIntf, PluginLicenceViewerIntf, PluginManagerIntf	{

	/**
	 * Set in downloadCompleted and cleared by the two licence callbacks, which both read it and so
	 * rely on it having been created first.
	 */
	private PluginLicenceViewer	plv				=	null;
	private PluginManager	pm				=	null;
	private String			host			=	null;
	/**
	 * Name given to the list download; a plug-in whose name equals "PLUGLIST" would be handled as
	 * the list in every callback.
	 */
	private String			th01			=	"PLUGLIST";
	/**
	 * Built by loadPluginList, which appends, so refreshPlugin nulls it first to get a fresh list.
	 */
	private Vector 			plugList 		= 	null;
	private Frame			parent			=	null;
	
	
	/**Constructor, initializer
	 * 
	 * @param parent
	 */
	public Plugin(Frame parent)	{
		this.parent = parent;
		// Only this constructor creates pm; with the other two constructors the pm != null guards
		// skip all dialog updates.
		pm = new PluginManager(parent);
		pm.addListener(this);
		host = NCaseUI.getServer();
		if(host != null && PluginTools.checkSystem())	{
			if(!host.toLowerCase().startsWith("http://"))
				host = "http://" + host;
			startProgress();
		}
		// The dialog opens even when there is no server or checkSystem fails; in that case no list
		// is fetched.
		pm.showDialog(true);
	}

	/**Constructor, initializer
	 * 
	 * @param applet
	 */
	public Plugin(JApplet applet)	{
		// getHostName runs first and sets host as a side effect; checkSystem is only called when
		// it succeeds.
		if(getHostName(applet) && PluginTools.checkSystem())	{
			startProgress();
		}
	}

	/**Constructor, initializer
	 * 
	 * @param hostName
	 */
	public Plugin(String hostName)	{
		host = hostName;
		if(host != null && PluginTools.checkSystem())	{
			startProgress();
		}
	}
	
	/**Get host URL
	 * 
	 * @param applet
	 * @return
	 */
	private boolean getHostName(JApplet applet) {
		URL url = applet.getCodeBase();
		if (url == null) {
			return false;
		}
		this.host = url.getProtocol() + "://" + url.getHost();
		return this.host != null;
	}

	/**Open progress and retrieve plug-in list
	 * 
	 */
	private void startProgress() {
		// The list downloader is named th01, so its completion goes to the list branch of
		// downloadCompleted.
		PluginDownloader pd = new PluginDownloader(host + "/plugin/plugin.list", th01);
		pd.addListener(this);
		pd.start();
	}
	
	/**Load plug-in list to plugList
	 * 
	 * @param o
	 * @param name
	 * @param obj
	 */
	private void loadPluginList(Object o, String name, File obj) {
		try{
			FileReader fr = new FileReader(obj);
			BufferedReader br = new BufferedReader(fr);
			
			if(plugList == null)
				plugList = new Vector();
			
			PluginElement pe = null;
			
			// A line containing "name=" closes the element being built and starts a new one. For
			// example, "name=A", "version=1.2", "name=B" yields A (version 1.2) followed by B.
			while(br.ready())	{
				String strLine=br.readLine();
				if(strLine.indexOf("name=")>-1)	{
					if(pe != null)
						plugList.addElement(pe);
					pe = new PluginElement();
				}
				// Keys that match none of the tests below are ignored. bin and ext may repeat and
				// are added one by one, while the other keys overwrite the earlier value.
				String[] typeValue = strLine.split("=");
				if(typeValue[0].equals("name"))
					pe.setName(typeValue[1]);
				else if(typeValue[0].equals("description"))
					pe.setDescription(typeValue[1]);
				else if(typeValue[0].equals("version"))
					pe.setVersion(typeValue[1]);				
				else if(typeValue[0].equals("update"))
					pe.setUpdate(typeValue[1]);
				else if(typeValue[0].equals("location"))
					pe.setLocation(typeValue[1]);
				else if(typeValue[0].equals("reboot"))
					pe.setReboot(typeValue[1]);
				else if(typeValue[0].equals("bin"))
					pe.addBin(typeValue[1]);
				else if(typeValue[0].equals("ext"))
					pe.addLibrary(typeValue[1]);
				else if(typeValue[0].equals("licence"))
					pe.setLicence(typeValue[1]);
				strLine = null;
				typeValue = null;
			}
			// The last element has no following "name=" line, so it is added here.
			if(pe != null)
				plugList.addElement(pe);
			
			br.close();
			fr.close();
			br = null;
			fr = null;
		}catch(Exception ex) {
			ex.printStackTrace();
			return;
		}		
	}
	
	/**Verify current plug-in list
	 * 
	 */
	private void verifyPluginList()	{
		if(plugList==null || plugList.size()==0)
			return;
		try{
			// Each line of the local record has the form name=version.
			String fileName = PluginDataBag.JREEXT + PluginDataBag.SEPART + "plugin.lst";
			File obj = new File(fileName );
			if(!obj.exists())
				return;
			FileReader fr = new FileReader(obj);
			BufferedReader br = new BufferedReader(fr);
			while(br.ready())	{
				String strLine=br.readLine();
				String[] typeValue = strLine.split("=");
				for(int i=0; i<plugList.size(); i++)	{
					PluginElement pe = (PluginElement)plugList.get(i);
					// For example, record line "A=1.0" against list element A with version 1.1
					// gives status 2, and with version 1.0 it gives COD_INFO_CONFRM. Elements with
					// no line in the record keep the status they had.
					if(pe.getName().equals(typeValue[0]))	{
						if(pe.getVersion().equals(typeValue[1]))	{
							pe.setStatus(PluginDataBag.COD_INFO_CONFRM);
						}else	{
							pe.setStatus(2);
						}
						break;
					}
				}
				strLine = null;
				typeValue = null;
			}
			br.close();
			fr.close();
			br = null;
			fr = null;
		}catch(FileNotFoundException fne) {
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**Update plug-in list file
	 * 
	 */
	private void updatePluginList()	{
		if(plugList==null || plugList.size()==0)
			return;
		try{
			String fileName = PluginDataBag.JREEXT + PluginDataBag.SEPART + "plugin.lst";
			// The record folder is created so the first install can write the file.
			new File(PluginDataBag.JREEXT).mkdirs();
			File old = new File(fileName);
			Vector oldLines = new Vector();
			if(old.exists())	{
				BufferedReader br = new BufferedReader(new FileReader(old));
				while(br.ready())
					oldLines.addElement(br.readLine());
				br.close();
			}
			FileWriter fw = new FileWriter(fileName);
			BufferedWriter bw = new BufferedWriter(fw);
			for(int i=0; i<plugList.size(); i++)	{
				PluginElement pe = (PluginElement)plugList.get(i);
				// Elements with COD_INFO_CONFRM are written with their current version. UPDATE
				// elements keep their old line, so "A=1.0" stays until the new version installs.
				// Elements with any other status are left out of the file.
				if(pe.getStatus()==PluginDataBag.COD_INFO_CONFRM)	{
					bw.write(pe.getName()+"="+pe.getVersion());
					bw.newLine();
				}else if(pe.getStatus()==PluginElement.UPDATE)	{
					for(int j=0; j<oldLines.size(); j++)	{
						String line = (String)oldLines.get(j);
						if(line.split("=")[0].equals(pe.getName()))	{
							bw.write(line);
							bw.newLine();
							break;
						}
					}
				}
				pe = null;
			}
			bw.close();
			fw.close();
			bw = null;
			fw = null;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**Find plug-in element according to the name
	 * 
	 * @param name
	 * @return
	 */
	private PluginElement findElement(String name)	{
		if(plugList==null)
			return null;
		for(int i=0; i<plugList.size(); i++)	{
			PluginElement pe = (PluginElement)plugList.get(i);
			// The match uses toString, while downloads are named with getName (see
			// downloadPlugin), so the two must give the same text.
			if(pe.toString().equals(name))	{
				return pe;
			}
			pe = null;
		}
		return null;
	}	
	
	/* (non-Javadoc)
	 * @see com.plugin.ui.PluginManagerIntf#showDialog(boolean)
	 */
	@Override
	public void showDialog(boolean isPluginManager) {
		if(pm!=null)
			pm.showDialog(isPluginManager);
	}
	
	/* (non-Javadoc)
	 * @see com.plugin.util.PluginDownloaderIntf#downloadLength(java.lang.Object, java.lang.String, long)
	 */
	@Override
	public void downloadLength(Object o, String name, long dlength) {
		// Progress of the list download is not shown.
		if(!name.equals(th01))	{
			PluginElement pe = findElement(name);
			if(pe != null)	{
				pe.setPackageLength(dlength);
				pe.setProgressStatus(4);
				if(pm!=null)
					pm.updateValue(pe);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.plugin.util.PluginDownloaderIntf#downloading(java.lang.Object, java.lang.String, long)
	 */
	@Override
	public void downloading(Object o, String name, long fcount) {
		if(!name.equals(th01))	{
			PluginElement pe = findElement(name);
			if(pe != null)	{
				pe.setDownloadLengh(fcount);				
				pe.setProgressStatus(5);
								
				if(pm!=null)
					pm.updateValue(pe);
				
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.plugin.util.PluginDownloaderIntf#downloadCompleted(java.lang.Object, java.lang.String, java.io.File)
	 */
	@Override
	public void downloadCompleted(Object o, String name, File fobj) {
		// List branch: parse, mark installed or outdated elements, fill the dialog, then end the
		// list downloader.
		if(name.equals(th01))	{
			//	download plug-in list
			loadPluginList(o, name, fobj);
			verifyPluginList();
			if(plugList!=null && pm!=null)	{
				pm.setValues(plugList);
			}
			((PluginDownloader)o).finish();
		}else	{
			//	download plug-in
			PluginElement pe = findElement(name);
			if(pe != null)	{
				pe.setProgressStatus(6);
				if(pm!=null)	{
					pm.updateValue(pe);
					// With a licence, the downloader is passed to the viewer as o and is not
					// finished here.
					if(pe.containLicence())	{
						plv = new PluginLicenceViewer(PluginTools.retrieveLicence(fobj), fobj, o, pe, this);
					}else	{
						// unpackJar reports success with COD_INFO_CONFRM. On any other result
						// nothing is shown, and the element keeps progress status 6.
						if(PluginTools.unpackJar(fobj) == PluginDataBag.COD_INFO_CONFRM)	{
							pe.setStatus(PluginDataBag.COD_INFO_CONFRM);
							JOptionPane.showMessageDialog(
									parent,
									"Plugin Installed Ok",
									"Plugin " + name,
									JOptionPane.INFORMATION_MESSAGE
							);
							
							pe.setProgressStatus(3);
							// -1 clears both lengths once the install is done.
							pe.setPackageLength(-1);
							pe.setDownloadLengh(-1);
							
							// This must come after setStatus so the new plug-in is written into
							// the record.
							updatePluginList();
							pm.updateValue(pe);
							pm.enablePanel(true);
							if(pe.getReboot())	{
								pm.setReboot();
							}
						}
						((PluginDownloader)o).finish();
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.plugin.util.PluginDownloaderIntf#downloadFailed(java.lang.Object, java.lang.String, int)
	 */
	@Override
	public void downloadFailed(Object o, String name, int errCode) {
		// errCode is not used; the only choice made is between the list message and the plug-in
		// message.
		if(name.equals(th01))	{
			//	download plug-in list
			System.out.println(PluginDataBag.VAL_ERRO_LISTDL);
			JOptionPane.showMessageDialog(
					parent, 
					PluginDataBag.VAL_ERRO_LISTDL,
					PluginDataBag.TIT_INFO_LDLIST,
					JOptionPane.ERROR_MESSAGE
			);
		}else	{
			//	download plug-in
			System.out.println(PluginDataBag.VAL_ERRO_PLUGDL);
			JOptionPane.showMessageDialog(
					parent, 
					PluginDataBag.VAL_ERRO_PLUGDL,
					PluginDataBag.TIT_INFO_DLPLUG,
					JOptionPane.ERROR_MESSAGE
			);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.plugin.ui.PluginManagerIntf#refreshPlugin()
	 */
	@Override
	public void refreshPlugin() {
		plugList=null;
		startProgress();
	}

	/* (non-Javadoc)
	 * @see com.plugin.ui.PluginManagerIntf#downloadPlugin(com.plugin.PluginElement)
	 */
	@Override
	public void downloadPlugin(PluginElement pe) {
		// The element name is used as the download name, so findElement can locate it in each
		// callback.
		PluginDownloader pd = new PluginDownloader(host + "/plugin/" + pe.getLocation(), pe.getName());
		pd.addListener(this);
		pd.start();
	}

	/* (non-Javadoc)
	 * @see com.plugin.ui.PluginLicenceViewerIntf#licenceAccepted()
	 */
	@Override
	public void licenceAccepted() {
		// getPlugin returns the downloaded file that downloadCompleted gave to the viewer.
		if(PluginTools.unpackJar(plv.getPlugin())==PluginDataBag.COD_INFO_CONFRM)	{
			PluginElement pe = plv.getElement();
			pe.setStatus(PluginDataBag.COD_INFO_CONFRM);
			pe.setProgressStatus(3);
			pe.setPackageLength(-1);
			pe.setDownloadLengh(-1);

			updatePluginList();
			pm.updateValue(pe);
			pm.enablePanel(true);
			if(pe.getReboot())	{
				pm.setReboot();
			}
		}
		plv.finish();
		plv = null;
	}

	/* (non-Javadoc)
	 * @see com.plugin.ui.PluginLicenceViewerIntf#licenceDenailed()
	 */
	@Override
	public void licenceDenailed() {
		// A declined plug-in keeps its status; only the progress is reset, and the record is
		// rewritten from the current statuses.
		PluginElement pe = plv.getElement();
		pe.setProgressStatus(3);
		pe.setPackageLength(-1);
		pe.setDownloadLengh(-1);
		
		updatePluginList();
		pm.updateValue(pe);
		pm.enablePanel(true);
		plv.finish();
		plv = null;
	}

}
