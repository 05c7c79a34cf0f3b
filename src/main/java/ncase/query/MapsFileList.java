/*
 * Lists the data files in one directory, either through CGI or, for "ftp:" queries, over FTP. For
 * FTP it reads every image*.hd and curve*.hd header and formats a fixed-width row matching
 * defaultFields. getFieldValue fills DICOM-tagged fields that are missing from a row: first from
 * the row, file or study details, then from literal defaults, then from parameters. When no order
 * is set, FTP results are sorted by Filenum.
 */
package ncase.query;

import java.io.IOException;
import java.util.Hashtable;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPTransferType;
import ncase.util.CurveFile;
import ncase.util.Hdr;
import ncase.util.ImageFile;
import ncase.util.ListFields;
import ncase.util.QueryException;

public class MapsFileList extends DefaultMapsList
{
  static public String defaultFieldNames[] =
  { "Data", "Filenum", "Attr", "Sub-type", "X", "Y", "Frames",
    "Label", "Process" };

  static public String defaultFields[] =
  { "0,4", "5,7", "8,11", "12,26", "27,31", "32,36", "37,41",
    "42,58", "59,79" };

  public MapsFileList( String query)
  {
    super( query );
  }


  public MapsFileList( String query, Hashtable parms)
  {
    super( query, parms );
  }


  public String getQueryProcess()
  {
    return PROCESS_MAPS_FILE;
  }


  public void doQuery( String query)
    throws QueryException
  {
    percentThru = 0;

    setUpdating( true);

    if( query.startsWith( "ftp:"))
      doFTPQuery( query);
    else
      doCGIQuery( query);

    percentThru = 100;

    setUpdating( false);
  }


  protected void doFTPQuery( String query)
    throws QueryException
  {
    String host = query.substring( 6, query.indexOf( "/", 6));
    String dir = query.substring( 7 + host.length());
    removeAllElements();

    FTPClient ftp = null;
    String entries[] = null;
    try
    {
      ftp = new FTPClient( host);
      ftp.login( getLoginName(), getPassword());
      ftp.setType( FTPTransferType.BINARY);

      percentThru = 5;

      entries = ftp.dir( dir, false);

      percentThru = 10;
    }
    catch( Exception ex)
    {
      try { ftp.quit(); } catch( Exception ex2) {}

      throw new QueryException( "MapsFileList: doFTPQuery", ex);
    }
    // An empty listing returns with no rows and applies no ordering.
    if( entries == null || entries.length < 1)
    {
      try { ftp.quit(); } catch( Exception ex) {}

      return;
    }

    try
    {
      for( int i=0; i<entries.length; i++)
      {
        if( entries[i].endsWith( ".hd"))
        {
          String file = entries[i];
          int at;
          if( ( at = file.lastIndexOf( "/")) >= 0)
            file = file.substring( at+1);
          if( file.startsWith( "image"))
            addImageEntry( ftp, dir, file);
          else if( file.startsWith( "curve"))
            addCurveEntry( ftp, dir, file);
          // Progress runs from 10 up to 99, scaled by the entry's position among all entries, but
          // it is updated only for .hd entries.
          percentThru = 9 + (i+1)*90 / entries.length;
        }
      }
    }
    catch( Exception ex)
    {
      try { ftp.quit(); } catch( Exception ex2) {}

      throw new QueryException( "MapsFileList: FTPQuery", ex);
    }

    try { ftp.quit(); }
    catch( Exception ex) {}

    // An order of 0 means none has been chosen, so the default sort is applied.
    if( order == 0)
    {
      order = 5;
      orderField = "Filenum";
    }
    setOrder( orderField, order, true);
  }


  private void addImageEntry( FTPClient ftp, String dir, String file)
    throws FTPException, IOException
  {
    int at = file.lastIndexOf( "/");
    if( at >= 0)
      file = file.substring( at+1);
    // The file number is right-aligned in 3 characters, so "image7.hd" gives "  7". Only the last
    // 3 characters are kept.
    String fnum = "  " + file.substring( 5, file.indexOf( ".hd"));
     fnum = fnum.substring( fnum.length() - 3);
    Hdr hdr = new Hdr();
    hdr.load( ftp.get( dir + "/" + file));
    int type = hdr.getInteger( "image type");
    // A type outside the table is shown as type 0.
    if( type < 0 || type >= ImageFile.imageTypes.length)
      type = 0;
    String stype = ImageFile.imageTypes[type];

    String e;
    // Row layout: "image" fills 0-4, the number 5-7, "  P " 8-11, the type 12-26, then three
    // 5-wide dimensions up to 41, the label 42-58 and the process 59-79. This matches
    // defaultFields.
    e =  "image" + fnum + "  P ";
    e += ListFields.padField( stype, 15);
    e += ListFields.padField( hdr.getString( "dimension[0]"), 5);
    e += ListFields.padField( hdr.getString( "dimension[1]"), 5);
    e += ListFields.padField( hdr.getString( "dimension[2]"), 5);
    e += ListFields.padField( hdr.getString( "label"), 17);
    e += ListFields.padField( hdr.getString( "process"), 21);

    addFixedElement( e);
  }


  private void addCurveEntry( FTPClient ftp, String dir, String file)
    throws FTPException, IOException
  {
    String fnum = "  " + file.substring( 5, file.indexOf( ".hd"));
     fnum = fnum.substring( fnum.length() - 3);
    Hdr hdr = new Hdr();
    hdr.load( ftp.get( dir + "/" + file));
    int type = hdr.getInteger( "curve type");
    if( type < 0 || type >= CurveFile.curveTypes.length)
      type = 0;
    String stype = CurveFile.curveTypes[type];

    String e;
    e =  "curve" + fnum + "  P ";
    e += ListFields.padField( stype, 15);
    e += ListFields.padField( hdr.getString( "dimension", 0), 5);
    e += ListFields.padField( hdr.getString( "dimension", 1), 5);
    // Curves pass null to padField for the Frames column, so it holds no header value.
    e += ListFields.padField( null, 5);
    e += ListFields.padField( hdr.getString( "label"), 17);
    e += ListFields.padField( hdr.getString( "process"), 21);

    addFixedElement( e);
  }


  public void initFields()
  {
    initFields( defaultFields, defaultFieldNames);
  }


  public boolean isDataList()
  {
    return true;
  }


  public int getLevel()  { return 3; }


  /*
  |  Supplies defaults for DICOM-tagged fields missing from the entry.
  */
  public String getFieldValue( String element, String fieldName)
  {
    // Values present in the row itself are returned first; the branches below run only for fields
    // it lacks.
    String value = super.getFieldValue( element, fieldName);
    if( value != null)
      return value;

    String query = getLastQuery();
    String file = getFileName( element);

    if( fieldName.equals( "[0x0008][0x103e]"))
    {
      value = super.getFieldValue( element, "label");
      if( value == null)
        value = getFileDetail( query, file, "label");
      if( value == null)
        value = "";
    }
    else if( fieldName.equals( "[0x0008][0x0060]"))
    {
      value = getStudyDetail( query, "modality");
      if( value == null)
        value = "NM";
    }
    else if( fieldName.equals( "[0x0020][0x000e]"))
    {
      value = getFileDetail( query, file, "[0x0020][0x000e]");
      if( value == null)
        value = file;
    }
    else if( fieldName.equals( "[0x0008][0x0031]"))
    {
      value = getStudyDetail( query, "time");
      if( value == null)
        value = "000000";
    }
    else if( fieldName.equals( "[0x0008][0x0021]"))
    {
      value = getStudyDetail( query, "date");
      if( value == null)
        value = "00000000";
    }
    else if( fieldName.equals( "[0x0020][0x0011]"))
      value = element.substring( 6, 8).trim();

    // Tags not handled above, and tags whose lookups all failed, fall back to the list's
    // parameters.
    if( value == null)
      value = getParameter( fieldName);

    return value;
  }


  protected String getFileName( String element)
  {
    // Joins "image" or "curve" with the last two characters of Filenum. For example, a Filenum of
    // "  7" gives "image7".
    return element.substring( 0, 5).trim()+
           element.substring( 6, 8).trim();
  }
}
