/*
 * Picks the icon (a Thumbnail) shown for each row of a file-manager listing, and keeps every icon
 * it builds in per-pool caches. The class is itself a Hashtable from pool name to an Hdr cache;
 * getProcessCache creates these caches on demand. init fills them with protocol entries read from
 * an icon folder or jar and from a local icon cache directory. getThumbnail first returns fixed
 * icons chosen by the server prefix. For study rows it next tries a built-in review or fusion icon
 * picked by primary modality, and otherwise checks each protocol's indexed "name[n]" rules with
 * checkMatch. Raw DataFile entries become Thumbnails only when first needed: makeThumbFromDF
 * builds the Thumbnail and writes it back into the cache over the raw entry.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.ImageFile;
import ncase.util.ListFields;
import ncase.util.Modality;
import ncase.util.NCaseUI;

/**
 * Keys are pool names (GENERAL_POOL or a server string) and values are the Hdr caches made by
 * getProcessCache. Each cache maps an entry key to either a raw DataFile or an already built
 * Thumbnail, and every reader handles both cases.
 */
public class DefaultThumbnailServer extends Hashtable implements ThumbnailServer
{
  /**
   * Holds the named built-in icons from getThumbnail(String, String, String) and any entry with no
   * "fm list" value. getProcessCache also folds the study-list servers and null into this pool.
   */
  private static final String GENERAL_POOL = "general pool";

  /**
   * These three defaults are read only in makeThumbFromDF, when an entry has no "transparent",
   * background or "color scale" key of its own. Changing them through the setters affects only
   * thumbnails built afterwards.
   */
  private boolean transparentIcon = false;
  private Color iconBackground = null;
  private int iconColorScale = 1;

  /**
   * Tries to open icons.jar under java.home/lib/ext first. If it opens, its "!/icons" folder
   * replaces the given iconPath and the jar's modification time is kept. On any failure iconPath
   * stays as passed and jarTime stays 0.
   */
  public void init(String iconPath)
  {
    long jarTime = 0;

    try
    {
      String jdkHome = System.getProperty("java.home");
      String jarPath = jdkHome+"/lib/ext";
      String icons = "jar:" + new File(jarPath, "icons.jar").toURI() + "!/icons";

      URL url = new URL(icons);
      JarURLConnection con = (JarURLConnection) url.openConnection();
      // Opening the jar throws when it is absent or unreadable, which skips the next two
      // assignments.
      con.getJarFile();
      iconPath = icons;
      jarTime = con.getLastModified();
    }
    catch (Exception e)
    {
    }

    // Paths served from a "jar:http:" URL are not loaded at all; only a warning is traced.
    if (iconPath.startsWith("jar:http:") == false)
    {
      try
      {
        int numIcon = 1;
        String iconNamePath;

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(new java.util.Date(jarTime));

        // Reads image1.hd, image2.hd and so on in order. The first header whose dimension[0] is 0
        // ends the scan, and so does any exception, so a gap in the numbering stops loading at
        // that point.
        while (true)
        {
          iconNamePath = iconPath+"/image"+numIcon;

          ImageFile icon = new ImageFile(iconNamePath+".hd");
          if (icon.dimension[0] == 0)
            break;
          else
          {
            // The DICOM instance creation date and time tags are stamped from the jar time only
            // when that time is known.
            if (jarTime > 0)
            {
              icon.put("[0x0008][0x0012]", NCaseUI.getNormalizedDate(calendar.getTime()));
              icon.put("[0x0008][0x0013]", NCaseUI.getNormalizedTime(calendar.getTime()));
            }

            // The key is the path without the ".hd" extension. makeThumbFromDF later appends ".dt"
            // to this key to find pixel data, so the two files must share a base name.
            addIcon(iconNamePath, icon);
          }

          numIcon++;
        }
      }
      catch (Exception e)
      {
      }
    }
    else
      NCaseUI.trace("DefaultThumbnailServer", "icons.jar must be cached if required :" +
      iconPath + " is no longer supported (This is a Warning only)", 3);

    // Second source: each file in the local icon cache folder. A missing folder makes list()
    // return null, and init ends there.
    String searchPath = NCaseUI.getLocalIconCache();
    String fileNames[];
    String filename;

    try
    {
      File folder = new File(searchPath);
      fileNames = folder.list();
      if (fileNames == null)
        return;

      String separator = NCaseUI.getFileSeparator();

      for (int index=0; index < fileNames.length; index++)
      {
        filename = searchPath + separator + fileNames[index];

        // Names ending in "~" are skipped.
        if (filename.endsWith("~")) continue;
        try
        {
          DicomFile icon = new DicomFile(filename);

// put the protocol name to be the file name in case we are unable to recover it from the dicom image
          icon.put("protocol name", fileNames[index]);

          // A file counts as a thumbnail only if the private tag (0009,1200) holds a byte array.
          // That array is decoded as an Hdr of matching rules.
          Object thumbnailData = icon.get("[0x0009][0x1200]");
          if ((thumbnailData != null) && (thumbnailData instanceof byte[]))
          {
            Hdr indirectionTable = new Hdr();
            indirectionTable.load((byte[])thumbnailData);

            // With no instance creation date in the file, the file's modification time is used
            // instead.
            if (icon.getString("[0x0008][0x0012]") == null)
            {
              try
              {
                long fileTime = (new File(filename)).lastModified();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new java.util.Date(fileTime));

                icon.put("[0x0008][0x0012]", NCaseUI.getNormalizedDate(calendar.getTime()));
                icon.put("[0x0008][0x0013]", NCaseUI.getNormalizedTime(calendar.getTime()));
              }
              catch (Exception e)
              {
              }
            }

            // The decoded rule table is copied into the icon before caching, so the rule keys can
            // be read from the cached entry itself.
            icon.copy(indirectionTable);
            addIcon(filename, icon);
          }
          else
            System.out.println("DefaultThumbnailServer:"+fileNames[index]+" is not a thumbnail");
        }
        catch (Exception e)
        {
          // A file that fails to parse is only logged; the loop goes on with the next file.
          e.printStackTrace();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The prefix tests run in order and some prefixes overlap, so their order decides the icon.
   * "filestore" is tested before "file", and "sql-patient", "sql-series" and "sql-image" are
   * caught before the general "sql" test at 186. The "dicom_list_studies" and "sql-study" rows
   * pass every early return and reach the modality logic below.
   */
  public Thumbnail getThumbnail(String server, String patientID, ListFields parent)
  {
    Hdr thumbCache;

    if (server.startsWith("disc"))
      return getThumbnail("computer.gif");

    if (server.startsWith("filestore"))
      return getThumbnail("filestore.gif");

    if (server.startsWith("dicom_list_patients") || server.startsWith("sql-patient"))
      return getThumbnail("dicom/PN.gif");

    if (server.startsWith("dicom_list_series") || server.startsWith("sql-series"))
    {
      // Series rows use the first two characters of "Modality" as the prefix. For example, "CTA"
      // gives the cached key "CT+file.gif". A missing value, or one shorter than two characters,
      // gets the filestore icon.
      String modality = parent.getFieldValue(patientID, "Modality");
      if (modality != null && modality.length() >= 2)
        return getThumbnail("file.gif", modality.substring(0, 2), (String)null);
      else
        return getThumbnail("filestore.gif");
    }

    if (server.startsWith("dicom_list_images") || server.startsWith("sql-image"))
      return getThumbnail("splash.gif");
    if ((server.startsWith("sql") && !server.startsWith("sql-study")) || server.startsWith("jdbc")) return getThumbnail("filestore.gif");
    if (server.startsWith("pjris-wl")) return getThumbnail("addcheckboxro.gif");
    if (server.startsWith("pjris-exams")) return getThumbnail("addcheckboxro.gif");
    if (server.startsWith("error")) return getThumbnail("NetworkError.gif");

    if (server.startsWith("micas"))
    {
      // Micas rows whose filename starts with view, curve, rois or dump get the NM icon.
      String name = parent.getFieldValue(patientID, "Filename");
      if (name.startsWith("view") || name.startsWith("curve") || name.startsWith("rois") || name.startsWith("dump"))
        return getThumbnail("modality/NM.gif");
      else
        return getThumbnail("filestore.gif");
    }

    if (server.startsWith("list_files"))
      return getThumbnail("modality/NM.gif");

    if (server.startsWith("ecat")) return getThumbnail("modality/PT.gif");

    if (server.startsWith("adac_series")) return getThumbnail("pegasys.gif");
    if (server.startsWith("adac_patient")) return getThumbnail("filestore.gif");

    if (server.startsWith("sentlog")) return getThumbnail("message.gif");
    if (server.startsWith("reportlog")) return getThumbnail("message.gif");

    if (server.startsWith("file"))
    {
      // Type names are compared exactly and case-sensitively. Any value not listed, such as "jpg"
      // in lower case, falls through to the unknown icon.
      String type = parent.getFieldValue(patientID, "Type");
      if (type == null)
        return getThumbnail("status/unknown.gif");

      if (type.equals("DIR") || type.equals("TAR")) return getThumbnail("filestore.gif");
      if (type.equals("DICOM") || type.equals("DCM") || type.equals("ACR") || type.equals("DIC")) return getThumbnail("pacs.gif");
      if (type.equals("JPG") || type.equals("JPEG")) return getThumbnail("jpeg.gif");
      if (type.equals("GIF")) return getThumbnail("gif.gif");
      if (type.equals("PDF")) return getThumbnail("pdf.gif");
      if (type.equals("PICT")) return getThumbnail("pict.gif");
      if (type.equals("AVI") || type.equals("MPG") || type.equals("MP4") || type.equals("M2V")) return getThumbnail("Cine.gif");
      if (type.equals("IMG")) return getThumbnail("splash.gif");

      return getThumbnail("status/unknown.gif");
    }

    // Only rows not caught above reach this point, mostly study-level rows. The search below uses
    // the pool for this server.
    boolean match=false;
    Object thumbnail=null;

    thumbCache = getProcessCache(server);
    Hdr indirectionTable=null;
    String entry=null;
    String p = patientID;
    String matchingRules=null;

    String studyMods = getModality(parent, server, patientID);
    String primMods;

    // no modality known: any protocol modality is accepted
    if (studyMods == null)
    	primMods = "*";
    else
    	primMods = Modality.filterPrimaryModalities(studyMods);

    Thumbnail th = null;
    // Fusion applies when BuiltInFusion.autorun is on (default true) and the modalities are CT
    // plus PT or NM, optionally with SR, PR, KO, SC or OT. Any study containing PT always runs it.
    // An NM-only study with CT also needs BuiltInFusion.nm.autorun. For example, "CT\PT" gives
    // Fusion.gif, while "CT\NM" with nm.autorun false gives fusiondisabled.gif.
    if (NCaseUI.getBoolean("BuiltInFusion.autorun", true) && isOnlyPetOrNMAndCT(primMods))
    {
    	// Fusion can be triggered
	    if (NCaseUI.getBoolean("BuiltInFusion.nm.autorun", true) || primMods.indexOf("PT") >= 0)
	    {
	    	th = getThumbnail("Fusion.gif");
	    	// getThumbnail(String) returns a shared cached instance, so this action is set on the
	    	// one Fusion.gif thumbnail that every caller gets.
	    	th.setAutoRunAction("builtin=Fusion");

	    	return th;
	    }
	    // Autorun is disabled
	    else
	    {
	    	th = getThumbnail("fusiondisabled.gif");
	    	return th;
	    }
    }

	else if ("CT".equals(primMods))
	{
    	th = getThumbnail("modality/eg/CT.jpg");
    	th.setAutoRunAction("builtin=CT Review");

    	return th;
	}
	else if ("MR".equals(primMods))
	{
		th = getThumbnail("modality/eg/MR.jpg");
    	th.setAutoRunAction("builtin=MR Review");

    	return th;
	}
	else if ("CR".equals(primMods) || "DX".equals(primMods))
	{
		th = getThumbnail("modality/eg/CR.jpg");
    	th.setAutoRunAction("builtin=CR Review");

    	return th;
	}
	else if ("US".equals(primMods))
	{
		th = getThumbnail("modality/eg/US.jpg");
    	th.setAutoRunAction("builtin=US Review");

    	return th;
	}
	else if (NCaseUI.getBoolean("nmreview.autorun", true) && "NM".equals(primMods))
	{
		th = getThumbnail("nm.gif");
    	th.setAutoRunAction("builtin=NM Review");

    	return th;
	}
	else if ("XA".equals(primMods))
	{
		th = getThumbnail("modality/eg/XA.jpg");
    	th.setAutoRunAction("builtin=XA Review");

    	return th;
	}

// else, continue the search for a suitable thumbnail with custom processing

    if (p.length() > 0)
    {
      // Keys and values of the same table are walked in step, so fp is the key of obj. The cache
      // is not changed during the walk.
      Enumeration objects = thumbCache.elements();
      Enumeration entries = thumbCache.keys();
      Hdr fingerPrints=null;
      String rules;
      Object obj=null;

      try
      {
        // At the end of the table, nextElement throws and the outer catch ends the loop. After a
        // match the loop keeps walking but the inner loop no longer runs, so the first matching
        // entry in hash order wins.
        while ((obj = objects.nextElement()) != null)
        {
          String fp = (String)entries.nextElement();
          boolean foundModality = false;

	      // Match modality here : if no modality it is a match

          if (obj instanceof Thumbnail)
          {
            // A built Thumbnail keeps its rules in getMatchingRules. A raw entry is itself the
            // rule table.
            fingerPrints = ((Thumbnail)obj).getMatchingRules();
          }
          else
            fingerPrints = (Hdr)obj;

          if (fingerPrints == null)
            continue;

          // An entry with no "modality" key reads as "*" and accepts any study.
          String mod = fingerPrints.getString("modality", "*");

          // The modality matches the one of the protocol we are trying to apply
          if (primMods.toUpperCase(NCaseUI.getSystemLocale()).indexOf(mod.toUpperCase(NCaseUI.getSystemLocale())) >= 0 ||
              "*".equals(primMods) || "*".equals(mod) )
            foundModality = true;

          if (foundModality)
          {
            try
            {
              int cnt=0;

              // The rules are tried as name[0], name[1] and so on until one is missing. The first
              // one checkMatch accepts fixes the key, the rule table and the thumbnail, if one is
              // already built.
              while (match == false)
              {
                rules = fingerPrints.getString("name["+cnt+"]");
                if (rules == null)
                  break;
                if (checkMatch(p, rules, parent))
                {
                  matchingRules = fp;
                  indirectionTable = fingerPrints;
                  match = true;
                  if (obj instanceof Thumbnail)
                    thumbnail = (Thumbnail)obj;
                  else
                    thumbnail = null;

                  break;
                }

                cnt++;
              }
            }
            catch (Exception e2)
            {
            }
          }
        }
      }
      catch (Exception e)
      {
      }
    }

    /*
    * Not matching the protocol Fingerprinting rules
    */
    if (match == false)
    {
    	// With no matching protocol, study-list servers and any unlisted server get the filestore
    	// icon. Interfile and mail servers get their own icons.
    	if( server.startsWith("dicom_list_studies") || server.startsWith("sql-study") ||
    		   server.startsWith("LocalDB") || server.startsWith("dicom_s_list_studies") )
    	{
  	  		return getThumbnail("filestore.gif");
    	}

      	if (server.startsWith("interfile"))   return getThumbnail("interfile.gif");

        /* Mail message, etc. */
        if (server.startsWith("mail")) return getThumbnail("message.gif");

        return getThumbnail("filestore.gif");
    }

    // A raw entry is tagged with its server in "fm list" and then built. makeThumbFromDF stores
    // the new Thumbnail under the same key, replacing the DataFile, so the next scan finds a
    // Thumbnail.
    if ((indirectionTable != null) && (indirectionTable instanceof DataFile))
    {
      ((DataFile)indirectionTable).put("fm list", server);
      thumbnail = makeThumbFromDF((DataFile)indirectionTable, matchingRules, thumbCache);
    }

    Thumbnail thumb = (Thumbnail)thumbnail;

    // A context menu is attached unless Query.only is set. makeThumbnailMenu returns null when the
    // rules define no usable item.
    if (thumb != null && !NCaseUI.getBoolean("Query.only"))
      thumb.setMenu(makeThumbnailMenu(indirectionTable, server, patientID));

    return thumb;
  }

  /**
   * Same choice of icon as the three-argument form, then returned as a fixed-size instance for
   * dim.
   */
  public Thumbnail getThumbnail(String server, String patientID, ListFields parent, Dimension dim)
  {
    Thumbnail thumbnail = getThumbnail(server, patientID, parent);
    return thumbnail.getFixedSizeInstance(dim);
  }

  public Thumbnail getThumbnail(String fileName)
  {
    return getThumbnail(fileName, null, (String)null);
  }

  /**
   * Looks up or creates a named built-in icon in the general pool. A prefix makes the key
   * "prefix+fileName", so each prefix gets its own instance. The icon is loaded through
   * NCaseUI.getIcon only the first time, and every later call returns the same object.
   */
  public Thumbnail getThumbnail(String fileName, String prefix, String title)
  {
    Hdr indirectionTable = getProcessCache(GENERAL_POOL);
    String key = fileName;

    if (prefix != null)
      key = prefix+"+"+key;

    Object obj = indirectionTable.get(key);
    Thumbnail thumbnail;

    if (obj != null && obj instanceof Thumbnail)
      return (Thumbnail)obj;

    thumbnail = new Thumbnail(NCaseUI.getIcon(fileName), prefix);
    indirectionTable.put(key, thumbnail);

    return thumbnail;
  }

  // generic method to enable an app to recover a thumbnail by name
  public Thumbnail getThumbnail(String path, String name)
  {
    Hdr thumbCache = getProcessCache(path);
    if (thumbCache == null)
      return getThumbnail("filestore.gif");

    Enumeration objects = thumbCache.elements();
    Enumeration keys = thumbCache.keys();
    Object obj;
    String key;

    try
    {
      while ((obj = objects.nextElement()) != null)
      {
        key = (String)keys.nextElement();
        if (obj instanceof Thumbnail)
        {
          if (name.equals(((Thumbnail)obj).getTitle()))
            return (Thumbnail)obj;
        }
        else
        {
          if (name.equals(((DataFile)obj).getString("protocol name", "")))
            return makeThumbFromDF((DataFile)obj, key, thumbCache);
        }
      }
    }
    catch (Exception e)
    {
    }

    return getThumbnail("filestore.gif");
  }

  /**
   * Affects only thumbnails built after the call; thumbnails already in the caches keep their
   * setting.
   */
  public void setThumbnailTransparent(boolean b)
  {
    transparentIcon = b;
  }

  public void setThumbnailBackground(Color c)
  {
    iconBackground = c;
  }

  public void setThumbnailColorScale(int c)
  {
    iconColorScale = c;
  }

  /**
   * Concatenates the arrays of every pool, in the table's key order. For example, pools holding 2
   * and 3 entries give one array of 5. As a side effect, every raw entry in every pool is turned
   * into a cached Thumbnail.
   */
  public Thumbnail[] getAllThumbnails()
  {
    Thumbnail[] thumbnails = new Thumbnail[0];

    String fileManagerName;
    Thumbnail currentThumbnails[];
    Enumeration pools = keys();

    while (pools.hasMoreElements())
    {
      fileManagerName = (String)pools.nextElement();
      currentThumbnails = getAllThumbnails(fileManagerName);

      // The first array is taken as is. Later ones are appended only if they have entries.
      if (thumbnails.length == 0)
        thumbnails = currentThumbnails;
      else if (currentThumbnails.length > 0)
      {
        Thumbnail aggregation[] = new Thumbnail[thumbnails.length+currentThumbnails.length];
        System.arraycopy(thumbnails, 0, aggregation, 0, thumbnails.length);
        System.arraycopy(currentThumbnails, 0, aggregation, thumbnails.length, currentThumbnails.length);
        thumbnails = aggregation;
      }
    }

    return thumbnails;
  }

  /**
   * The result has one slot per cache entry. Raw entries are built and written back into the pool
   * through makeThumbFromDF.
   */
  public Thumbnail[] getAllThumbnails(String path)
  {
    Hdr indirectionTable = getProcessCache(path);
    Thumbnail[] thumbnails = new Thumbnail[indirectionTable.size()];
    Enumeration properties = indirectionTable.keys();
    Enumeration objects = indirectionTable.elements();
    int cnt=0;
    Object obj;

    while (properties.hasMoreElements())
    {
      obj = objects.nextElement();
      String key = (String)properties.nextElement();

      if (obj instanceof Thumbnail)
        thumbnails[cnt++] = (Thumbnail)obj;
      else
        thumbnails[cnt++] = makeThumbFromDF((DataFile)obj, key, indirectionTable);
    }

    return thumbnails;
  }

  public void addIcon(String fileName, DataFile df)
  {
    // The pool comes from the entry's own "fm list" value, or GENERAL_POOL if it has none. The key
    // keeps fileName exactly as passed, and a second call with the same key replaces the first
    // entry.
    Hdr indirectionTable = getProcessCache(df.getString("fm list", GENERAL_POOL));

    indirectionTable.put(fileName, df);
  }

  /**
   * Searches every pool in turn for the file name lowercased with the system locale, so it finds
   * only entries stored under a lowercase key. A raw DataFile is returned as stored.
   */
  public DataFile getCachedFile(String filename)
  {
    Enumeration repositories = keys();
    Enumeration contents = elements();
    Object dataFile;
    String repository;

    while (repositories.hasMoreElements())
    {
      repository = (String)repositories.nextElement();
      dataFile = ((Hashtable)contents.nextElement()).get(filename.toLowerCase(NCaseUI.getSystemLocale()));

      if (dataFile != null)
      {
        if (dataFile instanceof DataFile)
          return (DataFile)dataFile;
        else if (dataFile instanceof Thumbnail)
        {
          // A built Thumbnail is turned back into its DICOM image. The pool name, rules,
          // fingerprints, autorun flag, author, description and title are written into it as plain
          // keys.
          DicomFile df = ((Thumbnail)dataFile).getDicomImage();

          df.put("fm list", repository);
          df.copy(((Thumbnail)dataFile).getMatchingRules());
          df.copy(((Thumbnail)dataFile).getFingerPrints());

          df.put("autorun", ""+((Thumbnail)dataFile).getAutoRun());
          df.put("author", ((Thumbnail)dataFile).getAuthor());
          df.put("description", ((Thumbnail)dataFile).getDescription());
          df.put("protocol name", ((Thumbnail)dataFile).getTitle());

          return df;
        }
      }
    }

    return null;
  }

  /**
   * Accepts three rule forms, all compared in lower case. A plain "a&b" form needs every item to
   * occur in the value. A bracketed "[key][operator]=text" form tests a field of the row. A
   * "text[start,end]" form needs text inside that slice of the value. A plain rule that fails
   * still gets the range test at 677.
   */
  private boolean checkMatch(String value, String references, ListFields parentFields)
  {
    boolean match = false;

    String valueToMatch = value.toLowerCase(NCaseUI.getSystemLocale());
    String referenceValue = references.toLowerCase(NCaseUI.getSystemLocale());

    try
    {
      if (!referenceValue.startsWith("["))
      {
        // every '&' separated item must be found in the value
        StringTokenizer requiredItems = new StringTokenizer(referenceValue, "&");
        // Trace for rule "ab&cd" and value "xxabcd": "ab" is found, so match becomes true. "cd" is
        // found, so the loop asks for another token, which throws and leaves match true. If "cd"
        // were absent, the loop would stop and match would go back to false.
        if (valueToMatch.indexOf(requiredItems.nextToken()) >= 0)
        {
          match = true;
          // running out of items ends the loop with an exception and keeps the match
          while (valueToMatch.indexOf(requiredItems.nextToken()) >= 0)
            ;
          match = false;
        }
      }
      else
      {
        String referenceIdentifier;
        String referenceDesc;
        String indexedKey;
        String operator;

        // For "[studydescription][starts with]=brain" the field key is "studydescription", the
        // operator is "starts with" and the text is "brain". The key is read up to the first "]",
        // the operator between the last "[" and the last "]", and the text after the last "=".
        referenceIdentifier = referenceValue.substring(referenceValue.lastIndexOf("=")+1).toLowerCase(NCaseUI.getSystemLocale());
        indexedKey = referenceValue.substring(1, referenceValue.indexOf("]"));

        // The row is looked up by the lowercased value, and a missing or empty field rejects the
        // rule.
        referenceDesc = parentFields.getFieldValue(valueToMatch, indexedKey);
        if (referenceDesc == null)
          return false;
        if (referenceDesc.length() < 1)
          return false;

        String descToMatch = referenceDesc.toLowerCase(NCaseUI.getSystemLocale()); // avoid case problems

        operator = referenceValue.substring(referenceValue.lastIndexOf("[")+1, referenceValue.lastIndexOf("]"));
        if ("starts with".equals(operator))
        {
          if (descToMatch.indexOf(referenceIdentifier) == 0)
            return true;
          else
            return false;
        }
        else if ("ends with".equals(operator))
        {
          if (descToMatch.endsWith(referenceIdentifier))
            return true;
          else
            return false;
        }
        else if ("equals".equals(operator))
          return descToMatch.equals(referenceIdentifier);
        else if ("contains anywhere".equals(operator))
        {
          if (descToMatch.indexOf(referenceIdentifier) >= 0)
            return true;
          else
            return false;
        }
        else if (operator.startsWith("contains at "))
        {
          try
          {
            // The 12 skipped characters are "contains at ". For example, "contains at 3" requires
            // the field, from index 3 on, to begin with the text. A bad index or an index past the
            // end returns false.
            int idx = Integer.parseInt(operator.substring(12));
            if (descToMatch.substring(idx).indexOf(referenceIdentifier) == 0)
              return true;
            else
              return false;
          }
          catch (Exception e)
          {
            return false;
          }
        }
      }
    }
    catch (Exception e)
    {
    }

    // Example: "ct[0,4]" on value "ct12345" takes the slice "ct12", which contains "ct", so it
    // matches. Any parse or range failure leaves match false.
    if (!match && referenceValue.indexOf("[") > -1 && referenceValue.indexOf("]") > -1)
    {
      try
      {
        String small = referenceValue.substring(0, referenceValue.indexOf("["));
        int start = Integer.parseInt(referenceValue.substring(referenceValue.indexOf("[")+1,
                                                             referenceValue.indexOf(",")).trim());
        int end = Integer.parseInt(referenceValue.substring(referenceValue.indexOf(",")+1,
                                                           referenceValue.indexOf("]")).trim());

        String subString = valueToMatch.substring(start, end);
        if (subString.indexOf(small) > -1)
          match = true;
      }
      catch (Exception e)
      {
      }
    }

    return match;
  }

  /**
   * Reads the "menu" names in rank order. Each menu's items are added directly to the popup, not
   * nested. The inner loop stops at the end of the array or at the first null slot, because adding
   * it throws. If getSubMenuItems returns null, that menu adds nothing.
   */
  private JPopupMenu makeThumbnailMenu(Hdr indirectionTable, String fileManagerList, String key)
  {
    JPopupMenu menu = new JPopupMenu();
    boolean created = false;

    String menuName;

    JMenuItem[] subMenuItems;
    try
    {
      int rank=0;
      while ((menuName = indirectionTable.getString("menu", rank++)) != null)
      {
        subMenuItems = getSubMenuItems(indirectionTable, menuName);
        try
        {
          int item_index=0;

          while (true)
          {
            menu.add(subMenuItems[item_index++]);
            created = true;
          }

        }
        catch (Exception e) // all items of this menu have been added
        {
        }
      }
    }
    catch (Exception e)
    {
    }

    if (created)
      return menu;
    else
      return null;
  }

  /**
   * Each entry has the form: anything, a quoted label, then an action, such as "Open" load study.
   * Actions starting with "exec" produce no item. Skipped entries leave null slots at the end of
   * the array, and the add loops stop at the first of them. An entry without quotes makes
   * substring throw, which ends parsing and drops the entries after it.
   */
  private JMenuItem[] getSubMenuItems(Hdr indirectionTable, String menuName)
  {
    int numEntries = indirectionTable.getNumIndexedEntries(menuName);
    if (numEntries == 0)
      return null;

    int menuIndex=0;
    JMenuItem[] menuItems = new JMenuItem[numEntries];

    JMenuItem item;
    String menuDescription;
    String menuAction;
    String menuLabel="";
    String action;
    int labelPosition;
    int actionPosition;

    int rank=0;
    try
    {
      while ((menuDescription = indirectionTable.getString(menuName, rank++)) != null)
      {
        labelPosition = menuDescription.indexOf("\"")+1;
        actionPosition = menuDescription.indexOf("\"", labelPosition);

        // Trace: for "Open" LOAD a.pr the label is "Open" and the action is "LOAD a.pr", so the
        // command becomes "load a.pr".
        menuLabel = menuDescription.substring(labelPosition, actionPosition).trim();
        menuAction = menuDescription.substring(actionPosition+1).trim();
        item = null;

        action = menuAction.toLowerCase(NCaseUI.getSystemLocale());
        if (action.indexOf("exec") != 0)
        {
          if (action.indexOf("load") == 0)
          {
            item = new JMenuItem(menuLabel);
            // Rebuilding the command with a lowercase prefix keeps the rest of the text in its
            // original case.
            item.setActionCommand("load"+menuAction.substring(4));
            item.setEnabled(true);
          }
          else if (action.indexOf("vload") == 0)
          {
            item = new JMenuItem(menuLabel);
            item.setActionCommand("vload"+menuAction.substring(5));
            item.setEnabled(true);
          }
          else if (action.indexOf("menu") >= 0)
          {
            // An action containing "menu" makes a nested menu from the indexed key named by this
            // label.
            JMenu subMenu = getSubMenu(indirectionTable, menuLabel);
            if (subMenu != null)
            {
              item = (JMenuItem)subMenu;
              item.setEnabled(true);
            }
          }
          else
          {
            // An unknown action is shown as a disabled item with the whole entry text.
            item = new JMenuItem(menuDescription);
            item.setEnabled(false);
          }
        }

        if (item != null)
          menuItems[menuIndex++] = item;
      }
    }
    catch (Exception e) // end of the specific hashtable
    {
    }

    if (menuIndex < 1)
      return null; // no sensible menu found

    return menuItems;
  }

  /**
   * Wraps the items of the indexed key menuName in a JMenu titled with that name, or returns null
   * when there are none.
   */
  private JMenu getSubMenu(Hdr indirectionTable, String menuName)
  {
    JMenu subMenu;
    JMenuItem[] menuItems = getSubMenuItems(indirectionTable, menuName);

    if (menuItems != null && menuItems.length> 0)
    {
      subMenu = new JMenu(menuName);

      // the loop ends with an exception past the last item or on an unassigned one
      try
      {
        int item_index=0;
        while (true) subMenu.add(menuItems[item_index++]);
      }
      catch (Exception e)
      {
      }

      return subMenu;
    }
    else
      return null;

  }

  /**
   * Same build, but the result is not stored in any cache.
   */
  private Thumbnail makeThumbFromDF(DataFile indirectionTable, String key)
  {
    return makeThumbFromDF(indirectionTable, key, null);
  }

  // builds a thumbnail from a data file, either from its image or from its pixel data
  private Thumbnail makeThumbFromDF(DataFile indirectionTable, String fm, Hashtable thumbCache)
  {
    String key=fm;
    Thumbnail thumbnail = null;
    short[] data = null;
    byte[] image = null;

    if ((indirectionTable instanceof ImageFile) && (((ImageFile)indirectionTable).getAllImages() != null))
    {
      try
      {
        Image icon = ((ImageFile)indirectionTable).getImage(0);
        // One byte per pixel, filled by convertRGBToIndex together with the color model it
        // returns.
        image = new byte[icon.getWidth(null) * icon.getHeight(null)];

        IndexColorModel cm = ImageFile.convertRGBToIndex(icon, image, 10);
        thumbnail = new Thumbnail(image, icon.getWidth(null), cm);
      }
      catch (Exception e)
      {
      }
    }

    if (thumbnail == null)
    {
      thumbnail = new Thumbnail();

      data = (short[])indirectionTable.getData();
      if (data == null)
      {
        try
        {
          data = indirectionTable.readShortData(key+".dt", indirectionTable.getInteger("dimension[0]") *  indirectionTable.getInteger("dimension[1]"));
        }
        catch (Exception e)
        {
        }
      }

      // For image type 12 each sample keeps its low byte and ORs in its high byte shifted left by
      // one. Example: 0x0305 gives 0x05 | 0x06 = 0x0007. The loop is unrolled by four and ends
      // when an index passes the last sample, which is caught, so every sample gets converted.
      if ((data != null) && (indirectionTable.getInteger("image type") == 12))
      {
        int cnt=0;

        try
        {
          while (true)
          {
            data[cnt] =  (short)((data[cnt] & 255) | (((data[cnt]) >> 8) << 1));
            cnt++;
            data[cnt] =  (short)((data[cnt] & 255) | (((data[cnt]) >> 8) << 1));
            cnt++;
            data[cnt] =  (short)((data[cnt] & 255) | (((data[cnt]) >> 8) << 1));
            cnt++;
            data[cnt] =  (short)((data[cnt] & 255) | (((data[cnt]) >> 8) << 1));
            cnt++;
          }
        }
        catch (Exception e)
        {
        }
      }
    }

    // parse the properties and initialize the thumbnail appropriately
    Color c;

    // Background priority, from highest: the entry's "background color", then tag (0009,3001),
    // then the server-wide default.
    c = iconBackground;
    if (indirectionTable.getString("[0x0009][0x3001]") != null)
      c = new Color(indirectionTable.getInteger("[0x0009][0x3001]"));
    if (indirectionTable.getString("background color") != null)
      c = new Color(indirectionTable.getInteger("background color"));
    thumbnail.setBackground(c);

    if (indirectionTable.getBoolean("transparent", transparentIcon))
      thumbnail.setTransparentBackground(true);
    else
      thumbnail.setTransparentBackground(false);

    if (indirectionTable.getString("color scale") != null)
      thumbnail.setColorScale(indirectionTable.getInteger("color scale"));
    else
      thumbnail.setColorScale(iconColorScale);

    if (data != null) thumbnail.setPixels(data, indirectionTable.getInteger("dimension[0]"));

    // Autorun is set only when Query.only is off.
    if (!NCaseUI.getBoolean("Query.only"))
      thumbnail.setAutoRun(indirectionTable.getBoolean("autorun"));
    thumbnail.setDescription(indirectionTable.getString("description"));
    // Without an "author" key, the current user is recorded.
    thumbnail.setAuthor(indirectionTable.getString("author", NCaseUI.getUser()));
    thumbnail.setDate(indirectionTable.getString("[0x0008][0x0012]", ""));
    thumbnail.setTime(indirectionTable.getString("[0x0008][0x0013]", ""));

    // This table becomes the thumbnail's matching rules and is what getThumbnail and
    // listProtocolsFor read later. It starts from the (0009,1200) bytes, then copies over the
    // names, modality, menu list and each menu's items.
    Hdr indirection = new Hdr();

    Object thumbnailData = indirectionTable.get("[0x0009][0x1200]");
    if (thumbnailData != null && thumbnailData instanceof byte[])
    {
      indirection.load((byte[])thumbnailData);
    }

    // add names, modality and initialize indirections
    indirection.copyIndexedKey(indirectionTable, "name");

//  if no modality available, use default
    indirection.put("modality", indirectionTable.getString("modality", indirectionTable.getString("[0x0008][0x0060]", "NM")));

    indirection.copyIndexedKey(indirectionTable, "menu");

    // add ONLY indexed menu keys
    int rank=0;
    String menuName;
    // The menu names are read from the copy just made, and each named item list is then copied
    // over.
    while ((menuName = indirection.getString("menu", rank++)) != null)
      indirection.copyIndexedKey(indirectionTable, menuName);

    // Tag (0009,1201) holds a separate fingerprint table, which is attached only when present as
    // bytes.
    Object data2 = indirectionTable.get("[0x0009][0x1201]");
    if (data2 != null && data2 instanceof byte[])
    {
      Hdr fingerPrints = new Hdr();
      fingerPrints.load((byte[])data2);
      thumbnail.addFingerPrints(fingerPrints);
    }

    // store the matching rules used as indirection table
    thumbnail.addMatchingRules(indirection);

    if (thumbCache != null)
      thumbCache.put(key, thumbnail);

    // The title comes from "protocol name". Without one, it is the text after the first space of
    // the default action, so an action "run Bone Scan" gives "Bone Scan". Failing both it is
    // "Protocol".
    String protoName = "Protocol";
    String action = thumbnail.getDefaultAction();
    if (action != null) {
    	int pos = action.indexOf(" ");
    	if (pos > 0) {
    		protoName = action.substring(pos+1);
    	}
    }
    thumbnail.setTitle(indirectionTable.getString("protocol name", protoName));

    return thumbnail;
  }

 /**
  * Tries "Modalities", then "Modality". Only the "study -q" server and servers starting with adac
  * or micas fall back to "NM"; all others return null, which getThumbnail treats as any modality.
  */
 private String getModality(ListFields parent, String server, String patientID)
 {
   String moda = parent.getFieldValue(patientID, "Modalities");
   if (moda == null)
   {
     moda = parent.getFieldValue(patientID, "Modality");
     if (moda == null)
       if ("study -q".equals(server) ||  server.startsWith("adac") || server.startsWith("micas"))
           moda = "NM";
   }

   return moda;
 }

  /**
   * Maps null, LocalDB, dicom_s_list_studies and dicom_list_studies (ignoring case) to the general
   * pool. A missing pool is created empty and registered, so the result is never null.
   */
  private Hdr getProcessCache(String p)
  {
    String pName = p;

    if (pName == null)
      pName = GENERAL_POOL;
    else
    {
      if ("LocalDB".equalsIgnoreCase(p) || "dicom_s_list_studies".equalsIgnoreCase(p) ||
          "dicom_list_studies".equalsIgnoreCase(p))
        pName = GENERAL_POOL;
    }

    Hdr processCache = (Hdr)get(pName);

    if (processCache == null)
    {
      processCache = new Hdr();
      put(pName, processCache);
    }

    return processCache;
  }

// Lists title and description of the protocols of a pool that match the given modality.
  public String[][] listProtocolsFor(String server, String modality)
  {
    Hdr thumbCache = getProcessCache(server);
    if (thumbCache == null)
      return null;

    Enumeration objects = thumbCache.elements();
    Enumeration entries = thumbCache.keys();

    Hdr indirectionTable = null;
    String key;
    Object thumbnail = null;

    Vector protocolsForModality = new Vector();
    String prot_label = null;
    String prot_desc = null;
    int idx = 0;

    try
    {
      while (objects.hasMoreElements())
      {
        key = (String)entries.nextElement();
        thumbnail = objects.nextElement();

        idx++;

        if (thumbnail instanceof Thumbnail)
        {
          indirectionTable = ((Thumbnail)thumbnail).getMatchingRules();
          if (indirectionTable == null)
            continue;

          prot_label = ((Thumbnail)thumbnail).getTitle();
          prot_desc = ((Thumbnail)thumbnail).getDescription();
        }
        else
        {
          indirectionTable = (Hdr)thumbnail;

          prot_label = indirectionTable.getString("protocol name", "protocol["+(idx+1)+"]");
          prot_desc = indirectionTable.getString("description", "");
        }

        String thumbnailModality = indirectionTable.getString("modality", "*");
        if (thumbnailModality.equals(modality))
        {
          String[] prot = new String[2];

          prot[0] = prot_label;
          prot[1] = prot_desc;

          protocolsForModality.addElement(prot);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    if (protocolsForModality.size() < 1)
      return null;

    String[][] result_values = new String[protocolsForModality.size()][];

    for (int i = 0; i < result_values.length; i++)
      result_values[i] = (String[])protocolsForModality.elementAt(i);

    return result_values;
  }

  /**
   * Splits on commas and backslashes, the DICOM multi-value separator. The result is true only
   * when CT and at least one PT or NM occur and nothing else appears besides SR, PR, KO, SC or OT.
   * For example, "CT\SR\NM" is true, while "CT" and "CT\MR" are false; the unlisted MR stops the
   * scan and clears both flags.
   */
  private boolean isOnlyPetOrNMAndCT(String mods)
  {
	  boolean allCT = false;
	  boolean allNMPET = false;
	  boolean stop = false;

	  StringTokenizer st = new StringTokenizer(mods, ",\\");
	  while (st.hasMoreTokens() && !stop)
	  {
		  String mod = st.nextToken();
		  if ("CT".equalsIgnoreCase(mod))
		  {
			  allCT = true;
		  }
		  else if ("PT".equalsIgnoreCase(mod))
		  {
			  allNMPET = true;
		  }
		  else if ("NM".equalsIgnoreCase(mod))
		  {
			  allNMPET = true;
		  }
		  // SR, PR, KO, SC, OT can be mixed with CT/PT/NM and autofusion still applies
		  else if ("SR".equalsIgnoreCase(mod) || "PR".equalsIgnoreCase(mod) ||
				  "KO".equalsIgnoreCase(mod) || "SC".equalsIgnoreCase(mod) ||
				  "OT".equalsIgnoreCase(mod))
		  {
			  // Nothing to do
		  }
		  else
		  {
			  stop = true;
			  allCT = false;
			  allNMPET = false;
		  }
	  }

	  return (allNMPET && allCT);
  }

} // eof
