/*
 * Turns letter page images into an image file object with a filled-in header, so the pages can be
 * handled like any loaded file. The DicomFile constructor copies an existing file and its images.
 * The other two take the images directly and call initHdr, which sets the dimensions, marks
 * loading complete, stamps the current date and time, and fills missing identification fields.
 */
package ncase.util.letterManager;

import java.awt.Image;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Vector;

import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;

public class LetterFile extends DicomFile{
	
	/**
	 * The header stays as copied, because initHdr is not run here.
	 */
	public LetterFile(DicomFile file){
		this.copy(file);
		this.images = file.getAllImages();
	}
	
	public LetterFile(Vector letterImages){
		Image[] images = new Image[letterImages.size()];
		for(int i = 0; i < letterImages.size(); i++){
			// A non-Image element throws ClassCastException.
			images[i] = (Image) letterImages.elementAt(i);
		}
		this.images = images;
		initHdr();
	}
	
	public LetterFile(Image[] letterImages){
		// Keeps the caller's array itself, not a copy.
		this.images = letterImages;
		initHdr();
	}

	//make the file look like a DicomFile
	private void initHdr(){
		type = 0;
		// Width and height come from the first page, and depth is the page count, e.g. three
		// 800x600 pages give 800, 600, 3. With no pages, the dimensions are left untouched.
		if(images != null && images.length > 0){
			dimension[0] = images[0].getWidth(null);
			dimension[1] = images[0].getHeight(null);
			dimension[2] = images.length;
		}
		put("element interpretation", "RGB");
		put("elements per pixel", "4");
		put("element bits", "8");
		put("element bits used", "8");
		put("planar configuration", "0");
		put("[0x0009][0x0010]", "PJ LetterFile");
		setPrefersTrueColor(true);
		setPreserveColors(true);
		// The pixels are already in memory, so loading is marked complete.
		dataComplete = true;
		percentLoaded = 100;
		subtype = 0;
		putInteger("image type", subtype);
		putInteger("dimension[0]", dimension[0]);
		putInteger("dimension[1]", dimension[1]);
		putInteger("dimension[2]", dimension[2]);
		put("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7");
		put("[0x0008][0x0005]", "ISO_IR 100");
		put("[0x0008][0x0014]", DicomDict.getCompanyUID());
		// One Calendar instant feeds every date and time below, so all the stamps match.
		Calendar c = Calendar.getInstance();
		put("[0x0008][0x0012]", NCaseUI.getNormalizedDate(c.getTime()));
		put("[0x0008][0x0023]", NCaseUI.getNormalizedDate(c.getTime()));
		put("[0x0008][0x0013]", NCaseUI.getNormalizedTime(c.getTime()));
		put("[0x0008][0x0033]", NCaseUI.getNormalizedTime(c.getTime()));
		//ensure some key hdr elements are present
		if(getString("[0x0010][0x0010]") == null)
			put("[0x0010][0x0010]", "");
		// Guarded puts keep any value already present and only fill gaps; unguarded puts always
		// overwrite.
		if(getString("[0x0010][0x0020]") == null)
			put("[0x0010][0x0020]", "");
		if(getString("[0x0010][0x0030]") == null)
			put("[0x0010][0x0030]", "");
		if(getString("[0x0010][0x0040]") == null)
			put("[0x0010][0x0040]", "");
		if(getString("[0x0020][0x000d]") == null)
			put("[0x0020][0x000d]", DicomDict.uniqueInstanceID(this));
		//ensure some other technical hdr elements are valid
		if(getString("[0x0008][0x0020]") == null)
			put("[0x0008][0x0020]", NCaseUI.getNormalizedDate(c.getTime()));
		if(getString("[0x0008][0x0030]") == null)
			put("[0x0008][0x0030]", NCaseUI.getNormalizedTime(c.getTime()));
		if(getString("[0x0008][0x0090]") == null)
			put("[0x0008][0x0090]", "");//referring physician
		if(getString("[0x0020][0x0010]") == null)
			put("[0x0020][0x0010]", "");
		if(getString("[0x0008][0x0050]") == null)
			put("[0x0008][0x0050]", "");
		put("[0x0008][0x0060]", "OT");
		if(getString("[0x0020][0x000e]") == null)
			put("[0x0020][0x000e]", DicomDict.uniqueInstanceID(this));
		if(getString("[0x0020][0x0011]") == null)
			put("[0x0020][0x0011]", "1");
		if(getString("[0x0008][0x103e]") == null)
			put("[0x0008][0x103e]", "Letter Import");
		if(getString("[0x0008][0x1010]") == null){			
			try{
				String hostName = InetAddress.getLocalHost().toString();
				// InetAddress.toString() gives "name/address", so only the part before the slash
				// is kept. Any lookup failure leaves the tag unset.
				int i = hostName.indexOf("/");
				if (i > 0) hostName = hostName.substring(0, i);
				put("[0x0008][0x1010]", hostName);
			}
			catch(Exception e){}
		}
		if(getString("[0x0020][0x0013]") == null)
			put("[0x0020][0x0013]", "1");
		put("[0x0008][0x0008]", "DERIVED\\SECONDARY");
		put("[0x0008][0x0064]", "WSD");
		put("[0x0018][0x1016]", "Example Medical Ltd.");
		put("[0x0018][0x1018]", "DEX535");
		put("[0x0018][0x1019]", "5.3.5");
		put("[0x0018][0x1012]", NCaseUI.getNormalizedDate(c.getTime()));
		put("[0x0018][0x1014]", NCaseUI.getNormalizedTime(c.getTime()));
	}
}
