package ncase.util;

import com.adobe.acrobat.PDFDocument;
import com.adobe.acrobat.sidecar.AffineTransform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFrame;

/**
 * 	PDF Image container
 *
 */

public class PDFFile extends ImageFile {
// ------------------------------------------------
	/**
	 * 	Creates an empty PDF
	 */
	public PDFFile() {
		super();
	}

// ------------------------------------------------
	/**
	 * 	Creates a PDF from the given file
	 *
	 */
	public PDFFile(String uri) {
		super();

		// preserveColors and subtype are set before readImages so they are already in place while
		// the pages are drawn.
		preserveColors = true;
		this.subtype = 0;
		putInteger("image type",subtype);

		try {
			// A failed read is printed and passed on to the caller, so no tag values are written
			// for an image that could not be read.
			readImages(uri);
		} catch ( Exception ex ) {
			ex.printStackTrace();
			throw new RuntimeException("Cannot read PDF file: " + uri, ex);
		}

		putInteger("dimension[0]"	,dimension[0]);
		putInteger("dimension[1]"	,dimension[1]);
		putInteger("dimension[2]"	,dimension[2]);
		put("[0x0028][0x0004]"	,"RGB");
		put("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7"); // Secondary Capture Image Storage
		put("[0x0008][0x0005]", "ISO_IR 100");
		put("[0x0008][0x0014]", DicomDict.getCompanyUID());

		Calendar cal = Calendar.getInstance();

		// instance creation date and time
		put("[0x0008][0x0012]", NCaseUI.getNormalizedDate(cal.getTime()));
		put("[0x0008][0x0013]", NCaseUI.getNormalizedTime(cal.getTime()));

		// patient fields, so that they can be searched
		if (getString("[0x0010][0x0010]") == null)
			put("[0x0010][0x0010]","");
		if (getString("[0x0010][0x0020]") == null)
			put("[0x0010][0x0020]","");
		if (getString("[0x0010][0x0030]") == null)
			put("[0x0010][0x0030]","");
		if (getString("[0x0010][0x0040]") == null)
			put("[0x0010][0x0040]","");

		if (getString("[0x0020][0x000d]") == null)
			put("[0x0020][0x000d]",DicomDict.uniqueInstanceID(this));

		// readImages always puts the study date and time first, so the current time here is kept
		// only as a fallback.
		if (getString("[0x0008][0x0020]") == null)
			put("[0x0008][0x0020]", NCaseUI.getNormalizedDate(cal.getTime()));
		if (getString("[0x0008][0x0030]") == null)
			put("[0x0008][0x0030]", NCaseUI.getNormalizedTime(cal.getTime()));

		if (getString("[0x0008][0x0090]") == null)
			put("[0x0008][0x0090]","");
		if (getString("[0x0020][0x0010]") == null)
			put("[0x0020][0x0010]","");
		if (getString("[0x0008][0x0050]") == null)
			put("[0x0008][0x0050]","");
		// The modality, image type and device tags are put without a null check, so they overwrite
		// any value already held.
		put("[0x0008][0x0060]","OT");

		if (getString("[0x0020][0x000e]") == null)
			put("[0x0020][0x000e]",DicomDict.uniqueInstanceID(this));
		if (getString("[0x0008][0x0018]") == null)
			put("[0x0008][0x0018]",DicomDict.uniqueInstanceID(this));

		if (getString("[0x0020][0x0011]") == null)
			put("[0x0020][0x0011]","1");
		if (getString("[0x0008][0x103e]") == null)
			put("[0x0008][0x103e]","File Import");
		if (getString("[0x0008][0x1010]") == null)
		{
			// station name from the local host name
			try {
				// InetAddress.toString gives "hostname/address"; the part before the slash is
				// kept, and when the string starts with a slash (t == 0) it is stored whole.
				String hostName = InetAddress.getLocalHost().toString();
				int t = hostName.indexOf("/");
				if ( t > 0 )
					hostName = hostName.substring(0,t);
				put("[0x0008][0x1010]", hostName);
			} catch ( Exception ex ) {;}
		}

		if (getString("[0x0020][0x0013]") == null)
			put("[0x0020][0x0013]","1");

		put("[0x0008][0x0008]", "DERIVED\\SECONDARY");
		put("[0x0008][0x0064]", "WSD");

		// secondary capture device
		put("[0x0018][0x1016]", "Sample Imaging Co.");
		put("[0x0018][0x1018]", "DEX535");
		put("[0x0018][0x1019]", "5.3.5");
		put("[0x0018][0x1012]", NCaseUI.getNormalizedDate(cal.getTime()));
		put("[0x0018][0x1014]", NCaseUI.getNormalizedTime(cal.getTime()));
	}

// ------------------------------------------------
	/**
	 * 	Reads an image or images from the given uri
	 *
	 *	@param uri the resource location to read from
	 *
	 * 	@exception Exception for any exception
	 */
	private void readImages(String uri) throws Exception {

		if (uri.startsWith("file:/")) {
			uri = uri.substring(5);
		}

		File f = new File(uri);
		put("[0x0010][0x0010]"	,f.getName());
		// getParentFile returns null for a bare file name with no directory, which makes this line
		// throw.
		put("[0x0020][0x0010]"	,f.getParentFile().getName());
		long s = f.lastModified();
		put("[0x0008][0x0022]", NCaseUI.getNormalizedDate(new Date(s)));
		put("[0x0008][0x0032]", NCaseUI.getNormalizedTime(new Date(s)));

		put("[0x0008][0x0020]", NCaseUI.getNormalizedDate(new Date(s)));
		put("[0x0008][0x0030]", NCaseUI.getNormalizedTime(new Date(s)));
		put("[0x0008][0x0021]", NCaseUI.getNormalizedDate(new Date(s)));
		put("[0x0008][0x0031]", NCaseUI.getNormalizedTime(new Date(s)));

		PDFDocument pdffile = new PDFDocument(f);

		double scale = 1.5;
		AffineTransform transform = new AffineTransform(scale,0,0,scale,0,0);
		int imgsPerDoc = pdffile.getNumPages();
		// Every page becomes a 960 by 1440 image, the 640 by 960 base times the 1.5 scale,
		// whatever size the PDF page is.
		dimension[0]=(int)(640*scale);
		dimension[1]=(int)(960*scale);

		// off-screen frame used as the drawing component
		JFrame jmyFrame = new JFrame();
		jmyFrame.setSize(new Dimension(dimension[0],dimension[1]));
		// The frame is placed at negative coordinates its own size, so it is shown but lies off
		// the screen while it serves as the drawing component.
		jmyFrame.setLocation(-dimension[0],-dimension[1]);
		jmyFrame.setBackground(Color.white);
		jmyFrame.setVisible(true);

		// create the final image
		images = new BufferedImage[imgsPerDoc];
		// dimension[2] counts only pages drawn without error; after a failure the loop stops, and
		// the array still has imgsPerDoc entries, the later ones null.
		dimension[2] = 0;
		for (int imgCount=0;imgCount<imgsPerDoc;imgCount++) {
			images[imgCount] = new BufferedImage(dimension[0], dimension[1], BufferedImage.TYPE_INT_RGB);
			Graphics g = images[imgCount].getGraphics();
			// draw background
			g.setColor (Color.white);
			g.fillRect (0, 0, dimension[0], dimension[1]);
			// The graphics object is released before drawPage draws into the same image.
			g.dispose();
			Image img = images[imgCount];
			try	{
				pdffile.drawPage(imgCount,img,transform,null,jmyFrame);
			}
			catch ( Exception ex1 ) {
				NCaseUI.trace("PDFFile", "drawImage Exception:" + ex1, 2);
				break;
			}
			dimension[2] = imgCount+1;
		}
		jmyFrame.setVisible(false);
		jmyFrame.dispose();
	}

// ------------------------------------------------

} // end of class PDFFile
