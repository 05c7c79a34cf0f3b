/*
 * Represents the file store level beneath a disc. Expanding a row appends its FILESTORE field (or
 * ARCHIVE when that is absent) to the last query and returns a MapsStudyList that shares this
 * list's parameters, login, services and name. The static isFSList classifies a query string by
 * its shape, as a "?"-style query or a "/study/" path. When neither shape applies, it probes over
 * the network for a ".disc" marker.
 */
package ncase.query;

import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.QueryException;

public class MapsFSList extends DefaultMapsList
{
  static public String defaultFieldNames[] = { "Archive" };

  /**
   * This single "Archive" column spans characters 0 to 30 of each row.
   */
  static public String defaultFields[] = { "0,30" };

  public MapsFSList( String query)
  {
    super( query );
  }


  public MapsFSList( String query, Hashtable parms)
  {
    super( query, parms );
  }


  public String getQueryProcess()
  {
    return PROCESS_MAPS_FILESTORE;
  }


  public void initFields()
  {
    if( config != null && config.size() > 0)
      super.initFields();
    else
      initFields( defaultFields, defaultFieldNames);
  }


  public void doQuery( String query)
    throws QueryException
  {
    doCGIQuery( query);
  }


  /*
  |  Decides from the query's shape whether it names a file store list;
  |  otherwise probes for a ".disc" marker below the query URL.
  */
  public static boolean isFSList( String query)
  {
    int qat;
    int sat;
    int eat;

    // A "?" at index 0 does not count here and falls through to the later checks. "cgi?d1" has no
    // "/" after the "?", so it is true, while "cgi?d1/x" and a bare trailing "?" are false.
    if( ( qat = query.indexOf( "?")) > 0)
    {
      if( query.endsWith( "?"))
        return false;
      else if( query.indexOf( "/", qat+1) < 0)
        return true;
      else
        return false;
    }
    // An exact ".../study/" is false. ".../study/abc" (no further slash) is true, ".../study/abc/"
    // ending at the slash is true, and ".../study/abc/x*" is true because of the "*".
    // ".../study/abc/x" is false.
    if( ( sat = query.lastIndexOf( "/study/")) >= 0)
    {
      if( query.length() == sat + 7)
        return false;
      else if( ( eat = query.indexOf( "/", sat+7)) >= 0)
      {
        if( query.length() == eat + 1)
          return true;
        else if( query.indexOf( "*", eat) > 0)
          return true;
        else
          return false;
      }
      else
        return true;
    }
    // The stream is only opened and closed, so only the marker's existence matters. Any failure
    // along the way, including a missing marker, yields false.
    try
    {
      URL url = new URL( query + "/.disc");
      URLConnection con = url.openConnection();
      con.getInputStream().close();
      return true;
    }
    catch( Exception ex)  { return false; }
  }


  public boolean isFSList()
  {
    return true;
  }


  public boolean isExpandable()
  {
    return true;
  }


  public void expand( DefaultMutableTreeNode node, int selectedNode)
  {
    if( ! (node instanceof PatientTreeNode))
    {
      System.out.println( "MapsFSList.expand: Not a PatientTreeNode");
      return;
    }

    PatientTreeNode pnode = (PatientTreeNode)node;

    expanding( (MapsStudyList)getExpansionInstance( pnode.toString()),
                pnode, selectedNode);
  }


  public QueryListModel getExpansionInstance( String element)
  {
    // When neither field name is present the method returns null, and expand then passes that null
    // on to expanding.
    String filestore = getFields().getFieldValue( element, "FILESTORE");
    if( filestore == null)
    {
      filestore = getFields().getFieldValue( element, "ARCHIVE");
      if( filestore == null)
      {
        System.out.println( "MapsFSList.expand: No path field");
        return null;
      }
    }

    String query = getLastQuery() + "/" + filestore.trim();

    MapsStudyList slist = new MapsStudyList( query, getParameters());

    slist.setLogin( login);
    slist.setServices( services);
    slist.setName( getName());

    return slist;
  }


  public int getLevel()  { return 1; }
}
