package reporting.swing;

import com.jaltetia.client.report.Report;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

import reporting.ReportFactory;

/**
 *  This button displays a report-menu. The data files given on the
 *  commandline supply modality and study-type codes, which are matched
 *  to reports by the ReportFactory. Reports are listed in a pop-up menu
 *  when the button is pressed.<p>
 *  
 *  The commandline arguments are as follows :<br/>
 *  <b> -stub</b> followed by the report stub for an external report-class<br/>
 * 	<b> -resources</b> directly after a -stub pair, followed by the resource
 * 		name for that report<br/>
 * 	<b> -props</b> followed by a properties file name<br/>
 * 	<b> -gifs</b> followed by the icon-cache location<br/>
 * 	any other argument is loaded as a dicom data file<p>
 *	
 * Choosing a report opens it in its own frame, with the loaded dicom data
 * as its data set.
 */

public class ReportMenu extends JButton implements ActionListener
{
	private ReportFactory factory;
	private JPopupMenu menu;
	private String[] names; // report names
	private ActionListener menuListener = null;

	private static String STUB = "-stub";
	private static String RESOURCES = "-resources";
	private static String PROPERTIES = "-props";
	private static String GIFS = "-gifs";
	private static Vector sDataFiles; // files to load


	/* constructor */
	public ReportMenu(String text, Icon icon)
	{
		super(text);
		factory = ReportFactory.getInstance();
		// An empty command marks clicks on the button itself, apart from menu items' "report="
		// commands.
		setActionCommand("");

		menu = new JPopupMenu();
		super.addActionListener(this);
	}


	public void buildList(String modality, String studyType, boolean restrict)
	{
		menu.removeAll();

		// names and the titles looked up from them are indexed alike, so item i shows title i and
		// carries name i.
		names = factory.getReportList(modality,studyType,restrict);

		// look up the display titles
		String[] reportNames = factory.getReportTitles(names);

		JMenuItem item = null;
		for (int i=0; i<names.length; i++)
		{
			item = new JMenuItem(reportNames[i]);
			// actionPerformed strips the 7-character "report=" prefix to get the report name back.
			item.setActionCommand("report="+names[i]);
			if (null != menuListener)
				item.addActionListener(menuListener);
			menu.add(item);
		}
	}


	private static Vector handleArgs(String[] args)
	{
		Vector files = new Vector();

		// We'll cache the property values until we know how many to collect
		Properties props = new Properties();
		int count = 0;
		String gifLoc = null;

		// the loop ends when reading past the last argument throws
		try {
			int argCnt=0;

			while (true)
			{
				if (args[argCnt].startsWith("-"))
				{
					if (args[argCnt].equals(STUB))
					{
						props.setProperty("Report["+count+"].stub", args[argCnt+1]);
						count++;
						argCnt+=2;

						// Reading past a final "-stub name" pair throws here, ending parsing with
						// that stub kept.
						if (args[argCnt].equals(RESOURCES))
						{
							props.setProperty("Report["+(count-1)+"].resources", 
								args[argCnt+1]);
							argCnt+=2;
						}
					}
					else if (args[argCnt].equals(PROPERTIES))
					{
						// Constructed for its effect of loading that properties file; the instance
						// is not kept.
						new NCaseUI(args[argCnt+1]);
						argCnt+=2;
					}
					else if (args[argCnt].equals(GIFS))
					{
						gifLoc = args[argCnt+1];
						argCnt+=2;
					}
					else
						argCnt++;
				}
				else {
					files.add(new DicomFile(args[argCnt]));
					argCnt++;
				}

			}
		}
		catch (Exception e)
		{
			// An empty or absent -gifs value falls back to the classpath icon cache.
			if (null != gifLoc && !gifLoc.equals(""))
				NCaseUI.setIconCache(gifLoc);
			else
				// use default - classpath
				NCaseUI.setIconCache();

			// record properties of reports
			collateProperties(props,count);

			return files;
		}
	}


	private static void collateProperties(Properties p, int top)
	{
		// old stubs
		int count = NCaseUI.getVectorSize("Report", "stub");
		String svalue=null, rvalue=null;

		for (int i=0; i<top; i++)
		{
			// collect values from temp props
			svalue = p.getProperty("Report["+i+"].stub", null);
			rvalue = p.getProperty("Report["+i+"].resources", null);

			if (null != svalue)
			{
				 NCaseUI.addProperty("Report["+(i+count)+"].stub", svalue);
				if (null != rvalue) // check for resources
					NCaseUI.addProperty("Report["+(i+count)+"].resources", 
					rvalue);
			}
		}
	}



	public static String getModalityList(Vector hdrs)
	{
		// Pulls modality information out of a list
		StringBuffer buff = new StringBuffer();
		String modality = null;

		for (int i=0; i<hdrs.size(); i++)
		{
			// Each header's modality element; a present but empty value still adds a comma.
			modality = ((Hdr)hdrs.get(i)).getString("[0x0008][0x0060]");

			if (null != modality)
			{
				if (buff.length()>0)
					buff.append(",");
				if (!modality.equals(""))
					buff.append(modality);
			}
		}

		// "*" means no modality was found.
		if (buff.length()==0)
			// no modality found
			buff.append("*");

		return buff.toString();
	}


	public static String getStudyTypeList(Vector hdrs)
	{
		// Pulls study-type information out of a list
		StringBuffer buff = new StringBuffer();
		String[] study = null;

		for (int i=0; i<hdrs.size(); i++)
		{
			Hdr hdrList = (Hdr)hdrs.get(i);
			// Each header adds up to three non-empty study codes, joined by commas.
			study = new String[] { hdrList.getString("[0x0018][0x0015]"),
								hdrList.getString("[0x0008][0x1030]"),
								hdrList.getString("study type") };

			for (int codeCnt=0; codeCnt<study.length; codeCnt++)
			{
				if (null != study[codeCnt] && !study[codeCnt].equals(""))
				{
					if (buff.length()>0)
						buff.append(",");
					buff.append(study[codeCnt]);
				}
			}
		}
		// "*" means no study type was found.
		if (buff.length()==0)
			// no study-type found
			buff.append("*");

		return buff.toString();
	}


	public static void main(String[] args)
	{
		// Arguments must be handled before the frame so properties and the icon cache are set
		// first.
		sDataFiles = handleArgs(args);
		
		JFrame jf = new JFrame("Reporting");
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel jp = (JPanel)jf.getContentPane();
		
		ReportMenu menu = new ReportMenu("Report",null);
		menu.setMenuListener(menu);
		jp.add(menu);
		
		jf.pack();
		jf.setVisible(true);

		// build list now that factory exists
		menu.buildList(ReportMenu.getModalityList(sDataFiles), 
		               ReportMenu.getStudyTypeList(sDataFiles), true);
	}


	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == this)
		{
			// display the menu - STEP1
			if (null == names)
				buildList("*", "*", false);
			menu.show(this,0,0);
		}

		// Menu item commands are handled only while this button is its own menu listener.
		if (menuListener == this)
		{
			String command = e.getActionCommand();

			if (command.startsWith("report="))
			{
				// create the appropriate report - STEP2
				Report report = factory.getInstance(command.substring(7));
				report.setDataSet(sDataFiles);

				// put on a frame and pop it up for the person - STEP3
				JFrame jf = new JFrame(((JMenuItem)e.getSource()).getText());
				jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				JPanel jp = (JPanel)jf.getContentPane();

				// The report must also be a JComponent, or this cast throws.
				jp.add((JComponent)report);
				// Each report opens screen-sized in its own frame; closing it disposes only that
				// frame.
				jf.setSize(Toolkit.getDefaultToolkit().getScreenSize());
				jf.setVisible(true);
			}
		}
	}


	public void setMenuListener(ActionListener listener)
	{
		menuListener = listener;
	}

}
