/*
 * Holds the application's runtime configuration as static state and interprets it for the rest of
 * the program. Property files are read by loadProps (called from the constructor and
 * setUserProps), justLoadProps and readLocalProps into one props table whose keys are folded to
 * lower case by the nested LowerCaseProperties. Typed getters such as getString, getInteger,
 * getBoolean, getColor and getFont turn the stored strings into other values. Indexed keys like
 * datasource[i].x, dicomprinter[i] and WLPreset[i] become DataSource, DicomPrinterDef and
 * WindowPreset objects, and static registries hold listeners, port services, busy flags and the
 * translation table. loadProps also derives the server root, root directory and host that resolve,
 * getURL and the path helpers build on, and a block of date and time routines turns loose input
 * into DICOM yyyyMMdd and hhmmss form.
 */
package ncase.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import net.norlario.jtwain.JTwain;

/**
 * User Interface Utilities.
 * A wide variety of UI and other utilities are encapsulated lightly
 * in this class. The props are a set of properties establishing the
 * runtime environment. They are accessed via static methods that
 * interpret the String values into other data types as required.
 */
public class NCaseUI {
	
    /**
     * Written into the props as pjversion by getSerializedProps and printed by the constructor at
     * startup.
     */
    public static final String version = "5.3.5";
    public static final String versionId = "DEX535";

    /**
     * Compass anchor codes returned by toAnchor. TOP, RIGHT, BOTTOM and LEFT below reuse the
     * values 1, 3, 5 and 7, so they are the same numbers as NORTH, EAST, SOUTH and WEST.
     */
    public static final int CENTER = 0;
    public static final int NORTH = 1;
    public static final int NORTHEAST = 2;
    public static final int EAST = 3;
    public static final int SOUTHEAST = 4;
    public static final int SOUTH = 5;
    public static final int SOUTHWEST = 6;
    public static final int WEST = 7;
    public static final int NORTHWEST = 8;

    public static final String ARCHIVED = "A";
    public static final String PROTECTED = "P";
    public static final String REPORTED = "R";
    public static final String UNREAD = "U";
    public static final String SEEN = "r";
    public static final String RECENT = "n";

    public static final int UNORDERED = -1;
    public static final int DEFAULT_ORDER = 0;
    public static final int CHRONOLOGICAL = 1;
    public static final int REVERSE_CHRONOLOGICAL = 2;
    public static final int ALPHABETICAL = 3;
    public static final int REVERSE_ALPHABETICAL = 4;
    public static final int NUMERICAL = 5;
    public static final int REVERSE_NUMERICAL = 6;

    /**
     * Default predefined windows (presets)
     */
    public static final String[] defaultWindows = {
    	"Abdomen,CT,-125,225,HU,wb,F5",
    	"Bone,CT,200,2000,HU,wb,F3",
    	"Brain,CT,-10,80,HU,wb,F2",
    	"Liver,CT,-160,240,HU,wb,F11", 
    	"Lung,CT,-1400,200,HU,wb,F4", 
    	"Mediastinal,CT,-211,289,HU,wb,F7", 
    	"Sinuses,CT,-1200,1800,HU,wb,F12", 
    	"PET 10%,PT,0,10,%,bw", 
    	"Wholebody,NM,0,60,%,heat" 
    };

    /**
     * Trace levels: trace prints a message when its level is at or below debugLevel, so a higher
     * debugLevel shows more. DEBUG (99) prints whatever debugLevel is set to.
     */
    public static final int QUIET = 0;
    public static final int SEVERE = 1; 
    public static final int ERROR = 2;
    public static final int WARNING = 3;
    public static final int TRACE = 4;
    public static final int VERBOSE = 5;
    public static final int VVB = 6;
    public static final int DEBUG = 99;	

    /**
     * With the default WARNING, messages at SEVERE, ERROR and WARNING print, while TRACE, VERBOSE
     * and VVB are suppressed.
     */
    public static int debugLevel = WARNING;

    public static final String OK = "OK";
    public static final String CANCEL = "CANCEL";

    // Default mode we run in
    public static final int NO_BUSINESS_MODEL = 0;
    /**
     * Business model codes read through getBusinessModel, which returns NHS_MODEL when
     * BusinessModel is missing or not an integer.
     */
    public static final int SHIP_REPORTING_MODEL = 1;
    public static final int NHS_MODEL =2;

    /**
     * Edge codes that share their values with NORTH, EAST, SOUTH and WEST; getAnchorName names
     * these values "top", "right", "bottom" and "left".
     */
    public static final int TOP = 1;
    public static final int RIGHT = 3;
    public static final int BOTTOM = 5;
    public static final int LEFT = 7;

    public static final String SERVER_STRING = "$SERVER";
    public static final String HOST_STRING = "$HOST";

    /** Local Adminstrative Control Variables */
    private static boolean userCanChangeMailSettings = false;

    /** Local Translation */
    private static Hashtable translut = null;

	/**
	 * URL prefix that getIcon joins relative icon names onto; set by setGifCache or the setter,
	 * otherwise filled lazily by getIconCache.
	 */
	private static String iconCache;
    /**
     * Icon hashtable
     */
    private static Hashtable icons = new Hashtable();
    /**
     * Base URL prefix for relative pages in getHtmlURL; only the instance method setHTMLCache
     * assigns it.
     */
    private static String htmlCache;
    private static Hdr userFilter;
    /**
     * Locale used by LowerCaseProperties and by the case folding of anchors, times and month
     * names. It is private and never reassigned here, so keys fold the same way whatever the
     * platform's default locale is.
     */
    private static Locale systemLocale = Locale.US;
    /**
     * Fallback returned by getDefaultCharset when no defaultcharset property is set.
     */
    private static String defaultCharset = "ISO8859_1";

    /**
     * File name of the user's local props under getUserRoot(); readLocalProps(String) replaces it,
     * and saveLocalProps writes back to that same name.
     */
    private static String propsName = "dt.props";

    // Props change listening
    private static Vector propertyChangeListeners = new Vector();

    /**
     * Properties
     */
    private static LowerCaseProperties props = new LowerCaseProperties();
    /**
     * When set, saveLocalProps hands the props to this manager instead of writing a file, and
     * readLocalProps skips the local file.
     */
    private static PropsManager userProfileManager = null;
    // Datasources
    private static Vector sources;
    private static Vector dsListeners = new Vector();
    /**
     * Maps a lock key from getSourceLock to the Integer handed out for it.
     */
    private static Hashtable dsLocks = new Hashtable();
    /**
     * Names of sources marked busy; a name added twice stays listed until it has been cleared
     * twice, because removeElement drops one occurrence per call.
     */
    private static Vector dsBusy = new Vector();
    /**
     * Names of sources marked as updating, kept the same way as dsBusy.
     */
    private static Vector dsUpdating = new Vector();

    /** Printers */
    private static Vector printers;


    /**
     * Maps a port number (as Integer) to the Thread registered for it through addService or
     * reserveService.
     */
    private static Hashtable services = new Hashtable();

    // Local image listening in progress....
    private static Vector storeListeners = new Vector();

    // Preset Window Listeners
    private static Vector windowListeners = new Vector();

    private static String server;

    // Server root
    private static String root;
    /**
     * Host name of serverURL, set in loadProps and put in place of $HOST by resolve.
     */
    private static String host;
    private static String user;
    private static String pw;
    /**
     * Base URL that getURL resolves service strings against; stays null if loadProps could not
     * build it.
     */
    private static URL serverURL;
    public static boolean notDead;
    /**
     * Time in milliseconds before which isThrottled() reports true; it starts at class load time,
     * so nothing is throttled until setThrottle is called.
     */
    public static long throttleOff = System.currentTimeMillis();
    /**
     * Default display pattern for getFormattedDate; getMonthNameValue also parses with it to
     * recognise localised month names.
     */
    public static String userDateFormat = "dd MMM yyyy";
    /**
     * Pattern for letter dates; updateUIStateFromProps replaces it from letter.dateformat after
     * each props load or merge.
     */
    public static String letterDateFormat = "dd MMMM yyyy";
    /**
     * DICOM date pattern, also used internally as the common form that guessed dates are built in
     * before being reformatted.
     */
    public static String dicomDateFormat = "yyyyMMdd";
    /**
     * Shared parser for mail header dates; getEmailDate is synchronized, so calls made through it
     * do not use this instance at the same time.
     */
    public static SimpleDateFormat EMailDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");	

    // Message Broker
    private static MessageBroker theBroker = new SimpleMessageBroker();

    // Sets of Rules that are identified.
    public static final int INPUT_RULES = 0;
    /**
     * Mode values for getDicomRuleSet; any mode other than OUTPUT_RULES selects the input rules.
     */
    public static final int OUTPUT_RULES = 1;


    // Utility static storage
    private static boolean reportedRoots = false;
    
    /**
     * Keys that isPrescribed matches exactly (ignoring case), so mergeProperties never lets a
     * user's local file override them.
     */
    private final static String[] PrescribedKeys = {
		"pjruntime",
		"usessl",
		"dicomcache.show",
		"login.validator",
		"login.font",
		"login.color",
		"sessionid",
		"desktop.sessionid",
		"ris.primaryid.usenhs",
		"nhs.number.mandatory",
		"cdburning.allowed",
		"desktop.profile",
		"desktop.saveprofile",
		"desktop.maximizeclass",
		"desktop.welcome",
		"desktop.timeout",
		"settingschange.enabled",
		"reports.enabled",
		"explorertool.exams.edit",
		"explorertool.referrer.edit",
		"delete.allowed",
    	"edit.allowed",
		"query.show",
	};
	
    /**
     * Key prefixes that also count as prescribed; for example "reporter name[3]" is blocked
     * because it starts with "reporter name[".
     */
    private final static String[] PrescribedRootKeys = { 
    	"risservice.",
    	"chosensubset",
    	"reporter name[", 
    	"secretary name[",
    	"queryfield",
		"query.only",
		"letter.report",
		"letter.appointment",
		"dicomcache.clearon"
	};


    /**
     * Construct.
     */
    public NCaseUI(String fname) {
		// All fields are static, so this constructor reinitialises shared state for the whole
		// application rather than for one object.
		System.out.println("Starting PJ Runtime V"+version);

		// Drops the server, credentials and cached data sources left by any earlier load so they
		// cannot mix with the new file's values.
		server = null;
		host = null;
    	user = null;
    	pw = null;
    	sources = null;

		// Emptying the table first means only the file loaded below is visible; setUserProps
		// instead layers a file over a copy of the current set.
		props.clear();

		// Besides reading the file, loadProps sets server, root, serverURL and host from fname,
		// which the next step needs.
		loadProps(fname);

		// Loads the default locale's translation from <server>/translation/<iso3>.props, so it
		// must come after loadProps has set the server.
		setTranslation();
    }

	/**
	 * Leaves all static state untouched; only the String constructor loads props.
	 */
	public NCaseUI() {
		super();
	}


    /**
     * Add or overwrite the currently loaded properties
     */
    public static void setUserProps(String pname) {
		// The old table becomes the defaults of a new empty one: getProperty still finds old
		// values, but the load writes only into the new table, and keys() and store() see only the
		// newly loaded entries.
		props = new LowerCaseProperties(props);	// make protected copy

		// Also recalculates server, root and host from pname, replacing the values from the first
		// load.
		loadProps(pname);
    }

    /**
     * Get the property group.
     * @return Properties
     */
    public static Properties getProps() {
		// Returns the live table, so changes made by the caller affect every getter at once.
		return props;
    }



	/**
	 * Locate default icons and determine fixed cache if we can
	 */
	private static void setGifCache() {
		String cacheUrl;

		try {
			// Is gifs available locally ?
			String javaWorked = System.getProperty("java.home");
			// Looks for gifs.jar in the running runtime's lib/ext folder first.
			javaWorked += ("/lib/ext");
			// E.g. java.home "/opt/jre" gives "jar:file:/opt/jre/lib/ext/gifs.jar!/gifs", the gifs
			// folder inside the archive.
			cacheUrl = "jar:"+new File(javaWorked, "gifs.jar").toURI()+"!/gifs";

			// Just to prove Jar is there, if not throw exception
			JarURLConnection j = (JarURLConnection) new URL(cacheUrl).openConnection();
			// Opening the archive throws if gifs.jar is absent, which moves control to the
			// fallback below.
			j.getJarFile();

			System.out.println("local cache = "+cacheUrl);

		}
		catch (Exception e) {
			System.out.println("cache not local = "+e);

			try {
				// IconCache is expanded by resolve and resolved against serverURL; if the property
				// is missing, resolve throws on the null and the next fallback is used.
				cacheUrl = getURL(getString("IconCache")).toString();
			}
			catch (Exception ee) {
  			    // Last resort is gifs.jar directly under the server root.
  			    cacheUrl = "jar:"+getServer()+"/gifs.jar!/gifs";
			}

			System.out.println("Iconcache = "+cacheUrl);
		}

    	NCaseUI.setIconCache(cacheUrl);
	}

	
    /**
     * Locate and set the icon cache.
     */
    public static void setIconCache() {
		// Unlike getIconCache, this always recomputes the location and checks that the local
		// archive can really be opened.
		setGifCache();
    }

    public static void setIconCache(String iconCache) {
    	NCaseUI.iconCache = iconCache;
    }

    public static String getIconCache() {
    	// Computed only when neither setter has run; this path only checks that the file exists
    	// and otherwise uses a relative jar:file:gifs.jar location.
    	if (iconCache == null) {
			String javaFolder = System.getProperty("java.home")+"/lib/ext";
			File gifsJAR = new File(javaFolder+"/gifs.jar");
			if (gifsJAR.exists()) {
				iconCache = "jar:"+gifsJAR.toURI()+"!/gifs";
			}
			else {
				iconCache = "jar:file:gifs.jar!/gifs";
			}
    	}
    	return iconCache;
    }
    
    
    public static boolean getScannerInstalled() {
    	// Reports a scanner only when the TWAIN source manager initialises and names a non-empty
    	// first data source.
    	boolean ok = false;

    	try {
    		if (JTwain.init()) {
    			JTwain.openDSM();
    			String dsname = JTwain.getFirstDS();
    			ok = !(dsname == null || "".equals(dsname));
    		}
    	}
    	catch (Exception e) {
    		// Exceptions and Errors from the native layer are both caught and printed, so a
    		// missing or failing driver gives false instead of escaping.
    		e.printStackTrace();
    	}
    	catch (Error e) {
    		e.printStackTrace();
    	}
    	finally {
    		// The source manager is closed even if init failed; failures while closing are
    		// swallowed so they cannot replace the result.
    		try {
    			JTwain.closeDSM();
    		}
    		catch (Exception e) { }
    		catch (Error e) { }
    	}

    	return ok;
    }
    
    
    public static boolean getDicomPrintInstalled() {
    	// True when DicomObjects.jar sits in lib/ext; otherwise true only if the DicomPrint class
    	// can be loaded from the class path, else false.
    	try {
			String javaFolder = System.getProperty("java.home")+"/lib/ext";
			File dicomPrintJAR = new File(javaFolder+"/DicomObjects.jar");
		
			// a JRE without extension folders has the library on the class path
			if (!dicomPrintJAR.exists()) Class.forName("DicomObjects.DicomPrint");
    		
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}


    public static int getBusinessModel() {
		// Accepts decimal or 0x hexadecimal through getInteger.
		return getInteger("BusinessModel", NHS_MODEL);
    }


    

    public void setHTMLCache(String htmlCache) {
		NCaseUI.htmlCache = htmlCache;
    }

    public static Enumeration getPropertyNames() {
    	// propertyNames also includes keys inherited as defaults from a protected copy, and every
    	// key comes back in lower case.
    	return props.propertyNames();
    }

    /**
     * Get all the known users
     * @return
     */
    public static Hdr getUsersSet() {
		// Collects every key starting with dicomuser[, including password entries; the prefix test
		// works because stored keys are already lower case.
		Hdr hdr = new Hdr();
		for (Enumeration e =getPropertyNames();e.hasMoreElements();) {
			String key = (String)e.nextElement();
	    	if (key.startsWith("dicomuser[")) {
	    		hdr.put(key, getString(key));
	    	}
		}

		return hdr;
    }

    public static Hdr getGroupsSet() {
		// Same scan as getUsersSet for dicomgroup[ keys.
		Hdr hdr = new Hdr();
		for (Enumeration e =getPropertyNames();e.hasMoreElements();) {
			String key = (String)e.nextElement();
	    	if (key.startsWith("dicomgroup[")) {
	    		hdr.put(key, getString(key));
	    	}
		}

		return hdr;
    }

    /**
     * DICOM rule types
     */
    public static String[] ruleTypes = {
    	"alt",
    	"set",
    	"swp",
    	"sub",
    	"def",
    	"ipp",
    	"bvi"
    };

    /**
     * Picks tag-addressed rule properties (keys starting "[0x"). OUTPUT_RULES keeps keys ending
     * "].<type>.out"; any other mode keeps "].<type>.in" and bare "].<type>" keys, and gives bare
     * ones a ".in" suffix. For example "[0x0008,0080].set" and "[0x0008,0080].set.in" both end up
     * under the .in key, and whichever the enumeration yields last wins.
     */
    public static Hashtable getDicomRuleSet(int mode) {
    	Hashtable ruleSet = new Hashtable();
 		for (Enumeration e =getPropertyNames();e.hasMoreElements();) {
			String key = (String)e.nextElement();
	    	if (key.startsWith("[0x")) {
		    	for (int type = 0; type<ruleTypes.length; type++) {
		    		// The break below leaves only the switch, so the loop still tries the
		    		// remaining rule types; each key can match at most one type suffix.
		    		switch (mode) {
		    			case OUTPUT_RULES:
		    				if (key.endsWith("]."+ruleTypes[type]+".out")) {
		    					ruleSet.put(key, getString(key));
		    				}
		    				break;

		    			default:
				    		if (key.endsWith("]."+ruleTypes[type]+".in")
				    			|| key.endsWith("]."+ruleTypes[type])) {
			    				String value = getString(key);
			    				// Normalises bare rule keys so input rules are always keyed with
			    				// .in, whatever form was stored.
			    				if (!key.endsWith(".in")) {
			    					key += ".in";
			    				}
			    				ruleSet.put(key, value);
			    			}
		    		}
		    	}
	    	}
		}

		return ruleSet;
	}
	
	
    public static Hashtable getDicomRuleSet(Hdr hdr, int mode) {
    	// A null header falls back to the global props; otherwise hdr's keys are matched as hdr
    	// stores them.
    	if (null == hdr) return getDicomRuleSet(mode);

    	Hashtable ruleSet = new Hashtable();
		for (Enumeration e = hdr.keys();e.hasMoreElements();) {
			String key = (String)e.nextElement();
	    	if (key.startsWith("[0x")) {
		    	for (int type = 0; type<ruleTypes.length; type++) {
		    		switch (mode) {
		    			case OUTPUT_RULES:
		    				if (key.endsWith("]."+ruleTypes[type]+".out")) {
		    					ruleSet.put(key, hdr.getString(key));
		    				}
		    				break;

		    			default:
				    		if (key.endsWith("]."+ruleTypes[type]+".in")
				    			|| key.endsWith("]."+ruleTypes[type])) {
			    				String value = hdr.getString(key);
			    				if (!key.endsWith(".in")) {
			    					key += ".in";
			    				}
			    				ruleSet.put(key, value);
			    			}
		    		}
		    	}
	    	}
		}

		return ruleSet;
	}



    public static Hashtable getCompleteDicomRuleSet() {
    	// Input keys end in .in and output keys in .out, so putAll adds the output rules without
    	// overwriting any input rule.
    	Hashtable ruleSet = getInputDicomRuleSet();
    	ruleSet.putAll(getOutputDicomRuleSet());

    	return ruleSet;
    }


    public static Hashtable getCompleteDicomRuleSet(Hdr hdr) {
    	Hashtable ruleSet = getInputDicomRuleSet(hdr);
    	ruleSet.putAll(getOutputDicomRuleSet(hdr));

    	return ruleSet;
    }


    public static Hashtable getInputDicomRuleSet() {
    	return getDicomRuleSet(INPUT_RULES);
    }


    public static Hashtable getOutputDicomRuleSet() {
    	return getDicomRuleSet(OUTPUT_RULES);
    }

    
    public static Hashtable getInputDicomRuleSet(Hdr hdr) {
    	return getDicomRuleSet(hdr, INPUT_RULES);
    }


    public static Hashtable getOutputDicomRuleSet(Hdr hdr) {
    	return getDicomRuleSet(hdr, OUTPUT_RULES);
    }

	
	/**
	 * Get props in serialized Hdr format.
	 * @return byte[]
	 */
	public static byte[] getSerializedProps() {
		// Stamps the running version into the live props, so it also persists in later saves, not
		// just in this byte array.
		props.put("pjversion", NCaseUI.version);	// update on the way out

		MemoryOutputStream mos = new MemoryOutputStream();
		try {
			// Properties.store writes only the table's own entries; values visible only as
			// defaults from a protected copy are not included.
			props.store(mos, "Vendor Properties");
		}
		catch (Exception e) {
			e.printStackTrace();

			// A failed store yields an empty array rather than null.
			return new byte[0];
		}

		return mos.getOutput();
	}


    /**
     * find a filtermatch and describe it
     */
    public static Hashtable getAllFilters() {
    	Hashtable filters = new Hashtable();
 		for (Enumeration e =getPropertyNames();e.hasMoreElements();) {
			String key = ((String)e.nextElement()).toLowerCase(NCaseUI.getSystemLocale());
	    	// Returns every filter[...] entry keyed by its full lower-case property name.
	    	if (key.startsWith("filter[")) {
	    		filters.put(key, getString(key));
	    	}
		}

		return filters;
	}



    /**
     * Get user properties for a specific user
     * @param user String
     * @return Hdr
     */
    public static Hdr getUserProperties(String user) {
    	// E.g. user "Smith" gives prefix "dicomuser[smith]." of length 17, so
    	// "dicomuser[smith].role" is returned under "role".
    	String userPrefix = ("dicomuser["+user+"].").toLowerCase(NCaseUI.getSystemLocale());
    	int prefixLth = userPrefix.length();

    	Hdr hdr = new Hdr();

		for (Enumeration e = NCaseUI.getPropertyNames();e.hasMoreElements();) {
			String key = ((String)e.nextElement()).toLowerCase(NCaseUI.getSystemLocale());

			// Password entries are skipped so they never appear in the returned header.
			if (key.startsWith(userPrefix) && !key.endsWith(".pw")) {
				hdr.put(key.substring(prefixLth), NCaseUI.getString(key));
			}
     	}

     	return hdr;
	}


    /**
     * Get user properties for a specific user, serialized as lines
     * @param user String
     * @return byte[]
     */
    public static byte[] getUserProps(String user) {
		// getBytes() without a charset uses the platform default encoding.
		return getUserProperties(user).toLinesString().getBytes();
    }


    /**
     * Map onto private dataframe. modal.
     */
    public static Frame getParentFrame(Component c) {
    	// Walks up the parent chain and returns the nearest enclosing Frame; a null component or
    	// one with no Frame ancestor gives null.
    	while (c != null) {
	    	if (c instanceof Frame) {
				return (Frame) c;
	    	}
	    	c = c.getParent();
		}

		return null;
    }

    /**
     * Add a property, if it is already changed, it will be
     * replaced and the value updated.
     */
    public static void addProperty(String key, Object value) {
		// Reading the old value with a "" default means a brand-new key is compared against the
		// empty string.
		String oldValue = getString(key, "");
		// Hashtable rejects a null value, so value must not be null.
		props.put(key, value);

		// Fires only when the string forms differ; storing Integer 5 over "5" changes the object
		// but sends no event.
		if (!oldValue.equals(value.toString())) {
			firePropertyChangeEvent(key, oldValue, value);
		}
	}


    public static void removeProperty(String key) {
    	// No event is fired, and if the key was inherited as a default from a protected copy,
    	// getString still returns that inherited value.
    	props.remove(key);
    }


    /**
     * get a dimension from a String ie width,Height
     */
    public static Dimension getDimension(String key, String def) {
		// Uses def when the key is missing, and returns null only when both are absent.
		String dimStr = getString(key, def);
		if (dimStr == null) return null;

		Dimension dim = new Dimension();

		// A string that cannot be parsed gives 0,0 rather than an error.
		Point p = toPoint(dimStr);
		dim.width = p.x;
		dim.height = p.y;

		return dim;
    }

    public static Point toPoint(String s) {
		StringTokenizer st;
		Point point = new Point();
		try {
  	  		// Accepts x, *, comma or colon as the separator: "640x480", "640*480" and "640,480"
  	  		// all give 640,480. With "640" alone, x is set to 640 before the missing second token
  	  		// throws, so y stays 0.
  	  		st = new StringTokenizer(s, "x*,:");
			point.x = Integer.parseInt(st.nextToken());
			point.y = Integer.parseInt(st.nextToken());
		}
		catch (Exception e) {
		}

		return point;
    }

    public static Point getPoint(String key, String def) {
		// Reuses the dimension parsing, so "10,20" becomes the point (10,20).
		Dimension dim = getDimension(key, def);
		return dim == null ? null : new Point(dim.width, dim.height);
    }


    public static Point getPoint(String key) {
    	return getPoint(key, null);
    }



    public static Font getFont(String key, Font dfault) {
		String fStr = getString(key, null);
		// A missing key or a string Font.decode rejects both give dfault.
		if (fStr == null) {
			return dfault;
		}
		else {
			try {
				Font a = Font.decode(fStr);
				return (a == null) ? dfault : a;
			}
			catch (Exception e) {
				return dfault;
			}
		}
    }


	/**
	 * static method for retrieving fonts - will use the Monospaced Font
	 * @param tag - property name of the font
	 */
    public static Font getFont(String tag) {
    	// The fallback is a 12-point plain Monospaced font.
    	return getFont(tag, Font.decode("Monospaced-plain-12"));
    }


    /**
     * get integer value of key.
     */
    public static int getInteger(String tag, int def) {
		try {
			// Lower-casing lets "0X1F" and "0x1f" both parse as hex 31. A missing key throws on
			// the null and returns def, as do non-numeric text and values outside int range, e.g.
			// "0xFFFFFFFF".
			String hLevelBuff = getString(tag, null).toLowerCase(NCaseUI.getSystemLocale());
			if (hLevelBuff.startsWith("0x")) {
				return Integer.parseInt(hLevelBuff.substring(2), 16);
			}

		    return Integer.parseInt(hLevelBuff);
		}
		catch (Exception e) {
		    return def;
		}
    }

    /**
     * get integer value of key, or 0.
     */
    public static int getInteger(String tag) {
    	return getInteger(tag, 0);
    }



	/**
	 * get string value of key.
	 */
    public static String getString(String tag) {
    	return getString(tag, null);
    }


    /**
     * get string value of key, or the default.
     */
    public static String getString(String tag, String def) {
		try {
			// LowerCaseProperties folds the tag to lower case, so lookups ignore case, and
			// getProperty also consults the protected defaults.
			String value = props.getProperty(tag);

			if (value == null) {
		    	return def;
			}

			return value;
		}
		catch (Exception ee) {
		    return def;
		}
    }


    /**
     * get a color by its integer value.
     */
    public static Color getColor(String tag) {
		// The integer is packed 0xRRGGBB with alpha fixed at 255, so "0xFF0000" is red and a
		// missing key gives 0, black.
		return new Color(getInteger(tag));
    }

    public static Color getColor(String tag, Color dfault) {
		try {
			// Only a missing key yields dfault; a present but unparseable value reaches getColor,
			// where getInteger gives 0, black.
			if (getString(tag, null) == null) {
				return dfault;
			}

			return getColor(tag);
		}
		catch (Exception e) {
			return dfault;
		}
    }

    public static Color getColorFromInts(String tag, Color dfault) {
		String sBuff = getString(tag, null);
		if (sBuff == null) {
			return dfault;
		}

    	// "255,128,0" gives an opaque orange and "255,128,0,64" adds alpha 64; a component outside
    	// 0..255 makes Color throw and dfault is returned, as does any other token count.
    	StringTokenizer st = new StringTokenizer(sBuff, ",");
    	int count = st.countTokens();
        if (count == 3) {
	    	try {
				int r = Integer.parseInt(st.nextToken());
				int g = Integer.parseInt(st.nextToken());
				int b = Integer.parseInt(st.nextToken());

				return new Color(r, g, b);
	    	}
	    	catch (Exception e) {
	    		return dfault;
	    	}
	    }

	    if (count == 4) {
	    	try {
				int r = Integer.parseInt(st.nextToken());
				int g = Integer.parseInt(st.nextToken());
				int b = Integer.parseInt(st.nextToken());
				int a = Integer.parseInt(st.nextToken());

				return new Color(r, g, b, a);
	    	}
	    	catch (Exception e) {
	    		return dfault;
	    	}
	    }

	    return dfault;
    }

    /**
     * determines if current props file allows
     * the keyword true with default.
     */
    public static boolean getBoolean(String tag, boolean def) {
		String bBuff = getString(tag, null);

		// A present value goes through toBoolean, so "yes" counts as false instead of falling back
		// to def.
		return (bBuff != null) ? toBoolean(bBuff) : def;
    }

    public static boolean toBoolean(String s) {
		try {
		    // Only "true" in any case or exactly "1" count as true.
		    if ("true".equalsIgnoreCase(s)
	    		|| "1".equals(s)) {
	    		return true;
			}
		}
		catch (Exception e) {
		}

		return false;
    }


	/**
	 * default behavior, always false
	 * @param tag - value flag
	 */
    public static boolean getBoolean(String tag) {
		return getBoolean(tag, false);
    }

    /**
     * double value of key or default value.
     */
    public static double getDouble(String tag, double def) {
		try {
			String buff = getString(tag, null);

			// A missing key passes null to the Double constructor, which throws, so def is
			// returned; non-numeric text does the same.
			return new Double(buff).doubleValue();
		}
		catch (Exception e) {
			return def;
		}
    }

    /**
     * or 0 if not found
     * @param tag
     */
    public static double getDouble(String tag) {
		return getDouble(tag, 0.0);
    }


    /**
     * Number of entries in this tag[index] vector.
     * @return int
     * Expects a line that looks like tag[0]==tag[1]==... tag[size]
     */
    public static int getVectorSize(String tag) {
		// Counts tag[0], tag[1] and so on up to the first gap: with tag[0], tag[1] and tag[3]
		// present the result is 2.
		int i = 0;
		try {
	    	boolean more = (getString(tag+"["+i+"]", null) != null);
	    	while (more) {
				i++;
				more = (getString(tag+"["+i+"]", null) != null);
	    	}
		}
		catch (Exception e) {
		}

		return i;
    }

    /**
     * Check tag vector is an array in this version
     * expects a line that looks like tag1[0].tag2 = ...
     * @param tag1 String
     * @param tag2 String;
     */
    public static int getVectorSize(String tag1, String tag2) {
		return getVectorSize(props, tag1, tag2);
    }

    /**
     * Use this call when you're looking at a second set of properties
     * Check tag vector is an array in this version
     * expects a line that looks like tag1[0].tag2 = ...
     * @param tag1 String
     * @param tag2 String;
     */
    public static int getVectorSize(Properties p, String tag1, String tag2) {
		int i = 0;
		try {
			// Counts tag1[i].tag2 entries in p up to the first gap, e.g. datasource[0].name and
			// datasource[1].name give 2; with a plain Properties the lookup is case-sensitive.
			boolean more = (p.getProperty(tag1+"["+i+"]"+"."+tag2, null) != null);
			while (more) {
	    		i++;
	    		more = (p.getProperty(tag1+"["+i+"]"+"."+tag2, null) != null);
			}
			return i;
		}
		catch (Exception e) {
		}

		return i;
    }

    /*----------------------------------------------------*/
    /* Specialist object access							  */
    /*----------------------------------------------------*/

    /**
     * Load a GIF entry.
     * @param tag String
     * @return ImageIcon
     */
    public static ImageIcon getIcon(String tag) {
		if (tag == null) return null;

		// Icons are cached by tag, so each name is loaded at most once per run.
		ImageIcon aic = (ImageIcon)icons.get(tag);
		if (aic != null) return aic;

		URL url;

		try {
			// Just in case we want a full URL....
			if (tag.indexOf(":/") >= 0) url = new URL(tag);
			else {
				// A relative name is joined onto the icon cache, e.g. "open.gif" becomes
				// "<cache>/open.gif".
				url = new URL(getIconCache()+"/"+tag);
			}

			aic = new ImageIcon(url);
			// The icon is cached before the size check, so an icon that loaded nothing stays
			// cached and is reported only on the first request.
			icons.put(tag, aic);

			if (aic.getIconWidth() <= 0) {
				System.out.println("icon "+url+" is empty");
			}

		}
		catch (Exception e) {
			System.out.println("Icon load failed:"+tag);
			// A malformed URL or other failure is not cached, so a later call tries again.
			return null;
		}

		return aic;
    }


    /**
     * Convenience method to point to HTML files
     * Relative pages are taken from the <htmlCache> root
     */
    public static URL getHtmlURL(String page) {
        try {
        	URL url;

    		// Pages starting with http or file are used as given; others are joined to htmlCache,
    		// with or without a leading slash, e.g. "help.html" becomes htmlCache + "/help.html".
    		if (page.startsWith("http") || page.startsWith("file")) {
    			url = new URL(page);
    		}
            else {
	            if (page.startsWith("/")) {
            		url = new URL(htmlCache+page);
            	}
            	else {
		        	url = new URL(htmlCache+"/"+page);
            	}
            }

			return url;
        }
        catch (Exception e) {
        	// A null page, or htmlCache still null (which makes "null/..." an invalid URL), gives
        	// null.
        	return null;
        }
    }


    /*----------------------------------------------------*/
    /* Insets, control of UI positioning				  */
    /*----------------------------------------------------*/

    public static int getAnchor(String anchor) {
		return getAnchor(anchor, null);
    }

    public static int getAnchor(String anchor, String def) {
	    String aBuff = getString(anchor, def);

	    // A missing key yields RIGHT, which is the same value as EAST.
	    return (aBuff == null) ? RIGHT : toAnchor(aBuff);
    }

    /**
     * ReverseAnchor translation
     * @param anchor Integer
     * @return String
     */
    public static String getAnchorName(Integer anchor) {
		return getAnchorName(anchor.intValue());
    }

    /**
     * reverse anchor.
     */
    public static String getAnchorName(int anchor) {
		// Because TOP, RIGHT, BOTTOM and LEFT equal NORTH, EAST, SOUTH and WEST, these eight cases
		// cover every direction; CENTER and unknown codes give "middle". The names produced are
		// accepted again by toAnchor.
		switch(anchor) {
	    	case TOP: return "top";
	    	case RIGHT: return "right";
	    	case BOTTOM: return "bottom";
	    	case LEFT: return "left";

	    	case NORTHWEST:return "top-left";
	    	case NORTHEAST:return "top-right";
	    	case SOUTHEAST:return "bottom-right";
	    	case SOUTHWEST:return "bottom-left";
	    	default: return "middle";
		}
    }


    public static int toAnchor(String s) {
    	// Null gives RIGHT, whereas any unrecognised text falls through to CENTER.
    	if (s == null) return RIGHT;

		// Trimmed and folded, so " Top-Left " matches the NORTHWEST spellings.
		s = s.toLowerCase(NCaseUI.getSystemLocale()).trim();

		if (s.equals("north") || s.equals("top") || s.equals("topmiddle") || s.equals("tm") || s.equals("top-middle")) {
		    return NORTH;
		}

		if (s.equals("east") || s.equals("right") || s.equals("rightmiddle") || s.equals("rm") || s.equals("right-middle")) {
		    return EAST;
		}

		if (s.equals("south") || s.equals("bottom") || s.equals("bottommiddle") || s.equals("bm") || s.equals("bottom-middle")) {
		    return SOUTH;
		}

		if (s.equals("west") || s.equals("left") || s.equals("leftmiddle") || s.equals("lm") || s.equals("left-middle")) {
		    return WEST;
		}

		if (s.equals("northwest") || s.equals("topleft") || s.equals("top-left") || s.equals("tl")) {
		    return NORTHWEST;
		}

		if (s.equals("northeast") || s.equals("topright") || s.equals("top-right") || s.equals("tr")) {
	    	return NORTHEAST;
		}

		if (s.equals("southwest") || s.equals("bottomleft") || s.equals("bottom-left") || s.equals("bl")) {
	    	return SOUTHWEST;
		}

		if (s.equals("southeast") || s.equals("bottomright") || s.equals("bottom-right") || s.equals("br")) {
	    	return SOUTHEAST;
		}

		return CENTER;
    }

    /**
     * Map an anchor onto a horizontal alignment.
     */
    public static int getAlignment(String align) {
		return getAlignment(align, "right");
    }

    public static int getAlignment(String align, String def) {
		int aligned = getAnchor(align, def);

		// Reduces an anchor to a horizontal alignment: corners go to WEST or EAST and CENTER to
		// WEST, while NORTH and SOUTH pass through unchanged. E.g. "bottom-right" gives EAST (3).
		switch (aligned) {
			case NORTHWEST:
			case SOUTHWEST:return WEST;

			case NORTHEAST:
			case SOUTHEAST:return EAST;

			case CENTER:return WEST;

			default:return aligned;
		}
    }


    /*----------------------------------------------------*/
    /* Localization, we provide a property file on demand */
    /* here of key=translation pairs.                     */
    /*----------------------------------------------------*/

    /**
     * Translate a display string via the loaded table.
     * @param aBuff String
     * @return String
     */
    public static String getTranslation(String aBuff) {
		String translation = null;
		try {
			// Spaces become underscores to form the key, e.g. "Institution Name" looks up
			// "Institution_Name"; with no translation the original text is returned.
			translation = getKeyTranslation(aBuff.replace(' ', '_'));
		}
		catch (Exception e) {
		}

		return (translation == null) ? aBuff : translation;
    }

    public static String getKeyTranslation(String aBuff) {
		// No table gives null so the caller keeps its own text; a blank key is returned as it is.
		if (translut == null) return null;
		if (aBuff == null) return null;
		if (aBuff.trim().length() < 1) return aBuff;

		Object o = translut.get(aBuff);
		if (o == null) {
			// Untranslated key
			if (getBoolean("translation.learn", true)) {
				boolean nonAscii = false;

				for (int i=0; i<aBuff.length();i++) {
					if ((((int)aBuff.charAt(i)) & 0xFFFF) > 0x7e) {
						nonAscii = true;
						break;
					}
				}
			}

			// An untranslated key gives null, which getTranslation turns back into the original
			// text.
			return null;
		}

		return (String)o;
    }


    /**
     * Set a translation between 2 VECTORS (so the same translation
     * pair set can be used to resolve translations between
     * language pairs.
     * @param input Vector
     * @param output Vector
     */
    public static void setTranslation(Vector input, Vector output) {
		// Either vector null clears the table, switching translation off.
		if (input == null || output == null) {
            // Drop the translation
		    translut = null;
		    return;
		}

		// ASSERT each vector is the same size
		if (input.size() != output.size()) {
			trace("NCaseUI", "Translation vectors must be an equal size", ERROR);

		    translut = null;
		    return;
		}

		// Pairs entries by position, input[i] to output[i]; if an input value repeats, the later
		// pair wins.
		translut = new Hashtable();

		for (int i=0;i<input.size();i++) {
	    	translut.put(input.elementAt(i), output.elementAt(i));
		}
    }


    /**
     * Use an externally packaged translation property file
     * @param locator : URL or file path of the translation file
     */
    public static void setTranslation(String locator) {
		InputStream transIS = null;
	  	// The table is cleared before anything is opened, so any failure below leaves translation
	  	// off.
	  	translut = null;
	  	if (locator == null) return ;

		if (locator.indexOf(":") > 1) {
	  		try {
		    	transIS = (new URL(locator)).openConnection().getInputStream();
			}
	  		catch (Exception e) {
	  			trace("NCaseUI", "SetTranslation:"+locator +" Exception<" + e + ">", ERROR);
			}
		}
	  	else {
			try {
				File f = new File(locator);
				transIS = new FileInputStream(f);
			}
			catch (Exception e) {
				trace("NCaseUI", "SetTranslation:"+locator +" Exception<" + e + ">", ERROR);
			}
	    }

		if (transIS != null) {
		    // A plain Properties is used, so translation keys stay case-sensitive, unlike the main
		    // props.
		    Properties aTranslationProps = new Properties();
		    try {
		    	aTranslationProps.load(transIS);
	   	    	// Assigned only after a successful load, so a partly read file never becomes the
	   	    	// table.
	   	    	translut = aTranslationProps;
		    }
		    catch (Exception e) {
		    	trace("NCaseUI", "SetTranslation load props file:"+locator +" Exception:" + e, ERROR);
		    }
		    try {
		    	// The stream is closed whether or not the load succeeded.
		    	transIS.close();
			}
		    catch (Exception e) {
		    }
		}
    }

   	
	/**
	 * Set the translation for a locale by loading the 
	 * translations properties file from the server
	 * @param aLocale: locale to translate into
	 */
    public static void setTranslation(Locale aLocale) {
		if (aLocale == null) {
			translut = null;
			return;
		}

		// Uses the ISO 639-2 code, e.g. French gives "fra" and loads
		// <server>/translation/fra.props; English or a missing code switches translation off.
		String collectId = aLocale.getISO3Language();
		if (collectId == null || collectId.length() == 0 || "eng".equals(collectId)) {
			translut = null;
			return;
		}

		setTranslation(getServer()+"/translation/"+ collectId +".props");
    }


    /**
     * Will assume you mean the default locale if this
     * is omitted.
     */
    public static void setTranslation()	{
    	setTranslation(Locale.getDefault());
    }


	public static String[] getTitlesForLocale() {
		// UK and Chinese locales get fixed title lists; any other locale gets the general list
		// passed through getTranslation one entry at a time.
		if (Locale.UK.equals(Locale.getDefault())) {
			return DicomName.ukTitles;
		}

		if (Locale.CHINESE.equals(Locale.getDefault())
				|| Locale.SIMPLIFIED_CHINESE.equals(Locale.getDefault())
				|| Locale.TRADITIONAL_CHINESE.equals(Locale.getDefault())) {
			return DicomName.zhoTitles;
		}

		String[] titles = new String[DicomName.otherTitles.length];

		for (int i=0;i<titles.length;i++) {
			titles[i] = NCaseUI.getTranslation(DicomName.otherTitles[i]);
		}

		return titles;
	}


    /*----------------------------------------------------*/
    /*	User specifics that control the System.			  */
    /*----------------------------------------------------*/

    /**
     * Override at the point any user actually logs in
     */
    public static void setUser(String inUser, String inPw) {
		user = inUser;
		pw = inPw;
    }


    /**
     * mail store service for the current user.
     */
    public static String getMailService() {
		return "pop3://"
			+ getString("Mail.to.user", getUser())
			+ ":"
			+ getString("Mail.to.pw", getPassword())
			+"@"
			+ getString("Mail.to.host", "smtp.vendor.example");
    }


    /**
     * Defaults to read mail too....
     */
    public static boolean mailServiceEnabled() {
    	// Mail is on unless mail.to.enabled is set to something other than true or 1.
    	return getBoolean("mail.to.enabled", true);
    }


    /**
     * Defaults to read mail too....
     * Mappable down here, if in future we want to control read
     * and write
     */
    public static boolean mailReadServiceEnabled() {
    	return mailServiceEnabled();
    }


    /**
     * current user.
     */
    public static String getUser() {
		return user;
    }


    /**
     * get password.
     */
    public static String getPassword() {
		return pw;
    }

    /**
     * Stock me up with the name of the operator running the tool
     * and attempting getting the local logon id
     */
	public static String getOperatorsName() {
		String lUser = "unknown";

		try {
			lUser = System.getProperty("user.name");
		}
		catch (Exception e) {
		}

		// E.g. "admin(op1)": the application user, then the operating-system account in brackets;
		// before setUser this starts with "null".
		return getUser() +"(" + lUser + ")";
	}


    /**
     * Server root derived from the props location.
     */
    public static String getServer() {
		return server;
    }

    public static String getServerHost() {
    	if (server == null) return "localhost";

    	int x;
    	if ((x = server.indexOf("://")) > 0) {
    		String tail = server.substring(x+3);
    		if ((x = tail.indexOf(":")) > 0) return tail.substring(0, x);
    		return tail;
    	}

    	return "localhost";
    }


    /**
     * local path
     */
    public static String getLocalPathVariant(String pathname) {
		// Make sure varies for file separator on different platforms
		// And allows reading with URL protocol.
		if (pathname.startsWith("file:/")) {
			// With a "/" separator five characters are dropped so "file:/home/a" keeps its leading
			// slash as "/home/a"; otherwise six are dropped so "file:/C:/data" becomes "C:/data"
			// before the slashes are turned into backslashes.
			pathname = pathname.substring(getFileSeparator().equals("/") ? 5 : 6);
		}
    	else if (pathname.startsWith("file:"))	{
	    	pathname = pathname.substring(5);
		}

    	if (getFileSeparator().equals("/")) {
			return pathname;
    	}
    	else {
			return pathname.replace('/', '\\');
    	}
    }

    /**
     * Resolve a service against the server URL.
     */
    public static URL getURL(String service) throws MalformedURLException {
		// A relative service is resolved against serverURL after placeholders are expanded; an
		// absolute URL replaces it, and a relative one with serverURL null throws
		// MalformedURLException.
		return new URL(serverURL, resolve(service));
    }

    /**
     * Handle icon and host relative strings
     * @param service String
     * @return String
     */
    public static String resolve(String service) {
    	int x;

    	// Only the first occurrence of each placeholder is replaced; with host still null, $HOST
    	// becomes the text "null".
    	if ((x = service.indexOf(SERVER_STRING)) >= 0) {
    		service = service.substring(0, x)
    				+ NCaseUI.getServer()
    				+ service.substring(x+SERVER_STRING.length());
    	}

    	if ((x = service.indexOf(HOST_STRING)) >= 0) {
    		service = service.substring(0, x)
    				+ host
    				+ service.substring(x+HOST_STRING.length());
    	}

    	return service;
    }

    public static URL getServerURL() {
    	return serverURL;
    }


    /**
     * Directory the props were loaded from.
     */
    public static String getRoot() {
		return root;
    }


    /**
     * Load properties.
     * @param propsLocator: URL of the props file
     */
    private static synchronized void loadProps(String propsLocator) {
		try {
			//Set MAPS Root in URL on localhost local file system
			if (propsLocator.startsWith("file") || propsLocator.startsWith("///")) {
		    	// A locator with no slash, e.g. "file:dt.props", gets the absolute parent
		    	// directory as a plain path; the root step below then throws, so root and
		    	// serverURL keep their old values.
		    	if (propsLocator.lastIndexOf("/") < 0) {
				    try {
					   server = (new File(propsLocator.substring(5))).getAbsoluteFile().getParent();
				    }
				    catch (Exception ee){
						 server = getUserHome();
				    }
			    }
			    else {
			    	// E.g. "file:/opt/pj/dt.props" gives server "file:/opt/pj".
			    	server = propsLocator.substring(0, propsLocator.lastIndexOf("/"));
			    }
		    }
		    else {
			    int ix;
				if ((ix = propsLocator.indexOf("//")) >= 0) {
				    server = propsLocator.substring(0, propsLocator.indexOf("/", ix+2));
				}
				else {
			    	server = propsLocator.substring(0, propsLocator.lastIndexOf("/"));
				}
		    }

		    root = propsLocator.substring(0, propsLocator.lastIndexOf("/"));

		    serverURL = new URL(server);
		    // Host comes from the parsed server URL, e.g. "pacs"; it is what resolve substitutes
		    // for $HOST.
		    host = serverURL.getHost();
		}
		catch (Exception ignore) {
		}

		// Any failure in the block above is ignored and only skips the remaining steps there; the
		// props are still read below.
		try
		{
			URL pURL = new URL(propsLocator);
			URLConnection connection = pURL.openConnection();

			// Lets the URL connection prompt the user if the resource asks for it, e.g. for
			// authentication.
			connection.setAllowUserInteraction(true);
			try {
				// A failed permission check is only traced; the read is still attempted.
				connection.getPermission();
			}
			catch (Exception e) {
			    trace("NCaseUI", "No Permission for "+propsLocator, ERROR);
			}

			InputStream is = connection.getInputStream();
			try {
				// Properties.load adds to what is already in props; it is the caller that decides
				// whether the table was emptied first.
				props.load(is);
			}
			catch (Exception e) {
				trace("NCaseUI", "Failed to read props:"+propsLocator, ERROR);
			}
			// Load errors are caught above, so the stream is still closed after a bad read; a
			// failure to open it skips this and the refresh.
			is.close();

			// Refreshes the derived letter date format only after a successful open.
			updateUIStateFromProps();
		}
	    catch (Exception e) {
	    	trace("NCaseUI", "Failed to open props:"+propsLocator, ERROR);
	    }
    }


    /**
     * We refreshed the props associated with the current applet
     * store some of the local state that matters.
     */
    private static void updateUIStateFromProps() {
    	// Keeps the current format when letter.dateformat is absent.
    	letterDateFormat = getString("letter.dateformat", letterDateFormat);
    }

    
    /**
     * Load further props on top of a protected copy of the current ones.
     */
    public static synchronized void justLoadProps(String propsLocator) {
		 // Save current props
		 LowerCaseProperties oldProps = props;
		 // Like setUserProps but without recalculating server, root and host and without
		 // refreshing derived state. The copy replaces props even if the load fails, and every
		 // failure is silent.
		 props = new LowerCaseProperties(oldProps);	// make protected copy

		 try
		 {
			 URL pURL = new URL(propsLocator);
			 URLConnection connection = pURL.openConnection();
			 InputStream is = connection.getInputStream();

			 try {
			 	props.load(is);
			 }
			 catch (Exception e) {
			 }

			 is.close();
		 }
		 catch (Exception e) {
		 }
    }


	/**
	 * Replace all current props
	 * @param hdr Hdr
	 */
	public static void replaceProps(Hdr hdr) {
		// Overwrites matching keys and adds new ones; keys that hdr lacks are kept.
		props.putAll(hdr);

		// Clears the cached data sources and tells listeners, so the next getDataSources rebuilds
		// from the merged values.
		resetDataSources();
    }

	
	public static String updateProps(Hdr hdr) {
    	return updateProps(hdr, false);
    }


    /**
     * Update properties, i.e. create a new set and apply to this applet
     * context.
     * @param hdr Hdr
     * @param backup boolean
     * @return String
     */
    public static String updateProps(Hdr hdr, boolean backup) {
    	// Grouped settings are replaced wholesale: rule, user and group keys and the indexed lists
    	// below are removed first so that entries absent from hdr disappear; hdr is then copied
    	// in, trailing leftovers are trimmed and the result is saved.
    	try {
			// Clean up props that are stored as groups/sets of rules
			Enumeration e = NCaseUI.getCompleteDicomRuleSet().keys();
			while(e.hasMoreElements()) {
			    String key = (String)e.nextElement();
			    // Removing every current rule key means rules dropped from hdr do not survive the
			    // putAll below.
			    props.remove(key);
			}

			e = NCaseUI.getUsersSet().keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				props.remove(key);
			}

			e = NCaseUI.getGroupsSet().keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				props.remove(key);
			}

			// Find and remove all existing filters
			for (Enumeration en =getPropertyNames();en.hasMoreElements();) {
				// The key is lower-cased before the prefix tests, matching how keys are stored.
				String key = ((String)en.nextElement()).toLowerCase(NCaseUI.getSystemLocale());
			    if (key.startsWith("sopignore[")) {
			    	NCaseUI.removeProperty(key);
				}
			    else if (key.startsWith("striptags[")) {
			    	NCaseUI.removeProperty(key);
				}
			    else if (key.startsWith("hl7todicom[")) {
			    	NCaseUI.removeProperty(key);
				}
			    else if (key.startsWith("group.ds[")) {
			    	NCaseUI.removeProperty(key);
				}
			    else if (key.startsWith("hl7addtodb[")) {
			    	NCaseUI.removeProperty(key);
				}
			    else if (key.startsWith("groupedproc[")) {
			    	NCaseUI.removeProperty(key);
				}
		   	}

			// Before we replace the nodes !
		   	props.putAll(hdr);

			// Remove any spare DICOM/HL7 nodes beyond those supplied
			String[] tags = { "dicomnode", "hl7node" };
			// For dicomnode and hl7node, indexes from n (taken from hdr) upwards are removed, and
			// the scan stops only after more than 10 consecutive misses. E.g. with 3 nodes in hdr
			// and dicomnode[0..5] in props, indexes 3 to 5 are removed and the misses from 6 to 16
			// end the loop.
			for (int y=0;y<tags.length;y++) {
				int n = hdr.getNumIndexedEntries(tags[y]);
				int holes = 0;
				for (int x=n;;x++) {
					String key = tags[y]+"["+x+"]";
					if (NCaseUI.getString(key) != null) {
						NCaseUI.removeProperty(key);
						holes = 0;
					}
					else {
						if (++holes > 10) {
							break;
						}
					}
				}
    		}

			int num = 0;
			String[] dicomcacheFieldNames = { "forwardto", "forwardfrom", "forwardif", "dontforwardif", "forwardon", "forwardz", "forwardat" };
			// Each dicomcache forward row in hdr (while forwardto[j] or forwardfrom[j] exists) has
			// the fields hdr lacks removed from props, so stale fields of an old row cannot join
			// the new row; the fields hdr has were already copied in by putAll.
			for (int j=0; hdr.getString("dicomcache."+dicomcacheFieldNames[0]+"["+j+"]") != null || hdr.getString("dicomcache."+dicomcacheFieldNames[1]+"["+j+"]") != null; j++) {
				for (int fieldNum=0; fieldNum<dicomcacheFieldNames.length; fieldNum++) {
					String key = "dicomcache."+dicomcacheFieldNames[fieldNum]+"["+j+"]";
					if (hdr.getString(key) == null)
						props.remove(key);
				}
				num++;
			}
				
			// Then the row at index num, just past hdr's last row, is cleared field by field;
			// lists read up to the first missing forwardto or forwardfrom stop there.
			props.remove("dicomcache."+dicomcacheFieldNames[0]+"["+num+"]");
			props.remove("dicomcache."+dicomcacheFieldNames[1]+"["+num+"]");
			props.remove("dicomcache."+dicomcacheFieldNames[2]+"["+num+"]");
			props.remove("dicomcache."+dicomcacheFieldNames[3]+"["+num+"]");
			props.remove("dicomcache."+dicomcacheFieldNames[6]+"["+num+"]");
			props.remove("dicomcache."+dicomcacheFieldNames[5]+"["+num+"]");
			props.remove("dicomcache."+dicomcacheFieldNames[4]+"["+num+"]");
			
			num = 0;
			// Same treatment for the hl7cache forward rows, whose sixth field is forwardchange
			// instead of forwardz.
			String[] hl7cacheFieldNames = { "forwardto", "forwardfrom", "forwardif", "dontforwardif", "forwardon", "forwardchange", "forwardat" };
			for (int j=0; hdr.getString("hl7cache."+hl7cacheFieldNames[0]+"["+j+"]") != null || hdr.getString("hl7cache."+hl7cacheFieldNames[1]+"["+j+"]") != null; j++) {
				for (int fieldNum=0; fieldNum<hl7cacheFieldNames.length; fieldNum++) {
					String key = "hl7cache."+hl7cacheFieldNames[fieldNum]+"["+j+"]";
					if (hdr.getString(key) == null)
						props.remove(key);
				}
				num++;
			}
				
			props.remove("hl7cache."+hl7cacheFieldNames[0]+"["+num+"]");
			props.remove("hl7cache."+hl7cacheFieldNames[1]+"["+num+"]");
			props.remove("hl7cache."+hl7cacheFieldNames[2]+"["+num+"]");
			props.remove("hl7cache."+hl7cacheFieldNames[3]+"["+num+"]");
			props.remove("hl7cache."+hl7cacheFieldNames[6]+"["+num+"]");
			props.remove("hl7cache."+hl7cacheFieldNames[5]+"["+num+"]");
			props.remove("hl7cache."+hl7cacheFieldNames[4]+"["+num+"]");
				
		    // Find and remove Any existing datasources
			num = 0;
			// Counts hdr's data sources up to the first missing value.
			while (hdr.getString("datasource["+num+"].value") != null) {
				num++;
			}

			// Clearing the first index past hdr's list makes getDataSources stop there, since it
			// ends at the first missing datasource[i].value.
			props.remove("datasource["+num+"].name");
			props.remove("datasource["+num+"].value");
			try {
			    // Listener failures during the reset are ignored so the save below still happens.
			    resetDataSources();
			}
			catch (Exception ee) {
			}
	
			num = 0;
			// Same cut-off for import definitions, which getImportRoots and getImportDefinitions
			// read up to the first gap.
			while (hdr.getString("dicomsan.import["+num+"]") != null) {
				num++;
			}
			props.remove("dicomsan.import["+num+"]");
			props.remove("dicomsan.import["+num+"].name");
	
			// Returns saveLocalProps' result: the backup path when backup is true, "" when the
			// backup failed, and null otherwise.
			return saveLocalProps(backup);
		}
		catch (Exception x) {
		    // Any failure is traced and gives null, which callers cannot tell apart from a save
		    // without backup.
		    trace("NCaseUI", "updateProps Exception:" + x, ERROR);
	    }

		return null;
    }
    
    
    public static void setUserFilter(Hdr izUserFilter) {
    	userFilter = izUserFilter;	
    }
    
    public static Hdr getUserFilter() {
    	return userFilter;
    }
    
    

    public static void gc() {
    	try {
    		// Collection and finalization run twice so objects released by the first finalization
    		// pass can be reclaimed in the second.
    		System.gc();
    		System.runFinalization();
    		System.gc();
    		System.runFinalization();
    	}
    	catch (Exception e){
    	}
    }
	
   	public static void reportMemory(String text) {
		NCaseUI.gc();
		System.out.println(text+" "+getMemoryUsage());
    }


    public static String getMemoryUsage() {
		Runtime r = Runtime.getRuntime();
		long total = r.totalMemory();
		long free = r.freeMemory();
		// All values in bytes; e.g. total 268435456 and free 67108864 give Used = 201326592.
		long alloc = total - free;

		return "Mem Total = "+total+" Used = "+alloc+ " Free = "+free;
    }	


    /*----------------------------------------------------*/
    /* DataSources and Listeners						 */
    /*----------------------------------------------------*/

	/**
	 * Propagate all menu and popup visibility down the chain of menu items
	 * collapsing them all.
	 * @param menuElements MenuElement[]
     */
	public static void collapseMenuElements(MenuElement[] menuElements) {
		// Depth first: the submenus of a visible JMenu or JPopupMenu are hidden before the menu
		// itself; other element types and hidden menus are left untouched.
		for (int i=0; i<menuElements.length; i++) {
		    MenuElement element = menuElements[i];
	        if (element instanceof JMenu && ((JMenu)element).isVisible())  {
				MenuElement[] subs = ((JMenu)element).getSubElements();
				if (subs != null) {
					collapseMenuElements(subs);
		    	}

				((JMenu)element).setVisible(false);
			}
		    else if (element instanceof JPopupMenu && ((JPopupMenu)element).isVisible()) {
		        MenuElement[] subs = ((JPopupMenu)element).getSubElements();
				if (subs != null) {
					collapseMenuElements( subs);
		    	}
		    	
				((JPopupMenu)element).setVisible(false);
		    }
		}
	}
	

    /**
     * Get available Datasources, these correspondent to property
     * 'datasource[index]' and may be file or dicom (or other)
     * sources.
     */
    public static Vector getDataSources() {
		// The list is built once and reused until resetDataSources or mergeProperties sets sources
		// back to null.
		if (sources != null) {
			return sources;
		}

		sources = new Vector();

    	// Fallbacks for each source: no refresh (-1), timeout 1200 and config file
    	// /config/nm_fm.hd.
    	int defaultRefreshTime = getInteger("datasource.refreshTime", -1);
    	int defaultTimeout = getInteger("datasource.timeout", 1200);
    	String defaultConfigFile = getString("datasource.configFile", "/config/nm_fm.hd");
    	String prefix;

    	// Sources are read as datasource[0], datasource[1] and so on, stopping at the first index
    	// without a .value.
    	for (int i=0;;i++)	{
			prefix = "datasource["+i+"].";
			String sourceName = getString(prefix+"value");

			if (sourceName == null) break;	// got them all

			DataSource dss = new DataSource();
			// Unnamed sources are called "Source" plus their index, e.g. "Source2", and the type
			// defaults to dicom_s.
			dss.type = getString(prefix+"type", "dicom_s");
			dss.name = getString(prefix+"name", "Source"+i);
			dss.description = getString(prefix+"description");
	    	dss.group = getString(prefix+"group");
			dss.login = getString(prefix+"login");
			dss.services = getString(prefix+"services");
			dss.storeURL = getString(prefix+"storeurl");
			dss.defaultQuery = getInteger(prefix+"defaultQuery");

			if (sourceName.indexOf("://") > 0 
				|| sourceName.indexOf("file:") >= 0 
				|| sourceName.startsWith("sql")
				|| sourceName.indexOf("jdbc") >= 0) {
	    		dss.queryString = sourceName;
			}
			else if (sourceName.startsWith("jar:")) {
				// A relative jar is placed under the server root: "jar:/data.jar!/x" becomes
				// "jar:" + server + "/data.jar!/x".
				dss.queryString = "jar:" + server + sourceName.substring(4);
			}
			else {
				dss.queryString = server + sourceName;
			}

			// Only MAPS sources get a config file; a relative one is placed under the server root.
			if ("MAPS".equalsIgnoreCase(dss.type)) {
		    	String s = getString("datasource["+i+"].configFile", defaultConfigFile);
		    	if (s.startsWith("http") || s.startsWith("file:") || s.startsWith("jar:") || s.startsWith("ftp:")) {
					dss.configFile = s;
				}
				else {
					dss.configFile = server + s;
				}
			}

			// Defaults: not selected, not a proxy, read-only, searchable and not editable.
			dss.selected = getBoolean(prefix+"selected", false);
			dss.isProxy = getBoolean(prefix+"proxy");
			dss.readOnly = getBoolean(prefix+"readOnly", true);
			dss.search = getBoolean(prefix+"searchable", true);
			dss.editable = getBoolean(prefix+"editable");
			dss.timeout = getInteger(prefix+"timeout", defaultTimeout);
			dss.refreshTime = getInteger(prefix+"refreshTime", defaultRefreshTime);
			dss.charset = getString(prefix+"charset");
			dss.wildcardScheme = getInteger(prefix+"wildcardScheme");

			sources.addElement(dss);
    	}

    	return sources;
    }



    /**
     * Get available Datasources, these correspondent to property
     * 'datasource[index]' and may be file or dicom (or other)
     * sources.
     */
    public static Vector getDataSources(Hdr hdr) {
		// Builds a fresh, uncached list from hdr with the same rules, but relative values still
		// use the global server root, and jdbc counts only as a prefix here.
		if (hdr == null) return getDataSources();
		
		Vector vsources = new Vector();

    	int defaultRefreshTime = hdr.getInteger("datasource.refreshTime", -1);
    	int defaultTimeout = hdr.getInteger("datasource.timeout", 1200);
    	String defaultConfigFile = hdr.getString("datasource.configFile", "/config/nm_fm.hd");
    	String prefix;

    	for (int i=0;;i++)	{
			prefix = "datasource["+i+"].";
			String sourceName = hdr.getString(prefix+"value");

			if (sourceName == null) break;	// got them all

			DataSource dss = new DataSource();
			dss.type = hdr.getString(prefix+"type", "dicom_s");
			dss.name = hdr.getString(prefix+"name", "Source"+i);
			dss.description = hdr.getString(prefix+"description");
	    	dss.group = hdr.getString(prefix+"group");
			dss.login = hdr.getString(prefix+"login");
			dss.services = hdr.getString(prefix+"services");
			dss.storeURL = hdr.getString(prefix+"storeurl");
			dss.defaultQuery = hdr.getInteger(prefix+"defaultQuery");

			if (sourceName.indexOf("://") > 0 
				|| sourceName.indexOf("file:") >= 0 
				|| sourceName.startsWith("sql")
				|| sourceName.startsWith("jdbc")) {
	    		dss.queryString = sourceName;
			}
			else if (sourceName.startsWith("jar:")) {
				dss.queryString = "jar:" + server + sourceName.substring(4);
			}
			else {
				dss.queryString = server + sourceName;
			}

			if ("MAPS".equalsIgnoreCase(dss.type)) {
		    	String s = hdr.getString("datasource["+i+"].configFile", defaultConfigFile);
		    	if (s.startsWith("http") || s.startsWith("file:") || s.startsWith("jar:") || s.startsWith("ftp:")) {
					dss.configFile = s;
				}
				else {
					dss.configFile = server + s;
				}
			}

			dss.selected = hdr.getBoolean(prefix+"selected", false);
			dss.isProxy = hdr.getBoolean(prefix+"proxy");
			dss.readOnly = hdr.getBoolean(prefix+"readOnly", true);
			dss.search = hdr.getBoolean(prefix+"searchable", true);
			dss.editable = hdr.getBoolean(prefix+"editable");
			dss.timeout = hdr.getInteger(prefix+"timeout", defaultTimeout);
			dss.refreshTime = hdr.getInteger(prefix+"refreshTime", defaultRefreshTime);
			dss.charset = hdr.getString(prefix+"charset");
			dss.wildcardScheme = hdr.getInteger(prefix+"wildcardScheme");

			vsources.addElement(dss);
    	}

    	return vsources;
    }



    public static void addDataSourceListener(DataSourceListener l) {
        // A listener is registered at most once.
        if (!dsListeners.contains(l)) {
            dsListeners.addElement(l);
        }
    }


    public static void removeDataSourceListener(DataSourceListener l) {
		dsListeners.removeElement(l);
    }


    public static void addDataSource(DataSource dss) {
    	addDataSource(dss, true);
    }


    public static void addDataSource(DataSource dss, boolean sendEvent) {
		// Makes sure the cached list exists first; the new source lives only in memory until
		// flushDataSources writes it into props, and a resetDataSources before that drops it.
		getDataSources();
		sources.addElement(dss);

		if (sendEvent) {
	    	DataSourceEvent dse = new DataSourceEvent(null, dss, 0);	// source added
	    	informDataSourceListeners(dse);
		}
    }


    public static void removeDataSource(DataSource dss) {
    	removeDataSource(dss, true);
    }


    public static void removeDataSource(DataSource dss, boolean sendEvent) {
		if (sources == null) return;

		String rname = dss.name;

		// Walks backwards so removals do not shift entries not yet checked; every source with the
		// same name (case-sensitive) is removed, with one event each.
		for (int i=sources.size()-1; i>=0; i--) {
	    	DataSource target = (DataSource)sources.elementAt(i);

	    	if (rname.equals(target.name)) {
	    		sources.removeElementAt(i);
		    	if (sendEvent) {
					DataSourceEvent dse = new DataSourceEvent(null, target, 2);	// source removed
					informDataSourceListeners(dse);
		    	}
	    	}
		}
    }



    public static void updateDataSource(DataSource target) {
    	updateDataSource(null, target, true);
    }


    public static void updateDataSource(Object par, DataSource target, boolean sendEvent) {
		if (sources == null) return;

		String rname = target.name;
		for (int i=0; i<sources.size(); i++) {
	    	DataSource tdss = (DataSource)sources.elementAt(i);

	    	if (rname.equals(tdss.name)) {
	    		// Stores a copy so later changes to target do not alter the list; the event
	    		// carries tdss, the entry that was replaced, not the new one.
	    		sources.setElementAt(target.copy(), i);
		    	if (sendEvent) {
					DataSourceEvent dse = new DataSourceEvent(par, tdss, 1);	// source updated
					informDataSourceListeners(dse);
		    	}
			}
		}
    }


    /**
     * Type of the named source, "Local" if it is unlisted.
     * @param sourceName String
     * @return String
     */
    public static String getDataSourceType(String sourceName) {
		// Looks the source up by the AE or path segment of its query string, not by display name;
		// an unknown one is reported as "Local".
		DataSource dss = getDataSource(sourceName);
	    if (dss != null) {
	    	return dss.type;
		}

		return "Local";
    }

    /**
     * Check if this is a remote DICOM source
     * or a local one (i.e. we can perform file operations on it)
     * If unlisted we will return **TRUE**
     * @param sourceName String
     * @return boolean
     */
    public static boolean isLocalDataSource(String sourceName) {
		// Unlisted sources, "local" sources and sources without a query string count as local.
		DataSource dss = getDataSource(sourceName);
	    if (dss == null) return true;

	    if ("local".equalsIgnoreCase(dss.type)) return true;

	    if (dss.queryString == null) return true;

	    String addr = dss.queryString;

	    // A jar: wrapper is removed so the address inside it is tested.
	    if (addr.startsWith("jar:")) {
			addr = addr.substring(4);
	    }

		// Absolute paths and file: URLs are local; so is any address without "//".
		if (addr.startsWith("/") || addr.startsWith("file:")) return true;

		int x = addr.indexOf("//");
		if (x < 0) return true;

		String host = addr.substring(x+2);
		x = host.indexOf("/");
		if (x > 0) {
	    	host = host.substring(0, x);
		}

		x = host.indexOf(":");
		if (x > 0) {
	    	host = host.substring(0, x);
		}

		if ("localhost".equalsIgnoreCase(host)) return true;
		if (host.startsWith("127.")) return true;

		try {
			InetAddress address = InetAddress.getLocalHost();

	    	// Otherwise the source counts as local when the host text occurs anywhere in the local
	    	// host's name/address string; a lookup failure also counts as local.
	    	return (address.toString().indexOf(host) >= 0);
		}
		catch (Exception e) {
	    	return true;
		}
    }

    /**
     * find a datasource by its name (case insensitive)
     * @param needle name of the source
     * @return DataSource
     */
    public static DataSource getDataSourceNamed(String needle) {
		// Compares display names ignoring case; null gives null.
		if (needle == null) return null;

		Vector v = getDataSources();
		for (int i=0;i<v.size();i++){
	    	DataSource s = (DataSource)v.elementAt(i);
	    	if (needle.equalsIgnoreCase(s.name)) return s;
		}

		return null;
    }



    /**
     * find a datasource by matching the substring in its queryString
     * @param needle
     */
    public static DataSource getDataSource(String needle) {
		Vector v = getDataSources();
		for (int i=0;i<v.size();i++) {
	    	DataSource s = (DataSource)v.elementAt(i);
	    	if (s.queryString == null) continue;
	    	if ("DICOM".equalsIgnoreCase(s.type) || "DICOM_S".equalsIgnoreCase(s.type)) {
	    		int x = s.queryString.lastIndexOf("/");
	    		if (x > 0) {
					String sub = s.queryString.substring(0, x);
					x = sub.lastIndexOf("/");
					if (x > 0) {
		    			if (needle.equalsIgnoreCase(sub.substring(x+1))) return s;
					}
	    		}
	    	}
	    	else if ("MAPS".equalsIgnoreCase(s.type)) {
	    		// Usually a Query ?
	    		int x = s.queryString.lastIndexOf("?");
	    		// For MAPS sources the segment after "?" or after "/study/" is used, up to the
	    		// next slash, e.g. ".../study/ARCH1/x" gives "ARCH1".
	    		if (x < 0) {
					x = s.queryString.lastIndexOf("/study/");
					if (x >= 0) x += 7;
	    		}
				else x++;

				if (x > 0) {
					String sub = s.queryString.substring(x);
					if ((x = sub.indexOf("/")) > 0) sub = sub.substring(0, x);
					if (needle.equalsIgnoreCase(sub)) return s;
				}
	    	}
		}

		// With no listed match, dicomnode[i] entries of the form name/host/port[/perms[/maxquery]]
		// are scanned until the first missing index, which yields null.
		for (int i=0;;i++) {
	    	String s = getString("dicomnode["+i+"]");
	    	if (s == null) return null;

	    	StringTokenizer st = new StringTokenizer(s, "/");
	    	try {
				if (needle.equalsIgnoreCase(st.nextToken())) {
		    		String host = st.nextToken();	// could be * (internally load ONLY)
		    		// A "*" host or port marks a node that cannot be queried, so null is returned
		    		// instead of a source.
		    		if ("*".equals(host)) return null;
		    		String port = st.nextToken();
					if ("*".equals(port)) return null;
					String permissions = "";
					try {
		    			permissions = st.nextToken();
					}
					catch (Exception ignore) {
					}
					String maxquery = "0";
					try {
		    			maxquery = st.nextToken();
					}
					catch (Exception ignore) {
					}
		    		DataSource d = new DataSource();
		    		d.type = "dicom_s";
		    		d.name = needle;
		    		d.description = "Derived DICOM src";
		    		d.queryString = "dicom://"+host+":"+port+"/"+needle+"/"+getString("DicomCache.ae", "PJ_SCU");
		    		d.services = "perms="+permissions+";maxq="+maxquery;

		    		return d;
				}
	    	}
	    	catch (Exception ignore) {
	    	}
		}
    }


    /**
     * Beat the DataSource event to all reporters that have registered
     * @param dse DataSourceEvent
     */
    public static void informDataSourceListeners(DataSourceEvent dse) {
		// Listeners are called in registration order; an exception from one stops delivery to the
		// rest and reaches the caller.
		for (int i=0; i<dsListeners.size(); i++) {
	    	DataSourceListener ds = (DataSourceListener) dsListeners.elementAt(i);
	    	ds.dataSourceUpdate(dse);
		}
    }



    public static void flushDataSources()	{
		if (sources == null) return ;

		// Writes the cached list back as datasource[outIdx].*; sources without a query string are
		// skipped and outIdx is not advanced, so the written indexes stay contiguous.
		int outIdx = 0;

		for (int i=0; i<sources.size(); i++) {
	    	DataSource dss = (DataSource)sources.elementAt(i);
			if (dss.queryString == null) continue ;

			String prefix = "datasource["+outIdx+"]";
			props.put(prefix+".type", dss.type);
			props.put(prefix+".value", dss.queryString);

			// A null name is replaced by "" in the DataSource object itself as well as in the
			// props.
			if (dss.name == null) dss.name = "";
			props.put(prefix+".name", dss.name);

		    if (null != dss.group) {
		    	props.put(prefix+".group", dss.group);
			}
		    else {
		    	props.remove(prefix+".group");
			}

			// A login is only persisted for editable sources; otherwise any stored login is
			// removed.
			if (dss.login != null && dss.editable) {
				props.put(prefix+".login", dss.login);
			}
			else {
				props.remove(prefix+".login");
			}

			if (dss.services != null) {
				props.put(prefix+".services", dss.services);
			}
			else {
		    	props.remove(prefix+".services");
			}

			if (dss.storeURL != null) {
				props.put(prefix+".storeurl", dss.storeURL);
			}
		    else {
				props.remove(prefix+".storeurl");
		    }

			if (dss.configFile != null) {
				props.put(prefix+".configFile", dss.configFile);
			}
		    else {
		    	props.remove(prefix+".configFile");
			}

			props.put(prefix+".selected", ""+ dss.selected);
			props.put(prefix+".proxy", ""+ dss.isProxy);
			props.put(prefix+".readOnly", ""+ dss.readOnly);
			props.put(prefix+".refreshTime", ""+ dss.refreshTime);
			props.put(prefix+".defaultQuery", ""+ dss.defaultQuery);
			props.put(prefix+".timeout", ""+ dss.timeout);
			props.put(prefix+".editable", ""+ dss.editable);
			props.put(prefix+".searchable", ""+ dss.search);
			// charset is written only when set and is never removed here, so an older value can
			// remain.
			if (dss.charset != null)
				props.put(prefix+".charset", dss.charset);
			props.put(prefix+".wildcardScheme", ""+ dss.wildcardScheme);

			outIdx++;
		}

		// Clearing the slot after the last written source ends the list there for getDataSources.
		props.remove("datasource["+outIdx+"].name");
		props.remove("datasource["+outIdx+"].value");
    }


    /**
     * Once we tinker with the datasources, they have to be
     * refreshed.
     */
    public static void resetDataSources() {
		// Forces a rebuild on the next getDataSources and tells listeners with a null source and
		// code 1.
		sources = null;
    	DataSourceEvent dse = new DataSourceEvent(null, null, 1);	// sources updated
    	informDataSourceListeners(dse);
    }


    /*----------------------------------------------------*/
    /* Locking for protecting threads from access         */
    /*----------------------------------------------------*/

	public static Integer getSourceLock(String sourceKey) {
		Integer lock = null;
		String lockKey = null;
		int x;

		if ((x = sourceKey.indexOf(":")) > 0) {
			int y = sourceKey.lastIndexOf("@");
			if (y > x) {
				lockKey = sourceKey.substring(0, x+1) + sourceKey.substring(y+1);
			}
		}

		if (lockKey == null) lockKey = sourceKey;

		try {
	    	lock  = (Integer) dsLocks.get(lockKey);
		}
	    catch (Exception ignore) {
	    }

        // then its new to us
		if (lock == null) {
		    // A new key gets the table size before insertion, so locks are numbered 0, 1, 2 in the
		    // order keys are first seen.
		    lock = new Integer(dsLocks.size());
			dsLocks.put(lockKey, lock);
		}

		return lock;
    }


    /**
     * Is anybody else using this source
     * It saves protocol collisions
     */
    public synchronized static boolean getSourceBusy(String srcName){
    	if (srcName == null) return false;

    	// A null name is never busy.
    	return dsBusy.contains(srcName);
    }


    /**
     * We are  going to use this source
     * It saves protocol collisions
     */
    public synchronized static void setSourceBusy(String srcName, boolean busy) {
    	if (srcName == null) return;

    	if (busy) {
	    	// Not a set: each true must be matched by a false before the name stops being reported
	    	// busy.
	    	dsBusy.addElement(srcName);
    	}
    	else {
	    	dsBusy.removeElement(srcName);
    	}
    }


    /**
     * Is anybody else using this source
     * It saves protocol collisions
     */
    public synchronized  static boolean getSourceUpdating(String srcName) {
    	if (srcName == null) return false;

    	return dsUpdating.contains(srcName);
    }

    /**
     * We are  going to use this source
     * It saves protocol collisions
     */
    public synchronized  static void setSourceUpdating(String srcName, boolean updating){
    	if (srcName == null) return;

		if (updating) {
	    	dsUpdating.addElement(srcName);
		}
    	else {
	    	dsUpdating.removeElement(srcName);
		}
    }


    /*----------------------------------------------------*/
    /* Local printers									 */
    /*----------------------------------------------------*/

    /**
     * Extract printer definition for user.
     */
    public static Vector getDicomPrinters()	{
		// Built once; changes to dicomprinter keys after the first call are not seen.
		if (printers != null) return printers;

		printers = new Vector();
		DicomPrinterDef def;
		int i = 0;
		try {
			for (;;) {
			    // The index is advanced inside the key, so entries skipped for lacking a url do
			    // not stop the scan; only a missing name ends it.
			    String prefix = "dicomprinter["+(i++)+"].";
			    String name = getString(prefix+"name");

				if (name == null) break;	// got them all

			    String url = getString(prefix+"url");
				if (url == null) continue;

			    def = new DicomPrinterDef(name, url);

			    printers.addElement(def);
			}
		}
		catch (Exception ignore) {
		}

		return printers;
    }


    /*----------------------------------------------------*/
    /* Windowing and Display, we support several adhoc    */
    /* techniques for defining and manipulating 0-100%	  */
    /* windows.                                           */
    /*----------------------------------------------------*/

    /**
     * Return windows applicable to the supplied modality
     */
    public static WindowPreset[] getAllPresetWindows(String modality) {
    	// Presets are keyed by name, so a property preset replaces a built-in one with the same
    	// name; "*" on either side matches every modality.
    	Hashtable hash = new Hashtable();
    	for (int i=0;i<defaultWindows.length;i++) {
    		WindowPreset wp = new WindowPreset(defaultWindows[i]);
    		if (wp.modality.equals(modality) || "*".equals(modality) || "*".equals(wp.modality)) {
    			hash.put(wp.name, wp);
    		}
    	}


    	try {
	    	// Each WLPreset[i] is either a prefs string in the same comma form as defaultWindows
	    	// or separate fields; the scan stops at the first index with neither.
	    	for (int i=0;;i++) {
				String prefix = "WLPreset["+i+"].";
				String prefs = getString(prefix+"prefs");

				WindowPreset wp;
				if (prefs == null) {
					String name = getString(prefix+"name");
					if (name == null) break;	// got them all

					wp = new WindowPreset();
					wp.name = name;
					// Field defaults: any modality, % units, min 0, max 100 and the wb scale.
					wp.modality = getString(prefix+"modality", "*");
					wp.units = getString(prefix+"units", "%");
					wp.min = getInteger(prefix+"min");
					wp.max = getInteger(prefix+"max", 100);
					wp.scalename = getString(prefix+"scale", "wb");
					wp.hotKey = getString(prefix+"key");
				}
				else {
		    		wp = new WindowPreset(prefs);
				}

				if (wp.modality.equals(modality) || "*".equals(modality) || "*".equals(wp.modality))	{
		    		hash.put(wp.name, wp);
				}
	    	}
    	}
    	catch (Exception ignore) {
    	}

    	// Order follows the Hashtable, so callers must not rely on it.
    	WindowPreset[] results = new WindowPreset[hash.size()];
    	Enumeration e = hash.elements();
    	for (int i=0;i<results.length;i++) {
    		results[i] = (WindowPreset)e.nextElement();
    	}

    	return results;
    }

    /**
     * given, say, "F2" or "CTRL C" we can lookup to see if there
     * is a matching window preset.
     * @param key String
     * @return WindowPreset
     */
    public static WindowPreset getWindowPresetForKey(String key) {
    	// Searches the presets of every modality and needs an exact, case-sensitive key match.
    	WindowPreset[] windowPresets = getAllPresetWindows("*");

    	for (int i=0;i<windowPresets.length;i++) {
    		if (key.equals(windowPresets[i].hotKey)) {
    			return windowPresets[i];
    		}
    	}

    	return null;

    }


    public static void addPresetWindowListener(PresetWindowListener l) {
        if (!windowListeners.contains(l)) {
            windowListeners.addElement(l);
        }
    }


    /**
     * Windows have been updated, these are listened to directly
     */
    public static void firePresetWindowUpdate() {
		// Notifies in registration order; an exception stops delivery to the remaining listeners.
		for (int i=0; i<windowListeners.size(); i++) {
	    	PresetWindowListener p = (PresetWindowListener)windowListeners.elementAt(i);
	    	p.presetWindowUpdate();
		}
    }


    /*----------------------------------------------------*/
    /* Directories for running Study Cache.			      */
    /* This is were the file tree, DB and replicants are  */
    /* held at local client level.                        */
    /*----------------------------------------------------*/

    /**
     * Path where local HOME directory is
     */
	public static String getUserHome() {
		String sep = getFileSeparator();

		String profile;
		try {
			// The HOME system property is preferred, then user.home.
			String fl = System.getProperty("HOME");
			if (fl == null) {
		    	fl = System.getProperty("user.home");
			}

			// Double the backslashes in the path
			StringTokenizer st = new StringTokenizer(fl, "\\");
			String s = st.nextToken();
			while (st.hasMoreTokens()) {
				s += "\\\\" + st.nextToken();
			}

			profile = s;
			// Ensures a trailing separator; on Windows getFileSeparator returns two backslash
			// characters.
			if (!profile.endsWith(sep)) {
		    	profile += sep;
			}
		}
		catch (Exception ee) {
			// Falls back to /home/ or C:\Windows\ if neither property can be read.
			if ("/".equals(sep)) {
		    	profile =  "/home/";
			}
			else {
		    	profile = "C:\\Windows\\";
			}
		}

		// pjuser.home overrides the computed value.
		return getString("pjuser.home", profile);
	}

    /**
     * Path where Study files are.
     */
	public static String getUserRoot() {
		String prefix = getUserHome();

		String sep = getFileSeparator();

		String user = getUser();
		if (user == null) {
			user = "demo";
		}
		// A missing or demo user is replaced by the operating-system account, e.g.
		// "/home/op/PjApps/dt/op/".
		if ("demo".equalsIgnoreCase(user)) {
			// If we're only a vanilla user, extract the Win/OS user name
			try {
				user = System.getProperty("user.name");
			}
			catch (Exception ignore) {
			}
		}

		return prefix +"PjApps"+sep+"dt"+sep+user+sep;
	}


    /**
     * all the DIRECTIES where files are organized from
     * A windows-web machine can have multiple logical mounted volumes
     */
	public static String[] getLocalStorageRoots() {
		Vector u = new Vector();
		// DicomSan.volume[i] entries are read up to the first gap; with none, the single local
		// study root is used.
		for (int i=0;;i++) {
			String volume = getString("DicomSan.volume["+i+"]");

			if (volume == null) break;

			u.addElement(volume);
		}

		if (u.size() == 0) {
			u.addElement(getLocalStudyRoot());
		}

		String[] roots = new String[u.size()];
		for (int i=0;i<roots.length;i++) {
			roots[i] = (String)u.elementAt(i);
			// Roots are printed only on the first call in a run.
			if (!reportedRoots) {
			    System.out.println("new StorageRoot["+i+"]="+roots[i]);
			}
		}

		reportedRoots = true;

		return roots;
    }


    /**
     * Path where Study files are.
     */
	public static String getLocalStudyRoot() {
		// Remember if this is defaulted then we store in local
		String rootTmp = getUserRoot() + "study";

		// DicomCache.path is used first, then DicomSan.volume[0]; with neither, the study folder
		// under the user root is used.
		String path = getString("DicomCache.path", getString("DicomSan.volume[0]"));
		if (path == null) return rootTmp;

		// A path with a colon or a leading slash or backslash is absolute and used as is.
		if (path.indexOf(":") >= 0 || path.startsWith("/") || path.startsWith("\\")) {
	    	return path;
		}

		String serv = getServer();

		// A relative path is joined to the server root only when that root is a file location
		// (file:, a leading slash or a drive colon); the file: prefix is stripped and %20 turned
		// back into spaces.
		if (serv.startsWith("file:") || serv.startsWith("/") || serv.indexOf(":") < 2) {
	    	path = serv + getFileSeparator() + path;

			if (path.startsWith("file:/")) {
				path = path.substring(6);
			}
			else if (path.startsWith("file:")) {
				path = path.substring(5);
			}

			if (path.indexOf("%20") >= 0) {
				path = urlToPath(path);
			}

	    	return path;
		}

		// With a network server root, a relative path cannot be placed, so the local default is
		// used.
		return rootTmp;
    }




    /**
     * Pick on the study root according to the hash of some string
     * That way we don't have any file race following a fs crash
     * because we always get the same target so its equally bad for
     * everyone
     */
	public static String getAvailableStudyRoot(String sID) {
		String[] roots = getLocalStorageRoots();

		// A single root needs no hashing.
		if (roots.length == 1) {
			return roots[0];
		}

		int h = sID.hashCode();
		// The same ID always maps to the same root: with 3 roots and hashCode -7, abs gives 7 and
		// 7 % 3 selects roots[1].
		int ix = (Math.abs(h))%roots.length;

		return roots[ix];
    }


    /**
     * where HL7 messages wait for sending.
     */
    public static String getMessageCache() {
		// Defaults to a messages folder beside the study root, e.g. /data/study gives
		// /data/messages; Hl7.cachePath overrides it.
		return getString("Hl7.cachePath", new File(getLocalStudyRoot()).getParent()
			+ getFileSeparator()
			+ "messages");
    }


    /**
     * where HL7 output messages wait for sending.
     */
    public static String getOutputMessageQ() {
		// Same sibling rule, giving messages.out unless Hl7.outPath is set.
		return getString("Hl7.outPath", new File(getLocalStudyRoot()).getParent()
			+ getFileSeparator()
			+ "messages.out");
    }


    /**
     * User cache directory.
     */
    public static String getUserCache() {
    	// Same sibling rule, giving users unless DicomUser.cachePath is set.
    	return getString("DicomUser.cachePath", new File(getLocalStudyRoot()).getParent()
    			+ getFileSeparator()
    			+ "users");
    }


    /**
     * Cache for forwarded studies
     */
    public static String getLocalForwardCache() {
		// Same sibling rule, giving forward unless DicomCache.forwardPath is set.
		return getString("DicomCache.forwardPath", new File(getLocalStudyRoot()).getParent()
			+ getFileSeparator()
			+ "forward");
    }

    /**
     * Cache for studies before forwarding
     */
    public static String getLocalPreForwardCache() {
		// Placed beside the forward cache rather than the study root.
		return getString("DicomCache.preforwardPath", new File(getLocalForwardCache()).getParent()
			+ getFileSeparator()
			+ "preforward");
    }


    /**
     * Cache for get portal icons to
     */
    public static String getLocalIconCache() {
		// Same sibling rule, giving icons unless Protocol.iconSavePath is set.
		return getString("Protocol.iconSavePath", new File(getLocalStudyRoot()).getParent()
			+ getFileSeparator()
			+ "icons");
    }


    /**
     * Directories we allow imports from
     * @return the directory names
     */
    public static String[] getImportRoots() {
    	Vector vRoots = new Vector();
    	int i;
		// Reads DicomSan.import[i] up to the first gap, so the array length equals the number
		// found.
		for (i=0;;i++) {
	    	String r = getString("DicomSan.import["+i+"]");
		    if (r == null) break;

	    	vRoots.addElement(r);
		}

		String[] roots = new String[i];
		for (i=0;i<roots.length;i++) {
	    	roots[i] = (String)vRoots.elementAt(i);
		}

		return roots;
    }


    public static ImportDefinition[] getImportDefinitions() {
    	Vector vDefs = new Vector();
    	int i;
    	String sImportPath = getLocalImportRoot();

		// Defaults per definition: name "ximport"+i, on, archive and delete true, runOnce and
		// mirror false, AEs "IMPORT"+i and "PJ_SCP".
		for (i=0;;i++) {
			String prefix = "DicomSan.import["+i+"]";

			String r = getString(prefix);
		    if (r == null) break;

		    String name = getString(prefix+".name", "ximport"+i);
		    boolean on = getBoolean(prefix+".on", true);
		    boolean archiveFiles = getBoolean(prefix+".archive", true);
		    boolean deleteBadFiles = getBoolean(prefix+".delete", true);
		    boolean runOnce = getBoolean(prefix+".runOnce", false);
		    boolean mirror = getBoolean(prefix+".mirror", false);
			String fromAE = getString(prefix+".fromAE", "IMPORT"+i);
			String toAE = getString(prefix+".toAE", "PJ_SCP");

	    	vDefs.addElement(new ImportDefinition(name, r, on, archiveFiles, runOnce, deleteBadFiles, mirror, fromAE, toAE, sImportPath));
		}

		ImportDefinition[] defs = new ImportDefinition[i];
		for (i=0;i<defs.length;i++) {
	    	defs[i] = (ImportDefinition)vDefs.elementAt(i);
		}

		return defs;
    }
    
    
    public static String getLocalImportRoot() {
    	return getString("DicomCache.importRoot", new File(getLocalStudyRoot()).getParent()
			+ getFileSeparator()
			+ "import");
    }


    /**
     * Save Directory
     */
    public static String getLocalSavePath() {
		String prefix=getUserHome();

		String path;
		// Defaults to tmp/ under the home directory on "/" systems and Temp\ elsewhere; savepath
		// overrides it.
		if ("/".equals(getFileSeparator())) {
	    	path = prefix+"tmp/";
		}
	    else {
		    path = prefix+"Temp\\";
		}

		return getString("savepath", path);
    }


    /**
     * Save user temp path.
     */
    public static void setLocalSavePath(String s) {
	    try {
			String path = getString("savepath");
			// Writes and saves only when the value changed; a null argument and save failures are
			// swallowed.
			if (!s.equals(path)) {
		    	props.put("savepath", s);
		    	saveLocalProps();
			}
	    }
	    catch (Exception ignore) {
	    }
    }

    /**
     * Databases...
     */
    public static String getLocalDbCache(String app) {
		String sep = getFileSeparator();
		// E.g. study root /data/study and app "mail" give "/data/study/cache/mail/"; tmpcache
		// overrides this for every app.
		return getString("tmpcache",
				getLocalStudyRoot()
				+ sep + "cache"
				+ sep + app
				+ sep);
    }

    /**
     * Convenient for mail
     */
    public static String getMailCache() {
    	return getLocalDbCache("mail");
    }


    /**
     *  On Linux we use / but on windows we use \\ as the delimiter.
     */
    public static String getFileSeparator() {
		String separator = null;

		try {
	    	separator = System.getProperty("file.separator");
		}
		catch (Exception ignore) {
		}

		// No property gives "/", "/" is kept, and any other single character is prefixed with a
		// backslash, so a Windows "\" becomes two backslash characters.
		if (separator == null) {
	    	separator = "/";
		}
		else if ("/".equals(separator))	{
		    ;
		}
		else if (separator.length() == 1) {
	    	separator = "\\"+separator;
		}

		return separator;
    }



    /*----------------------------------------------------*/
    /* Date and time									  */
    /*----------------------------------------------------*/

    /**
     * User Date Format.
     */
    public static String getFormattedDate(String aBuff) {
		// Formats with the user pattern (dd MMM yyyy by default), guessing the input's layout.
		return getFormattedDate(aBuff, null, new SimpleDateFormat(userDateFormat));
    }

    /**
     * ...we Can get it to be any format from template.
     */
    public static String getFormattedDate(String aBuff, String template) {
		return getFormattedDate(aBuff, template, new SimpleDateFormat(userDateFormat));
    }

    /**
     * eg "24 Nov 2004"
     */
    public static String getFormattedDate(Date publishTime) {
		SimpleDateFormat format = new SimpleDateFormat(userDateFormat);
		return format.format(publishTime);
	}

    /**
     * Letter
     */
    public static String getLetterDate(Date publishTime) {
		return (new SimpleDateFormat(letterDateFormat)).format(publishTime);
	}

    /**
     * Letter
     */
    public static String getLetterDate(String aBuff) {
    	return getLetterDate(aBuff, null);
    }

    /**
     * Letter
     */
    public static String getLetterDate(String aBuff, String template) {
    	// Formats into the letter pattern, e.g. "15 March 2024".
    	return getFormattedDate(aBuff, template, letterDateFormat);
    }

    /**
     * format is yyyymmdd
     */
    public static String getNormalizedDate(Date publishTime) {
	// E.g. 15 March 2024 gives "20240315".
	return (new SimpleDateFormat(dicomDateFormat)).format(publishTime);
    }

    /**
     * format is yyyymmdd
     */
    public static String getNormalizedDate(String aBuff, String template) {
		return getFormattedDate(aBuff, template, new SimpleDateFormat(dicomDateFormat));
    }

    /**
     * format is yyyymmdd
     */
    public static String getNormalizedDate(String aBuff, String template, boolean strict) {
		return getFormattedDate(aBuff, template, new SimpleDateFormat(dicomDateFormat), strict);
	}
	
    /**
     * Parse for input if cant be done from the template
     */
    public static String getFormattedDate(String aBuff, String template, String fmt) {
		return getFormattedDate(aBuff, template, new SimpleDateFormat(fmt));
    }



	/**
	 * Is the date already in Norm format ?
	 * @param aBuff String
	 * @return boolean
	 */
	public static boolean isNormalizedDate(String aBuff) {
		try {
			// Digits only: a non-numeric string fails the parse and gives false.
			int x = Integer.parseInt(aBuff);

			// Must be exactly eight digits; "00000000" counts as normalised.
			if (aBuff.length() != 8) return false;	// can be a variety of additional formats

			if (x == 0) return true;

			x = Integer.parseInt(aBuff.substring(4, 6));
			// Digits 5 and 6 must be a month: "20240315" passes with 03, while "15032024" fails
			// with 20.
			if (x > 0 & x <= 12) return true;
	    }
	    catch (Exception e) {
	    }

		return false;
	}

    /**
     * Get it correct regardless.
     * Expects validation against the template.
     */
    public static String getFormattedDate(String aBuff, String template, SimpleDateFormat target) {
    	return getFormattedDate(aBuff, template, target, false);
    }


    /**
     * Get it correct regardless.
     * Expects validation against the template; otherwise the date is guessed.
     * The input is returned as is if it can't be interpreted.
     */
    public static String getFormattedDate(String aBuff, String template, SimpleDateFormat target, boolean strict) {
		if (aBuff == null) return "";
		if (aBuff.trim().length() < 1) return "";
		// Input without any digit 1 to 9, such as "0000" or "unknown", gives "" rather than a
		// guess.
		if (!containsNonZeroInt(aBuff)) return "";

		if (template != null) {
			// %-style templates are converted to SimpleDateFormat patterns first.
			if (template.indexOf("%") >= 0) {
	    		template = convertUnixDateFormatter(template);
		    }

		    // A template that parses wins; if it fails, the guessing below runs.
		    try {
				SimpleDateFormat sdf = new SimpleDateFormat(template);
				Date aDate = sdf.parse(aBuff);
				return target.format(aDate);
	    	}
		    catch (Exception tooBad) {
	    	}
		}

		String lBuff = aBuff.trim().toLowerCase();

		// Is it already normalized ?
		try {
		    // All-digit input: yyyyMMdd is parsed directly, any length other than eight is
		    // returned unchanged, and the rest are read as ddMMyyyy.
		    Integer.parseInt(lBuff);

		    if (isNormalizedDate(lBuff)) {
				SimpleDateFormat sdf = new SimpleDateFormat(dicomDateFormat);
				Date aDate = sdf.parse(aBuff);
				return target.format(aDate);
		    }

			if (lBuff.length() != 8) return aBuff;

			// Got day month year but with no separator

			int mm = Integer.parseInt(lBuff.substring(2, 4));
			// E.g. "15032024" has month 03 and year 2024 and becomes 15 March 2024; a month or
			// year out of range returns the input.
			int yy = Integer.parseInt(lBuff.substring(4));

			if (mm <= 0 || mm > 12) return aBuff;
			if (yy < 1900 || yy >= 3000) return aBuff;

			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
			Date aDate = sdf.parse(aBuff);
			return target.format(aDate);
	    }
	    catch (Exception e) {
		}

		// Splits on spaces and tabs; lBuff is lower case, which the time and weekday tests rely
		// on.
		StringTokenizer st = new StringTokenizer(lBuff, " \t");
		int num = st.countTokens();
		String[] segs = new String[num];
		for (int i=0;i<num;i++) {
	    	segs[i] =  st.nextToken();
		}

		if (num <= 2) {
	    	String segment = segs[0];

	    	// With two tokens, a date followed by a time uses the first and a time followed by a
	    	// date uses the second; any other pair, e.g. "15 march", is returned unchanged.
	    	if (num == 2 && (!isTimeString(segs[1]) || isTimeString(segment))) {
				// Just in case its time followed by date
				if (!isTimeString(segment) || isTimeString(segs[1])) {
		    		return aBuff;
				}

				segment = segs[1];
	    	}

	    	// The date token is split on : / - . and backslash, so "15/03/2024" gives three parts.
	    	st = new StringTokenizer(segment, ":/-.\\");
	    	int ccs = st.countTokens();
	    	if (ccs >= 3) {
	    		num = ccs;
	    		segs = new String[num];
	    		for (int i=0; i<num; i++) {
				    segs[i] =  st.nextToken();
				}
	    	}
	    	else {
	    		// A single undivided date beside a time is formatted on its own, e.g. "20240315
	    		// 10:30" recurses on "20240315".
	    		if (num == 2 && ccs == 1) {
				    return getFormattedDate(segment, null, target);
				}
	    	}
		}

		// Three parts: the year is found first, then month and day.
		if (num == 3) {
	    	int yy = 0;
	 	    int mm = 0;
		    int dd = 0;

			// 3rd component is the year
		    if (isDefiniteYear(segs[2])) {
				// DD/MM/YYYY or MM/DD/YYYY
				yy = Integer.parseInt(segs[2]);
				// A month name in the middle or first fixes the order, e.g. "15-mar-2024" or
				// "mar-15-2024".
				if (isDefiniteMonth(segs[1])) {
		    		mm = getMonthValue(segs[1]);
				    dd = getDayValue(segs[0]);
				}
				else if (isDefiniteMonth(segs[0])) {
		    		// Month name first
		    		mm = getMonthValue(segs[0]);
				    dd = getDayValue(segs[1]);
				}
				else {
		    		// All-numeric and ambiguous, "03/04/2024" means 3 April unless
		    		// date.unknownDefaultMonthFirst makes it 4 March.
		    		if (getBoolean("date.unknownDefaultMonthFirst")) {
						mm = getMonthValue(segs[0]);
						dd = getDayValue(segs[1]);
		    		}
					else {
						// day first per default
						mm = getMonthValue(segs[1]);
						dd = getDayValue(segs[0]);
					}
				}

			}
		    else if (isDefiniteYear(segs[0])) {
				// YYYY/MM/DD
				yy = Integer.parseInt(segs[0]);
				// A leading four-figure year means year, month, day, e.g. "2024-03-15".
				mm = getMonthValue(segs[1]);
				dd = getDayValue(segs[2]);
	    	}
		    else {
				// No definite year, try a two digit year first or last
				try {
		    		// Without a four-figure year, a first part above 31 is a two-digit year:
		    		// "99/12/31" gives 2099, which exceeds maximumAllowedYear, so 1999.
		    		yy = Integer.parseInt(segs[0]);
		    		if (yy > 31) {
						// we are parsing yy/mm/dd
						if (yy < 100) {
			 			   // Two-digit years go to 2000 + yy unless that passes maximumAllowedYear
			 			   // or strict is set, in which case 1900 + yy.
			 			   if (strict || (yy + 2000) > maximumAllowedYear()) {
							 	 yy += 1900;
						   }
							else {
							   yy += 2000;
							}
						}
						mm = getMonthValue(segs[1]);
						dd = getDayValue(segs[2]);
		    		}
		    		else {
						// the year is last
						try {
				 		    // Otherwise the year is last, e.g. "15/03/24" gives 2024 if allowed; a
				 		    // non-numeric last part returns the input.
				 		    yy = Integer.parseInt(segs[2]);
						}
						catch (Exception ee) {
							// An assumption too far
						    return aBuff;
						}
				 	    if (yy < 100) {
							if (strict || (yy + 2000) > maximumAllowedYear()) {
				 			   yy += 1900;
						    }
							else {
							   yy += 2000;
							}
						}

						if (isDefiniteMonth(segs[1])) {
					    	mm = getMonthValue(segs[1]);
						    dd = getDayValue(segs[0]);
						}
						else if (isDefiniteMonth(segs[0])) {
					    	// Month name first
					    	mm = getMonthValue(segs[0]);
						    dd = getDayValue(segs[1]);
						}
						else {
							if (getBoolean("date.unknownDefaultMonthFirst")) {
								// month first
								mm = getMonthValue(segs[0]);
								dd = getDayValue(segs[1]);
							}
							else {
								// day first
								mm = getMonthValue(segs[1]);
								dd = getDayValue(segs[0]);
							}
						}
					}
				}
				catch (Exception e) {
					return aBuff;
				}
			}

			if (yy > maximumAllowedYear()) {
				if (yy == 2020) {
					yy = 2000;
				}
				else if (!strict) {
					return aBuff;
				}
				else if (yy-100 > 1900 && yy-100<2000) {
			    	yy -= 100;
				}
				else {
			    	return aBuff;
				}
			}

			// Day 31 is accepted for any month; the lenient parser then rolls it, e.g. 31 April
			// becomes 1 May.
			if (dd < 1 || dd > 31 || mm < 1 || mm > 12 || yy < 1800) return aBuff;

			// Builds yyyyMMdd with zero padding, e.g. 2024, 3, 5 gives "20240305".
			String m = ""+mm;
			if (mm < 10) m = "0"+m;

			String d = ""+dd;
			if (dd < 10) d = "0"+d;

			SimpleDateFormat sdf = new SimpleDateFormat(dicomDateFormat);
			try {
				Date aDate = sdf.parse(""+yy+m+d);
				return target.format(aDate);
		    }
		    catch (Exception yuck) {
		    	// A failed parse is printed and the original string is returned below.
		    	System.out.println("NCaseUI.getFormatted date guess "+aBuff+" via DICOM ("+yy+m+d+") failed:"+yuck);
			}
		}
		else if (num >= 4) {
	    	// jettison possible day of week, offsets and timestring
	    	String output = "";
	    	// Four or more tokens: offsets, weekday names and times are dropped and the rest
	    	// retried. "Wed, 7 Dec 2005 13:51:26 +0000" reduces to "7 dec 2005", which gives 7
	    	// December 2005.
	    	int count = 0;

	 	   for (int i=0; i<num; i++) {
	    		if (segs[i].startsWith("+") || segs[i].startsWith("-")
					|| isDayOfWeek(segs[i]) || isTimeString(segs[i])) continue;
				if (count > 0)	 output += " ";
	    		output += segs[i];
				count++;
	 	   }

    	   // The retry runs only when something was dropped and something remains, so the
    	   // recursion always gets a shorter list and ends.
    	   if (count != num && count > 0) {
	    		return getFormattedDate(output, null, target);
			}
		}

		return aBuff;	// propose this original
    }



    /**
     * Parse an e-mail date, now if it can't be parsed
     */
	public synchronized static Date getEmailDate(String aBuff) {
// "Wed,  7 Dec 2005 13:51:26 +0000 (GMT Standard Time)"
// "Wed,  7 Dec 2005 13:51:26 +0000 "

		Date aDate = null;
		try {
			// Expects headers such as "Wed, 07 Dec 2005 13:51:26 +0000"; anything unparseable is
			// traced and the current time is returned instead of null.
			aDate = EMailDateFormat.parse(aBuff);
		}
		catch (Exception nah) {
			trace("NcaseUI", "getEmailDate >> "+nah, ERROR);
			aDate = Calendar.getInstance().getTime();
		}

		return aDate;
    }



    /**
     * Does the string ressemble a time string (want to bypass it in parsing the date)
     * @param aBuff candidate segment
     * @return boolean
     */
	public static boolean isTimeString(String aBuff) {
		try {
			aBuff = aBuff.trim().toLowerCase(NCaseUI.getSystemLocale());
			// Any am, pm or gmt text makes the token a time, wherever it occurs.
			if (aBuff.indexOf("am") >= 0 || aBuff.indexOf("pm") >= 0  || aBuff.indexOf("gmt") >= 0) return true;

			// Time zone abbreviations like "bst", but not "oct"
			if (aBuff.length() == 3 && !aBuff.equals("oct") && aBuff.charAt(2)=='t') return true;

			int x;
			if ((x = aBuff.indexOf(":")) > 0) {
				int y = aBuff.indexOf(":", x+1);
				if (y > x) return true;
			}
			// Any colon after the first character counts, e.g. "13:51".
			if (x > 0) return true;
		}
		catch (Exception ee) {
		}

		return false;
	}


    /**
     * Format for a set of components parsed from the string
     * Easier than parsing it individually
     * @param publishTime
     * @return Formatted
     */
    public static String getNormalizedTime(Date publishTime) {
    	Calendar c = Calendar.getInstance();
    	c.setTime(publishTime);

		// E.g. 9:05:07 becomes "9:5:7", which the string version turns into "090507.0".
		String timeStr = ""+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+":"+c.get(Calendar.SECOND);

		return getNormalizedTime(timeStr);
	}

    /**
     * Time of day in seconds
     * @param aBuff
     * @return Of day in secs since midnight
     */
	public static double todToSecondsSinceMidnight(String aBuff) {
		// Parses hhmmss[.fraction] through getTimeInMillisecs, e.g. "013005" gives 5405.0.
		return ((double)getTimeInMillisecs(aBuff))/1000.0;
	}

	public static String secondsSinceMidnightToTOD(double secondsSinceMidnight) {
		// E.g. 3725.5 gives hh 1, mm 2 and sec 5, and the fraction text ".5" is appended,
		// producing "010205.5"; a whole value still carries ".0".
		int hh = (int)(secondsSinceMidnight/(60.0*60.0));
	    String s = "00"+(hh%24);
	    String hhStr = s.substring(s.length()-2);

	    int mm = (int)((secondsSinceMidnight-(hh*60.0*60.0))/60.0);
	    s = "00"+(mm%60);
	    String mmStr = s.substring(s.length()-2);

	    int sec = (int)((secondsSinceMidnight-(hh*60.0*60.0)-(mm*60.0)));
	    s = "00"+(sec%60);
	    String secStr = s.substring(s.length()-2);

	    String msStr = "";
	    try {
	    	s = (""+secondsSinceMidnight).substring((""+secondsSinceMidnight).indexOf("."));
	    	msStr = s;
	    }
	    catch (Exception ee) {
	    }

		return hhStr+mmStr+secStr+msStr;
	}


    /**
     * Dicom format (hhmmss)
     * @param aBuff Check its valid TOD format
     * @return Same if not
     */
  	public static String getNormalizedTime(String aBuff) {
	 	if (aBuff == null) return "";
		if (aBuff.trim().length() == 0) return "";

		// Already normalised input is only padded: "930" becomes "093000", "12345" becomes
		// "012345" and "1234.5" becomes "123400.5".
		if (isNormalizedTime(aBuff)) {
		    // Pad out to hhmmss
			int x=aBuff.indexOf(".");

			if (x > 0) {
				if (x == 5) {
					aBuff = "0"+aBuff;
				}
				else if (x == 4) {
					aBuff = aBuff.substring(0, x) + "00"+"."+aBuff.substring(x+1);
				}
				else if (x == 3) {
					aBuff = "0"+aBuff.substring(0, x) + "00"+"."+aBuff.substring(x+1);
				}
			}
			else {
				switch (aBuff.length()) {
				    case 5:aBuff = "0" + aBuff;break;
				    case 4:aBuff = aBuff + "00";break;
				    case 3:aBuff = "0" + aBuff + "00";break;
				    case 2:aBuff = "00" + aBuff + "00";break;
				    case 1:aBuff = "000" + aBuff + "00";break;
				}
			}

			return aBuff;
		}

		// Complain if any component 'looks' wrong
		int mins = 0;
	 	int hour = 0;
		double secs = 0;

		// Splits on colons, question marks, spaces and the Unicode replacement character.
		StringTokenizer st = new StringTokenizer(aBuff, ":? \ufffd");
		String aSeg;
		// The first integer token is the hour and earlier non-integer tokens are skipped; an hour
		// outside 0 to 23 gives "000000".
		while(st.hasMoreTokens()) {
			aSeg = st.nextToken();
		    try {
				hour = Integer.parseInt(aSeg);
		    }
		    catch (Exception notHour) {
				if (aSeg.indexOf("-") >= 0) {
		    	}
		    	else {
		    	}
		    	continue;
		    }

            if (hour < 0 || hour > 23) {
 				trace("NCaseUI", "getNormalizedTime for: "+aBuff+" hour = "+hour, WARNING);
		        return "000000";
	        }
	        break;
	    }

		if (st.hasMoreTokens()) {
		    aSeg = st.nextToken();

            // "30.15" is read as 30 minutes 15 seconds; if either part is out of range it is taken
            // as decimal minutes, so "30.75" gives 30 minutes 45 seconds.
            if (aSeg.indexOf(".") >= 0) {
				secs = 0;
				try {
			    	mins = Integer.parseInt(aSeg.substring(0, aSeg.indexOf(".")));
				    secs = Integer.parseInt(aSeg.substring(aSeg.indexOf(".")+1));
				}
				catch (Exception ee) {
			    	mins = -1;
				}

                if (mins < 0 || mins > 59 || secs < 0 || secs > 59) {
	               // Treat as decimal minutes
		           secs = 0;
				   try {
					  Double zz = new Double(aSeg);
					  mins = (int)zz.doubleValue();
					  secs = (int)((zz.doubleValue()-mins)*60);
				   }
				   catch (Exception yuk) {
		       		  System.out.println("NCaseUI.getNormalizedTime MM.x: "+aSeg);
		       		  return "000000";
	       		   }
		        }
		    }
		    else {
			   try {
			      mins = Integer.parseInt(aSeg);
		       }
	           catch (Exception ugly) {
		          System.out.println("NCaseUI.getNormalizedTime MM: "+aSeg);
		          return "000000";
	           }
	        }

            if (mins < 0 || mins > 59) {
				System.out.println("NCaseUI.getNormalizedTime for: "+aBuff+" mins = "+mins);
	            return "000000";
	        }
		}

		if (st.hasMoreTokens()) {
		    aSeg = st.nextToken();
		    try {
				// Seconds may carry a fraction, e.g. "26.5"; 60 or more gives "000000".
				secs = (new Double(aSeg)).doubleValue();
		    }
	        catch (Exception ugly) {
				System.out.println("NCaseUI.getNormalizedTime SS: "+aSeg);
				return "000000";
            }

            if (secs < 0 || secs >= 60) {
	            System.out.println("NCaseUI.getNormalizedTime for: "+aBuff+" secs = "+secs);
	            return "000000";
	        }
        }


		if (st.hasMoreTokens()) {
		    aSeg = st.nextToken().trim().toUpperCase(NCaseUI.getSystemLocale());
            // PM adds 12 to hours below 12; AM and GMT are accepted as they are, and any other
            // qualifier gives "000000".
            if ("PM".equals(aSeg)) {
				if (hour < 12) {
				    hour += 12;
				}
		    }
        	else if ("AM".equals(aSeg) || "GMT".equals(aSeg)) {
            }
		    else {
		    	System.out.println("NCaseUI.getNormalizedTime for: "+aBuff+" qualifier = "+aSeg);
	            return "000000";
	        }
		}

		// Dump extra stuff i.e. GMT
		if (st.hasMoreTokens()) {
    	   System.out.println("NCaseUI.getNormalizedTime for: "+aBuff+" Warning: additional info = "+st.nextToken());
        }

		// E.g. "2:05:07 PM" gives hour 14 and produces "1405" followed by "07.0", as seconds are a
		// double.
		String hrs = "0"+hour;
		String mns = "0"+mins;
		String sec;
		if (secs < 10) {
		    sec = "0"+secs;
		}
		else {
		    sec = ""+secs;
		}

		// Long fractional second strings are cut to ten characters.
		if (sec.length() > 9) {
		    sec = sec.substring(0, 10);
		}

		return hrs.substring(hrs.length()-2)
		     +mns.substring(mns.length()-2)
			 +sec;
    }

  	public static String getFormattedTime(String aBuff) {
         // Ensure we start off with a set in the normalized HHMMSS format
         String normalized = getNormalizedTime(aBuff);
         if (!isNormalizedTime(normalized)) return aBuff;

         // Remove the fractional part
	 	 String aBuffCopy = normalized;

		 int dp = aBuffCopy.indexOf(".");
		 // The fraction is dropped before the six digits are split.
		 if (dp >= 0) aBuffCopy = aBuffCopy.substring(0, dp);

        // Split into hours.
        int hrs = 0;
        int mins = 0;
        int secs = 0;
        String pm = "AM";

        if (aBuffCopy.length() == 5) aBuffCopy = "0" + aBuffCopy;
	 	if (aBuffCopy.length() == 3) aBuffCopy = "0" + aBuffCopy + "00";
	 	if (aBuffCopy.length() == 1) aBuffCopy = "0" + aBuffCopy + "0000";

        try {
        	hrs = Integer.parseInt(aBuffCopy.substring(0, 2));
        	if (hrs >= 12) pm = "PM";
        	mins = Integer.parseInt(aBuffCopy.substring(2, 4));
        	secs = Integer.parseInt(aBuffCopy.substring(4, 6));
        }
        catch(Exception ignore) {
        }

        String l1 = "0"+hrs;
        String l2 = "0"+mins;
        String l3 = "0"+secs;

        return  l1.substring(l1.length()-2) +":"+
        		l2.substring(l2.length()-2) +":"+
        		l3.substring(l3.length()-2);
	}



  	public static String getFormattedTime(Date publishTime) {
    	String ss = getNormalizedTime(publishTime);
		// E.g. a Date at 09:05:07 gives "09:05:07".
		return getFormattedTime(ss);
  	}


    /**
     * hhmmss.ssssss
     * @param aBuff: Buffer to validate
     * @return boolean
     */
   	public static boolean isNormalizedTime(String aBuff) {
		int x = -1;
		String strTime = aBuff;
		String strMilisecs = null;

        // Split off the fractional part
		if ((x = aBuff.indexOf(".")) == 0) {
			strTime = null;
			strMilisecs = aBuff.substring(1).trim();
        }
		else if (x > 0) {
			strTime = aBuff.substring(0, x);
			strMilisecs = aBuff.substring(x+1).trim();
        }

	 	if (strTime != null) {
			// The whole part must be at most six digits with a value from 0 to 235959.
			if (strTime.length() > 6) return false;
			try {
		 		int t = Integer.parseInt(strTime);
		 		if (t < 0 || t > 235959) return false;
		    }
		    catch (Exception ex) {
		    	return false;
	    	}
		}


		// The fraction must be digits only, at most six of them.
		if (strMilisecs != null) {
			try {
		 		Integer.parseInt(strMilisecs);
		    }
		    catch (Exception ex) {
		    	return false;
	    	}
		    if (strMilisecs.length() > 6) return false;
		}

		return true;
   	}


   	/**
   	 * A definite year is any between 1900 and 2099
   	 */
	public static boolean isDefiniteYear(String sw) {
		// True from 1900 up to 2099, or up to maximumAllowedYear if that is later; 1899, 2150 and
		// non-numbers give false.
		try {
	   		int yy = Integer.parseInt(sw);
			int nextYear = maximumAllowedYear();
			if (yy >= 1900 && yy <= nextYear) return true;

			if (yy < 1900 || yy > 2099) return false;
		}
		catch (Exception ugly) {
			return false;
		}

		return true;
 	}

	public static boolean isDefiniteMonth(String sw) {
   		// Only name recognition counts; a bare number such as "03" is not a definite month.
   		if (getMonthNameValue(sw) > 0) return true;
     	return false;
	}


	public static int getMonthValue(String sw) {
		// A month name wins; otherwise the number is taken as is, and non-numbers give 0, which
		// later range checks reject.
		int mmm = getMonthNameValue(sw);
     	if (mmm > 0) return mmm;

        int mm;
   		try {
	   		mm = Integer.parseInt(sw);
		}
 	 	catch (Exception ugly) {
  	 		mm = 0;
  	 	}

   		return mm;
	}


	public static int getDayValue(String sw) {
        int dd;
		try {
	    	String aSeg = sw.trim().toLowerCase(NCaseUI.getSystemLocale());
	    	// Strips ordinal suffixes and commas, so "1st", "22nd", "3rd", "4th" and "15," give 1,
	    	// 22, 3, 4 and 15.
	    	StringTokenizer st1 = new StringTokenizer(aSeg, ",snrt");

	   		dd = Integer.parseInt(st1.nextToken());
		}
	    catch (Exception ugly){
	   		dd = 0;
	    }
        
   		return dd;
	}


   	/**
   	 * Is the segment possibly a month string ?
   	 */
	public static int getMonthNameValue(String sw) {
		// The first of every month exists, so parsing "01 <sw> 2005" with the user pattern accepts
		// localised month names; checking day 1 and year 2005 rejects loose matches.
		String oneTest = "01 "+sw+" 2005";		// the first of the month exists in every month

		// Could do this more efficiently but non critical performance
		SimpleDateFormat sdf = new SimpleDateFormat(userDateFormat);
		try {
			Date aDate = sdf.parse(oneTest);

			Calendar c = Calendar.getInstance();
			c.setTime(aDate);

			int mm = c.get(Calendar.MONTH);
			int dd = c.get(Calendar.DAY_OF_MONTH);
			int yy = c.get(Calendar.YEAR);

			if (mm >= 0 && mm <= 11 & dd == 1 && yy == 2005) return mm+1;	// zero offset as the API
		}
		catch (Exception notDataJukling) {
		}

		// Falls back to English three-letter prefixes, so "September" and "SEPT" both give 9.
		sw = sw.trim().toUpperCase(NCaseUI.getSystemLocale());

        // then by name
        if (sw.startsWith("JAN")) {
	   		return 1;
   	 	}
		else if (sw.startsWith("FEB")) {
	   		return 2;
 		}
		else if (sw.startsWith("MAR")) {
			return 3;
		}
		else if (sw.startsWith("APR")) {
	   		return 4;
 		}
		else if (sw.startsWith("MAY")) {
	   		return 5;
 		}
		else if (sw.startsWith("JUN")) {
			return 6;
		}
		else if (sw.startsWith("JUL")) {
			return 7;
		}
		else if (sw.startsWith("AUG")) {
	   		return 8;
   	 	}
		else if (sw.startsWith("SEP")) {
	   		return 9;
	 	}
		else if (sw.startsWith("OCT")) {
	   		return 10;
 		}
		else if (sw.startsWith("NOV")) {
	   		return 11;
   	 	}
		else if (sw.startsWith("DEC")) {
	   		return 12;
 		}

		return 0;
	}



	public static int maximumAllowedYear() {
		// The current year plus Max.yearsAhead, 1 by default.
		return Calendar.getInstance().get(Calendar.YEAR) + getInteger("Max.yearsAhead", 1);
	}


	public static boolean isDayOfWeek(String zz) {
    	try {
	    	zz = zz.trim().toLowerCase(NCaseUI.getSystemLocale());
	    	
	    	// Matches by two-letter prefix, so "sun", "Thu," and "tuesday" all count, as does any
	    	// other word starting the same way.
	    	if (zz.startsWith("su")
				|| zz.startsWith("mo")
				|| zz.startsWith("tu")
				|| zz.startsWith("we")
				|| zz.startsWith("th")
				|| zz.startsWith("fr")
				|| zz.startsWith("sa")) return true;
	    }
	    catch (Exception ignore) {
	    }

    	return false;
	}


    /* Convert a %-style date template into a SimpleDateFormat	*/
    /* pattern. %b %B %d %m %Y %y and %D are mapped, other		*/
    /* codes are copied as they are and literal text is quoted.	*/
    public static String convertUnixDateFormatter(String wareTaLotta) {
		String buildArgument = "";
		int aPos = 0;
		int pos = 0;
		String patt = null;

        // Text between codes is quoted and codes are mapped, e.g. "%d/%m/%Y" becomes
        // "dd'/'MM'/'yyyy".
        while ((pos = wareTaLotta.indexOf("%", aPos)) >= 0) {
	    	if (pos > aPos) {
				buildArgument += ("'"+wareTaLotta.substring(aPos, pos)+"'");
	    	}

			patt = wareTaLotta.substring(pos, pos+2);
			if ("%b".equals(patt)) {
		   		buildArgument += "MMM";
				aPos = pos+2;
		 		continue;
	    	}

			if ("%B".equals(patt)) {
		   		buildArgument +="MMMM";
				aPos = pos+2;
		  		continue;
			}

			if ("%d".equals(patt)) {
		   		buildArgument += "dd";
				aPos = pos+2;
		  		continue;
			}

			if ("%m".equals(patt)) {
				buildArgument +="MM";
				aPos = pos+2;
		  		continue;
	    	}

			if ("%Y".equals(patt)) {
		   		buildArgument += "yyyy";
				aPos = pos+2;
		  		continue;
			}

			if ("%y".equals(patt)) {
		   		buildArgument += "yy";
				aPos = pos+2;
		  		continue;
			}

			if ("%D".equals(patt)) {
				// %D maps to "dd/MM/yy", day, month and two-digit year.
				buildArgument +="dd/MM/yy";
				aPos = pos+2;
				continue;
			}

			// Unknown code, keep the format as is
			buildArgument += patt;
		 	aPos = pos+2;
		}

		return buildArgument;
    }



    /*----------------------------------------------------*/
    /* Flow Control, allows one to prevent a thread from  */
    /* carrying on above certain rates.                   */
    /*----------------------------------------------------*/

    /**
     * Throttle
     * @param wait
     */
    public static void setThrottle(int wait) {
    	// E.g. setThrottle(500) makes isThrottled true for the next half second.
    	throttleOff = System.currentTimeMillis()+wait;
    }


    /**
     * rate
     */
    public static boolean isThrottled() {
    	return System.currentTimeMillis() < throttleOff;
    }




    /*----------------------------------------------------*/
    /* Managed Props, rather than being just local mode	  */
    /*----------------------------------------------------*/

    /**
     * Set hook to a remote set if there's one installed
     * @param izUserProfileManager
     */
    public static void setPropsManager(PropsManager izUserProfileManager) {
    	userProfileManager = izUserProfileManager;

    }



    /*----------------------------------------------------*/
    /* Persistence, each user has a private set of UI	  */
    /* properties that can be preserved across the apps	  */
    /* (i.e. the position, size map.						 */
    /*----------------------------------------------------*/

    /**
     * Saving without a backup
     * @return backup path
     * @throws IOException
     */
    public static String saveLocalProps() throws IOException {
    	return saveLocalProps(false);
    }

    											  
    /**
     * Save the props to the user's local props file, or hand them to
     * the props manager if one is installed.
     * @param protection keep a timestamped backup of the previous file
     * @return backup path, "" if the backup failed, else null
     * @throws IOException
     */
    public static String saveLocalProps(boolean protection) throws IOException	{

    	// Desktop.saveProfile false disables saving entirely and returns null.
    	if (!getBoolean("Desktop.saveProfile", true)) return null;

	    // With a props manager installed nothing is written locally.
	    if (userProfileManager != null) {
	    	userProfileManager.saveUserProps(props);
 	   		return null;
	    }

	    String profile = getUserRoot();

		File f = new File(profile);
		// Creates the user root, e.g. /home/op/PjApps/dt/op/, on first save.
		if (!f.isDirectory()) {
	    	f.mkdirs();
		}

		String mv = null;
		if (protection) {
	    	// The old file is renamed to dt.props.<milliseconds> and that path is what gets
	    	// returned.
	    	String next = profile+propsName+"."+System.currentTimeMillis();
	    	mv = next;
	    	f = new File(next);
			File o = new File(profile+propsName);

	    	try {
				o.renameTo(f);
	    	}
	    	catch (Exception ex) {
				trace("NCaseUI", "No backup for props["+next+"]:" + ex, ERROR);
				mv = "";
	    	}
	 	}

		// The file is truncated and rewritten in place; store writes only the table's own entries,
		// not inherited defaults.
		RandomAccessFile rf  = new RandomAccessFile(profile+propsName,"rw");
		rf.setLength(0);
		FileOutputStream rfos = new FileOutputStream(rf.getFD());
		props.store(rfos, "Vendor Local User Desktop Properties");
		rfos.close();

		return mv;
    }


    /**
     * Read the user's local props file and merge it in
     * @throws IOException
     */
	public static void readLocalProps() throws IOException {
    	readLocalProps(propsName);
	}


    /**
     * Read the named local props file and merge it in
     * @throws IOException
     */
	public static void readLocalProps(String propsName) throws IOException {
    	// Reading is skipped, with a trace, when saving is switched off or a props manager is
    	// installed.
    	if (!getBoolean("Desktop.saveProfile", true)) {
			trace("NCaseUI", "local props switched off", WARNING);
			return;
		}

	    if (userProfileManager != null) {
			trace("NCaseUI", "local props ignored (on server)", DEBUG);
	    	return;
	    }

    	if (propsName == null) {
	    	propsName = "dt.props";
    	}

		// Remembers the name so the next saveLocalProps writes back to the same file.
		NCaseUI.propsName = propsName;

	    String profile = getUserRoot();
	    // A missing file throws FileNotFoundException to the caller.
	    RandomAccessFile rf  = new RandomAccessFile(profile+propsName,"r");
	    FileInputStream rfis = new FileInputStream(rf.getFD());

		// Loading into a separate LowerCaseProperties folds the local keys before they are
		// compared and merged.
		LowerCaseProperties p = new LowerCaseProperties();

		p.load(rfis);
		rfis.close();

		mergeProperties(p);
    }

    
    /**
     * Key parms that arent merged, i.e. parms prescribed by the system
     * @return boolean
     */
	public static boolean isPrescribed(String key) {
		for (int i=0; i<PrescribedKeys.length; i++) {
			// Exact names are compared ignoring case, prefixes after lower-casing.
			if (key.equalsIgnoreCase(PrescribedKeys[i])) return true;
		}

		key = key.toLowerCase(NCaseUI.getSystemLocale());
		for (int i=0; i<PrescribedRootKeys.length; i++) {
			if (key.startsWith(PrescribedRootKeys[i])) return true;
		}


		return false;
	}
	
    
	/**
	 * Merge in to the *current* props
	 * @param p : param set merged
	 */
    public static void mergeProperties(Properties p)	{
	    try {
			Enumeration keys = p.keys();
			Enumeration values = p.elements();
			while (keys.hasMoreElements()) {
		    	String key = (String)keys.nextElement();
		    	key = key.toLowerCase();
		    	String aBuff = (String)values.nextElement();

		 		// Data source keys are not copied here; they are compared field by field below.
		 		if (key.startsWith("datasource")) {
		    	    ;
		        }
		 		else if (key.equals("mail.to.enabled")) {
		 			// If the base props turn mail off, the local value is ignored and
		 			// userCanChangeMailSettings becomes false; otherwise the local value is taken
		 			// and the flag set.
		 			String current = (String)props.get(key);
		    		if (current != null && "false".equalsIgnoreCase(current)) {
						userCanChangeMailSettings = false;
				    }
				    else {
				    	userCanChangeMailSettings = true;
					    props.setProperty(key, aBuff);
				    }
				}
				else if (isPrescribed(key)) {
					// dont merge it
				}
				else {
					// Every other key the system does not prescribe overrides the current value.
					props.setProperty(key, aBuff);
				}
			}
	    }
		catch (Exception e) {
		}


		/*
		 * Check if changes have occurred
		 */

		boolean changed = false;

		// Fields copied for a local data source that has no counterpart in the base props.
		String datasourceFields[] = {
			"selected",
			"proxy",
			"readOnly",
			"searchable",
			"editable",
			"timeout",
			"type",
			"name",
			"Source",
			"description",
	    	"group",
			"login",
			"services",
			"defaultQuery",
			"value",
			"configFile",
			"refreshTime",
			"storeurl",
			"charset",
			"wildcardScheme"
		};

		try {
			// Counts the local and base data sources; new local ones are appended from index
			// indexLocal.
			int totalDSLocal = NCaseUI.getVectorSize(p, "datasource", "name");
			int indexLocal = NCaseUI.getVectorSize("datasource", "name");
			for (int iDSLocal=0;iDSLocal<totalDSLocal; ++iDSLocal) {
				String srcNameLocal = p.getProperty("datasource["+iDSLocal+"].name");
				if (srcNameLocal == null)
					break;
				boolean matched = false;
				// Local sources are matched to base ones by exact name.
				for (int iDSBase=0;; ++iDSBase) {
					String srcNameBase = props.getProperty("datasource["+iDSBase+"].name");
					if (srcNameBase == null)
						break;
						
				//	This local datasource corresponds to a base protocol one
				//	so carry on.
			
					if (srcNameLocal.equals(srcNameBase)) {
						matched = true;

					//	If source is not editable by user, then throw these checks out.

						boolean allowedTo = true;
						// A base source marked editable=false keeps its login, services and store
						// URL; searchable, timeout, charset and wildcardScheme can be overridden
						// either way.
						String stateEditable = props.getProperty("datasource["+iDSBase+"].editable");
						if (stateEditable != null && stateEditable.equalsIgnoreCase("false"))
							allowedTo = false;

					//	Check if searchable property has been overriden locally.
						String stateSearchableBase = props.getProperty("datasource["+iDSBase+"].searchable");
						String stateSearchableLocal = p.getProperty("datasource["+iDSLocal+"].searchable");

						if (stateSearchableLocal != null && !stateSearchableLocal.equals(stateSearchableBase)) {
							props.setProperty("datasource["+iDSBase+"].searchable", stateSearchableLocal);
							changed = true;
						}

					//	If the properties are not editable, don't bother checking for changes in these.

						if (allowedTo) {

						//	Check if user-supplied login info has been overriden locally.

							String loginBase = props.getProperty("datasource["+iDSBase+"].login");
							String loginLocal = p.getProperty("datasource["+iDSLocal+"].login");
							if (loginLocal != null && !loginLocal.equals(loginBase)) {
								props.setProperty("datasource["+iDSBase+"].login", loginLocal);
								changed = true;
							}

						//	Check if datasource services have been overriden locally.

							String inputServiceBase = props.getProperty("datasource["+iDSBase+"].services");
							String inputServiceLocal = p.getProperty("datasource["+iDSLocal+"].services");
							if (inputServiceLocal != null && !inputServiceLocal.equals(inputServiceBase)) {
								props.setProperty("datasource["+iDSBase+"].services", inputServiceLocal);
								changed = true;
							}

						//	Check if store url has been overriden locally.
							String urlBase = props.getProperty("datasource["+iDSBase+"].storeurl");
							String urlLocal = p.getProperty("datasource["+iDSLocal+"].storeurl");
							if (urlLocal != null && !urlLocal.equals(urlBase)) {
								props.setProperty("datasource["+iDSBase+"].storeurl", urlLocal);
								changed = true;
							}
						}

					//	Check if timeout value has been overriden locally.
						String timeoutBase = props.getProperty("datasource["+iDSBase+"].timeout");
						String timeoutLocal = p.getProperty("datasource["+iDSLocal+"].timeout");
						if (timeoutLocal != null && !timeoutLocal.equals(timeoutBase)) {
							props.setProperty("datasource["+iDSBase+"].timeout", timeoutLocal);
							changed = true;
						}

					//	Check if charset value has been overriden locally.
						String charsetBase = props.getProperty("datasource["+iDSBase+"].charset");
						String charsetLocal = p.getProperty("datasource["+iDSLocal+"].charset");
						if (charsetLocal != null && !charsetLocal.equals(charsetBase)) {
							props.setProperty("datasource["+iDSBase+"].charset", charsetLocal);
							changed = true;
						}

					//	Check if wildcardScheme value has been overriden locally.
						String wildcardBase = props.getProperty("datasource["+iDSBase+"].wildcardScheme");
						String wildcardLocal = p.getProperty("datasource["+iDSLocal+"].wildcardScheme");
						if (wildcardLocal != null && !wildcardLocal.equals(wildcardBase)) {
							props.setProperty("datasource["+iDSBase+"].wildcardScheme", wildcardLocal);
							changed = true;
						}
					
						// Only the first base source with the same name receives the overrides.
						break;
					}
				}
			
			//	Push the datasource through to our local props if it has not been matched.
				if (matched == false) {
					// An unmatched local source is appended after the base ones; e.g. with two
					// base sources it is written as datasource[2].*.
					for (int field = 0; field < datasourceFields.length; ++field) {
						String data = p.getProperty("datasource["+iDSLocal+"]."+datasourceFields[field]);
						if (data != null)
							props.setProperty("datasource["+indexLocal+"]."+datasourceFields[field], data);
					}
					
					++indexLocal;
					changed = true;
				}
			}
		}
	    catch (Exception ee) {
	    }

		// Any data source change drops the cache so getDataSources rebuilds it.
		if (changed == true)
			sources = null;

		// Refreshes the letter date format from the merged values.
		updateUIStateFromProps();
    }



    /*----------------------------------------------------*/
    /* Utilites											 */
    /*----------------------------------------------------*/

    /*----------------------------------------------------*/
    /* Time Strings 								      */
    /*----------------------------------------------------*/


    /**
     * days
     */
    public static String getPastDate(long days) {
		// Days are multiplied as a long, so large counts do not overflow int arithmetic.
		Date aYear = new Date(System.currentTimeMillis()-(days*24*60*60*1000));

		return getFormattedDate(aYear);
    }


	public static String getFutureDate(long days) {
		Date aYear = new Date(System.currentTimeMillis()+(days*24*60*60*1000));

		return  getFormattedDate(aYear);
	}

   	public static boolean isLeapYear(int yy) {
		// 2024 is a leap year, 1900 is not (a century), 2000 is (divisible by 400).
		if (yy%4 == 0) {
			// These are leap years
		    if (yy%100 != 0) {
				return true;
		 	}
        // Century years are leap years only when divisible by 400
		    if ((yy = yy%400) == 0) return true;
		}

		return false;
   	}


   	public static int getMonthDays(int mm, boolean isLeap) {
		// Month numbers outside 1 to 12 give 0.
		switch(mm) {
			case 1:
	    	case 3:
		 	case 5:
			case 7:
	    	case 8:
		 	case 10:
			case 12: return 31;
			case 4:
		 	case 6:
			case 9:
	    	case 11: return 30;

			case 2:if (isLeap) {
		    		return 29;
				}
				else {
		    		return 28;
				}
		}

		return 0;
    }


    // Utility Routines
    public static String fixTimeString(String aBuff) {
		// Left-pads the whole part to six digits: "930" becomes "000930" (00:09:30) and ".5"
		// becomes "000000.5"; inputs of six or more characters are returned unchanged.
		if (aBuff.length() >= 6) return aBuff;

		String aTime;
		try {
	    	int dp = aBuff.indexOf(".");
	    	if (dp < 0) dp = aBuff.length();
	    	String prefix = "000000".substring(dp);
	    	aTime = prefix+aBuff;
		}
		catch (Exception e) {
			aTime = "000000.0";
		}
		return aTime;
    }


    /**
     * Milliseconds since midnight for an hhmmss[.fraction] time
     */
    public static long getTimeInMillisecs(String aBuff) {
		long msecs = 0;
		aBuff = fixTimeString(aBuff);

		try {
			// E.g. "013005.25" gives 3600000 + 1800000 + 5000 = 5405000, plus 250 from the
			// fraction, so 5405250; a malformed string gives whatever was summed before the
			// failure, usually 0.
			msecs = (long)
			(Integer.parseInt(aBuff.substring(0, 2))*60*60*1000
			+ Integer .parseInt(aBuff.substring(2, 4))*60*1000
			+ Integer.parseInt(aBuff.substring(4, 6))*1000);
			int dp = aBuff.indexOf(".");
			if (dp > 0) msecs += ((long)(1000*Double.parseDouble("0."+aBuff.substring(dp+1))));
		}
		catch (Exception e) {
		}
		return msecs;
    }


    public static String getPastDicomDate(long days) {
		// Same as getPastDate but in yyyyMMdd form.
		Date aYear = new Date(System.currentTimeMillis()-(days*24*60*60*1000));

		return getNormalizedDate(aYear);
    }


    public static String uidToDirectory(String UID) {
    	// Defaults come from UIDToPathLength (33) and UIDToPathIsStripped (true).
    	return uidToDirectory(UID, getInteger("UIDToPathLength", 33), getBoolean("UIDToPathIsStripped", true));
	}


	public static String uidToDirectory(String UID, int desiredLength, boolean stripped) {
		if (UID == null) return null;

	    String lUID = UID.trim();
    	if (stripped) {
    		// Dots are removed, e.g. "1.2.840.10008" becomes "1284010008".
    		lUID = removeDots(lUID);
    	}

		if (lUID.length() > desiredLength) {
	    	// Only the last desiredLength characters are kept.
	    	lUID = lUID.substring(lUID.length()-desiredLength);
		}

		return lUID;
    }



	public static String uidToFilename(String UID) {
		return uidToFilename(UID, getInteger("UIDToPathLength", 33), getBoolean("UIDToPathIsStripped", true), "dcm");
	}


	public static String uidToFilename(String UID, String ext) {
		return uidToFilename(UID, getInteger("UIDToPathLength", 33), getBoolean("UIDToPathIsStripped", true), ext);
	}


	public static String uidToFilename(String UID, int desiredLength, boolean strip) {
		return uidToFilename(UID, desiredLength, strip, "dcm");
	}


	/**
	 * Filename from the trailing part of a UID
	 */
	public static String uidToFilename(String UID, int desiredLength, boolean strip, String ext) {
		if (UID == null) return null;

	    String lUID = UID.trim();
    	if (strip) {
    		lUID = removeDots(lUID);
    	}

		if (lUID.length() > desiredLength) {
	    	lUID = lUID.substring(lUID.length()-desiredLength);
		}

		// E.g. "1.2.3" stripped gives "123.dcm".
		return lUID+"."+ext;
    }


	public static String removeDots(String UID) {
		String clip = "";

		StringTokenizer st = new StringTokenizer(UID, ".");
		while (st.hasMoreTokens()) {
		    clip += st.nextToken();
		}

		return clip;
	}


    /*----------------------------------------------------*/
    /* Trace											  */
    /*----------------------------------------------------*/

    /**
     * Trace facility.
     * @param source
     * @param message
     * @param level
     */
    public static void trace(String source, String message, int level) {
		// Prints when the level is at or below debugLevel, or when it is DEBUG.
		if (level <= debugLevel || level == DEBUG) {
            System.out.println("Trace[" +System.currentTimeMillis() + "]="+ ">" +source+"="+message);	
	    }
	}

    /**
     * debug modifier.
     */
    public static void setDebugLevel(int l) {
		debugLevel = l;
    }

    public static int getDebugLevel() {
		return debugLevel;
    }



    /*----------------------------------------------------*/
    /* Services											  */
    /*----------------------------------------------------*/

    /**
     * Register the thread serving a port
     */
    public static void addService(int port, Thread serv) {
    	// Overwrites any thread already registered for the port.
    	services.put(new Integer(port), serv);
    }


    /**
     * Check for port in use ?
     */
    public static void reserveService(int port) throws IOException {
    	// Throws if the port is registered; otherwise claims it for the calling thread.
    	if (services.get(new Integer(port)) != null) {
    		throw new IOException("Reserve port="+port+" is in use");
    	}

    	services.put(new Integer(port), Thread.currentThread());
    }


    public static void removeService(int port) {
    	services.remove(new Integer(port));
    }


    public static  Thread  getService(int port) {
    	Object o = services.get(new Integer(port));

    	if (o != null) return (Thread)o;

    	return null;
    }

    public static int[] listServices() {
    	int[] loc = new int[services.size()];
    	// Ports come out in Hashtable order; an empty registry gives an empty array.
    	if (loc.length == 0) return loc;

    	Enumeration e = services.keys();
    	int i = 0;

    	while (e.hasMoreElements()) {
	    	loc[i++] = ((Integer)e.nextElement()).intValue();
    	}

    	return loc;
    }



    /*----------------------------------------------------*/
    /* DataBase Listeners								  */
    /*----------------------------------------------------*/
    public static void addStorageListener(DataFileListener l, String studyID, String seriesID, String imageID) {
    	// Add them in to watch
    	int slot;
    	Object[] list;
    	// Each listener has one entry; adding it again only replaces its study, series and image
    	// criteria.
    	if ((slot = findStorageListener(l)) >= 0) {
    		list = (Object[])storeListeners.elementAt(slot);
    	}
    	else {
    		// Entry layout: listener, study ID, series ID, image ID.
    		list = new Object[4];
			list[0] = l;
			storeListeners.addElement(list);
    	}

		list[1] = studyID;
		list[2] = seriesID;
		list[3] = imageID;
    }

    private static int findStorageListener(DataFileListener l) {
    	for (int i=0; i<storeListeners.size(); i++) {
    		Object[] entry = (Object[])storeListeners.elementAt(i);
    		if (entry[0] == l) return i;
    	}

    	return -1;
    }

    public static void addStorageListener(DataFileListener l) {
    	// The FIRST_IMAGE_IN_STUDY marker means this listener only receives the five-argument
    	// storeEvent.
    	addStorageListener(l, "FIRST_IMAGE_IN_STUDY", null, null);
    }



    /**
     * Stop delivering storage events to the listener.
     */
    public static void removeStorageListener(DataFileListener l) {
    	int slot = findStorageListener(l);
    	if (slot >= 0) {
    		storeListeners.removeElementAt(slot);
    	}
    }


    /**
     * Remove all except the first-image-in-study listeners.
     */
    public static void clearStorageListeners() {
    	// Walks backwards so removals do not skip entries; only first-image-in-study listeners
    	// remain.
    	for (int i=storeListeners.size()-1; i>=0; i--) {
    		Object[] entry = (Object[])storeListeners.elementAt(i);
    		DataFileListener l = (DataFileListener)entry[0];
    		String[] lastCrit = new String[3];
    		lastCrit[0]= (String)entry[1];
    		lastCrit[1]= (String)entry[2];
    		lastCrit[2]= (String)entry[3];

    		if (!"FIRST_IMAGE_IN_STUDY".equals(lastCrit[0])) {
    			storeListeners.removeElementAt(i);
    		}
    	}
    }


    public static void clearAllStorageListeners() {
    	// Also removes the first-image-in-study listeners.
    	storeListeners.clear();
    }



    // Deliver to listeners watching a study, series or image
    public static void storeEvent(DataFileEvent dfe) {
		// Crashes wipe themseves out after delivery.
		Vector crashes = new Vector();

		// The most specific criterion set decides: image, else series, else study, else every
		// event. The test is a substring one, so a criterion such as "1.2.3,1.2.4" matches image
		// ID "1.2.4".
		for (int i=0; i<storeListeners.size(); i++) {
	    	Object[] entry = (Object[])storeListeners.elementAt(i);
	    	DataFileListener l = (DataFileListener)entry[0];
	    	String[] lastCrit = new String[3];
	    	lastCrit[0]= (String)entry[1];
	    	lastCrit[1]= (String)entry[2];
	    	lastCrit[2]= (String)entry[3];

	    	// First-image-in-study listeners are served by the other storeEvent only.
	    	if ("FIRST_IMAGE_IN_STUDY".equals(lastCrit[0]))
	    		continue;

	    	if (lastCrit[2] != null && lastCrit[2].trim().length() > 0) {
	    		if (dfe.imageid != null && lastCrit[2].indexOf(dfe.imageid.trim()) >= 0) {
		    		try {
		    			l.dataUpdate(dfe);
		    		}
		    		catch (Exception e) {	// runtime etc, dump them
						trace("NCaseUI", "Storage Listener Crashed:"+l+"=>"+e, NCaseUI.WARNING);
						crashes.addElement(l);
		    		}
	    		}
	    	}
	    	else if (lastCrit[1] != null && lastCrit[1].trim().length() > 0) {
	    		if (dfe.seriesid != null && lastCrit[1].indexOf(dfe.seriesid.trim()) >= 0) {
		    		try {
		    			l.dataUpdate(dfe);
		    		}
		    		catch (Exception e) {	// runtime etc, dump them
						trace("NCaseUI", "Storage Listener Crashed:"+l+"=>"+e, NCaseUI.WARNING);
						crashes.addElement(l);
		    		}
				}
	    	}
	    	else if (lastCrit[0] != null && lastCrit[0].trim().length() > 0) {
	    		if (dfe.studyid != null && lastCrit[0].indexOf(dfe.studyid.trim()) >= 0) {
		    		try {
		    			l.dataUpdate(dfe);
		    		}
		    		catch (Exception e) {	// runtime etc, dump them
						trace("NCaseUI", "Storage Listener Crashed:"+l+"=>"+e, NCaseUI.WARNING);
						crashes.addElement(l);
		    		}
				}
	    	}
	    	else {
	    		// no criteria, deliver everything
				try {
		    		l.dataUpdate(dfe);
				}
				catch (Exception e) {	// runtime etc, dump them
					trace("NCaseUI", "Storage Listener Crashed:"+l+"=>"+e, NCaseUI.WARNING);
					crashes.addElement(l);
				}
			}
		}

		// Failed listeners are removed after the loop so the Vector is not changed while it is
		// being walked.
		if (crashes.size() > 0) {
	    	for (int i=0; i<crashes.size(); i++) {
				Object o = crashes.elementAt(i);
				trace("NCaseUI", "remove crashed storage Listener:"+o, NCaseUI.WARNING);
				NCaseUI.removeStorageListener((DataFileListener)o);
	    	}

	    	crashes.clear();
		}

		crashes = null;
    }


    // Deliver an image-added event to the first-image-in-study listeners
    public static void storeEvent(Object origin, String imageid, String studyid, String seriesid, Object trigger) {
		// Builds an image-added event (code 11) and delivers it only to first-image-in-study
		// listeners.
		DataFileEvent dfe = new DataFileEvent(trigger, origin, 11, studyid, seriesid, imageid);	// image added

		for (int i=0; i<storeListeners.size(); i++) {
	    	Object[] entry = (Object[])storeListeners.elementAt(i);
	    	DataFileListener l = (DataFileListener)entry[0];
	    	String[] lastCrit = new String[3];
	    	lastCrit[0]= (String)entry[1];
	    	lastCrit[1]= (String)entry[2];
	    	lastCrit[2]= (String)entry[3];

	    	if ("FIRST_IMAGE_IN_STUDY".equals(lastCrit[0])) {
	    		try {
	    			l.dataUpdate(dfe);
	    		}
	    		catch (Exception ex) {
					// Unlike the other storeEvent, a failing listener is only traced and stays
					// registered.
					trace("NCaseUI", "storeEvent crashed in callback:"+ex, ERROR);
	    		}
	    	}
		}
	}


    /**
     * Map a known local address through NAT.
     * @param ipAddress
     * @return mapped address
     */
    public static String getLocalNAT(String ipAddress) {
    	// Maps one fixed address to another; every other address is returned unchanged.
    	if (ipAddress.equals("169.254.155.138")) {
 			System.out.println("NCaseUI WARNING NAT actioned");
    		return "203.0.113.11";
    	}

    	return ipAddress;
    }


    public static boolean containsNonZeroInt(String aStr) {
		try {
		    char aDigit;
		    int cc = 0;
		    // Scans until a digit 1 to 9; running off the end throws and gives false, so "0000" is
		    // false and "a0b7" is true.
		    do {
				aDigit = aStr.charAt(cc++);
	    	} while (aDigit < '1' || aDigit > '9');
		}
	    catch (Exception indexyBaby) {
	    	return false;
		}

		return true;
    }
    
    
    public static String getHostPort(String serverName) {
   		// Tries three places in order: a matching data source, a <name>.HostPort property, then
   		// the DicomCache.forwardTo entries.
   		DataSource s = getDataSource(serverName);

		String pattern;

		if (s != null) {
			try {
				pattern="//";
				int p1 = s.queryString.indexOf(pattern);
				if (p1 < 0) return null;
				int p2 = s.queryString.indexOf(":", p1+2);
				int p3 = s.queryString.indexOf("/", p1+2);
			
				if (p2 > 0 && p3 > p2) {
					return s.queryString.substring(p1+2, p3);
				}
				else if (p3 > 0) {
					return s.queryString.substring(p1+2, p3) + ":104";
				}
			}
			catch (Exception ee) {}
			// A matching data source without a usable address gives null without trying the other
			// places.
			return null;
		}
	
//		Look at DICOMNODE style	

		String target = getString(serverName+".HostPort");
		if (null != target) {
			try {
				// "host 4242" or "host:4242" both give "host:4242"; a single part is returned as
				// it was stored.
				StringTokenizer st = new StringTokenizer(target, " \t:");
				return st.nextToken()+":"+st.nextToken();
			}
			catch (Exception ee) {
				// hope it was ok as it was
				return target;
			}
		}
		
//		Look at FORWARD TO FOR DICOMCACHE

		int i = 0;
		while (true) {
		    String forwardTO = getString("DicomCache.forwardTo["+i+++"]");
		    if (forwardTO == null) break;

		    try {
				pattern = "//";
				int p1 = forwardTO.indexOf(pattern);
				int p2 = forwardTO.indexOf("/", p1+2);
				int p3 = forwardTO.indexOf("/", p2+1);
				String sID = forwardTO.substring(p2+1, p3);
				if (!serverName.equals(sID)) continue;
		
				return forwardTO.substring(p1+2, p2);
			}
		    catch (Exception ee) {
			}
		}

		return null;
    }


 	/** 
 	 * @param serverName
 	 * @return host of the named DICOM server
 	 */
    public static String getDicomHost(String serverName) {
    	String ret = getHostPort(serverName);
    	// A value from getHostPort without ':' is taken as the host alone.
    	return ret==null?"localhost":(ret.indexOf(":")<0?ret:ret.substring(0, ret.indexOf(":")));
    }


 	/** 
 	 * @param serverName
 	 * @return port of the named DICOM server
 	 */
    public static int getDicomPort(String serverName) {
 	   String addr = getHostPort(serverName);
  	   try {
  	   		// The digits after the colon are the port; no address, no colon or a bad number fall
  	   		// back to DicomService.port, then Dicomcache.port, then 104.
  	   		return Integer.parseInt(addr.substring(addr.indexOf(":")+1));
  	   }
  	   catch (Exception ee) {}

 	  return getInteger("DicomService.port", getInteger("Dicomcache.port", 104));
    }


    /**
     * Make something half way suited to a URL into a local filename
     * @param url
     * @return local path
     */
    public static String urlToPath(String url) {
		String clip = "";
		int aPos =0;
		int pos;

		// Only %20 is decoded: "My%20Studies" becomes "My Studies".
		while ((pos = url.indexOf("%20", aPos)) >= 0) {
		    clip += url.substring(aPos , pos);
			clip += " ";
			aPos = pos+3;
		}

		if (aPos < url.length()) {
		    clip += url.substring(aPos);
		}

		return clip;
    }



    /**
     * Make something half way suited to a local filename into a URL.
     * @param path local Filename
     * @return URL
     */
    public static String pathToUrl(String path)	{
		String clip = "";

		// StringTokenizer skips empty tokens, so runs of spaces become one %20 and leading or
		// trailing spaces vanish: "a  b" becomes "a%20b".
		StringTokenizer st = new StringTokenizer(path, " ");

		while (st.hasMoreTokens()) {
		    if (clip.length() > 0) {
		    	clip += "%20";
			}
		 	clip += st.nextToken();
		}

		return clip;
    }



    /**
     * Collect up *all* known places where data can
     * be routed to: the first mail destination and the DICOM DataSources
     * @return Hashtable
     */
    public static Hashtable getAllDestinations() {
		Hashtable table = new Hashtable();

		// The first mail destination is keyed by itself; DICOM data sources are keyed by name, so
		// the values mix String and DataSource.
		String dest = getString("Mail.to[0]");
		if (dest != null && dest.trim().length() > 0) {
			table.put(dest, dest);
		}

		Vector datasourceVector = getDataSources();
		if (datasourceVector == null || datasourceVector.size() < 1) {
			return table;
		}

		for (int i=0; i<datasourceVector.size(); i++) {
			DataSource s = (DataSource)datasourceVector.elementAt(i);
		    if (s.name == null || s.queryString == null) continue;

		    // Only dicom and dicom_s sources count as destinations.
		    if (s.type.equalsIgnoreCase("dicom") || s.type.equalsIgnoreCase("dicom_s")) {
				table.put(s.name, s);
			}
		}

		return table;
    }


	public static boolean jvmIsAtLeast(double version) {
		String jV = System.getProperty("java.version");
		try {
			// Keeps one digit after the first dot: "1.8.0_292" gives 1.8, "11.0.2" gives 11.0 and
			// "17" gives 17.0.
			int x = jV.indexOf(".");
			if (x > 0) {
	    		jV = jV.substring(0, x+2);
			}

			Double n = new Double(jV);

			return n.doubleValue() >= version;
		}
		catch (Exception e) {
		}

		return false;
	}

    public static boolean jvmSupportsGZip() {
    	// One specific runtime version is reported as not supporting GZip; every other version is.
    	if ("1.4.2_10".equals(System.getProperty("java.version"))) {
    		return false;
    	}

    	return true;
    }


    /**
     * What is our display/processing locale ?
     * @return Locale
     */
    public static Locale getSystemLocale() {
    	return systemLocale;
    }


    /**
     * @return String : "ISO8859_1" unless configured
     */
    public static String getDefaultCharset() {
    	// The defaultcharset property overrides ISO8859_1.
    	return getString("defaultcharset", defaultCharset);
    }

    /**
     * no negotiation required
     */
    public static String getSystemCharset() {
    	return "utf-8";
    }


    public static Font getCapableFont(String key, String buff, Font desired) {
    	int count;
    	Font goodFont = desired;
    	int best = 0;

		if (key != null) {
			// getFont returns desired itself when the key is absent, so the reference comparison
			// tells whether a real alternative was configured.
			Font alt = getFont(key+".alt", desired);
			if (alt != desired) {
				// A font that shows all of buff is returned at once, keeping the desired style and
				// size.
				if (alt.canDisplayUpTo(buff) < 0) {
					return new Font(alt.getName(), desired.getStyle(), desired.getSize());
				}
	
				best = countDisplayableChars(buff, alt);
				goodFont = alt;
			}
		}
  
  		// Desktop.unicodeFont is tried next and wins if it shows more characters than the
  		// alternative.
  		Font unicode = getFont("Desktop.unicodeFont", desired);
  		count = 0;
  		if (unicode != desired) {
			if (unicode.canDisplayUpTo(buff) < 0) {
				return new Font(unicode.getName(), desired.getStyle(), desired.getSize());
			}
		
			count= countDisplayableChars(buff, unicode);
			if (count > best) {
		   		goodFont = unicode;
		   		best = count;
	   		}
	   	}
	   
	 	// Then every installed font is tried, in the order the environment lists them.
	 	Font[] f = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

	 	for (int jj=0; jj<f.length; jj++) {
			if (f[jj].canDisplayUpTo(buff) < 0) {
		   		return new Font(f[jj].getName(), desired.getStyle(), desired.getSize());
		   	}
		   	
	 	    count = countDisplayableChars(buff, f[jj]);
		 	if (count > best) {
				best = count;
				goodFont = f[jj];
			}
		}

		// No font shows it all, take the one showing most
		if (best > 0) {
			// With no complete match, the font showing the most characters is used; if none shows
			// any, desired is returned unchanged.
			return new Font(goodFont.getName(), desired.getStyle(), desired.getSize());
    	}
    	else {
	    	return desired;
		}
    }


    /**
     * Number of characters of the string the font can display.
     * @return int
     */
    private static int countDisplayableChars(String aBuff, Font aFont) {
    	int kk = 0;
    	int shadow = 0;
    	try {
			// Counts until charAt runs past the end and throws, which ends the loop.
			do {
				if (aFont.canDisplay(aBuff.charAt(shadow++))) kk++;
			} while (true);
		}
		catch (Exception notLikely) {
		}

		return kk;
    }



    public static String toUnicode(String xmlMessage) {
    	if (xmlMessage == null) return null;

    	String dup = "";
    	String hex;

    	for (int i=0; i<xmlMessage.length(); i++) {
    		int v = (int)xmlMessage.charAt(i);
    		v &= 0xFFFF;
    		hex = "0000"+Integer.toHexString(v);

    		dup += "\\u"+hex.substring(hex.length()-4);
    	}

    	return dup;
	}


    /**
     * Convert \\uXXXX escapes back into characters.
     * @param tool
     * @return String
     */
    public static String fromUnicode(String tool) {
    	String dup="";
    	int i = 0;
    	int v;

    	int pos;
    	char[] c = new char[1];

    	do {
    		if ((pos = tool.indexOf("\\u", i)) >= 0)	{
    	    	dup += tool.substring(i, pos);
	    		try {
					v = Integer.parseInt(tool.substring(pos+2, pos+6), 16);
					c[0] = (char)v;
		    		dup += Character.toString(c[0]);
					i = pos+6;
				}
	    		catch (Exception eye) {
	    			dup += tool.substring(pos, pos+2);
					i = pos+2;
				}

	    		continue;
	    	}

	    	dup += tool.substring(i);
	    	break;

		} while (i < tool.length());

	 	return dup;
    }


 	public static String getVersion() {
 		return version;
 	}

 	
 	public static String getVersionId() {
 		return versionId;
 	}
 	 	
 	
    /**
     * We want to collect together the EmailDataDestination objects
     * that map into the local PACS description.
     */
    private static Hashtable emailAliases;
    public static Hashtable getAllEmailAliases() {
		// Built once from alias[i].ae entries; later property changes are not seen.
		if (null != emailAliases) return emailAliases;

		emailAliases = new Hashtable();
		String tag = "alias";

    	int alNum = getVectorSize(tag, "ae");
    	for (int i=0;i<alNum;i++) {
    		EmailDataDestination dest = new EmailDataDestination();
    		dest.init(tag, i);
	    	// Entries without an AE alias are left out.
	    	if (null != dest.getAeAlias()) {
				emailAliases.put(dest.getAeAlias(), dest);
	    	}
		}
		
		return emailAliases;
   }


    /**
     * Are we running on a Mac
     * @return boolean
     */ 
   public static boolean isAppleMac() {
		// Matches "mac" anywhere in the OS name, ignoring case.
		return System.getProperty("os.name").toLowerCase(NCaseUI.getSystemLocale()).indexOf("mac") >= 0;
   }



   /**
    * Report
    * @return Name
    */
   public static String getLocalInstitutionName() {
    	return NCaseUI.getLocalInstitutionName(false);
   }

   
   public static String getLocalInstitutionName(boolean shortName) {
    	// The name comes from Institution.name, else the translated default text.
    	String lInst = getString("Institution.name", getTranslation("Institution Name"));
    	if (shortName) {
	    	int x;
	    	// The short form is the first word unless Institution.shortname is set.
	    	if ((x = lInst.indexOf(" ")) > 0) {
				lInst = lInst.substring(0, x);
			}
			lInst = getString("Institution.shortname", lInst);
		}

    	return lInst;
    }

   
    
    public static String getLocalInstitutionAddress() {
 		return getString("Institution.address",  getTranslation("Institution Address"));
   }


   /**
    * Report
    * 2 Digit (or char) prefix
    * @return Name
    */
   public static String getLocalInstitutionCode() {
    	// Institution.code first, then Institution.prefix, then the translated default.
    	return getString("Institution.code", getString("Institution.prefix", getTranslation("PJ")));
    }

  public static String getPrincipleOtherIDName() {
  		return getPrincipleOtherIDName(null);
  }

  public static String getPrincipleOtherIDName(String defaultValue) {
 	  // A configured name wins; otherwise GB and NL locales get their national ID names, and any
 	  // other locale gets the translated defaultValue, which stays null when defaultValue is null.
 	  String s = getString("Institution.otherIDName");
      if (s != null && s.length() >= 1) return s;

      Locale locale = Locale.getDefault();

      if ("GB".equals(locale.getCountry())) {
        	return "NHS Number";
      }

	  if ("NL".equals(locale.getCountry())) return "BSN";

      return getTranslation(defaultValue);
  }


   public static boolean isGB() {
		return "GB".equals(Locale.getDefault().getCountry());
   }

   public static boolean isHolland() {
		return "NL".equals(Locale.getDefault().getCountry());
   }



   /**
    * Parse a duration into whole minutes, e.g.
    * "20 Minutes", "90 Seconds", "2 Hours", "1:30" or "45"
    */
	public static int getDurationMins(String durStr) {
		if (durStr == null || durStr.trim().length() < 1) return 0;

		int x;
		// Expects one character between number and unit: "20 Minutes" parses "20".
		if ((x = durStr.indexOf("Minute")) > 0) {
			try {
				return Integer.parseInt(durStr.substring(0, x-1));
			}
			catch (Exception e) {
				trace("NCaseUI", "getDurationMins - not convertable "+durStr, WARNING);
				return 0;
			}
		}

		if ((x = durStr.indexOf("Seconds")) > 0) {
			try {
				// Whole minutes only: "90 Seconds" gives 1.
				return Integer.parseInt(durStr.substring(0, x-1))/60;
			}
			catch (Exception e) {
				trace("NCaseUI", "getDurationMins - not convertable "+durStr, WARNING);
				return 0;
			}
		}

		if ((x = durStr.indexOf("Hour")) > 0) {
			int mins = 0;
			try {
				// "2 Hours" gives 120; minutes after the hour word are added when present.
				mins = Integer.parseInt(durStr.substring(0, x-1))*60;
				try {
					String msStr = durStr.substring(x+4);
					int y;

					if ((y = msStr.indexOf("Minute")) > 0) {
						int minsAdded = Integer.parseInt(msStr.substring(msStr.indexOf(" ")+1, y-1));
						mins += minsAdded;
					}
				}
				catch (Exception e) {}

				return mins;
			}
			catch (Exception e) {}
		// An hour value that fails to parse is traced and the other forms below are tried.
		trace("NCaseUI", "getDurationMins - not convertable "+durStr, WARNING);
		}

		// "1:30" gives 90; a third part such as seconds is read past but not used.
		if (durStr.indexOf(":") >= 0) {
			StringTokenizer st = new StringTokenizer(durStr, ":");
			int count = st.countTokens();
			if (count < 1 || count > 3) {
				trace("NCaseUI", "getDurationMins - unexpected components "+durStr, WARNING);
				return 0;
			}

			int mins = 0;
			mins += Integer.parseInt(st.nextToken())*60;

			if (count > 1) {
				mins += Integer.parseInt(st.nextToken());
			}

			return mins;
		}

		try {
			// A bare number is taken as minutes, e.g. "45"; anything else is traced and gives 0.
			return Integer.parseInt(durStr);
		}
		catch (Exception e) {
			trace("NCaseUI", "getDurationMins - no conversion for "+durStr, WARNING);
		}

		return 0;
	}

	/*
	 -------------------------------------------------------------
	 Provide property change notification
	 -------------------------------------------------------------
	*/

	/**
	 * add a property change listener
	 * @param listener PropertyChangeListener
	 */
    public static void addPropertyChangeListener(PropertyChangeListener listener) {
    	// A listener is registered at most once.
    	if (!propertyChangeListeners.contains(listener))
		    propertyChangeListeners.addElement(listener);
    }


	/**
	 * fire property change events to listeners
	 * @param name String
	 * @param oldValue Object
	 * @param newValue Object
	 */
    private static void firePropertyChangeEvent(String name, String oldValue, Object newValue) {
		// The current thread is the event source.
		PropertyChangeEvent ev = new PropertyChangeEvent(Thread.currentThread(), name, oldValue, newValue);

		// Walks backwards so a failing listener can be removed without skipping the next one.
		for (int i = propertyChangeListeners.size()-1; i >=0; i--) {
		    PropertyChangeListener listener = (PropertyChangeListener
			    ) propertyChangeListeners.elementAt(i);
		    try {
			   listener.propertyChange(ev);
		    }
		    catch (Exception ex) {
			   trace("NCaseUI", "firePropertyChangeEvent<"+ev+"> to "+listener+" =>"+ex, ERROR);
			   propertyChangeListeners.removeElementAt(i);
		    }
		}
	}


    /**
     * May the user change the mail settings (set while merging local props)
     * @return boolean
     */
    public static boolean canMailSettingsBeChanged() {
    	// Reflects the last mergeProperties that saw mail.to.enabled; it stays false until one
    	// does.
    	return userCanChangeMailSettings;
    }


    public static boolean getStreetmapsEnabled() {
		// Enabled only when the default locale is exactly the UK one.
		return Locale.UK.equals(Locale.getDefault());
	}


	/**
	 * Name of the local host, null if it can't be found
	 */
	public static String getHostName() {
		try {
			InetAddress inetAddr = InetAddress.getLocalHost();
			return inetAddr.getHostName();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
	   	}
	}

	
	public static Vector listExcludedSopClasses(String source) {
		if (source == null) return null;

		Vector v = new Vector();

		// Reads SopIgnore[<source>][0], [1] and so on up to the first gap; none found gives null
		// rather than an empty Vector.
		String pref = "SopIgnore["+source+"]";
		int i = 0;

		while (true) {
			String s = getString(pref+"["+i+++"]");
		    if (s == null) break;

		    v.addElement(s);
		}

		if (v.size() < 1) return null;

		return v;
	}	

	
	public static MessageBroker getBroker() {
		return theBroker;
	}


	public static void setBroker(MessageBroker b) {
		// A null broker is replaced by a new SimpleMessageBroker, so getBroker never returns null.
		if (b == null) {
    		theBroker = new SimpleMessageBroker();
    	}
    	else {
    		theBroker = b;
    	}
    }
    
	public static Hdr getAllGroupedProcedures() {
	 	Hdr groupedProcs = new Hdr();
	 	
 		// Collects every groupedproc[ entry under its full lower-case key.
 		for (Enumeration enu = NCaseUI.getPropertyNames(); enu.hasMoreElements();) {
 		String key = (String)enu.nextElement();

 			if (key.startsWith("groupedproc[")) {
 				groupedProcs.put(key, NCaseUI.getString(key));
 			}
 		}
 		return groupedProcs;
 	}
    
    
    /**
     * Folds keys to lower case in put, setProperty, get, remove and getProperty, so
     * "DicomCache.path" and "dicomcache.path" are the same entry; Properties.load stores through
     * put, so loaded files are folded too.
     */
    private static class LowerCaseProperties extends Properties {

    	/*----------------------------------------------------*/
    	/* Properties with lower case keys					  */
    	/*----------------------------------------------------*/

    	public LowerCaseProperties() {
    		super();
    	}

		public LowerCaseProperties(Properties properties) {
			// The given set becomes this one's defaults: getProperty and propertyNames fall back
			// to it, but get, keys and store see only this table's own entries.
			super(properties);
		}

		public Object put(Object key, Object value)	{
		   return super.put(key.toString().toLowerCase(NCaseUI.getSystemLocale()), value);
		}

		public Object setProperty(String key, String value) {
		   return super.setProperty(key.toLowerCase(NCaseUI.getSystemLocale()), value);
		}

		public Object get(Object key) {
	  		// Reads this table only and never falls back to the defaults.
	  		return super.get(key.toString().toLowerCase(NCaseUI.getSystemLocale()));
		}

		public Object remove(Object key) {
			return super.remove(key.toString().toLowerCase(NCaseUI.getSystemLocale()));
		}

		public String getProperty(String key) {
	  		return super.getProperty(key.toLowerCase(NCaseUI.getSystemLocale()));
		}

		public String getProperty(String key, String defaultValue) {
	  		return super.getProperty(key.toLowerCase(NCaseUI.getSystemLocale()), defaultValue);
		}
	}
    
 }
