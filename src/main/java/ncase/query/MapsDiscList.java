/*
 * Lists discs from a CGI query. Expanding a tree node builds a file store list whose query is the
 * last query plus that node's DISC field. The field layout comes from the config when it has
 * entries, and from the fixed column ranges below otherwise.
 */
package ncase.query;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.QueryException;

public class MapsDiscList extends DefaultMapsList
{
  static public String defaultFieldNames[] =
  { "Disc", "Type", "Status" };

  /**
   * These are column ranges as "start,end" character offsets into each fixed-width result line,
   * paired by index with defaultFieldNames.
   */
  static public String defaultFields[] =
  { "0,14", "15,29", "30,43" };

  public MapsDiscList( String query)
  {
    super( query );
  }


  public String getQueryProcess()
  {
    return PROCESS_MAPS_DISC;
  }


  public void doQuery( String query)
    throws QueryException
  {
    doCGIQuery( query);
  }


  public void initFields()
  {
    if( config != null && config.size() > 0)
      super.initFields();
    else
      initFields( defaultFields, defaultFieldNames);
  }


  public boolean isDiscList()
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
      System.out.println( "MapsDiscList.expand: Not a PatientTreeNode");
      return;
    }

    PatientTreeNode pnode = (PatientTreeNode)node;

    // getExpansionInstance returns null when the DISC lookup throws, and that null is what
    // expanding then receives.
    expanding( (MapsFSList)getExpansionInstance( pnode.toString()),
                pnode, selectedNode);
  }


  public QueryListModel getExpansionInstance( String element)
  {
    String query;
    try
    {
      // When the last query ends in "?", the disc name is appended directly ("...?" + "d1");
      // otherwise it is joined with "/" (".../maps" + "/d1"). This matches MapsFSList.isFSList,
      // which treats a "?" with no later "/" as a file store query.
      if( getLastQuery().endsWith( "?"))
        query = getLastQuery() + getFields().getFieldValue( element, "DISC").trim();
      else
        query = getLastQuery() + "/" + getFields().getFieldValue( element, "DISC").trim();
    }
    catch( Exception ex)  { return null; }

    MapsFSList fslist = new MapsFSList( query, getParameters());

    fslist.setLogin( login);
    fslist.setServices( services);
    fslist.setName( getName());

    return fslist;
  }


  public int getLevel()  { return 0; }
}
