package ncase.protocols;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;

import ncase.protocol.ProtocolEvent;
import ncase.query.ImageServerFactory;
import ncase.swing.OverlayObject;
import ncase.swing.SplashPage;
import ncase.swing.TvContainer;
import ncase.swing.TvGraphPaperLayout;
import ncase.swing.TvGridLayout;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.EmptyDataFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;
import ncase.util.Study;

/**
 * This class must be extended to produce other protocols.
 * @see  BasicProtocol
 */
public class DefaultShowProtocol extends BasicProtocol {

	protected static String protocolID = "DefaultShowProtocol V1.1";

	protected Color bg;
	protected String protocolText = null;

	private ProtocolUI protocolUI;
	private Vector tabTitles, tabState;
	private SplashPage extrasPage;

/**
 * The base constructor just calls loadProps.
 * @see BasicProtocol
 */
public DefaultShowProtocol () {
	loadProps();
}

/**
 * This constructor calls BasicProtocol and loads up the protocol definition.
 * @see BasicProtocol
 */
public DefaultShowProtocol (String argFileName) {
	super(argFileName);
	loadProps();
}

/**
 * Loads the protocol properties from the first source that works: the cached
 * thumbnail server file, the local icon cache, the protocol cache directory,
 * the configured protocol file, and finally an empty default definition.
 */
public void loadProps () {
	DataFile tdf;
	try {
		// The first source tried is the thumbnail server's cached copy; a null result falls
		// through to the local icon cache.
		tdf = ImageServerFactory.getDefaultThumbnailServer( ).getCachedFile( NCaseUI.getLocalIconCache( )+NCaseUI.getFileSeparator( )+protocolName( ) );
		if ( tdf != null) {
			protocolUI = new ProtocolUI ( tdf, protocolName( ));
			bg=protocolUI.getColorValue( "backgroundColor" );
			return;
		}
	} catch (Exception nou) {}
	try {
		DicomFile dicomProps = new DicomFile ( NCaseUI.getLocalIconCache( )+NCaseUI.getFileSeparator( )+protocolName( ) );
		protocolUI = new ProtocolUI ( dicomProps, protocolName( ));
		bg=protocolUI.getColorValue( "backgroundColor" );
		return;
	} catch (Exception e) {}
	try{
		try{
			String cacheDir = NCaseUI.getString( "Protocol.protCache" );
			String location=cacheDir+protocolName( )+".props";
			java.net.URL props = NCaseUI.getURL( location );
			protocolUI = new ProtocolUI ( props, protocolName( ) );
		} catch (Exception ex1) {
			// Falls back to a "Protocol.<name>" entry, or to "Protocol.file" when no per-protocol
			// entry exists.
			java.net.URL props = NCaseUI.getURL( NCaseUI.getString( "Protocol."+protocolName( ), NCaseUI.getString("Protocol.file") ) );
			protocolUI = new ProtocolUI ( props, protocolName( ) );
		}
	} catch (Exception noProps) {
		// With no readable definition, an empty ProtocolUI still lets the protocol run with
		// defaults.
		protocolUI = new ProtocolUI (protocolName( ),"*","*");
	}
	bg=protocolUI.getColorValue( "backgroundColor" );
}

/**
 * Sets all the splash page references to null, to help speed GC.
 */
public void dispose () {
	try {
		// The loop has no bound; it ends when pages[ii] runs past the end of the array, and the
		// catch then clears the fields.
		for (int ii=0;;ii++) {
			if (pages[ii] instanceof SplashPage)
				((SplashPage)pages[ii]).dispose( );
			pages[ii]=null;
		}
	} catch (Exception IndexOutOfBounds) {
		pages = null;
		extrasPage = null;
	}
}

/**
 * Returns the pages array, loaded by setDataFiles.
 */
public JComponent[] getPages () {
	return pages;
}

/**
 * Returns the tabTitles for the pages, as loaded into the protocol by setDataFiles
 */
public String[] getPageTitles () {
	if ( pages==null) return null;
	String[] titleList = new String[pages.length];
	for (int ii=0;ii<pages.length;ii++) {
		try {
			// Titles are filled per screen in setDataFiles; any index with no title falls back to
			// "P n", counting from 1.
			titleList[ii] = (String)tabTitles.elementAt( ii );
		} catch (Exception ex) {
			titleList[ii] = "P "+(ii+1);
		}
	}
	return titleList;
}

/**
 * Returns the per-page state (true when the page has content), as marked from setDataFiles.
 */
public Boolean[] getPageState () {
	if ( pages==null) return null;
	Boolean[] stateList = new Boolean[pages.length];
	for (int ii=0;ii<pages.length;ii++) {
		try {
			stateList[ii] = (Boolean)tabState.elementAt( ii );
		} catch (Exception ex) {
			// A missing state entry counts as a page without content.
			stateList[ii] = new Boolean( false );
		}
	}
	return stateList;
}

/**
 * Returns the Monitors value from the props.  In all cases, it is at least 1.
 */
public int getNumDefinedMonitors() {
	int theM = protocolUI.getIntegerValue( "monitors");
	// A missing or zero "monitors" value still gives one monitor.
	if ( theM <1) theM=1;
	return theM;
}

/**
 * Returns the protocol name.
 */
public String getTitle() {
	return protocolName();
}

/**
 * Sets up the protocol, by matching up ProtocolUI properties to their data files.
 * Produces messages about missing matches.
 * @param argDataFiles	The array of files that came with this study, as DataFiles.
 */
public void setDataFiles (DataFile [] argDataFiles) {
	// Indices: Data for image production, Monitor number, Screen number, Tab content count
	int imageIndex = 0, monitorNumber = 0, numMonitors = getNumDefinedMonitors( );
	int screenNumber = 0, tabCount = 0;
	boolean screenOK = true;
	String protocolWarnings = "";
	tabTitles = new Vector();
	tabState = new Vector();
	boolean singleStudy = Study.isOneStudy(argDataFiles);
	boolean[] usedFiles=new boolean[argDataFiles.length];
	// When a fingerprint is set, the property set stored under that fingerprint overrides matching
	// protocol values before any matching starts.
	if (fingerPrint != null) {
		String fingSet = protocolUI.getValue( "[0x0009][0x1201]");
		if (fingSet != null) {
			Hdr fileSet = new Hdr();
			fileSet.loadFromText( fingSet );
			String usedFinger = fileSet.getString( fingerPrint );
			if ( usedFinger != null ) {
				// Carriage returns become newlines so loadFromText sees one entry per line.
				String takePropString = usedFinger.replace( '\r','\n' );
				Hdr takeProps = new Hdr();
				takeProps.loadFromText( takePropString );
				Enumeration takeKey = takeProps.keys();
				Enumeration takeVal = takeProps.elements();
				while ( takeKey.hasMoreElements( ) ) {
					// Keys and elements are walked in step, which assumes both enumerations come
					// out in the same order.
					protocolUI.putValue((String) takeKey.nextElement( ), takeVal.nextElement( ));
				}
			}
		}
	}
	
	String findProtText = protocolUI.getValue( "text.match");
	if ( findProtText != null ) {
		// Type 3 is passed here, while image slots use type 0; the text file claimed here is
		// marked used and cannot fill a cell.
		DataFile tdf = getSlotOccupier( argDataFiles, usedFiles, findProtText, 3 );
		if (tdf != null) {
			protocolText = tdf.readCharData();
		}
	}
	try {
		updateListeners( new ProtocolEvent(5, null,-1, protocolText ) );
	} catch ( Exception listerr ) {
		System.out.println( "DFSProt updateListeners crash:"+listerr );
	}

	int colorScale = 4;
	TvGridLayout grid = null;
	OverlayObject[] myOl = new OverlayObject[1];
	String pageTitle = protocolUI.getValue( "title", getTitle() );
	Vector overFlowFiles = new Vector();
	// The "image" set is for the protUI.
	// The Data set is for the ShowProtocol

	boolean useFormat2 = false;
	// When format[0] exists, all screens use the indexed format[n] keys and carry no "Screen[n]."
	// prefix.
	if ( protocolUI.getValue( "format[0]") != null ) useFormat2 = true;
	while (screenOK) {					// iterate over screens
		// Only monitors before the last can advance; the last one takes every remaining screen.
		if ( monitorNumber<numMonitors-1 ) {
			int firstScreenOnMonitor = 0;
			for (int ii = 0; ii <= monitorNumber; ii++) {
				// Sums pages[0..monitorNumber]. For example pages[0]=2 puts screens 0 and 1 on
				// monitor 0, and screen 2 moves to monitor 1.
				int thisPageTotal = protocolUI.getIntegerValue( "pages[" + ii + "]" );
				if ( thisPageTotal ==0)
					break;
				firstScreenOnMonitor += thisPageTotal;
			}
			if ( firstScreenOnMonitor >0 && screenNumber >= firstScreenOnMonitor){
				monitorNumber++;
			}
		}
		String monitorScreenPrefix;
		if ( useFormat2)
			monitorScreenPrefix = "";
		else
			monitorScreenPrefix = "Screen[" + screenNumber + "].";
		TvGraphPaperLayout gp = new TvGraphPaperLayout();
		String targetFormat;
		if ( useFormat2 )
			targetFormat = protocolUI.getValue( "format["+screenNumber+"]");
		else
			targetFormat = protocolUI.getValue(monitorScreenPrefix + "Format");
		String pageLayout = protocolUI.getValue( "serializedFormat["+screenNumber+"]");
		int cellNum;
		if (targetFormat != null) {
			grid = new TvGridLayout( targetFormat );
			cellNum=grid.getCellCount();
		} else			// defaults to the graph paper cell definitions
			 cellNum = protocolUI.getIntegerValue( monitorScreenPrefix + "Cells" );
		// A screen with zero cells ends the screen loop, so screen numbers must be contiguous.
		if ( cellNum == 0)			// no more screens really define NO cells
			break;
		String screenTitle = protocolUI.getValue( monitorScreenPrefix + "title[" + screenNumber + "]",
				protocolUI.getValue( monitorScreenPrefix + "title", pageTitle) );
		String tabTitle = protocolUI.getValue( monitorScreenPrefix + "tabtitle[" +screenNumber +"]" ,
				protocolUI.getValue( monitorScreenPrefix + "tabtitle", "Page " + (screenNumber + 1)) );
		tabTitles.addElement(new String(tabTitle) );
		Vector datSet = new Vector();
		Vector showSet = new Vector();
		int nullNumber = 0;
		for (int cellIndex = 0; cellIndex < cellNum; cellIndex++) {
			String cellDataName = null;
			String cellName = monitorScreenPrefix + "Cell[" + cellIndex + "]";
			cellSpec: {
				if ( targetFormat == null ) {		// graphPaper: the cell position comes from its spec
					String specName = cellName + ".spec";
					String specVal = protocolUI.getValue( specName );
					// A graph paper spec is "x1,y1,x2,y2", or "id,x1,y1,x2,y2" with a data ID in
					// front.
					StringTokenizer posVals = new StringTokenizer( specVal, "," );
					switch ( posVals.countTokens() ) {
					case 4:
						break;
					case 5:
						cellDataName = posVals.nextToken();
						break;
					default:
						System.out.println( "Bad cell spec:\n   "+specName+":  <"+specVal+">");
						// A wrong token count skips only the position; the cell still looks up its
						// data.
						break cellSpec;
					}
					float[] dim = {0,0,0,0};
					try {
						dim[0] = new Float( posVals.nextToken( )).floatValue( );
						dim[1] = new Float( posVals.nextToken( )).floatValue( );
						dim[2] = new Float( posVals.nextToken( )).floatValue( );
						dim[3] = new Float( posVals.nextToken( )).floatValue( );
					} catch (Exception ee) {
						System.out.println( "Bad cell spec:\n   "+specName+":  <"+specVal+">");
						// Unlike a bad token count, an unparsable number drops the whole cell, and
						// imageIndex is not advanced.
						continue;
					}
					// Corners become width and height; for example 0,0,50,100 gives a 50 by 100
					// rectangle at the origin.
					Rectangle currentArea = new Rectangle( Math.round(dim[0]), Math.round(dim[1]), Math.round(dim[2] - dim[0]), Math.round(dim[3] - dim[1]) );
					gp.put( new Integer(cellIndex), currentArea );
				}
			}
			if (cellDataName == null) {
				cellDataName = protocolUI.getValue(cellName + ".ID" );
			}
			String pidMatch;
			if ( cellDataName != null && cellDataName.length( ) >= 1 )
				pidMatch = findDataName( cellDataName );
			else
				pidMatch = protocolUI.getValue("image[" + imageIndex + "].match", protocolUI.getValue("Data[" + imageIndex + "].Match") );
			if ( pidMatch == null ) {
				System.out.println( "Protocol "+protocolName( )+" Screen "+screenNumber+" cell "+cellIndex);
				System.out.println( "@ index "+imageIndex+" No match specification");
				screenOK = false;
				// A missing match ends this screen and, through screenOK, every later screen.
				break;
			}
			DataFile currentFile = getSlotOccupier(argDataFiles, usedFiles, pidMatch, 0);
			if ( currentFile == null) {
				// An unfilled slot gets a placeholder labelled with the match text, with any
				// "label," prefix removed.
				currentFile = new EmptyDataFile();
				String spaceAnnouncer = NCaseUI.getTranslation("Image Unavailable");
				if ( pidMatch.startsWith( "label,"))
					currentFile.put("label", pidMatch.substring( 6 ));
				else
					currentFile.put("label", pidMatch );
				currentFile.put("PID", spaceAnnouncer );
				currentFile.put("NullNumber", ""+nullNumber+"");
				if ( pidMatch == null)
					currentFile.put("TextArea", ""+nullNumber+"" );
				else if ( pidMatch.equals("annotate")) {
					currentFile.put("TextArea", ""+nullNumber+"" );
					// An "annotate" placeholder counts as content for the tab state.
					tabCount++;
				}
				nullNumber++;
			} else {
				tabCount++;
			}
			try {
				if (currentFile.getString("name") == null) {
					// Placeholders and files without a name or date borrow them from the first
					// file of the study.
					String tempName = argDataFiles[0].getString("name");
					if ( tempName != null )
						currentFile.put("name", tempName );
				}
				if (currentFile.getString("date") == null) {
					String tempDate = argDataFiles[0].getString("date");
					if ( tempDate != null )
						currentFile.put("date", tempDate );
				}
			} catch (Exception justNeedAGoodPlaceToPutTheBreakpoint) {};
			boolean repeatedLater = false;
			if ( cellDataName == null || cellDataName.length( ) < 1 ) {	// does a later image slot use the same match?
				// Extra matching files are only gathered when no later image slot uses the same
				// match, so that slot can still claim one.
				for (int searchID = imageIndex + 1;; searchID++) {
					String laterMatch = protocolUI.getValue("image[" + searchID + "].match", protocolUI.getValue("Data[" + searchID + "].Match") );
					if ( laterMatch == null )
						break;
					if ( laterMatch.equals(pidMatch) ) {
						repeatedLater = true;
						break;
					}
				}
			}
			int repeatCount = 0;
			while ( !repeatedLater ) {		// gather the other files matching this cell
				DataFile repeatFile = getSlotOccupier(argDataFiles, usedFiles, pidMatch, 0);
				if ( repeatFile == null )
					break;
				repeatFile.put("PID", NCaseUI.getTranslation("Repeated"));
				overFlowFiles.addElement( repeatFile );
				repeatCount++;
			}
			if ( repeatCount > 0 ) {
				int totalCount = repeatCount + 1;
				// For example, two repeats give "3 of 3" on the shown file.
				currentFile.put("PID", "" + totalCount + " of " + totalCount);
			}
			showSet.addElement( new ProtocolUI( protocolUI, screenNumber, cellIndex) );
			datSet.addElement( currentFile);
			imageIndex++;
		}
		if ( datSet.size() > 0 ) {
			SplashPage currentPage = makePage();
			TvContainer tvc = currentPage.getTv();
			JComponent tvLayer = tvc.getTvLayer( 2 );
			if ( targetFormat!=null)
				tvLayer.setLayout( grid );
			else if (gp != null) tvLayer.setLayout( gp );
			currentPage.setDataSet( datSet,singleStudy,showSet );
			addPage (currentPage,""+monitorNumber+","+screenNumber+","+tabTitle);
			if ( pageLayout != null) {
				currentPage.setLayoutSpec( pageLayout );
			}
			myOl[0] = new OverlayObject( tvLayer,2,
					(protocolWarnings+screenTitle), -1,-1,6 );
			myOl[0].setIsEditable( false );
			tvc.setOverlayObjects( myOl );
		}
		// Every screen adds a title and a state, keeping both vectors aligned with the pages.
		tabState.addElement(new Boolean( tabCount>0 ));
		screenNumber++;
		tabCount = 0;
	}
	try {
		// Runs until the index passes the end of usedFiles; every unclaimed file goes to the
		// extras page.
		for (int ii=0;;ii++) {
			if (usedFiles[ii]) continue;
			overFlowFiles.addElement(argDataFiles[ii]);
			argDataFiles[ii].put("PID", NCaseUI.getTranslation("Additional"));
		}
	}  catch (Exception n) {};
	String extrasSetting= protocolUI.getValue( "extras" );
	// Extras are shown when the viewer already made the page, or when files are left over and
	// "extras" is unset or starts with y or t.
	if ( extrasPage != null ||				// initiated by viewer panel
			((overFlowFiles.size( ) > 0) && 
				((extrasSetting ==null) ||
				(extrasSetting.toLowerCase()).trim( ).startsWith( "y") || (extrasSetting.toLowerCase( )).trim( ).startsWith("t")))){
			// the extras page is always placed on the first monitor
			addExtrasPage( overFlowFiles, singleStudy,"0,"+screenNumber );
	}
}


public String getProtocolText() {
	return protocolText;
}

/**
 * Call this routine to instantiate the "Extra Items" Page, and add it to this protocol
 * If called with non-null overFlowFiles which is a Vector it sets the datafiles.
 * @param overFlowFiles   Is the vector of DataFiles, in the order you wish to present them.
 * @param singleStudy	  Is just used by SplashPage.setDataSet(Vector,boolean)
 * @param pageLoc		  The page location, placed before the tab name.
 */
public void addExtrasPage( Vector overFlowFiles, boolean singleStudy, String pageLoc) {
	String extraTitle = NCaseUI.getTranslation("Extra Items");
	if ( extrasPage == null ) {
		extrasPage = makePage();
	}
	if ( overFlowFiles != null ) {
		extrasPage.setDataSet( overFlowFiles, singleStudy);
	}
	addPage (extrasPage, pageLoc+","+extraTitle);
	if ( tabTitles == null)  tabTitles = new Vector();
	if ( tabState == null)  tabState = new Vector();
	tabTitles.addElement(new String( extraTitle ) );
	// The tab counts as filled only when leftover files were supplied.
	tabState.addElement(new Boolean(  overFlowFiles!=null && overFlowFiles.size()>0  ));
	TvContainer tvc = extrasPage.getTv();
	if ( tvc != null ) {
		OverlayObject [] myOl = new OverlayObject[1];
		String pageTitle = getTitle();
		myOl[0] = new OverlayObject( tvc.getTvLayer( 2 ), 2,
				(pageTitle +" ("+ extraTitle +")"), -1,-1,6 );
		// Places the title overlay at location 6.
		tvc.setOverlayObjectLocation( myOl[0], new Integer( 6 ));
		tvc.setOverlayObjects( myOl );
	}
}

/**
 *Call this routine to instantiate the "Extra Items" Page
 */
public void addExtrasPage( ) {
		if ( extrasPage == null ) {
			extrasPage = makePage();
		}
}

private SplashPage makePage () {
	SplashPage currentPage = new SplashPage();
	currentPage.showReport( false );
	currentPage.setBackground( bg );
	currentPage.getTv().setScale( protocolUI.getIntegerValue( "colorScale"));
	return currentPage;
}

public boolean showExtras( ) {
	return protocolUI.getBooleanValue( "extras", false );
}

/*
	Returns the last unused file of the given type (-1 for any) that matches
	every ';' separated definition in slotLabels, and marks it used.
*/
private DataFile getSlotOccupier( DataFile [] dfSet, boolean[] usedTracker, String slotLabels, int type ) {
	if ( slotLabels == null ) return null;
	try {
		// Searching from the end means the last matching file in the array is chosen.
		for (int ii=dfSet.length -1;ii>=0;ii--) {
			if ( usedTracker[ii]) continue;
			DataFile tdf=dfSet[ii];
			if (type == -1 ||  type == tdf.getDataType()){
				StringTokenizer comp = new StringTokenizer( slotLabels, ";" );
				try {
					// Every definition must match; running out of tokens throws, and that
					// exception is what marks success.
					while ( matchLabel( tdf, comp.nextToken( ) ) ) {
					}
				} catch (Exception emptyTokenizer) {	// all definitions matched
					usedTracker[ii]=true;
					return dfSet[ii];
				}
			}
		}
	} catch (Exception tdferr ) {
		NCaseUI.trace( "DefaultShowProtocol", "getSlotOccupier failed:"+tdferr, 2 );
	}
	return null;
}

/*
	The definition is "key,pattern[,pattern...]"; the key's value must match one of the patterns.
	Patterns may do partial matches, like *xxx ( any ending with xxx), xxx* and *xxx*
*/
private boolean matchLabel( DataFile tdf, String definition ){
	StringTokenizer comp = new StringTokenizer( definition, "," );
	String targetLab, matchLab;
	try {
		// A missing key compares as an empty string.
		targetLab = tdf.getString( comp.nextToken( ), "" ).toLowerCase( ).trim( );
		while (true) {
			matchLab = comp.nextToken( ).toLowerCase( ).trim( );
			if ("*".equals(matchLab))
				return true;
			if ( matchLab.startsWith( "*" )){
				if ( matchLab.endsWith( "*" )) {
					if ( targetLab.indexOf( matchLab.substring( 1, (matchLab.length() -1) ) )>=0 )
						return true;
					continue;
				}
				if ( targetLab.endsWith( matchLab.substring( 1 ) ))
					return true;
				continue;
			}
			if ( matchLab.endsWith( "*" )){
				if ( targetLab.startsWith( matchLab.substring( 0, (matchLab.length() -1) )))
					return true;
				continue;
			}
			if ( targetLab.equals( matchLab ))
				return true;
		}
	} catch (Exception check) {
		// Running out of patterns without a hit means no match.
		return false;
	}
}

/**
 * Searches the props for a Data[].ID definition of id.
 * @return the Match definition for that ID, or null if none is found.
 */

private String findDataName( String cellDataName ){
	String checkVal;
	String trimmedName = cellDataName.trim();
	for (int ii=0;;ii++) {
		try {
			checkVal = protocolUI.getValue("Data[" + ii + "].ID" );
			if ( (trimmedName).equals( checkVal.trim()) ) {
				// The match is read under the same Data[n] key form as the ID key.
				checkVal = protocolUI.getValue( "Data["+ii +"].Match");
				return checkVal;
			} else {
				continue;
			}
		} catch (NullPointerException ii2 ) {
			// The first missing Data[n].ID ends the search.
			break;
		}
	}
	System.out.println( "DefaultShowProtocol:Could not find <"+cellDataName+">" );
	return null;
}


/**
 * Returns the list of series to ignore, as set from ProtocolUI
 */
public String[] listIgnoredSeries() {
	String badImages = protocolUI.getValue( "ignore");
	if ( badImages == null ) return null;
		StringTokenizer tok = new StringTokenizer( badImages, "|" );
		Vector retVector = new Vector();
		String tempSpec;
		while(tok.hasMoreTokens( ) ) {
			tempSpec = tok.nextToken();
			// "[i=...]" entries are image entries and are skipped; the rest lose their first three
			// characters and their last one.
			if ( tempSpec.startsWith( "[i=" ) ){
				continue;
			}
			retVector.addElement(tempSpec.substring( 3, tempSpec.length() -1 ));
		}
		if (retVector.size( ) < 1) {
			return null;
		}
		String[] retCol = new String[retVector.size( )];
		for (int ii=0;ii<retCol.length;ii++) {
			retCol [ii] = (String) retVector.elementAt(ii);
		}
		return retCol;
}

/**
 * Returns the list of images to ignore, as set from ProtocolUI
 */
public String[][] listIgnoredImages() {
	String badImages = protocolUI.getValue( "ignore");
	if ( badImages == null ) return null;
		StringTokenizer tok = new StringTokenizer( badImages, "|" );
		Vector retVector = new Vector();
		String tempSpec;
		int where;
		while(tok.hasMoreTokens( ) ) {
			tempSpec = tok.nextToken();
			if ( tempSpec.startsWith( "[s=" ) ){
				continue;
			}
			where = tempSpec.indexOf( "][s=" );
			if ( where >0 ) {
				// For example "[i=5][s=3]" gives {"3","5"}, with the series first and the image
				// second.
				retVector.addElement(new String[] {tempSpec.substring( where + 4, tempSpec.length() -1 ), tempSpec.substring( 3, where ) } );
			}
		}
		if (retVector.size( ) < 1) {
			return null;
		}
		String[][] retCol = new String[retVector.size( )][];
		for (int ii=0;ii<retCol.length;ii++) {
			retCol [ii] = (String[]) retVector.elementAt(ii);
		}
		return retCol;
}

public String toString() {
	return getTitle();
}
}
