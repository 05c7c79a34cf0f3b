/*
 * Loads a data file from a URL. It first reads patient_details.hd from the URL's parent directory,
 * over FTP for "ftp:" URLs and through a URLConnection otherwise. It then picks a DataFile
 * subclass or type code from the file name's prefix, copies the patient details into it and stores
 * the parent directory's last segment as "study". The credentials set by setUser are used for the
 * FTP login and passed to each file constructor.
 */
package ncase.query;

import java.io.IOException;
import java.net.URL;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPTransferType;
import ncase.tree.ImageServer;
import ncase.util.CurveFile;
import ncase.util.DataFile;
import ncase.util.Hdr;
import ncase.util.ImageFile;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

public class MapsImageServer implements ImageServer
{
  private String    user;
  private String    pw;

  public void initImageServer( String serverUrl)  {}


  public void setUser( String user, String pw)
  {
    this.user = user;
    this.pw = pw;
  }


  public DataFile getDataFile( String url)
    throws IOException
  {
    DataFile        df = null;
    String          surl = url.substring( 0, url.lastIndexOf( "/"));
    String fileName = url.substring( url.lastIndexOf( "/") + 1);

    Hdr pdhd = new Hdr();

    // get patient details
    try
    {
      if( url.startsWith( "ftp:"))
      {
        String host = url.substring( 6, url.indexOf( "/", 6));
        FTPClient server = null;

        try
        {
          server = new FTPClient( host);
          server.login( user, pw);
          server.setType( FTPTransferType.BINARY);
          pdhd.load( server.get( surl.substring( 7 + host.length()) + "/patient_details.hd"));
          try { server.quit(); } catch( Exception ex)  {}
        }
        catch( Exception ex)
        {
          try { server.quit(); } catch( Exception ex2)  {}

          throw new QueryException( "MapsImageServer ftp pd", ex);
        }
      }
      else
        pdhd.load( new URL( surl + "/patient_details.hd").openConnection().getInputStream());
    }
    catch( Exception ex)
    {
      // A failure to read patient details is only traced; the data file is still loaded with
      // whatever pdhd holds.
      NCaseUI.trace( "MapsImageServer",
                     "Exception patient details @ " + url + " => " + ex, 3);
    }

    // get appropriate image
    try
    {
      // ".hd" is appended to the URL for every type. A prefix not listed here leaves df null, and
      // null is returned.
      if( fileName.startsWith( "image"))
        df = new ImageFile( url + ".hd", user, pw);
      else if( fileName.startsWith( "curve"))
        df = new CurveFile( url + ".hd", user, pw);
      else if( fileName.startsWith( "text"))
        df = new DataFile( 3, url + ".hd", user, pw);
      else if( fileName.startsWith( "roi"))
        df = new DataFile( 2, url + ".hd", user, pw);
      else if( fileName.startsWith( "list"))
        df = new DataFile( 4, url + ".hd", user, pw);
    }
    catch( Exception ex)
    {
      throw new IOException( "MapsImageServer reading image" + ex);
    }

    if( df == null)
      return df;

    df.copy( pdhd);

    // put in study
    df.put( "study", surl.substring( surl.lastIndexOf( "/")+1));

    return df;
  }
}
