package ncase.query;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import ncase.tree.ImageServer;
import ncase.util.DataFile;
import ncase.util.ImageFile;
import ncase.util.NCaseUI;

/**
  * Implements a scheme for attaching DICOM images to tree elements.
  * The DICOM attribute data can contain a URL reference to an image file to open.
  */


public class DicomImageServer implements ImageServer {

  /**
    * Not used.
    */

  public void initImageServer(String option) {
  }


  /**
    * Not used.
    */

  public void setUser(String user, String key) {
  }

 
  /**
    * Gets the image data referenced by the provided URL.
    * @param imageUrl String the URL of a text resource whose first non-blank line is the image path.
    * @return an ImageFile object for that image, or null if none was found.
    */

  public DataFile getDataFile(String imageUrl) {
    try {
      URL url = new URL(imageUrl);
      InputStream in = url.openStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));

      // Read the first non-blank line, the image path

      String line = null;
      do {
        line = reader.readLine();
      } while (line != null && line.trim().equals(""));
      // An empty or all-blank resource yields no image.
      if (line == null) return null;
      URL server = new URL(NCaseUI.getServer());

      // Construct the image URL

      if (url.getHost().equals(server.getHost())) {
        // A resource on the configured server host is resolved against the full server base, so
        // that base's scheme, port and path prefix are kept.
        line = NCaseUI.getServer() + "/" + line;
      }
      else {
        // The original resource's host is kept but its scheme and port are not; the image is
        // always requested over plain http on the default port.
        line = "http://" + url.getHost() + "/" + line;
      }

      return new ImageFile(line);
    }
    catch (Exception e) { e.printStackTrace(); }

    // Any failure, such as a bad URL, an unreachable host or a read error, ends here after the
    // stack trace is printed, so callers get null instead of an exception.
    return null;
  }
}
