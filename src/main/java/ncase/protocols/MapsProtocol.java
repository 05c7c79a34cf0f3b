package ncase.protocols;

import java.util.StringTokenizer;

import javax.swing.JComponent;

import ncase.maps.Dspec;
import ncase.maps.DspecListener;
import ncase.maps.MapsWindow;
import ncase.protocol.ProtocolEvent;
import ncase.util.DataFile;
import ncase.util.NCaseUI;

/**
*	Protocol supporting MAPS
*/

public class MapsProtocol extends BasicProtocol implements DspecListener {
	protected String patientDetails;
	protected Dspec dspec;
	protected int currentPage;

	public MapsProtocol() {
		protocolID = "MapsProtocol V1.0";
		addPage(new MapsWindow());
		currentPage = 0;
		dspec = new Dspec();
		dspec.init(this, false, null);
	}

/**
*	Returns the local cache path specified by study
*/
	protected String getLocalStudy(String study) {
		System.out.println("get local study from "+study);

		if (study.startsWith("file:")) {
			study = study.substring(5);
			// path with a drive letter: strip out leading /s
			if (study.indexOf(":") > 0) {
				while (study.startsWith("/"))
					study = study.substring(1);
			}
			System.out.println("Existing Local study is "+study);
			return study;
		}

		// study is in form http://server/path/to/file, keep the part after the server
		int equalsIndex;
		String localStudy;
		if ((equalsIndex = study.indexOf("//")) > 0) {
			study = study.substring(equalsIndex+2);
			if ((equalsIndex = study.indexOf("/")) > 0)
				study = study.substring(equalsIndex+1);
		}
		localStudy = NCaseUI.getString("LocalCache", "C:/home/localuser/")+study;
		System.out.println("Local study is "+localStudy);

		return localStudy;
	}

	public void showColorBar() {
		((MapsWindow)pages[currentPage]).getTv().showColorBar();
	}

	public void refreshTvData(byte[] data) {
		((MapsWindow)pages[currentPage]).getTv().refreshTvData(data);
	}

	public void refreshOverlayData(byte[] data) {
		((MapsWindow)pages[currentPage]).getTv().refreshOverlayData(data);
	}

	public void setMapsFont(int font) {
		((MapsWindow)pages[currentPage]).getTv().setMapsFont(font);
	}

	public void setBusy(int busying, int percent) {
		((MapsWindow)pages[currentPage]).getTv().setBusy(busying, percent);
	}

	public void createPrompt(int style, int buttons, int default_button, int default_seconds, String def) {
		((MapsWindow)pages[currentPage]).getTv().createPrompt(style, buttons, default_button, default_seconds, def);
	}
	
	public void setPrompt(String prompt) {
		((MapsWindow)pages[currentPage]).getTv().setPrompt(prompt);
	}

	public void doCommand(String command) {
		// page commands start with M, everything else goes to the current page
		if (command.startsWith("M")) {
			if (command.startsWith("Ms")) { // specify this page
				try {
					int pageNum = Integer.parseInt(command.substring(2));

					if (pageNum > pages.length) {
						System.out.println("Page out of bounds "+pageNum);
						return;
					}

					if (pageNum == pages.length) {
						MapsWindow map = new MapsWindow();
						map.setDetails(patientDetails);
						addPage(map);
					}
					currentPage = pageNum;
					return;
				} catch (Exception ee) {
					return;
				}
			}

			StringTokenizer str = new StringTokenizer(command.substring(2));

			int page;
			String master;
			try {
				page = Integer.parseInt(str.nextToken());
				master = str.nextToken("\u0000"); // rest of the command
			} catch (Exception e) {
				return;
			}

			if (page < 0 || page >= pages.length) {
				System.out.println("Page out of bounds "+page);
				return;
			}

			ProtocolEvent event;

			if (command.startsWith("Mt"))
				event = new ProtocolEvent(2, pages[page], page, master.trim());
			else if (command.startsWith("Mr"))
				event = new ProtocolEvent(5, pages[page], page, master.trim());
			else if (command.startsWith("Mi"))
				event = new ProtocolEvent(3, pages[page], page, master.trim());
			else if (command.startsWith("Mb")) {
				((MapsWindow)pages[page]).setBanner(NCaseUI.getIcon(master.trim()));
				event = new ProtocolEvent(4, pages[page], page, master.trim());
			} else {
				System.out.println("MapsProtocol: bad page command");
				return;
			}

			updateListeners(event);
		} else {
			((MapsWindow)pages[currentPage]).getTv().doCommand(command);
		}
	}

	public void createClientMenu(String contents) {
		((MapsWindow)pages[currentPage]).getTv().createClientMenu(contents);
	}

	public void removeClientMenu() {
		((MapsWindow)pages[currentPage]).getTv().removeClientMenu();
	}

	public Object getNextQueuedEvent() {
		return ((MapsWindow)pages[currentPage]).getTv().getNextQueuedEvent();
	}

	public void qReply(String reply) {
		((MapsWindow)pages[currentPage]).getTv().qReply(reply);
	}

/**
*	Returns the title of each page
*/
	public String[] getPageTitles() {
		if (pages == null)
			return null;

		String titles[] = new String[pages.length];

		try {
			for (int i = 0; ; i++) {
				titles[i] = ((MapsWindow)pages[i]).getTitle();
			}
		} catch (Exception e) {
		}

		return titles;
	}


	public void dispose() {
		try {
			dspec.dispose();
			dspec = null;
			for (int i = 0; ; i++) {
				((MapsWindow)pages[i]).dispose();
				pages[i] = null;
			}
		} catch (Exception e) {
			pages = null;
			patientDetails = null;
		}
	}

	public JComponent[] getPages() {
		return pages;
	}

	public Boolean[] getPageState() {
		return null;
	}

	public String getTitle() {
		return protocolID;
	}

	public void setDataFiles(DataFile[] df) {
		try {
			getPatientDetails(df[0]);
		} catch (Exception e) {
			return;
		}
		try {
			for (int i = 0; ; i++) {
				((MapsWindow)pages[i]).setDetails(patientDetails);
			}
		} catch (Exception e) {
		}
	}

	public String getProtocolText() {
		return null;
	}

	private void getPatientDetails(DataFile dataFile) {
		patientDetails = "Name: "+dataFile.getString("name").trim()
				+"\nStudy: "+dataFile.getString(new String[] { "study uid", "[0x0020][0x000d]" }).trim()
				+"\nStudy Date: "+dataFile.getString("date").trim();
	}
}
