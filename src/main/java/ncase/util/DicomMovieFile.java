package ncase.util;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Encapsulates the movie (MPEG) IOD model/attribute information.
 */

public class DicomMovieFile extends DicomFile
{
 
    /**
     * Constructor with default movie attributes.
     */

    public DicomMovieFile()
    {
    	super();
        addMovieIODs();
    }


    /**
     * Constructor.  If loading a movie from data it will already have the frames
     */

    public DicomMovieFile(MPegDataFile movie)
    {
    	super();
    	addMovieIODs();
		// Dimensions and stream are taken from the movie after copying, so they replace any
		// defaults set by addMovieIODs.
		copy(movie);
				
		dimension[0] = movie.dimension[0];
		dimension[1] = movie.dimension[1];
		dimension[2] = movie.dimension[2];

		mpg = true;
		explicitVR = true;
		// MPEG2 transfer syntax
		transferSyntax = "1.2.840.10008.1.2.4.100";

		aMovie = movie;
		data          = aMovie.getStream();
		aMovie.addListener(this);
				
		if(aMovie.path!=null)	{
	     try	{
			File aFile = new File(aMovie.path);	

    		String tmp = getString("[0x0010][0x0010]");
    		if (tmp==null || (tmp.trim()).length() <1)
    			put("[0x0010][0x0010]", aFile.getName());

			tmp = getString("[0x0020][0x0010]");
    		if (tmp==null || (tmp.trim()).length() <1)
    			put("[0x0020][0x0010]",aFile.getParentFile().getName());
    		
    		String fullUID = aFile.getAbsolutePath();
			tmp = getString("[0x0010][0x0020]");
    		if (tmp==null || (tmp.trim()).length() <1)
    			put("[0x0010][0x0020]",Integer.toString(fullUID.hashCode()).replace('-','0'));

			// NOTE: on imports we set this to the file's last modified time and not the import
			// time.
			long mills = aFile.lastModified();
			// Acquisition time is set only when no acquisition date exists, using the file's
			// modification time.
			if (getString("[0x0008][0x0022]") == null)   {
				put("[0x0008][0x0022]", NCaseUI.getNormalizedDate(new Date(mills)));
				put("[0x0008][0x0032]", NCaseUI.getNormalizedTime(new Date(mills)));
			}

        }
	    catch (Exception e) {}

		}
    }

    
    /**
     * Datasets MUST be built correctly regardless of origin to support
     * IOD compatible testing/acceptance.
     */

    protected void addMovieIODs()
    {
       	// Keeps an instance UID already copied in; every other attribute below that is set without
       	// a check is overwritten.
       	if (getString("[0x0008][0x0018]")==null)
       	    put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(this));

		String tmp =  NCaseUI.getString("dicomservice.charset","ISO_IR 192");
		put("[0x0008][0x0005]",tmp);
		setCharset(tmp);

    	// Default frame layout of 640 by 480 with 8-bit samples and 3 samples per pixel; the movie
    	// constructor then overrides the dimensions.
    	put("[0x0028][0x0011]","640"); //columns
    	put("[0x0028][0x0010]","480"); //rows
    	put("[0x0028][0x0008]","0"); //number of frames
    	put("[0x0028][0x0004]","YBR_PARTIAL_420"); //photometric interpretation

		put("[0x0028][0x0002]","3"); // samples per pixel

		//and planar configuration
		put("[0x0028][0x0006]","0"); // color by pixel

    //depth mpeg2 frames
    	put("[0x0028][0x0100]","8"); // bits alloc
    	put("[0x0028][0x0101]","8"); // bits stored
    	put("[0x0028][0x0102]","7"); // high order bit
    	put("[0x0028][0x0103]","0"); // pixel representation = 0 for raw pixel data
    	  	
		// for what its worth output some nice to know lossy stuff
		put("[0x0028][0x2110]","01");
		put("[0x0018][0x0040]","25"); //cine rate
		put("[0x0008][0x2144]","25");

		// instance creator UID
       	put("[0x0008][0x0014]",DicomDict.getCompanyUID());

		Calendar calendarNow = Calendar.getInstance();
		String timeNow = NCaseUI.getNormalizedTime(calendarNow.getTime());
		String dateNow = NCaseUI.getNormalizedDate(calendarNow.getTime());

		put("[0x0008][0x0012]", dateNow);
		// The study date and time are always set to now here, so the null checks further down
		// never apply.
		put("[0x0008][0x0020]", dateNow);
		put("[0x0008][0x0021]", dateNow);
		put("[0x0008][0x0023]", dateNow);

		put("[0x0008][0x0013]", timeNow);
		put("[0x0008][0x0030]", timeNow);
		put("[0x0008][0x0031]", timeNow);
		put("[0x0008][0x0033]", timeNow);

		//the mandatory patient/study info must be filled out
		if(getString("[0x0010][0x0010]")==null)
     		put("[0x0010][0x0010]","");   //patient name

		if(getString("[0x0010][0x0020]")==null)
       		put("[0x0010][0x0020]","");   //patient ID
		
		if(getString("[0x0010][0x0030]")==null)
       		put("[0x0010][0x0030]","");

		if(getString("[0x0010][0x0040]")==null)
       		put("[0x0010][0x0040]","");   //patient sex (M/F/O)
		
		//the unique study uid is filled out
		if(getString("[0x0020][0x000d]")==null)
   			put("[0x0020][0x000d]",DicomDict.uniqueInstanceID(this));
		if(getString("[0x0008][0x0020]")==null)
            put("[0x0008][0x0020]",NCaseUI.getNormalizedDate(calendarNow.getTime()));
		if(getString("[0x0008][0x0030]")==null)
        	put("[0x0008][0x0030]",NCaseUI.getNormalizedTime(calendarNow.getTime()));
        if(getString("[0x0008][0x0090]")==null)
    		put("[0x0008][0x0090]","");   //referring physician
    	if(getString("[0x0020][0x0010]")==null)	
    		put("[0x0020][0x0010]","");   //study ID
    	if(getString("[0x0008][0x0050]")==null)
    		put("[0x0008][0x0050]","");   //accession number

		// these are the series-level items, abstracted from image
		put("[0x0008][0x0060]","OT"); //modality
		if(getString("[0x0020][0x000e]")==null)	
			put("[0x0020][0x000e]",DicomDict.uniqueInstanceID(this));
		if(getString("[0x0020][0x0011]")==null)	
			put("[0x0020][0x0011]","1");
        if(getString("[0x0008][0x103e]")==null)        	
    		put("[0x0008][0x103e]",NCaseUI.getTranslation("File Import"));
    	if(getString("[0x0020][0x0013]")==null)	// always 1 when not fragment
    		put("[0x0020][0x0013]","1");


    	// Fixed values are written last and replace any values copied from a source dataset.
    	put("[0x0008][0x0008]", "DERIVED\\SECONDARY");
    	put("[0x0018][0x1016]","Example Vendor");
    	put("[0x0018][0x1018]",NCaseUI.getVersionId());
    	put("[0x0018][0x1019]",NCaseUI.getVersion());
    	}
}
