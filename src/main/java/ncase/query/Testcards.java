package ncase.query;

import java.awt.event.ActionListener;
import java.util.Vector;

import ncase.swing.PukkaApp;
import ncase.swing.TvContainer;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.HeaderFileLoader;
import ncase.util.NCaseUI;

/**
 * Testcards
 * Service: present a set of testcards in a TvContainer
 */
public class Testcards extends TvContainer
	implements DataFileListener, PukkaApp
{


/**
 * load testcards
 */
public void loadTestcards()
{
// the testcard stuff - just images
String		configFile;
String		sourceName;

sourceName=NCaseUI.getString("Testcard.source",
				 "/study/local/system/testcards");
// Paths with no scheme marker ":/" are made relative to the configured server.
if (sourceName.indexOf(":/")<0)
	sourceName=NCaseUI.getServer()+sourceName;

configFile=NCaseUI.getString("Testcard.configFile",
				 "/config/nm_fm.hd");
if (configFile.indexOf(":/")<0)
	configFile=NCaseUI.getServer()+configFile;


MapsFileList	fileList=new MapsFileList(sourceName);
fileList.setConfigFile(configFile);
fileList.setImageServer(ImageServerFactory.getMapsServer());
try
	{
	fileList.doQuery();
	}
catch (Exception e)
	{
	System.out.println("Testcard Query = "+sourceName+" failed");
	return;
	}

// just load the lot
int			loads=fileList.size();
// An empty result or a failed query loads nothing and leaves the container unchanged.
if (loads<=0)
	return;

int[]			positions=new int[loads];
Vector			ptList=new Vector();
for (int i=0; i<loads; i++)
	{
	positions[i]=i;
	// Every position refers to the same file list, so the loader takes entry i from it.
	ptList.addElement(fileList);
	}

// tell
HeaderFileLoader		loader=new HeaderFileLoader(ptList, positions);
loader.addDataFileListener(this);
loader.start();
}


/**
 * dealt with load completion
 * @param event
 */
public void dataUpdate(DataFileEvent event)
{
// load admin
if (event.eventId==0 &&
	event.data instanceof Vector)
	setDataSet(((Vector)event.data), true);
}


/**
 * setDesktopListener
 * @param l
 */
public void setDesktopListener(ActionListener l)
{
}


/**
 * getName
 * @return name of the app
 */
public String getName()
{
return "Pukka-J Testcards";
}


public void dispose()
{
}


}; // Testcards
