/*
 * Adapts the generic search bar to referrers by supplying its label-to-key field table and the
 * property group name. setReferrerName turns a single name into a one-entry filter.
 */
package ncase.swing;

import java.awt.event.ActionListener;
import java.util.Hashtable;

import ncase.util.NCaseUI;

public class ReferrerSearchBar
extends SearchBar {

  protected static final String GP_SEARCH_GROUP = "GPSearch";

  private static final String[][] gpSearchFields = {
    { "Search All", "[0x0040][0xa160]" },
    { "Name", "[0x0008][0x0090]" },
    { "ID", "[0x0008][0x0100]" },
    { "Address", "[0x0008][0x0092]" },
    { "Practice Code", "[0x0010][0x2299]" }
  };

  public ReferrerSearchBar( ActionListener callback ){
    super( NCaseUI.getTranslation( "Referrers" ), callback );
  }

  protected void initSearch(){
    super.initSearch();
  }

  protected String[][] getSearchFields(){
    return gpSearchFields;
  }

  protected String getPropertyRoot(){
    return GP_SEARCH_GROUP;
  }

  /**
   * Clears the search first. The name goes under the name key if that term is visible, otherwise
   * under the search-all key if visible. If neither is visible, it still uses the name key and
   * passes fallThrough as true.
   */
  public void setReferrerName( String referrerName ){
    clearSearch();
    Hashtable filter = new Hashtable();
    
    boolean fallThrough = false;
    if( getSearchTermVisible( "[0x0008][0x0090]" )){
      filter.put( "[0x0008][0x0090]", referrerName );
    }else if( getSearchTermVisible( "[0x0040][0xa160]" )){
      filter.put( "[0x0040][0xa160]", referrerName );
    }else{
      filter.put( "[0x0008][0x0090]", referrerName );
      fallThrough= true;
    }

   setFilter( filter, fallThrough );
  }
}
