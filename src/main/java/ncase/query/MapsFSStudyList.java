/*
 * Acts at the study level for a file store. doQuery splits an ftp URL into server, dir, disk and
 * text, and lists each matching disk's system/db_fs directory. For every text_*.dt entry whose
 * middle part matches text, it downloads the entry and adds its values as fixed-width rows.
 * initFields appends a Filestore column after the configured fields, and addDbContents writes
 * "disk/name" into that column. Expansion rebuilds a path from the column to create a
 * MapsFileList.
 */
package ncase.query;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPTransferType;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/*
|  This handles the query from a file store list query to a data list.
|  The object poses as a study list not a file list.
|  That is this object will be at the study level not the data level.
*/
public class MapsFSStudyList extends MapsStudyList
{
  /**
   * Start offset of the Filestore column. It stays -1 until initFields runs, and addDbContents
   * pads a row only when this is positive.
   */
  private int     pathAt = -1;

  public MapsFSStudyList( String query)
  {
    super( query);
  }


  public MapsFSStudyList( String query, Hashtable parms)
  {
    super( query, parms);
  }


  /*
  |  Override this to pick up the non-default filestore field.
  */
  public void initFields()
  {
    super.initFields();

    int fieldCount = fields.getNumberOfFields();
    // The new column starts one past the end of the last configured field and spans 128
    // characters. For example, a last field ending at 43 gives columns 44 to 172.
    pathAt = fields.getField( fieldCount-1).end()+1;
    int pathEnd = pathAt + 128;

    ListField lf = new ListField( pathAt, pathEnd, fieldCount);
    lf.setName( "Filestore");
    fields.addField( lf);

    // The snapshot is taken after the Filestore field is added, so the copy includes it.
    originalFields = (ListFields)fields.clone();
  }


  public void expand( DefaultMutableTreeNode node, int selectedNode)
  {
    if( ! (node instanceof PatientTreeNode))
    {
      NCaseUI.trace( "MapsFSStudyList",
                     "expand: Not a PatientTreeNode = " + node, 2);
      return;
    }

    PatientTreeNode pnode = (PatientTreeNode)node;

    expanding( (MapsFileList)getExpansionInstance( pnode.toString()),
                pnode, selectedNode);
  }


  public QueryListModel getExpansionInstance( String element)
  {
    String study = null;
    ListFields fields = getFields();
    if( fields == null)
    {
      // Without field definitions, the study is the element's text up to its first space.
      int at = element.indexOf( " ");
      if( at > 0)
        study = element.substring( 0, at);
      else
        study = element;
    }
    else
      study = fields.getFieldValue( element, "study uid");
    if( study == null || study.trim().length() < 1)
    {
      if( fields != null)
        study = fields.getFieldValue( element, "study");
      if( study == null || study.trim().length() < 1)
      {
        System.out.println( "MapsStudyList: No STUDY name or uid");
        return null;
      }
    }

    // Only the first word is kept, so "1.2.3 extra" becomes "1.2.3".
    int at = study.indexOf( " ");
    if( at > 0)
      study = study.substring( 0, at);

    String lastQuery = getLastQuery();
    String efile = lastQuery + "/" + study;
    if( fields != null)
    {
      String last = lastQuery.substring( 0, lastQuery.lastIndexOf( "/"));
      String first = last.substring( 0, last.lastIndexOf( "/")+1);
      String storePath = fields.getFieldValue( element, "Filestore");
      efile = first + storePath + "/" + study;
    }

    MapsFileList flist = new MapsFileList( efile, getParameters());

    flist.setLogin( login);
    flist.setServices( services);
    flist.setName( getName());
    flist.setConfigFile( config);
    flist.setImageServer( getImageServer());

    return flist;
  }


  public void doQuery( String query)
    throws QueryException
  {
    long            startTime = System.currentTimeMillis();

    // lastQuery is recorded before the protocol check, so even a rejected query is stored.
    lastQuery = query;
    if( ! query.startsWith( "ftp://"))
      throw new QueryException( "MapsFSStudyList: only FTP supported");

    percentThru = 0;

    setUpdating( true);

    removeAllElements();

    String server;
    String disk;
    String dir;
    String text;

    // ftp://server/dir/disk/text
    try
    {
      int at = 6;
      int next = query.indexOf( "/", at);
      server = query.substring( at, next);
      at = at + server.length() + 1;

      int lslash = query.lastIndexOf( "/");
      text = query.substring( lslash+1);
      String subdir = query.substring( at, lslash);

      lslash = subdir.lastIndexOf( "/");
      disk = subdir.substring( lslash+1);
      dir = subdir.substring( 0, lslash);
    }
    catch( Exception ex)
    {
      lastQueryTook = (System.currentTimeMillis() - startTime) / 1000.0;
      throw new QueryException( "MapsFSStudyList: Malformed URL");
    }


    FTPClient ftp = null;
    try
    {
      ftp = new FTPClient( server);
      ftp.login( getLoginName(), getPassword());
      percentThru = 2;
      ftp.setType( FTPTransferType.BINARY);
      String disks[] = null;

      // A disk name without "*" is used as given; a name with "*" is treated as a pattern matched
      // against the directory listing.
      if( disk.indexOf( "*") < 0)
      {
        disks = new String[1];
        disks[0] = disk;
      }

      else
        disks = listMatchingDisks( ftp, dir, disk);

      if( disks != null && disks.length > 0)
      {
        // Each disk gets an equal share of 90 progress points. With 3 disks the share is 30, and
        // progress after each disk reaches 32, 62 and 92.
        int chunk = 90 / disks.length;

        for( int i=0; i<disks.length; i++)
        {
          doFtpQuery( ftp, dir, disks[i], text, percentThru, chunk);
          percentThru = 2 + chunk * (i+1);
        }
      }
    }
    catch( Exception ex)
    {
      // ftp is still null if the constructor threw, and the resulting exception is swallowed here.
      try { ftp.quit(); } catch( Exception ex2)  {}

      percentThru = 100;

      lastQueryTook = (System.currentTimeMillis() - startTime) / 1000.0;

      setUpdating( false);

      throw new QueryException( "MapsFSStudyList.doQuery", ex);
    }

    try { ftp.quit(); } catch( Exception ex)  {}

    percentThru = 95;

    // Filtering runs only on the success path, after every disk has added its rows.
    filterResults();

     percentThru = 100;

    lastQueryTook = (System.currentTimeMillis() - startTime) / 1000.0;

    setUpdating( false);
  }


  protected void doFtpQuery( FTPClient ftp, String dir,
                             String discriminator, String text)
    throws FTPException, IOException
  {
    doFtpQuery( ftp, dir, discriminator, text, 0, 100);
  }


  protected void doFtpQuery( FTPClient ftp, String dir,
                             String disk, String text,
                             int firstPercent, int percentRange)
    throws FTPException, IOException
  {
    String db = dir + "/" + disk + "/system/db_fs";
    String entries[] = ftp.dir( db);
    if( entries == null || entries.length < 1)
      return;

    String             tok1;
    String             tok2;
    // Progress step per entry. For example, a range of 30 over 60 entries advances 0.5 per entry.
    double multiplier = percentRange;
    multiplier /= entries.length;
    for( int i=0; i<entries.length; i++)
    {
      // Each listing line is reduced to its last space-separated word and then to its last path
      // segment, so "-rw ... x/text_abc.dt" becomes "text_abc.dt".
      tok1 = entries[i].trim();
      int at = tok1.lastIndexOf( " ");
      tok2 = tok1;
      if( at >= 0)
        tok2 = tok1.substring( at+1);
      int at2 = tok2.lastIndexOf( "/");
      if( at2 >= 0)
        tok2 = tok2.substring( at2+1);
      // grep tests the part between "text_" and ".dt" against the search text, and text_system.dt
      // is excluded. The row suffix becomes "disk/name", so disk "d1" with "text_abc.dt" gives
      // "d1/abc".
      if( tok2.endsWith( ".dt") && tok2.startsWith( "text_") &&
          ! tok2.equals( "text_system.dt") &&
          grep( tok2.substring( 5, tok2.length() - 3), text))
        addDbContents( ftp, disk + "/" + tok2.substring( 5, tok2.lastIndexOf( ".dt")),
                           db + "/" + tok2);
      percentThru = firstPercent + (int)(multiplier * i);
    }
  }


  private void addDbContents( FTPClient ftp, String delta, String path)
    throws FTPException, IOException
  {
    byte   bs[] = ftp.get( path);
    String s = new String( bs);

    // Reads key=value lines until the tokens run out
    try
    {
      StringTokenizer st = new StringTokenizer( s, "=\n");
      String scan;
      while( true)
      {
        // Because both "=" and newline are delimiters, tokens alternate key then value; the key is
        // discarded. The value is padded to pathAt so that the suffix lands in the Filestore
        // column. Running out of tokens throws, which ends the loop and keeps the rows already
        // added.
        st.nextToken();
        scan = st.nextToken();
        if( pathAt > 0)
          scan = ListFields.padField( scan, pathAt);
        addFixedElement( scan + delta);
      }
    }
    catch( Exception ex)  {}
  }


  private String[] listMatchingDisks( FTPClient ftp, String dirPath,
                                      String discriminator)
    throws FTPException, IOException
  {
    Vector disks = new Vector();
    String entries[] = ftp.dir( dirPath, false);
    int at;
    for( int i=0; i<entries.length; i++)
    {
      String dir = entries[i];
      if( ( at = dir.lastIndexOf( "/")) >= 0)
        dir = dir.substring( at+1);
      // A matching name is kept only if its ".disc" file can be fetched; a failed fetch just skips
      // that name.
      if( grep( dir, discriminator))
        try
        {
          ftp.get( dirPath + "/" + dir + "/.disc");
          disks.addElement( dir);
        }
        catch( Exception ex)  {}
    }
    String disksPath[] = new String[disks.size()];
    for( int i=0; i<disks.size(); i++)
      disksPath[i] = (String)disks.elementAt( i);

    return disksPath;
  }
}
