/*
 * Turns an image, a header, another data file or bare dimensions into a DICOM secondary capture
 * object. Every constructor runs its superclass setup and then addSecondaryCaptureIODs, which
 * stamps dates, times, class and equipment values each time but fills patient, study and series
 * values only where they are absent, so values copied or loaded beforehand win. The four
 * referenced-item lists grow through the add methods, and each addition hands its whole list to
 * addSequence again.
 */
package ncase.util;

import java.awt.Image;
import java.io.File;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * This is the cheapest possible DICOM IOD to support
 * aggregating information to DICOM.
 */

public class SecondaryCaptureFile extends DicomFile
{
	/**
	 * Each list feeds one sequence tag and is never deduplicated, so adding the same reference
	 * twice yields two items.
	 */
	private Vector referencedStudyItems    = new Vector();
	private Vector referencedSeriesItems   = new Vector();
	private Vector referencedImageItems    = new Vector();

	private Vector sourceImageItems        = new Vector();

	public SecondaryCaptureFile()
	{
		super();
		addSecondaryCaptureIODs();
	}

	public SecondaryCaptureFile(Image image, Hdr properties)
	{
		super(image,properties);
		if (properties!=null)
			copy(getKeysOfInterest(properties));
		addSecondaryCaptureIODs();
	}
	
	public SecondaryCaptureFile(Image image)
	{
		super(image,null);
		addSecondaryCaptureIODs();
	}

	public SecondaryCaptureFile(DataFile file)
	{
		super(file);
		
		// This runs before the file-based values below, so patient name, patient ID and study ID
		// already hold empty strings, which is why the checks below test for blank rather than
		// null.
		addSecondaryCaptureIODs();
		
		if (file.path != null)
		{
			// A failure at any step, such as a path with no parent folder, abandons the remaining
			// steps without reporting it.
			try
			{
				File f  = new File(file.path);
		
				String name = getString("[0x0010][0x0010]");
				if ((name==null) || (name.trim().length()<1))
				{
					// set Patient's Name to filename
					put("[0x0010][0x0010]",f.getName());
				}
				
				// use containing folder as Study ID
				String studyID = getString("[0x0020][0x0010]");
				if ((studyID==null) || (studyID.trim().length()<1))
				{
					put("[0x0020][0x0010]",f.getParentFile().getName());
				}
				
				String abs = f.getAbsolutePath();

				// use the hashcode of the absolute path to generate a PatientID
				// if no value already exists
				String patientID = getString("[0x0010][0x0020]");
				if ((patientID==null) || (patientID.trim().length()<1))
				{
					// A negative hash keeps its digits with the minus sign turned into 0, e.g.
					// -123 becomes 0123.
					String id   = Integer.toString(abs.hashCode()).replace('-','0');
					put("[0x0010][0x0020]",id);
				}
				
				// store the absolute file name
				put("[0x0088][0x0130]",abs);
				
				// store the lastModified time as part of the issuer
				long  lm   = f.lastModified();
				// Joins the company UID, the same path hash and the last-modified milliseconds, so
				// the value changes whenever the file is modified.
				String issuerOfStudyID = DicomDict.getCompanyUID()+"."+Integer.toString(abs.hashCode()).replace('-','0')+"."+Long.toString(lm);
				put("[0x0088][0x0140]",issuerOfStudyID);				
				
				// fall back to the lastModified time for the acquisition date and time
				String date = getString("[0x0008][0x0022]");
				// Only a missing acquisition date triggers the fallback; an empty one is kept.
				if (date==null)
				{
					Date d = new Date(lm);
					put("[0x0008][0x0022]",NCaseUI.getNormalizedDate(d));
					put("[0x0008][0x0032]",NCaseUI.getNormalizedTime(d));
				}
			}
		
			catch (Exception e)
			{
			}
		}
	}
	
	public SecondaryCaptureFile(int width, int height)
	{
		super(width,height);
		addSecondaryCaptureIODs();
	}
	
	/**
	 * Moves the instance, series and study UIDs under the given root; these three are filled
	 * during construction, so only the issuer value gets a null check.
	 */
	public void setUIDRoot(String uid)
	{
		String oldUid;
		
		oldUid = getString("[0x0008][0x0018]");
		put("[0x0008][0x0018]",replaceUIDRoot(oldUid,uid));
		
		oldUid = getString("[0x0020][0x000e]");
		put("[0x0020][0x000e]",replaceUIDRoot(oldUid,uid));
		
		oldUid = getString("[0x0020][0x000d]");
		put("[0x0020][0x000d]",replaceUIDRoot(oldUid,uid));
		
		oldUid = getString("[0x0088][0x0140]");
		if (oldUid!=null)
			put("[0x0088][0x0140]",replaceUIDRoot(oldUid,uid));
	}
	
	public void addReferencedStudyItem(String sopClass, String sopInstance)
	{
		addReferencedStudyItem(new ReferencedStudy(sopClass,sopInstance));
	}
	
	public void addReferencedStudyItem(ReferencedStudy ref)
	{
		// Appends without a duplicate check, then hands the full list, not just the new item, to
		// addSequence.
		referencedStudyItems.add(ref);
		addReferencedStudySequence();
	}
	
	public void addReferencedSeriesItem(String sopClass, String sopInstance)
	{
		addReferencedSeriesItem(new ReferencedSeries(sopClass,sopInstance));
	}
	
	/**
	 * Series items go under their own sequence tag, separate from study items.
	 */
	public void addReferencedSeriesItem(ReferencedSeries ref)
	{
		referencedSeriesItems.add(ref);
		addReferencedSeriesSequence();
	}

	public void addReferencedImageItem(String sopClass, String sopInstance, int frameNumber)
	{
		addReferencedImageItem(new ReferencedImage(sopClass,sopInstance,frameNumber));
	}

	public void addReferencedImageItem(String sopClass, String sopInstance)
	{
		addReferencedImageItem(new ReferencedImage(sopClass,sopInstance,1));
	}
	
	public void addReferencedImageItem(ReferencedImage ref)
	{
		referencedImageItems.add(ref);
		addReferencedImageSequence();
	}

	public void addSourceImageItem(String sopClass, String sopInstance, int frameNumber)
	{
		addSourceImageItem(new ReferencedSourceImage(sopClass,sopInstance,frameNumber));
	}

	public void addSourceImageItem(String sopClass, String sopInstance)
	{
		addSourceImageItem(new ReferencedSourceImage(sopClass,sopInstance,1));
	}
	
	public void addSourceImageItem(ReferencedSourceImage ref)
	{
		sourceImageItems.add(ref);
		addSourceImageSequence();
	}
	
	protected void addSecondaryCaptureIODs()
	{
		// UID for Secondary Capture IOD
		put("[0x0008][0x0016]","1.2.840.10008.5.1.4.1.1.7");
	
		if (getString("[0x0008][0x0018]")==null)
			put("[0x0008][0x0018]",DicomDict.uniqueInstanceID(this));
		
		// The character set comes from the dicomservice.charset setting, defaulting to ISO_IR 192,
		// and is both written to the header and applied through setCharset.
		String charset = NCaseUI.getString("dicomservice.charset","ISO_IR 192");
		put("[0x0008][0x0005]",charset);
		setCharset(charset);
		
		put("[0x0008][0x0014]",DicomDict.getCompanyUID());
		Calendar now = Calendar.getInstance();
		String ts = NCaseUI.getNormalizedTime(now.getTime());
		String ds = NCaseUI.getNormalizedDate(now.getTime());
		// Instance, series and content dates and times are always overwritten with now; study
		// date and time are set below only when absent.
		put("[0x0008][0x0012]",ds);
		put("[0x0008][0x0021]",ds);
		put("[0x0008][0x0023]",ds);
		put("[0x0008][0x0013]",ts);
		put("[0x0008][0x0031]",ts);
		put("[0x0008][0x0033]",ts);
		
		// .... patient module
		if (getString("[0x0010][0x0010]")==null)
			put("[0x0010][0x0010]","");
			
		if (getString("[0x0010][0x0020]")==null)
			put("[0x0010][0x0020]","");

		if (getString("[0x0010][0x0030]")==null)
			put("[0x0010][0x0030]","");

		if (getString("[0x0010][0x0040]")==null)
			put("[0x0010][0x0040]","");
		
		// .... study module
		if (getString("[0x0020][0x000d]")==null)
			put("[0x0020][0x000d]",DicomDict.uniqueInstanceID(this));
		
		if (getString("[0x0008][0x0020]")==null)
			put("[0x0008][0x0020]",NCaseUI.getNormalizedDate(now.getTime()));
			
		if (getString("[0x0008][0x0030]")==null)
			put("[0x0008][0x0030]",NCaseUI.getNormalizedTime(now.getTime()));
			
		if (getString("[0x0008][0x0090]")==null)
			put("[0x0008][0x0090]","");
			
		if (getString("[0x0020][0x0010]")==null)
			put("[0x0020][0x0010]","");
			
		if (getString("[0x0008][0x0050]")==null)
			put("[0x0008][0x0050]","");
			
		// .... general series module
		put("[0x0008][0x0060]","OT");
		if (getString("[0x0020][0x000e]")==null)
			put("[0x0020][0x000e]",DicomDict.uniqueInstanceID(this));
			
		if (getString("[0x0020][0x0011]")==null)
			put("[0x0020][0x0011]","1");
				
		if (getString("[0x0008][0x103e]")==null)
			put("[0x0008][0x103e]","File Import");
			
		// .... sc equipment module
		if (getString("[0x0008][0x1010]")==null)
		{
			// If the local host cannot be resolved, the tag is left unset.
			try
			{
				// InetAddress.toString gives name/address and the part before the slash is kept,
				// but a result with nothing before the slash is stored whole.
				String host = InetAddress.getLocalHost().toString();
				int index = host.indexOf("/");
				if (index > 0)
					host = host.substring(0,index);
				put("[0x0008][0x1010]",host);
			}
			
			catch (Exception e)
			{
			}
		}
		
		// .... image pixel module
		if (getString("[0x0020][0x0013]")==null)
			put("[0x0020][0x0013]","1");
			
		
		put("[0x0008][0x0008]","DERIVED\\SECONDARY");
		put("[0x0008][0x0064]","WSD");
		put("[0x0018][0x1016]","Acme Imaging Co.");
		put("[0x0018][0x1018]",NCaseUI.getVersionId());
		put("[0x0018][0x1019]",NCaseUI.getVersion());
		put("[0x0018][0x1012]",NCaseUI.getNormalizedDate(now.getTime()));
		put("[0x0018][0x1014]",NCaseUI.getNormalizedTime(now.getTime()));
	}

	/**
	 * Strips the company UID prefix and its dot, then trims characters from the front so root, dot
	 * and rest fit 64 characters: a 20-character root and a 50-character rest cut 7, leaving 43
	 * for 64 in total, or 63 if a leading dot is dropped. It also writes the new root into tag
	 * [0x0008][0x0014].
	 */
	private String replaceUIDRoot(String uid, String root)
	{
		put("[0x0008][0x0014]",root);
		
		int l = root.length();
		
		if (uid.startsWith(DicomDict.getCompanyUID()))
			uid = uid.substring(DicomDict.getCompanyUID().length()+1); //+1 for .
			
		// keep the result within the 64 character UID limit
		if ((l+uid.length()+1) > 64)
		{
			uid = uid.substring(l+uid.length()-63);
			if (uid.startsWith("."))
				uid = uid.substring(1);
		}

		return root+"."+uid;
	}

	private void addReferencedStudySequence()
	{
		addSequence("[0x0008][0x1110]",referencedStudyItems);
	}

	private void addReferencedSeriesSequence()
	{
		addSequence("[0x0008][0x1115]",referencedSeriesItems);
	}

	private void addReferencedImageSequence()
	{
		addSequence("[0x0008][0x1140]",referencedImageItems);
	}

	private void addSourceImageSequence()
	{
		addSequence("[0x0008][0x2112]",sourceImageItems);
	}

	public Object loadData()
	{
		return data;
	}

	public Object loadData(DataFileListener l)
	{
		return data;
	}
	
	public void print()
	{
		try
		{
			// Prints one job per frame, using the third dimension as the frame count; a
			// DataFileException on any frame stops the remaining frames.
			for (int i=0;i<dimension[2];i++)
			{
				Image image = getImage(i);
				JLabel label = new JLabel(new ImageIcon(image));
				label.setSize(label.getPreferredSize());
				PrintDriver.getPrintDriver(label).print();
			}
		}
		catch (DataFileException e)
		{
		}
	}
	
	private Hdr getKeysOfInterest(Hdr h)
	{
		// Missing keys are copied as empty strings, so the returned header holds all ten keys.
		String[] keys = 
		{
			"[0x0010][0x0010]",
			"[0x0010][0x0020]",
			"[0x0010][0x0040]",
			"[0x0010][0x0030]",
			"[0x0008][0x0060]",
			"[0x0008][0x1030]",
			"[0x0020][0x0010]",
			"[0x0008][0x0050]",
			"[0x0008][0x0020]",
			"[0x0008][0x0030]",
		};
		
		Hdr i = new Hdr();
		for (int k=0;k<keys.length;k++)
			i.put(keys[k],h.getString(keys[k],""));
			
		return i;
	}
}
