/*
 * Builds a toolbar of grouped buttons for an explorer view, and offers setters that enable, press,
 * add or remove those buttons by the names used in their commands. The constructor reads NCaseUI
 * settings and uses Class.forName to check which reporting libraries can be loaded. From that it
 * picks the report button's command and decides whether the button carries a ReportMenu drop-down.
 * setReportableData collects modality and study-type strings from DataFiles into
 * templateModalities and templateStudyTypes, then rebuilds ReportMenu, whose constructor reads
 * those fields to ask ReportFactory for matching templates, so the fields must be filled before
 * the menu is built.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import ncase.swing.ButtonBar;
import ncase.swing.TvMenu;
import ncase.tree.Thumbnail;
import ncase.util.DataFile;
import ncase.util.NCaseUI;

import reporting.ReportFactory;

/**
 * A panel of buttons controlling navigation in an Explorer Control.
 * Contains buttons for actions such as Display Report,Display Key
 * Objects, Display Statistics, Split Screen, Send By Mail, Print
 * the Report, Scan Report, Delete, and Return To Main Screen.
 */
public class ExplorerToolControls extends ButtonBar {
	/**
	 * Group names passed with each addButton call to file the button under a group.
	 */
	protected static final String BROWSER_GROUP="Browser";
	protected static final String IMAGE_GROUP="Image";
	protected static final String HOME_GROUP="Home";
	protected static final String REPORT_GROUP="Report";
	protected static final String UTIL_GROUP="Util";
	
	/** report button gets a menu of report choices */
	private boolean multipleReports=false;
	/** are reporting buttons currently enabled */
	private boolean reportingEnabled=false;
	
	/** modalities list for template selection */
	protected String templateModalities=null;
	/** studyTypes list for template selection */
	protected String templateStudyTypes=null;
	
	
	
	
	/**
	 * Construct an explorerToolCtrls with optional 'mail' button.
	 */
	public ExplorerToolControls(ActionListener listener,boolean mailAllowed) {
		// The superclass keeps the listener; the inherited listener field is what setRisEnabled,
		// setMailEnabled and setReportsEnabled later wire new buttons to.
		super(listener);

		
		BarButton home=new BarButton(this,"Home","home","home",listener,true);
		home.setEnabled(true);
		addButton(home,HOME_GROUP);
		// The RIS button exists only when Ris.enabled is true (default false); setRisEnabled can
		// add or remove it later.
		if(NCaseUI.getBoolean("Ris.enabled",false)) {
			BarButton risHome=new BarButton(this,"RIS Home","patient","rishome",listener,true);
			risHome.setEnabled(true);
			addButton(risHome,BROWSER_GROUP);
		}
		// Back and Forward start disabled until setNavigation reports that there is history to
		// move through.
		BarButton back=new BarButton(this,"Back","back","page-back",listener,true);
		back.setEnabled(false);
		addButton(back,BROWSER_GROUP);
		BarButton forward=new BarButton(this,"Forward","forward","page-forward",listener,true);
		forward.setEnabled(false);
		addButton(forward,BROWSER_GROUP);
		addButton(new BarButton(this,"Refresh","refresh","refresh",listener,true),BROWSER_GROUP);
		addButton(new BarButton(this,"Delete","trash","delete",listener,false),BROWSER_GROUP);
		// Settings is left out in query-only mode, or when SettingsChange.enabled is false
		// (default true).
		if (!NCaseUI.getBoolean("Query.only") && NCaseUI.getBoolean("SettingsChange.enabled",true)) {
			addButton(new BarButton(this,"Settings","preferences","preferences",listener,true),BROWSER_GROUP);
		}
		boolean statsEnabled=NCaseUI.getBoolean("Stats.enabled",false);
		addButton(new BarButton(this,"Stats","stats","stats",listener,statsEnabled),BROWSER_GROUP);
		addButton(new BarButton(this,"Split","splitscreen","splitscreen",listener,true),BROWSER_GROUP);
		
		
		// noRep is true in query-only mode or when report.enabled is false; then both library
		// probes are skipped and no report button is added.
		boolean noRep=NCaseUI.getBoolean("Query.only") || !NCaseUI.getBoolean("report.enabled",true); 
		boolean templating=false;
		boolean reporting=false;
		int reportcount=0;
		if (!noRep) {			
			// Class.forName only checks that the library class can be loaded; an exception leaves
			// the flag false.
			if (NCaseUI.getBoolean("TemplatedReports.enabled",true)) {
				try { Class.forName("reporting.ReportFactory"); templating=true; } catch (Exception e) {}				
			}
			if (NCaseUI.getBoolean("RTFReports.enabled",true)) {
				try { Class.forName("com.lib.reporting.Reporting"); reporting=true; } catch (Exception e) {}
			}
			// reportcount counts the loadable report kinds, from 0 to 2.
			if (templating) reportcount++; if (reporting) reportcount++;
		}
		// If the template library loaded, multipleReports is true even when the RTF library did
		// not; with only the RTF library it stays false and the report button gets no menu.
		multipleReports= templating || (reportcount > 1);
		
		
		// Added if the caller allows mail or the mail service is enabled; it starts disabled until
		// setReportEnabled(true).
		if(mailAllowed || NCaseUI.mailServiceEnabled()) {
			addButton(new BarButton(this,"Mail...","mailbox","mail",listener,false),REPORT_GROUP);
		}
		
		
		if (NCaseUI.getBoolean("ChosenSubset.enabled")) {
			addButton(new BarButton(this,"Key Objects","savesubset","keyobject",listener,false),REPORT_GROUP);
		}
		
		// The report command is chosen by preference: "report=rtf" if the RTF library loaded, else
		// the standard template, else the subset report with its icon from the ChosenSubset.gif
		// setting.
		if (!noRep) {
			BarButton report;
			if (reporting) {
			    report=new BarButton(this,"Report","report","report=rtf",listener,true);	
			}
			else if (templating) {
			    report=new BarButton(this,"Report","report","template=templated.standard",listener,true);
			}
			else {
			    report=new BarButton(this,"Report",
			    NCaseUI.getString("ChosenSubset.gif","subset"),"report=subset",listener,true);
			}

			//sets up variable iconName used by menu
			if (multipleReports) {
			    String iconName="report";
			    if (reporting) iconName="report";
			    else if (templating) iconName="report";
			    else iconName=NCaseUI.getString("ChosenSubset.gif","subset");
			    // The menu expects an icon file name, so for example a setting value "subset"
			    // becomes "subset.gif".
			    if (!iconName.endsWith(".gif")) iconName+=".gif";
			    // Built while templateModalities is still null, so this menu holds only the Word
			    // Report item until setReportableData rebuilds it.
			    ReportMenu rm=new ReportMenu(this,"Report",iconName,listener);
			    report.setMenuFollower(true);
			    addButton(report,REPORT_GROUP,rm);
			}
			else {
			    addButton(report,REPORT_GROUP);
			}			
		}

		
		BarButton print;
		// With DICOM print installed (and not query-only), a "dprint" button with a menu offering
		// DICOM and plain print is used; otherwise a plain "print" button.
		if (!NCaseUI.getBoolean("Query.only") && NCaseUI.getDicomPrintInstalled()) {
			print=new BarButton(this,"Print","dprint","dprint",listener,false);
			print.setMenuFollower(true);			
			addButton(print,UTIL_GROUP,new PrintMenu(this,"Print","print.gif",listener));
		}
		else {			
			print=new BarButton(this,"Print", "print","print",listener,false);
			addButton(print,UTIL_GROUP);
		}
		// In both branches, Print.allowed (default true) sets the starting enabled state.
		print.setEnabled(NCaseUI.getBoolean("Print.allowed",true));
		
		// Scan starts disabled; setScanEnabled turns it on only when a scanner is installed.
		addButton(new BarButton(this,"Scan","scan2","scan",listener,false),UTIL_GROUP);		
	}

	public void setDeleteEnabled(boolean enableDelete) {
		setButtonEnabled("delete",enableDelete);
	}
	
	public void setScanEnabled(boolean enableScan) {
		// Enabling has no effect unless NCaseUI reports a scanner installed.
		setButtonEnabled("scan",enableScan && NCaseUI.getScannerInstalled());
	}
	
	public void setPrintEnabled(boolean enablePrint) {
		// Print.allowed false keeps printing disabled whatever the caller asks; both names are set
		// because the constructor creates either a "print" or a "dprint" button.
		enablePrint = enablePrint && NCaseUI.getBoolean("Print.allowed",true);
		setButtonEnabled("print",enablePrint);
		setButtonEnabled("dprint",enablePrint);
	}
	
	public void setSplitEnabled(boolean enableSplit) {
		setButtonEnabled("splitscreen",enableSplit);
	}
	
	/**
	 * Enabling re-enables an existing RIS button or inserts a new "Patient" button at position 1
	 * of the browser group; disabling removes it. Either way the bar is laid out and repainted.
	 */
	public void setRisEnabled(boolean enableRis) {
		if (enableRis) {
			if (hasButton("rishome")) setButtonEnabled("rishome",enableRis);
			else {
				BarButton risHome=new BarButton(this,"Patient","patient","rishome",listener,true);
				risHome.setEnabled(true);
				addButton(risHome,BROWSER_GROUP,1);
				doLayout();
			}
		}
		else {
			removeButton("rishome");
			doLayout();
		}
		repaint();
	}
	
	/**
	 * A mail button created here starts disabled, so it stays inactive until
	 * setReportEnabled(true).
	 */
	public void setMailEnabled(boolean enableMail) {
		if (enableMail) {
			if (hasButton("mail")) setButtonEnabled("mail",enableMail);
			else {
				BarButton mail=new BarButton(this,"Mail...","mailbox","mail",listener,false);
				mail.setEnabled(false);
				addButton(mail,REPORT_GROUP);
				doLayout();
			}
		}
		else {
			removeButton("mail");
			doLayout();
		}
		repaint();
	}
	
	public void setReportEnabled(boolean enableReport) {
		// Remembered so that setReportsEnabled can give a newly created report button the same
		// state.
		reportingEnabled=enableReport;
		setButtonEnabled("report",enableReport);
		setButtonEnabled("template",enableReport);
		setButtonEnabled("mail",enableReport);
	}
	
	/**
	 * Adds an RTF report button only if no "report" button exists, using the remembered
	 * reportingEnabled; false removes it.
	 */
	public void setReportsEnabled(boolean enableReport) {
		if (enableReport) {
			if (!hasButton("report")) {				
				BarButton report=new BarButton(this,"Report","report","report=rtf",listener,true);
				report.setEnabled(reportingEnabled);
				addButton(report,REPORT_GROUP);
				doLayout();
			}
		}
		else {
			removeButton("report");
			doLayout();
		}
	}
	
	public void setKeyObjectsEnabled(boolean enableKeyObjects) {
		setButtonEnabled("keyobject",enableKeyObjects);
	}
	
	public void setStatsEnabled(boolean enableStats) {
		setButtonEnabled("stats",enableStats);
	}
        

	public void setReportDisplayed(boolean reportDisplayed) {
		// Treats the display as an ordinary report, not mail.
		setReportDisplayed(reportDisplayed,false);
	}
	
	/**
	 * Presses report and template for a plain display, or mail alone when shown as mail; for
	 * example (true,true) presses only mail, and (false,any) releases all three.
	 */
	public void setReportDisplayed(boolean reportDisplayed, boolean reportAsMail) {
		setButtonPressed("report",reportDisplayed && !reportAsMail);
		setButtonPressed("template",reportDisplayed && !reportAsMail);
		setButtonPressed("mail",reportDisplayed && reportAsMail);
	}
	
	public void setKODisplayed(boolean keyObjectsDisplayed) {
		setButtonPressed("keyobject",keyObjectsDisplayed);
	}
	
	public boolean getKODisplayed() {
		return getButtonPressed("keyobject");
	}
	
	public boolean getStatsDisplayed() {
		return getButtonPressed("stats");
	}
	
	public void setStatsDisplayed(boolean statsDisplayed) {
		setButtonPressed("stats",statsDisplayed);
	}
	
	/**
	 * A null array clears both template filters and, when a menu is used, rebuilds ReportMenu,
	 * which then skips the template submenu.
	 */
	public void setReportableData(DataFile[] rData) {
		String iconName="report.gif";
		if (rData==null) {
			this.templateModalities=null; this.templateStudyTypes=null;
			if (multipleReports) {
			    ReportMenu rm=new ReportMenu(this,"Report",iconName,listener);
			    setButtonMenu("report",rm);
			    setButtonMenu("template",rm);
			}			
			return;
		}
		
		// Non-null empty strings make ReportMenu run its template lookup even if no modality is
		// found.
		templateModalities=""; templateStudyTypes="";
		String[] studyTypeTags={"[0x0008][0x1030]","[0x0018][0x0015]","study type","[0x0020][0x0010]"};
		for (int n=0; n < rData.length; n++) {
			// Reads the first tag, falling back to the "modality" key; values of one character or
			// fewer are ignored, and so is that file's study-type search.
			String mod=rData[n].getString("[0x0008][0x0060]",rData[n].getString("modality"));
			if (mod!=null && mod.length() > 1) {
				// Duplicates are skipped by substring search; for example "MR", "CT", "MR" gives
				// "MR,CT".
				if (templateModalities.indexOf(mod) < 0) {
					if (templateModalities.length() > 0) templateModalities+=","+mod;
					else templateModalities=mod;
				}
				//now try to find a 'study type' tag
				for (int k=0; k<studyTypeTags.length; k++) {
					String standytype=rData[n].getString(studyTypeTags[k]);
					if (standytype!=null && standytype.trim().length() > 1) {
						if (templateStudyTypes.indexOf(standytype) < 0) {
							if (templateStudyTypes.length() > 0) templateStudyTypes+=","+standytype;
							else templateStudyTypes=standytype;
						}
					}
				}
			}
		}
		
		// Rebuilt so the template submenu follows the new filters; the same menu is attached to
		// both report and template buttons.
		if (multipleReports) {
		    ReportMenu rm=new ReportMenu(this,"Report",iconName,listener);
		    setButtonMenu("report",rm);		
		    setButtonMenu("template",rm);
		}
	}
	
	public boolean getReportSelected() {
		// True if either form of report button is pressed.
		return getButtonPressed("report") || getButtonPressed("template");
	}
	
	public void setIsSplit(boolean isSplit) {
		setButtonPressed("splitscreen",isSplit);
	}
	
	public void setNavigation(boolean backEnabled, boolean forwardEnabled) {
		setButtonEnabled("page-back",backEnabled);
		setButtonEnabled("page-forward",forwardEnabled);
	}
	
	/**
	 * Report drop-down: a Word Report item when the RTF library loads, then a Report Templates
	 * submenu when explorertool.load.xmlreporttemplates is set, the JVM is at least 1.4, and
	 * templateModalities is non-null.
	 */
	private static class ReportMenu extends TvMenu {
		private final ExplorerToolControls controls;
		
		public ReportMenu(ExplorerToolControls controls, String name, String menuIf, ActionListener listener) {
			super(name,menuIf,null,null,listener,null,-1,-1);
			this.controls=controls;
			
			Color menuBg=NCaseUI.getColor("TvMenu.colour",Color.white);
			
			try {
				Class.forName("com.lib.reporting.Reporting");
				Thumbnail i=new Thumbnail(NCaseUI.getIcon("report.gif"));
				i.setPreferredSize(getPreferredIconSize());
				JMenuItem reptr=new JMenuItem(NCaseUI.getTranslation("Word Report"),i);
		 		reptr.addActionListener(listener);
		 		reptr.setActionCommand("report=rtf");
		 		reptr.setBackground(menuBg);
		 		reptr.setEnabled(NCaseUI.getBoolean("RTFReports.enabled",true));
		 		add(reptr);
			}
			catch (Exception e) { }
			
			//templates for the modalities/study types, widening the search if none match
			if (NCaseUI.getBoolean("explorertool.load.xmlreporttemplates") &&  NCaseUI.jvmIsAtLeast(1.4) && controls.templateModalities!=null) {
				try {
					Class.forName("reporting.ReportFactory");
					
					ReportFactory rf=ReportFactory.getInstance();					
					String[] embtags=rf.getReportList(controls.templateModalities,controls.templateStudyTypes);
					// The search widens in steps: modalities with study types, then any study type
					// "*", then the three-argument form with true.
					if (embtags==null || embtags.length < 1) {
					    embtags=rf.getReportList(controls.templateModalities,"*");
					    if (embtags==null || embtags.length < 1) {
						embtags=rf.getReportList(controls.templateModalities,"*",true);
					    }
					}					
					if (embtags!=null && embtags.length>0) {
						// Titles are paired by index with embtags, which become the item commands
						// in TemplateMenu.
						String[] prettyNames=rf.getReportTitles(embtags);
						add(new TemplateMenu(controls,NCaseUI.getTranslation("Report Templates"),listener,prettyNames,embtags));
					}					
				}
				catch(Exception te) {
					// Any failure is printed and the menu keeps only the Word Report item.
					System.out.println("ExplorerToolCtrl NO templating <"+te+">");
				}				
			}
			setIcon(NCaseUI.getIcon("perfusion.gif"));
		}
	}
	
	/**
	 * One item per title, with command "template=" plus the tag at the same index; embtags must be
	 * at least as long as prettyNames.
	 */
	private static class TemplateMenu extends TvMenu {
		private final ExplorerToolControls controls;
		
		public TemplateMenu(ExplorerToolControls controls, String name, ActionListener listener, String[] prettyNames, String[] embtags) {
			super(name,"reported.gif",null,null,listener,null,-1,-1);
			this.controls=controls;
			
			Color menuBg=NCaseUI.getColor("TvMenu.colour",Color.pink);
			setBackground(menuBg);
			for (int n=0; n < prettyNames.length; n++) {
				JMenuItem reptr=new JMenuItem(prettyNames[n]);
		 		reptr.setActionCommand("template="+embtags[n]);
		 		reptr.addActionListener(listener);
		 		reptr.setBackground(menuBg);
		 		add(reptr);
			}
		}
		
		protected String getTitleLeading() { return ""; }
	}
	
	/**
	 * Offers "dprint" (enabled only when DICOM print is installed) and "print" items with 18x18
	 * icons, both sent to the same listener.
	 */
	private static class PrintMenu extends TvMenu {
		private final ExplorerToolControls controls;
		
		public PrintMenu(ExplorerToolControls controls, String name, String menuIf, ActionListener listener) {
			super(name,menuIf,null,null,listener,null,-1,-1);
			this.controls=controls;
			
			Color menuBg=NCaseUI.getColor("TvMenu.colour",Color.white);
			Thumbnail i=new Thumbnail(NCaseUI.getIcon("dprint.gif"));				
			i.setPreferredSize(new Dimension(18,18));
			
			JMenuItem dprint=new JMenuItem(NCaseUI.getTranslation("DICOM Print"),i);
			dprint.addActionListener(listener);
			dprint.setActionCommand("dprint");
			dprint.setBackground(menuBg);
			dprint.setEnabled(NCaseUI.getDicomPrintInstalled());
			add(dprint);
			
			i=new Thumbnail(NCaseUI.getIcon("print.gif"));
			i.setPreferredSize(new Dimension(18,18));
		
			JMenuItem print=new JMenuItem(NCaseUI.getTranslation("Print"),i);
			print.addActionListener(listener);
			print.setActionCommand("print");
			print.setBackground(menuBg);
			
			add(print);
		}
	}
}
