/*
 * Holds the settings of one import definition: a name, a source URL, an archive root, two AE
 * titles, and flags for active, native archiving, run-once, delete-after-import and
 * mirror-and-forward. The constructors set these values, and afterwards they can only be read
 * through getters. The shorter constructors chain to the ten-argument one and fill in the
 * remaining settings with defaults. getPath derives a path from the URL by cutting it at the first
 * "[".
 */
package ncase.util;

/**
 * a simple container class for import definitions
 *
 */
public class ImportDefinition
{
    /**
     * These initial values apply only to the no-argument constructor; every other constructor
     * overwrites all ten fields.
     */
    private String name = "Import X";
		private String url  = "/";
    private boolean isActive = false;
	private boolean archiveNative = true;
    private boolean runOnce = true;
    private boolean deleteAfterImport = false;
  	private boolean mirrorAndForward = false;
	private String  fromAE = "";
	private String  toAE = "";
  private String  archiveRoot = "/";

  public ImportDefinition()
  {
  }
  
   public ImportDefinition(
		              String inName, 
                  String inArchiveRoot)
   {
        // Unlike the field initialisers, this gives an empty URL, active, native archiving, not
        // run-once, delete after import, no mirroring, and "IMPORT" and "PJ_SCP" as the AE titles.
        this(inName, "", true, true, false, true, false, "IMPORT", "PJ_SCP", inArchiveRoot);
   }
  
  public ImportDefinition(String inName, 
		              String inURL,
                  boolean inIsActive,
                  boolean inArchiveNative,
                  boolean inRunOnce,
                  boolean inDeleteAfter,
                  String inArchiveRoot)
  {
        // Mirroring is off, and the AE titles are the same two used by the two-argument
        // constructor.
        this(inName, inURL, inIsActive, inArchiveNative, inRunOnce, inDeleteAfter, false, "IMPORT", "PJ_SCP", inArchiveRoot);
  }
  
  public ImportDefinition(String inName,
		                    String inURL,
                        boolean inIsActive,
                        boolean inArchiveNative,
                        boolean inRunOnce,
                        boolean inDeleteAfter,
                        boolean inMirror,
						            String inFromAE,
						            String inToAE,
                        String inArchiveRoot)
  {
    name = inName;
    url = inURL;
    isActive = inIsActive;
    archiveNative = inArchiveNative;
    runOnce = inRunOnce;
    deleteAfterImport = inDeleteAfter;
    mirrorAndForward = inMirror;
    fromAE = inFromAE;
    toAE = inToAE;
    archiveRoot = inArchiveRoot;
  }
  
  public String getPath()
  {
      return getPathFromURL(url);
  }
  
  public String getRoot()
  {
    return archiveRoot;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getURL()
  {
    return url;
  }
  
  public boolean getRunOnce()
  {
    return runOnce;
  }
  
  public boolean getActive()
  {
    return isActive;
  }
	
  public boolean getArchive()
  {
   return archiveNative; 
  }
  
  public boolean getDelAfter()
  {
    return deleteAfterImport; 
  }
  
  public boolean getMirror()
  {
	return mirrorAndForward;
  }

  
  public String getFromAE()
  {
	return fromAE;
  }
  
  public String getToAE()
  {
   return toAE; 
  }
  
  public String toString()
  {
      return name;
  }
  
  /**
   * get path from url if present, otherwise use url as path
   * @param inURL the URL to use
   * @return inpath
   */
  static public String getPathFromURL(String inURL)
  {
      // A null URL gives "" and a URL without "[" is returned whole; for example "/data/in[opts]"
      // gives "/data/in", and "[x]" gives an empty path.
      if (inURL == null)
          return "";
        String path = inURL;
        int openBracketIndex = inURL.indexOf("[");
        if (openBracketIndex >= 0)
            path = inURL.substring(0, openBracketIndex);
        return path;
  }
}
