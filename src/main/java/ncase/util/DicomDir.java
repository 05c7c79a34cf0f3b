/*
 * Reads and writes a DICOM media directory whose SOP class is Media Storage Directory Storage.
 * Queries begin at getRoot and reach records in one of two ways. They either follow the stored
 * next-record and lower-level offsets through getSequenceItem, or, when the root offset is
 * unusable, scan the Directory Record Sequence by position in the FromRootRecord methods. Both
 * ways yield padded list rows, UID lists, file: URLs and loaded DataFile objects, and they share
 * the rootDir, study, patient and item caches. Writing runs the other way: addRecord grows a
 * patient/study/series/image tree of DirectoryRecord objects, and flush serializes it and then
 * patches the byte offsets between records into the output.
 */
package ncase.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Builds on DicomFile, whose constructor parses the dataset; navigation here uses its get,
 * getString and getInteger accessors plus the sop byte buffer that getSequenceItem decodes items
 * from.
 */
public class DicomDir extends DicomFile {

    // Subrecord information
    private Hdr rootDir;
    /**
     * Set only by getRoot, and only when the first-record offset is absent or empty; it then sends
     * getStudies, getSeries, getImages, getNumStudies and the UID and URL queries to the
     * position-based scans instead of the offset walks.
     */
    private boolean rootHasAllRecords = false;
    /**
     * Used as a map from a trimmed Study Instance UID, or the key "all", to an int[] of study
     * record offsets; getStudyOffsets fills it.
     */
    private Hdr studyCache = new Hdr();
    /**
     * Used as a map from a study UID to the patient record that owns it; getPatientOwner fills it
     * on a successful search.
     */
    private Hdr patCache = new Hdr();
    /**
     * Used as a map from a record's byte offset, as a decimal string, to its decoded Hdr, so
     * repeated offset walks decode each item only once.
     */
    private Hdr itemCache = new Hdr();
    /**
     * Write-side tree for addRecord and flush: study UID mapped to a PATIENT DirectoryRecord whose
     * child, under the same UID, is the STUDY record; null until the first addRecord.
     */
    private Hashtable rootCache;
    /**
     * Static, so the counter keeps rising across all instances; DirectoryRecord evaluates ++nth
     * for every STUDY and SERIES record even when the tag exists, because the default argument is
     * computed before getString runs.
     */
    private static int nth = 0; // for default study and series numbers
    private boolean verbose = false;
    
    public DicomDir(String path) throws IOException, Exception {
	// base constructor parse IOD
	super(path, true, false);
    }
    
    public DicomDir(String path,boolean v) throws IOException, Exception {
	// base constructor parse IOD
	super(path, true, false);
	verbose = v;
    }
    
    /**
     * Same parse as the other constructors, with the listener handed to the DicomFile constructor;
     * verbose turns on the trace and dump output in the query methods.
     */
    public DicomDir(String path, boolean v, DataFileListener listener)
	throws IOException, Exception 
    {
        // base constructor parse IOD
	super(path, true, false, listener);
	verbose = v;
    }
    
    /**
     * Builds an instance without parsing any file; addRecord and flush both read path, which this
     * constructor does not set.
     */
    public DicomDir()  {
    }
    
    public void updateFromIOD() throws IOException {
        IOD.writeKVPs(this, false);
    }

    /**
     * Overrides the two-argument form from DicomFile by always passing false as the third
     * argument.
     */
    protected void makeIOD(byte[] input, boolean eVR) throws IOException {
        makeIOD(input, eVR, false);
    }

    /**
     * Computes the root record once and keeps it in rootDir, so later calls return it without
     * touching the dataset again.
     */
    public Hdr getRoot() throws IOException {
        if (rootDir != null)
            return rootDir;
        if (verbose)
            NCaseUI.trace("DicomDir","Start getRoot....",99);
        // (0004,1220) is the Directory Record Sequence; the decode needs its raw bytes, so a value
        // that is missing or not a byte[] means there is no directory.
        Object rootRecords = get("[0x0004][0x1220]");
        if (rootRecords == null || !(rootRecords instanceof byte[])) {
            throw new IOException("DicomDir: getRoot, no directory");
        }
        byte[] rootDirSeq = (byte[]) rootRecords;
        if (verbose)
            new MessageItem(false, false).
                 decodeSequence("[0x0004][0x1220]", rootDirSeq);
        Hdr root;
        // Get offset of 1st root record.
        String offS = getString("[0x0004][0x1200]");
        // (0004,1200), the offset of the first root-level record, is read as text first so that an
        // empty value can be told apart from a number.
        if (offS != null && offS.length() >= 1) {
            int off = getInteger("[0x0004][0x1200]");
            // Decoding at a bad offset throws; the fallback takes item 0 of the sequence but
            // leaves rootHasAllRecords false, so queries still follow offsets from there.
            try {
		root = getSequenceItem(off);
	    } catch (Exception ex ) {
		NCaseUI.trace("DicomDir","getRoot root offset ("+off
		                      +") Exception: "+ex,2);
		root = getSequenceItems("[0x0004][0x1220]", 0);
	    }
	    
        } else {
	    // If out of spec, read root and use all records
	    NCaseUI.trace("DicomDir","getRoot root offset = ["+offS+
	               "] should be a number !",3);
            // With no usable offset, rootDir becomes the sequence-level header whose items the
            // FromRootRecord methods index as [0x0004][0x1220][n], and the flag routes later
            // queries to those scans.
            root = getSequenceItems("[0x0004][0x1220]", 0);
	    rootHasAllRecords = true;
        }
        if (verbose) {
            NCaseUI.trace("DicomDir","End getRoot["
        	         +root.size()+"]",99);
            root.dump();
        }
        rootDir = root;
        return root;
    }

    public int[] getStudyOffsets() throws IOException {
        return getStudyOffsets(null);
    }

    /**
     * Returns offsets of all study records when studyUidSpec is null, or only those whose trimmed
     * Study Instance UID equals the trimmed spec. Each key is cached, so a repeat call returns the
     * very same array.
     */
    public int[] getStudyOffsets(String studyUidSpec) throws IOException {
        String studyUID;
        if (studyUidSpec == null)
            studyUID = "all";
        else
            studyUID = studyUidSpec.trim();
        int[] studies = (int[]) studyCache.get(studyUID);
        if (studies != null)
            return studies;

        if (verbose)
            NCaseUI.trace("DicomDir","Start getStudyOffsets..",99);

        // Parse patient or study record based on root directory record level
        Hdr root = getRoot();
        // The root record type decides where studies live: under a PATIENT root each patient's
        // lower-level offset (0004,1420) starts its study chain, and under a STUDY root the chain
        // from the first-record offset is the study list itself.
        String rootLevel = root.getString("[0x0004][0x1430]");
        int topOffset = getInteger("[0x0004][0x1200]");
        Vector studyOffsets = new Vector();
        // Collect child offsets
        if ("PATIENT".equals(rootLevel)) {
            // Walks the patient chain from the first-record offset, then each patient's study
            // chain in turn, so studies are collected patient by patient.
            Vector patientOffsets = allRecords(topOffset);
            for (int p = 0; p < patientOffsets.size(); p++) {
                Hdr patient = getSequenceItem(((Integer) patientOffsets
                        .elementAt(p)).intValue());
                int studyOffset = patient.getInteger("[0x0004][0x1420]");
                if ("all".equals(studyUID))
                    allRecords(studyOffset, studyOffsets);
                else
                    allStudyRecords(studyOffset, studyOffsets, studyUID);
            }
        } else if ("STUDY".equals(rootLevel)) {
            if ("all".equals(studyUID))
                allRecords(topOffset, studyOffsets);
            else
                allStudyRecords(topOffset, studyOffsets, studyUID);
        } else {
            // Root levels other than PATIENT or STUDY are not navigated here.
            throw new IOException("DicomDir: unsupported record type: "
                    + rootLevel + " for study uid = " + studyUID);
        }
        // cache all studies
        if ("all".equals(studyUID)) {
            if (verbose)
                NCaseUI.trace("DicomDir","Start Build StudyOffsets..",99);
            // After an "all" walk, each study offset is also filed under its own UID so later
            // single-UID lookups hit the cache; a UID found twice grows its array, e.g. offsets
            // 400 then 900 give {400, 900}.
            for (int si = 0; si < studyOffsets.size(); si++) {
                int sptr = ((Integer) studyOffsets.elementAt(si)).intValue();
                Hdr study = getSequenceItem(sptr);
		String sUID = study.getString("[0x0020][0x000d]");
		// Studies without a UID stay in the "all" array but get no per-UID entry.
		if (sUID != null) {
		    String s = sUID.trim();
		    int [] list = (int []) studyCache.get(s);
		    if (list == null)  {
		        list = new int[1];
			list[0] = sptr;
		    } else {
		        int []additems = new int[list.length+1];
			System.arraycopy(list,0,additems,0,list.length);
			additems[list.length] = sptr;
			list = additems;
		    }
		    studyCache.put(s,list);
		}
            }
            if (verbose)
                NCaseUI.trace("DicomDir","End Build StudyOffsets..",99);
        }
        int len = studyOffsets.size();
        int[] rv = new int[len];
        for (int i = 0; i < rv.length; i++)
            rv[i] = ((Integer) studyOffsets.elementAt(i)).intValue();
        if (verbose)
            NCaseUI.trace("DicomDir","End getStudyOffsets["+rv.length+"]",99);
	// Cached under the exact key used for lookup, so an empty result for an unknown UID is also
	// remembered.
	studyCache.put(studyUID, rv);
        return rv;
    }

    /**
     * Finds the patient whose study chain holds a study with this UID by walking every patient and
     * every study. Only a PATIENT root can answer; a STUDY root or no match returns null and
     * caches nothing.
     */
    public Hdr getPatientOwner(String studyUID) throws IOException {
        Hdr pat = (Hdr) patCache.get(studyUID);
        if (pat != null)
            return pat;
        // Parse patient record based on root directory record level
        Hdr root = getRoot();
        String rootLevel = root.getString("[0x0004][0x1430]");
        int topOffset = getInteger("[0x0004][0x1200]");
        if ("PATIENT".equals(rootLevel)) {
            Vector patients = allRecords(topOffset);
            for (int p = 0; p < patients.size(); p++) {
                Hdr patient = getSequenceItem(((Integer) patients
                        .elementAt(p)).intValue());
                Vector studies = allRecords(patient.getInteger("[0x0004][0x1420]"));
                for (int s = 0; s < studies.size(); s++) {
                    Hdr study = getSequenceItem(((Integer) studies
                            .elementAt(s)).intValue());
                    String studyUID2 = study.getString("[0x0020][0x000d]");
                    if (studyUID2 != null)
                        studyUID2 = studyUID2.trim();
                    // The argument is compared untrimmed with the trimmed record UID, so a match
                    // needs the caller to pass a trimmed UID.
                    if (studyUID.equals(studyUID2)) {
                        patCache.put(studyUID, patient);
                        return patient;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Counts from the flat scan when offsets are unusable; otherwise it takes the length of the
     * full offset walk, which also fills studyCache for later lookups.
     */
    public int getNumStudies() throws IOException {
        if (rootHasAllRecords)
	    return getNumStudiesFromRootRecord();
	else	
            return getStudyOffsets().length;
    }
    
    /**
     * Counts STUDY items in sequence order, e.g. types PATIENT, STUDY, SERIES, IMAGE, STUDY give
     * 2. It relies on rootDir, which only getRoot sets.
     */
    private int getNumStudiesFromRootRecord() {
        int cnt = 0;
	int idx = 0;
	// Items 0, 1, 2 and so on are read until one has no record type; an exception from reading
	// past the end also ends the loop, and the count so far is returned.
	try { for (;;) {
            String level = rootDir.getString("[0x0004][0x1220]["+(idx++)+"]."
                                             +"[0x0004][0x1430]");
            if (level == null || level.trim().length()  < 1)
                break;
	    if ("STUDY".equalsIgnoreCase(level.trim()))
	        cnt++;
        } } catch (Exception ex) {
	}
        if (verbose)
            NCaseUI.trace("DicomDir","getNumStudiesFromRootRecord="+cnt,99);
	return cnt;
    }

    public String[] getStudies(ListFields fields) throws IOException {
        return getStudies(fields, null);
    }


    /**
     * Produces one padded row per distinct study UID, with columns chosen by fields; the listener
     * is told of progress as the patients are processed.
     */
    public String[] getStudies(ListFields fields,DataFileListener listener)
	throws IOException 
    {
	if (verbose)
	    NCaseUI.trace("DicomDir","Start getStudies",99);
        Hdr root = getRoot();
        // The flat scan ignores the listener, so no progress events are sent on this path.
        if (rootHasAllRecords) {
	    if (verbose)
		NCaseUI.trace("DicomDir","getStudies from /",99);
	    return getStudiesFromRootRecord(fields,listener);
	}
        String rootLevel = root.getString("[0x0004][0x1430]");
        int topOffset = getInteger("[0x0004][0x1200]");
        Vector lines = new Vector();
	// Shared across all patients, so a study UID already listed under an earlier patient is not
	// listed again.
	Hashtable studyUIDs = new Hashtable();
        // Collect study rows
        if ("PATIENT".equals(rootLevel)) {
            Vector patientOffsets = allRecords(topOffset);
            // A PATIENT root with no patient records yields an empty array before any progress is
            // computed, which also keeps the division below from seeing zero.
            if (patientOffsets.size() == 0) {
                return new String[0];
            }
	    // Each patient gets an equal slice of 0 to 100 for progress: with 4 patients, scale is 25
	    // and patient 2 starts at 50.
	    double scale = 100.0/patientOffsets.size();
            for (int p = 0; p < patientOffsets.size(); p++) {
                Hdr patient = getSequenceItem(((Integer) patientOffsets
                        .elementAt(p)).intValue());
                Vector studies = allRecords(patient.getInteger("[0x0004][0x1420]"));
                addStudyEntries(lines, patient, studies, fields,studyUIDs,
		                listener, p*scale,scale);
            }
        } else if ("STUDY".equals(rootLevel)) {
            // Under a STUDY root there is no patient record, so columns fall back to nothing
            // beyond the study, and progress spans the full 0 to 100.
            Vector studies = allRecords(topOffset);
            addStudyEntries(lines, null, studies, fields, studyUIDs,
	                        listener, 0.0, 100.0);
        } else {
            throw new IOException("DicomDir: unsupported record type: " 
				  + rootLevel + " other fields = "
				  + root);
        }
        String[] rv = new String[lines.size()];
        for (int i = 0; i < rv.length; i++)
            rv[i] = (String) lines.elementAt(i);
        if (verbose)
            NCaseUI.trace("DicomDir","End getStudies["+rv.length+"]",99);
        return rv;
    }
    
    /**
     * Uses a counting pass to size the array, then fills one row per STUDY item in sequence order.
     * Each study is paired with the nearest PATIENT item before it, which supplies any column the
     * study lacks.
     */
    private String[] getStudiesFromRootRecord(ListFields fields,
                                              DataFileListener listener) 
    {
        String[] rv = new String[getNumStudiesFromRootRecord()];
	int idx = 0;
	int ridx = 0;
	Hdr patient = null;
        try { for (;;) {
            String level = rootDir.getString("[0x0004][0x1220]["+(idx)+"]."
                                             +"[0x0004][0x1430]");
            if (level == null || level.trim().length()  < 1)
                break;
	    // The flat order stands in for the hierarchy: a PATIENT item becomes the owner of every
	    // STUDY item after it until the next PATIENT item.
	    if ("PATIENT".equalsIgnoreCase(level.trim()))
		patient = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
	    else if ("STUDY".equalsIgnoreCase(level.trim())) {
		Hdr study = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		rv[ridx] = "";
		for (int f=0; f<fields.getNumberOfFields(); f++) {
		    String fieldName = DicomDict.getDicomName(
		                              fields.getFieldNameAt(f));
		    String vs = study.getString(fieldName); 
	            // Modality (0008,0060) and Modalities in Study (0008,0061) stand in for each other
	            // when the requested one is missing, first on the study and then on the patient.
	            if (vs == null 
		        && "[0x0008][0x0061]".equals(fieldName)){
			vs = study.getString("[0x0008][0x0060]"); 
		    } else if (vs == null 
		        && "[0x0008][0x0060]".equals(fieldName)){
			vs = study.getString("[0x0008][0x0061]"); 
		    }
	            if (vs == null && patient != null) {
			vs = patient.getString(fieldName);
	                if (vs == null 
			    && "[0x0008][0x0061]".equals(fieldName)){
			    vs = patient.getString("[0x0008][0x0060]"); 
			} else if (vs == null 
			   && "[0x0008][0x0060]".equals(fieldName)){
			    vs = patient.getString("[0x0008][0x0061]"); 
			}
		    }
		    rv[ridx] += ListFields.padField(vs,
		                                    fields.getFieldWidthAt(f));
		}
		ridx++;
	    }
            idx++;
        } 
        } catch (Exception ex) {
        };
        return rv;
    }

    /**
     * Scans in flat order while tracking the current patient and study. SERIES items count only
     * while the last STUDY item has the requested UID, and each column falls back from series to
     * study to patient.
     */
    private String[] getSeriesFromRootRecord(String studyUID,ListFields fields){
	Vector rows = new Vector();
	int idx = 0;
	Hdr patient = null;
	String lastStudyUID = null;
	Hdr study = null;
        try { for (;;) {
            String level = rootDir.getString("[0x0004][0x1220]["+(idx)+"]."
                                             +"[0x0004][0x1430]");
            if (level == null || level.trim().length()  < 1)
                break;
	    // A new patient clears the study context, so its series cannot match a study UID left over
	    // from the previous patient.
	    if ("PATIENT".equalsIgnoreCase(level.trim())) {
		lastStudyUID = null;
		study = null;
		patient = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
	    } else if ("STUDY".equalsIgnoreCase(level.trim())) {
		study = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		lastStudyUID = study.getString("[0x0020][0x000d]"); 
	    } else if ("SERIES".equalsIgnoreCase(level.trim())) {
	        if (studyUID.equals(lastStudyUID)) {
		    Hdr series = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		    String line = "";
		    for (int f=0; f<fields.getNumberOfFields(); f++) {
			String fieldName = DicomDict.getDicomName(
						      fields.getFieldNameAt(f));
			String vs = series.getString(fieldName); 
			if (vs == null && study != null)
			    vs = study.getString(fieldName); 
			if (vs == null && patient != null)
			    vs = patient.getString(fieldName); 
			line += ListFields 
			          .padField(vs,fields.getFieldWidthAt(f));
		    }
                    rows.addElement(line);
		}
	    }
            idx++;
        } } catch (Exception ex) {
        }
        String[] rv = new String[rows.size()];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = (String) rows.elementAt(i);
        }
        return rv;
    }

    /**
     * Like the series scan, but one level deeper: IMAGE items count only while both the last STUDY
     * and the last SERIES UID match, and columns fall back from image to series, study and
     * patient.
     */
    private String[] getImagesFromRootRecord(String studyUID,
                                             String seriesUID,
                                             ListFields fields){
	Vector rows = new Vector();
	int idx = 0;
	Hdr patient = null;
	String lastStudyUID = null;
	Hdr study = null;
	Hdr series = null;
	String lastSeriesUID = null;
        try { for (;;) {
            String level = rootDir.getString("[0x0004][0x1220]["+(idx)+"]."
                                             +"[0x0004][0x1430]");
            if (level == null || level.trim().length()  < 1)
                break;
	    if ("PATIENT".equalsIgnoreCase(level.trim())) {
		lastStudyUID = null;
		study = null;
		lastSeriesUID = null;
		series = null;
		patient = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
	    } else if ("STUDY".equalsIgnoreCase(level.trim())) {
		// A new study clears the series context, so images cannot match under a series belonging
		// to the previous study.
		lastSeriesUID = null;
		series = null;
		study = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		lastStudyUID = study.getString("[0x0020][0x000d]"); 
	    } else if ("SERIES".equalsIgnoreCase(level.trim())) {
		series = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		lastSeriesUID = series.getString("[0x0020][0x000e]"); 
	    } else if ("IMAGE".equalsIgnoreCase(level.trim())) {
	        if (studyUID.equals(lastStudyUID) 
		    && seriesUID.equals(lastSeriesUID)) {
		    Hdr image = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		    String line = "";
		    for (int f=0; f<fields.getNumberOfFields(); f++) {
			String fieldName = DicomDict.getDicomName(
						      fields.getFieldNameAt(f));
			String vs = image.getString(fieldName); 
			if (vs == null && series != null)
			    vs = series.getString(fieldName); 
			if (vs == null && study != null)
			    vs = study.getString(fieldName); 
			if (vs == null && patient != null)
			    vs = patient.getString(fieldName); 
			// When an image has no SOP Instance UID, the Referenced SOP Instance UID in File
			// (0004,1511) is used instead; DirectoryRecord writes that element into every IMAGE
			// record.
			if (vs == null && "[0x0008][0x0018]"
			                   .equals(fieldName)) {
			    vs = image.getString("[0x0004][0x1511]");
		        }
			line += ListFields 
			          .padField(vs,fields.getFieldWidthAt(f));
		    }
                    rows.addElement(line);
		}
	    }
            idx++;
        } } catch (Exception ex) {
        }
        String[] rv = new String[rows.size()];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = (String) rows.elementAt(i);
        }
        return rv;
    }
    
    /**
     * Finds the first IMAGE item under the matching study and series whose UID equals imageUID,
     * and turns its Referenced File ID (0004,1500) into a file: URL. Items that carry no UID at
     * all are matched by Instance Number equal to frame. Running out of items returns null.
     */
    private String getImageURLFromRootRecord(String studyUID,
                                             String seriesUID,
                                             String imageUID,int frame)
                                             throws IOException {
      String lastStudyUID = null;
      String lastSeriesUID = null;
      int idx = 0;
      // Drops the last eight characters of path; what remains is the prefix that the file ID is
      // appended to.
      int xpln = path.length()-8;
      String xpstring = path.substring(0,xpln);
      String fileSeparator = NCaseUI.getFileSeparator();
      // Any exception inside the loop, including the IOExceptions thrown below for a bad or
      // missing file ID, reaches this handler and becomes a null result.
      try { for (;;) {
            String level = rootDir.getString("[0x0004][0x1220]["+(idx)+"]."
                                             +"[0x0004][0x1430]");
            if (level == null || level.trim().length() < 1) {
                return null;
            }
            if ("PATIENT".equalsIgnoreCase(level.trim())) {
                lastStudyUID = null;
		lastSeriesUID = null;
            } else if ("STUDY"
                                            .equalsIgnoreCase(level.trim())) {
                lastSeriesUID = null;
		Hdr study = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		lastStudyUID = study.getString("[0x0020][0x000d]"); 
	    } else if ("SERIES"
			                .equalsIgnoreCase(level.trim())) {
		Hdr series = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		lastSeriesUID = series.getString("[0x0020][0x000e]"); 
	    } else if ("IMAGE"
			          .equalsIgnoreCase(level.trim())) {
	        // Both context UIDs must match; they are reset by PATIENT and STUDY items exactly as
	        // in the image listing scan.
	        if (studyUID.equals(lastStudyUID) 
		    && seriesUID.equals(lastSeriesUID)) {
		    Hdr image = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		    String imageUID2 = 
		        image.getString("[0x0008][0x0018]"); 
		    if (imageUID2 == null)
		        imageUID2 = 
			    image.getString("[0x0004][0x1511]"); 
		    int imageFrame = image.getInteger("[0x0020][0x0013]");
		    // A UID-less item is taken only if its Instance Number equals frame; otherwise the
		    // scan moves on to the next index.
		    if (imageUID2 == null || imageUID2.equals(imageUID)) {
		        if (imageUID2 == null && imageFrame != frame) {
			    idx++;
			    continue;
			}
			if (imageUID2 == null)
			    NCaseUI.trace("DicomDir","getImageURLFromRootRecord "+
			               	  "- using indexing",3);
			String filePath = 
			    image.getString("[0x0004][0x1500]");
			// A file ID with a ".." component, in either separator style, is rejected.
			if (filePath != null && hasParentReference(filePath)) {
			    throw new IOException(
			       "DicomDir: getImageURLFromRoot: invalid path"+
			       " for "+imageUID);
			}
			if (filePath != null) {
			    // A separator is prefixed when the file ID has none, so it joins the prefix as a
			    // separate path component.
			    if (!filePath.startsWith("/") 
			        && !filePath.startsWith("\\")) {
			        filePath = fileSeparator + filePath;
			    }
			    // On "/" systems, backslash-separated components are turned into slashes; other
			    // systems keep the ID as stored.
			    if (fileSeparator.equals("/")) {
				return "file:/"
				              +xpstring
					      +filePath.replace('\\','/');
			    }
			    return "file:/"+xpstring+filePath;
			}
			throw new IOException(
			       "DicomDir: getImageURLFromRoot: no path"+
			       " specified for "+imageUID);
		    }
		}
	    }
            idx++;
        } } catch (Exception ex) {
	    return null;
	}
    }

    /**
     * Lists the Series Instance UIDs under the last STUDY item with this UID, in sequence order;
     * series without a UID are left out.
     */
    private String[] getSeriesUIDsFromRootRecord(String studyUID) {
        Vector series = new Vector();
	int idx = 0;
	String lastStudyUID = null;
        try { for (;;) {
            String level = rootDir.getString("[0x0004][0x1220]["+(idx)+"]."
                                             +"[0x0004][0x1430]");
            if (level == null || level.trim().length()  < 1)
                break;
	    if ("PATIENT".equalsIgnoreCase(level.trim())) {
		lastStudyUID = null;
	    } else if ("STUDY".equalsIgnoreCase(level.trim())) {
		Hdr study = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		lastStudyUID = study.getString("[0x0020][0x000d]"); 
	    } else if ("SERIES".equalsIgnoreCase(level.trim())) {
	        if (studyUID.equals(lastStudyUID)) {
		    Hdr serieshdr = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		    String serieshdrUID = 
		        serieshdr.getString("[0x0020][0x000e]"); 
		    if (serieshdrUID != null)
			series.addElement(serieshdrUID);
		}
	    }
            idx++;
        } } catch (Exception ex) {
        }
        String[] rv = new String[series.size()];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = (String) series.elementAt(i);
        }
        return rv;
    }

    /**
     * Lists image UIDs in sequence order for the matching study and series, preferring the SOP
     * Instance UID over the referenced one (0004,1511); images with neither are left out.
     */
    private String[] getImageUIDsFromRootRecord(String studyUID,
                                                String seriesUID) {
        Vector images = new Vector();
      String lastStudyUID = null;
      String lastSeriesUID = null;
      int idx = 0;
      try { for (;;) {
            String level = rootDir.getString("[0x0004][0x1220]["+(idx)+"]."
                                             +"[0x0004][0x1430]");
            if (level == null || level.trim().length()  < 1)
                break;
            if ("PATIENT".equalsIgnoreCase(level.trim())) {
                lastStudyUID = null;
		lastSeriesUID = null;
            } else if ("STUDY".equalsIgnoreCase(level.trim())){
                lastSeriesUID = null;
		Hdr studyhdr = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		lastStudyUID = studyhdr.getString("[0x0020][0x000d]"); 
	    } else if ("SERIES".equalsIgnoreCase(level.trim())) {
		Hdr serieshdr = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		lastSeriesUID = serieshdr.getString("[0x0020][0x000e]"); 
	    } else if ("IMAGE".equalsIgnoreCase(level.trim())) {
	        if (studyUID.equals(lastStudyUID) 
		    && seriesUID.equals(lastSeriesUID)) {
		    Hdr image = rootDir.getSequenceItems("[0x0004][0x1220]",idx);
		    String imageUID2 = 
		        image.getString("[0x0008][0x0018]"); 
		    if (imageUID2 == null) {
		        imageUID2 
		            = image.getString("[0x0004][0x1511]"); 
	            }
		    if (imageUID2 != null)
                        images.addElement(imageUID2);
		}
	    }
            idx++;
        } } catch (Exception ex) {
        }
        String[] rv = new String[images.size()];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = (String) images.elementAt(i);
        }
        return rv;
    }

    /**
     * Offset-walk version of the image listing: scans every study for the trimmed UID, then that
     * study's series chain for the series UID, and adds one row per image in it.
     */
    public String[] getImages(String studyUID, String seriesUID,
                              ListFields fields) throws IOException {
        if (rootHasAllRecords)
	    return getImagesFromRootRecord(studyUID,seriesUID,fields);
	else {
            Vector lines = new Vector();
            // Studies are taken from the full list and filtered here, so every study record
            // sharing the UID is searched.
            int[] studies = getStudyOffsets();
            // The patient from getPatientOwner supplies fallback columns; under a STUDY root it is
            // null and only image, series and study are consulted.
            Hdr patient = getPatientOwner(studyUID);
            for (int s = 0; s < studies.length; s++) {
                Hdr study = getSequenceItem(studies[s]);
                String studyUID2 = study.getString("[0x0020][0x000d]");
                if (studyUID2 != null)
                    studyUID2 = studyUID2.trim();
                if (!studyUID.equals(studyUID2))
                    continue;
                Vector series = allRecords(study
                        .getInteger("[0x0004][0x1420]"));
                for (int si = 0; si < series.size(); si++) {
                    Hdr seriesHdr = getSequenceItem(((Integer) series
                            .elementAt(si)).intValue());
                    String seriesUID2 = seriesHdr.getString("[0x0020][0x000e]");
                    if (!seriesUID.equals(seriesUID2))
                        continue;
                    Vector images = allRecords(seriesHdr
                            .getInteger("[0x0004][0x1420]"));
                    addImageEntries(lines, patient, study, seriesHdr, images,
                            fields);
                }
            }
            String[] rv = new String[lines.size()];
            for (int i = 0; i < rv.length; i++)
                rv[i] = (String) lines.elementAt(i);
            return rv;
	}
    }

    /**
     * Builds a file: URL for one image by joining the file IDs found along the patient, study,
     * series and image records; with an empty imageUID it picks the image by position instead.
     */
    public String getImageURL(String studyUID, String seriesUID,
                              String imageUID,int frame) throws IOException {
        if (path == null)
            throw new IOException("DicomDir.getImageURL: null path");
	if (studyUID == null 
	    || seriesUID == null || imageUID == null) {
	    throw new IOException(
	             "DicomDir.getImageURL: null uid: "
	             + studyUID
		     + ","+seriesUID
		     + ","+imageUID);
        }
        // With unusable offsets, the flat scan answers; it returns null where this path would
        // throw.
        if (rootHasAllRecords)
	    return getImageURLFromRootRecord(studyUID,
	                                     seriesUID,imageUID,frame);
        // Studies come from the per-UID cache but are still checked by UID in the loop.
        int[] studies = getStudyOffsets(studyUID);
	// Drops the last eight characters of path, then strips one trailing separator and adopts it as
	// the output separator in place of the platform one.
	String xpath = path.substring(0,path.length()-8);
	String fileSeparator = NCaseUI.getFileSeparator();
	if (xpath.endsWith("/")){
	    xpath = xpath.substring(0,xpath.length()-1);
	    fileSeparator = "/";
	} else if (xpath.endsWith("\\")) {
	    xpath = xpath.substring(0,xpath.length()-1);
	    fileSeparator = "\\";
	}
	String imagePath = "";
	// File IDs pile up in order: patient with a trailing backslash, then study, then series after
	// a backslash; the instance ID is added last.
	Hdr patientHdr = getPatientOwner(studyUID);
	String patientPath = patientHdr == null
	    ? null : patientHdr.getString("[0x0004][0x1500]");
	if (patientPath != null) 
	    imagePath += patientPath + "\\";
        for (int s = 0; s < studies.length; s++) {
            Hdr study = getSequenceItem(studies[s]);
            String studyUID2 = study.getString("[0x0020][0x000d]");
            if (studyUID2 != null)
                studyUID2 = studyUID2.trim();
            if (!studyUID.equals(studyUID2))
                continue;
	    // Each matching study appends its own file ID, so file IDs from several study records with
	    // the same UID build up in turn.
	    String studyPath = study.getString("[0x0004][0x1500]");
	    if (studyPath != null)
	        imagePath += studyPath;
            Vector series = allRecords(study
                    .getInteger("[0x0004][0x1420]"));
            for (int si = 0; si < series.size(); si++) {
                Hdr seriesHdr = getSequenceItem(((Integer) series
                        .elementAt(si)).intValue());
                String seriesUID2 = seriesHdr.getString("[0x0020][0x000e]");
                if (!seriesUID.equals(seriesUID2))
                    continue;
		String seriesPath = seriesHdr.getString("[0x0004][0x1500]");
		if (seriesPath != null)
		    imagePath += "\\" + seriesPath;
                Vector images = allRecords(seriesHdr
                        .getInteger("[0x0004][0x1420]"));
                for (int i = 0; i < images.size(); i++) {
                    Hdr image = getSequenceItem(((Integer) images
                            .elementAt(i)).intValue());
                    String imageUID2 = image.getString("[0x0008][0x0018]");
                    if (imageUID2 == null) {
		        imageUID2 
		            = image.getString("[0x0004][0x1511]"); 
	            }
		    // With an empty imageUID, the image is chosen by its place in the series chain, e.g.
		    // frame 2 picks the third image, and a negative frame takes the first; otherwise the
		    // UIDs must match.
		    boolean idxBased = imageUID == null 
			    	    || imageUID.trim().length() < 1;
		    // Match by uid, or by index when no uid is given
		    if (idxBased ? frame >= 0 && i != frame
		                 : !imageUID.equals(imageUID2))
			continue;
		    String instancePath 
		        = image.getString("[0x0004][0x1500]");
		    // An image with no file ID ends this series' scan; if no later series yields a path,
		    // the method throws below.
		    if (instancePath == null)
			break;
		    String fullPath = imagePath + "\\" + instancePath;
		    // A ".." component anywhere in the assembled path rejects the lookup.
		    if (hasParentReference(fullPath))
			throw new IOException(
			    "DicomDir.getImageURL: invalid path for SOP instance");
		    // convert local file path to URL form
		    if (fileSeparator.equals("/")) {
			return "file:/" 
			    +xpath+fullPath.replace('\\','/');
		    }
		    return "file:/" +xpath+fullPath;
		}
	    }
	}
	// Reached when no study, series and image combination produced a file ID.
	throw new IOException(
	    "DicomDir.getImageURL: No Path for SOP instance");
    }

    // Get UIDs of series under a given studyUID
    public String[] getSeriesUIDs(String studyUID) 
        throws IOException 
    {
        // Offset path: series are gathered from every study record with this UID and listed once
        // each, in the order first seen.
        if (rootHasAllRecords)
	    return getSeriesUIDsFromRootRecord(studyUID);
        int[] studies = getStudyOffsets(studyUID);
        Vector series = new Vector();
        for (int i = 0; i < studies.length; i++) {
            Hdr study = getSequenceItem(studies[i]);
            Vector series1 = allRecords(study
                    .getInteger("[0x0004][0x1420]"));
            for (int si = 0; si < series1.size(); si++) {
                Hdr seriesHdr = getSequenceItem(((Integer) series1
                        .elementAt(si)).intValue());

                String seriesUID = seriesHdr.getString("[0x0020][0x000e]");
                // A series UID that shows up under several matching study records is listed only
                // once.
                if (!series.contains(seriesUID))
                    series.addElement(seriesUID);
            }
        }
        String[] rv = new String[series.size()];
        for (int i = 0; i < rv.length; i++)
            rv[i] = (String) series.elementAt(i);
        return rv;
    }

    // Get UIDs of images under given studyUID and seriesUID
    public String[] getImageUIDs(String studyUID, String seriesUID)
            throws IOException {
        // Offset path for image UIDs; each UID is listed once even if it recurs in several series
        // or study records.
        if (rootHasAllRecords)
	    return getImageUIDsFromRootRecord(studyUID,seriesUID);
        else {
            int[] studies = getStudyOffsets(studyUID);
            Vector images = new Vector();
            for (int s = 0; s < studies.length; s++) {
                Hdr study = getSequenceItem(studies[s]);
                Vector series = allRecords(study
                        .getInteger("[0x0004][0x1420]"));
                for (int si = 0; si < series.size(); si++) {
                    Hdr seriesHdr = getSequenceItem(((Integer) series
                            .elementAt(si)).intValue());
                    String seriesUID2 = seriesHdr.getString("[0x0020][0x000e]");
                    // A null seriesUID accepts every series of the study.
                    if (seriesUID != null && !seriesUID.equals(seriesUID2))
                        continue;
                    Vector images1 = allRecords(seriesHdr
                            .getInteger("[0x0004][0x1420]"));
                    for (int i = 0; i < images1.size(); i++) {
                        Hdr image = getSequenceItem(((Integer) images1
                                .elementAt(i)).intValue());
                        String imageUID = image.getString("[0x0008][0x0018]");
                        if (imageUID == null) {
			    imageUID 
		        	= image.getString("[0x0004][0x1511]"); 
			}
                        // The SOP Instance UID is preferred, with (0004,1511) as a fallback;
                        // images with neither are skipped.
                        if (imageUID != null 
		            && !images.contains(imageUID))
                            images.addElement(imageUID);
                    }
                }
            }
            String[] rv = new String[images.size()];
            for (int i = 0; i < rv.length; i++)
                rv[i] = (String) images.elementAt(i);
            return rv;
	}
    }
    
    public DataFile[] getDataFiles(String studyUID, String seriesUID)
    throws IOException
    {
	return getDataFiles(studyUID, seriesUID, (DataFileListener)null);
    }

    public DataFile[] getDataFiles(String studyUID, String seriesUID,
    DataFileListener listener) throws IOException {
	return getDataFiles(studyUID, seriesUID, listener, (ProgressInfo)null);
    }

    /**
     * Loads every image of one series, or, when seriesUID is null, of each series of the study in
     * turn, and joins the arrays in series order. An image that fails becomes a TextFile holding
     * the error text, so one bad file does not stop the rest.
     */
    public DataFile[] getDataFiles(String studyUID, String seriesUID,
    DataFileListener listener, ProgressInfo progress) throws IOException {
        DataFile []rv = null;
        String []seriesUIDs;
        // Series lists come from getSeriesUIDs and image lists from getImageUIDs, so both offset
        // and flat-scan directories are handled.
        if (seriesUID == null) {
            seriesUIDs = getSeriesUIDs(studyUID);
	} else {
	    seriesUIDs = new String[1];
	    seriesUIDs[0] = seriesUID;
	}
	// Counters are reset here and then grow across all series: numberOfImages by each series'
	// count and imageNumber by one per image attempted.
	if (progress != null) {
	    progress.numberOfImages = 0;
	    progress.imageNumber = 0;
	}
	for (int s=0; s<seriesUIDs.length; s++) {
	    String []imageStrings = getImageUIDs(studyUID,
	                                         seriesUIDs[s]);
	    if (imageStrings == null || imageStrings.length < 1)
	        continue;
	    DataFile []images = new DataFile[imageStrings.length];
	    if (progress != null) 
		progress.numberOfImages += imageStrings.length;
	    for (int i=0; i < imageStrings.length; i++) {
		try {
		    if (progress != null) 
			progress.imageNumber += 1;
		    if (listener != null) {
			// The first event for an image reports 0 before loading; the second, after loading,
			// reports 99.
			listener.dataUpdate(new DataFileEvent(this,
							 progress,
							 0,
							 0,
							 i+1,
							 imageStrings.length));
		    }
		    // The index i is passed as frame; getImageURL uses it only when matching by position,
		    // which happens when the UID is empty.
		    String imageURL = getImageURL(studyUID,
	                                          seriesUIDs[s],
						  imageStrings[i],i);
		    images[i] = new DicomFile(imageURL.substring(6));
		    // Param to reduce the size of an image
		    String psize = new ProtocolUI(images[i])
				       .getValue("autoSize");
		    // A non-numeric autoSize value is traced and ignored, leaving the preferred width
		    // unset.
		    if (psize != null) {
		        try {
			    images[i].setPreferredWidth(
			                     Integer.parseInt(psize));
			} catch (Exception ex) {
			    NCaseUI.trace("DicomDir","getDataFiles - "
			                  +"auto reduce to "+psize
			    		  +" Exception: "+ex,2);
			}
		    }
		    if (listener != null) {
			if (progress == null)
	        	    listener.dataUpdate(new DataFileEvent(this,
							     images[i],
							     100-1,
							     0,
							     i+1,
							     imageStrings
							         .length));
			else
			    listener.dataUpdate(new DataFileEvent(this,
							     progress,
							     100-1,
							     0,
							     i+1,
							     imageStrings
							         .length));
		    }
		} catch (Exception e) { 
		    // Any failure, including a null URL from the flat scan, lands here, and the error
		    // event carries the TextFile in place of the image.
		    TextFile notImage = new TextFile();
	            notImage.setText("DicomDir.getDataFiles["+i+"]:"+e);
		    images[i] = notImage;
		    if (listener != null) {
	        	listener.dataUpdate(new DataFileEvent(this,
						         images[i],
						         0,
						         4,
						         i+1,
						         imageStrings
							     .length));
		    }
		};
	    }
	    // The first series' array is used as is; each later series is appended by copying into a
	    // larger array.
	    if (rv == null)
	        rv = images;
	    else {
		DataFile []addset = new DataFile[rv.length+images.length];
		System.arraycopy(rv,0,addset,0,rv.length);
		System.arraycopy(images,0,addset,rv.length,images.length);
		rv = addset;
	    }
	}
	// No loadable series at all, or only series without images, is reported as an IOException
	// rather than an empty array.
	if (rv == null || rv.length < 1)
	    throw new IOException(
	       "DicomDir: No images for study = "+studyUID
	       + " series = "+seriesUID);
        return rv;
    }

    // Return rows of fixed width fields (can be displayed in List view)
    public String[] getSeries(String studyUID, ListFields fields)
            throws IOException {
        // Offset path: rows for each series of the study, with patient and study filling missing
        // columns.
        if (rootHasAllRecords)
	    return getSeriesFromRootRecord(studyUID,fields);
        Vector lines = new Vector();
        // The cached per-UID offsets are still checked by UID below.
        int[] studyOffsets = getStudyOffsets(studyUID);
        Hdr patient = getPatientOwner(studyUID);
        for (int i = 0; i < studyOffsets.length; i++) {
            Hdr study = getSequenceItem(studyOffsets[i]);
            String studyUID2 = study.getString("[0x0020][0x000d]");
            if (studyUID2 != null)
                studyUID2 = studyUID2.trim();
            if (!studyUID.equals(studyUID2))
                continue;
            Vector seriesVec = allRecords(study.getInteger("[0x0004][0x1420]"));
            addSeriesEntries(lines, patient, study, seriesVec, fields);
            // Only the first study record with the UID is listed; later records with the same UID
            // are ignored.
            break;
        }
        String[] rv = new String[lines.size()];
        for (int i = 0; i < rv.length; i++)
            rv[i] = (String) lines.elementAt(i);
        return rv;
    }

    public String toString() {
        return "DicomDir " + super.toString();
    }

    private void addStudyEntries(Vector lines, Hdr patient, Vector studies,
                                 ListFields fields,Hashtable studyUIDs,
				 DataFileListener listener,
				 double start, double scale) 
	throws IOException 
    {
        // Turns the Vector of Integer offsets into an int[] and hands it to the array overload.
        int[] studyOffsets = new int[studies.size()];
        for (int i = 0; i < studies.size(); i++)
            studyOffsets[i] = ((Integer) studies.elementAt(i)).intValue();
	addStudyEntries(lines,patient,studyOffsets,
	                fields,studyUIDs,listener,start,scale);
    }
            
    private void addStudyEntries(Vector lines, Hdr patient, 
                                 int []studyOffsets,
                                 ListFields fields,Hashtable studyUIDs,
				 DataFileListener listener,
				 double start, double scale)
        throws IOException {
        // Limits the missing-UID trace to one message per call, however many studies lack a UID.
        boolean warned = false;
        // Loop thru each study
        for (int i = 0; i < studyOffsets.length; i++) {
            Hdr study = getSequenceItem(studyOffsets[i]);
            String studyUID = study.getString("[0x0020][0x000d]");
	    // A study without a UID cannot be deduplicated or selected later, so it is left out of the
	    // rows.
	    if (studyUID == null) {
	        if (!warned) {
		    warned = true;
	            NCaseUI.trace("DicomDir","addStudyEntries"
		                  +" - study sequence with"
			          +" no Study UID",3);
		}
	        continue;
	    }
	    studyUID = studyUID.trim();
            // A UID already seen in this getStudies call, under any patient, is skipped, so each
            // study appears once.
            if (studyUIDs.containsKey(studyUID))
                continue;  // duplicate study UID
            else 
	        studyUIDs.put(studyUID,study);
            String line = "";
            for (int f = 0; f < fields.getNumberOfFields(); f++) {
                String fieldName = DicomDict
                        .getDicomName(fields.getFieldNameAt(f));
		
		if ("[0x0010][0x0010]".equals(fieldName))
		    ;
                String vs = study.getString(fieldName);
	        // Modality (0008,0060) and Modalities in Study (0008,0061) stand in for each other on
	        // the study record before the patient is consulted.
	        if (vs == null 
		    && "[0x0008][0x0061]".equals(fieldName)){
	            vs = study.getString("[0x0008][0x0060]"); 
		} else if (vs == null 
		    && "[0x0008][0x0060]".equals(fieldName)){
		    vs = study.getString("[0x0008][0x0061]"); 
		}
                if (vs == null && patient != null) {
		    if ("[0x0010][0x0010]".equals(fieldName)) {
		        // Use the raw name, decoded with the patient's
		        // character set when it has none of its own
		        DicomName raw = (DicomName) patient.get(
			                            fieldName+".raw");
			if (raw != null) {
			    // The raw name is rebuilt only when it has no character set of its own and the
			    // patient record names one in (0008,0005); otherwise it is decoded as it stands.
			    if (raw.getCharsets() == null) {
			        String csname
				      = patient.getString("[0x0008][0x0005]");
				if (csname != null) {
				   byte [] enc = raw.getEncoding();
				   raw = new DicomName(enc,0,enc.length,csname);
			        }
			    }
			    vs = raw.getName();
			} else 
			    vs = patient.getString(fieldName);
		    } else 
			vs = patient.getString(fieldName);
		    if (vs == null 
	    	        && "[0x0008][0x0061]".equals(fieldName)) {
		        vs = patient.getString("[0x0008][0x0060]"); 
			// When neither modality tag is present anywhere, Modalities in Study is built from the
			// study's series records.
			if (vs == null) {
			    vs = listModalitiesInStudy(studyUID);
			}
	            } else if (vs == null 
		        && "[0x0008][0x0060]".equals(fieldName)) {
		        vs = patient.getString("[0x0008][0x0061]"); 
		    }
                }
                line += ListFields.padField(vs, fields.getFieldWidthAt(f));
            }
            lines.addElement(line);
	    if (listener != null) {
	        // Progress within the patient's slice: with start 50, scale 25 and 2 studies, study 1
	        // reports 50 + 1*25/2 = 62 after the int cast.
	        int prog = (int)(start+i*scale/studyOffsets.length);
	        listener.dataUpdate(new DataFileEvent(this,
		                                      lines,
				                      prog,
				                      8));
	    }
        }
    }
    
    private void addSeriesEntries(Vector lines, Hdr patient, Hdr study,
                                  Vector seriesVec, ListFields fields)
            throws IOException {
        // One row per series in chain order, each column falling back from series to study to
        // patient.
        for (int i = 0; i < seriesVec.size(); i++) {
            Hdr series = getSequenceItem(((Integer) seriesVec.elementAt(i))
                    .intValue());
            String line = "";
            for (int f = 0; f < fields.getNumberOfFields(); f++) {
                String fieldName = DicomDict
                        .getDicomName(fields.getFieldNameAt(f));
                String vs = series.getString(fieldName);
                if (vs == null && study != null) {
                    vs = study.getString(fieldName);
                }
                if (vs == null && patient != null) {
		    vs = patient.getString(fieldName);
		}
		
                line += ListFields.padField(vs, fields.getFieldWidthAt(f));
            }
            lines.addElement(line);
        }
    }

    private void addImageEntries(Vector lines, Hdr patient, Hdr study,
                                 Hdr serieshdr, Vector imageVec,
                                 ListFields fields) throws IOException {
        // One row per image in chain order, each column falling back from image to series, study
        // and patient.
        for (int i = 0; i < imageVec.size(); i++) {
            Hdr image = getSequenceItem(((Integer) imageVec
                    .elementAt(i)).intValue());
            String line = "";
            for (int f = 0; f < fields.getNumberOfFields(); f++) {
                String vs = "";
                String fieldName = fields.getFieldNameAt(f);
                // The pseudo-field "path", in any letter case, yields the image's Referenced File
                // ID as stored, with no fallback.
                if ("path".equalsIgnoreCase(fieldName)) {
                    // supply file path when requested.
                    vs = image.getString("[0x0004][0x1500]");
		    line += ListFields.padField(vs, fields.getFieldWidthAt(f));
		} else {
		    fieldName = DicomDict.getDicomName(fieldName);
		    vs = image.getString(fieldName);
		    if (vs == null && "[0x0008][0x0018]"
			                    .equals(fieldName)) {
			vs = image.getString("[0x0004][0x1511]"); 
		    } else if (vs == null 
		        	&& "[0x0020][0x0013]".equals(fieldName)) {
			// Instance Number falls back first to (0054,1330) read from the directory dataset
			// itself, not the image record, and then to the trailing number of the file ID.
			vs = getString("[0x0054][0x1330]"); 
			if (vs == null) {
			    // Fall back to the number at the end of the file path
			    try {
				// Takes the text after whichever of the last "/" or "\" comes later: IMG\00012
				// gives 00012 and so 12; a missing or non-numeric file ID leaves vs null through
				// the caught exception.
				String imagePath =
				    image.getString("[0x0004][0x1500]");
				char SLASH = '/';
				int slidx = imagePath.lastIndexOf(SLASH+"");
				int rvidx = imagePath.lastIndexOf("\\");
				if (rvidx > slidx)
				    slidx = rvidx;
				int instanceNum
					  = Integer.parseInt(
					   imagePath.substring(slidx+1).trim());
				vs = instanceNum+"";
			    } catch (Exception ex) {
			    }
			}
		    }
		    if (vs == null && serieshdr != null) {
			vs = serieshdr.getString(fieldName);
		    }
		    if (vs == null && study != null) {
			vs = study.getString(fieldName);
		    }
		    if (vs == null && patient != null) {
			vs = patient.getString(fieldName);
		    }
		    // Integer fields stored as hex text are shown in decimal, e.g. 0x1A becomes 26;
		    // unparsable hex is left as it is.
		    if (vs != null && vs.startsWith("0x")
		        && DicomDict.isInteger(fieldName)) {
			try {
			    vs = Integer.parseInt(vs.substring(2),16)+"";
			} catch (Exception ex) {
			}
		    }
		    line += ListFields.padField(vs, fields.getFieldWidthAt(f));
		}
            }
            lines.addElement(line);
        }
    }

    /**
     * Starts a fresh list for one chain of sibling records.
     */
    private Vector allRecords(int rootRecord) {
        return allRecords(rootRecord, new Vector());
    }

    private Vector allRecords(int offset, Vector records) {
        // Follows the next-record offsets (0004,1400), appending each visited offset; 0 or less
        // ends the chain, so a start of 0 yields no records.
        while (offset > 0) {
            Hdr record = getSequenceItem(offset);
            records.addElement(new Integer(offset));
            offset = record.getInteger("[0x0004][0x1400]");
        }
        return records;
    }

    /**
     * Walks the same sibling chain but keeps only studies whose trimmed UID equals studyUID; the
     * whole chain is always walked, so several matches are all collected.
     */
    private Vector allStudyRecords(int offset, Vector studies, String studyUID){
        while (offset > 0) {
            Hdr study = getSequenceItem(offset);
            String studyUID2 = study.getString("[0x0020][0x000d]");
            if (studyUID2 != null)
                studyUID2 = studyUID2.trim();
            if (studyUID.equals(studyUID2)) {
                studies.addElement(new Integer(offset));
            }
            offset = study.getInteger("[0x0004][0x1400]");
        }
        return studies;
    }
    
    /**
     * Decodes one sequence item at a byte offset in sop, using this file's VR and byte-order
     * flags, and caches it per offset; the same Hdr object is returned to every caller.
     */
    private Hdr getSequenceItem(int offset) 
        throws ArrayIndexOutOfBoundsException 
    {
        String cacheKey = offset+"";
	Hdr item = (Hdr) itemCache.get(cacheKey);
	if (item != null) {
	    return item;
	}
	item = new Hdr();
        MessageItem mi = new MessageItem(this.explicitVR, 
	                                 this.bigEndian);
        // Decodes exactly one item starting at offset; the decoded values are then copied into the
        // fresh Hdr.
        mi.decodeSequence(null, sop, offset, 1, false);
        mi.writeKVPs(item);
	itemCache.put(cacheKey,item);
	return item;
    }
                
    // File ID components never refer to a parent folder
    private static boolean hasParentReference(String filePath) {
        // Splits on both slash and backslash so either separator style is checked: A\..\B gives
        // true, A\..B gives false.
        String[] parts = filePath.split("[\\\\/]");
        for (int i = 0; i < parts.length; i++) {
            if ("..".equals(parts[i].trim()))
                return true;
        }
        return false;
    }

    /**
     * Joins the modalities of the study's series with commas, each added once, e.g. series CT, CT,
     * PT give CT,PT; a failed study lookup gives an empty string.
     */
    private String listModalitiesInStudy(String studyUID) {
	String modlist = "";
	int[] studyOffsets;
        try {
	    studyOffsets = getStudyOffsets(studyUID);
	} catch (Exception ex) {
            return modlist;
	}
	for (int i = 0; i < studyOffsets.length; i++) {
	    Hdr study = getSequenceItem(studyOffsets[i]);
	    String studyUID2 = study.getString("[0x0020][0x000d]");
	    if (studyUID2 != null)
		studyUID2 = studyUID2.trim();
	    if (!studyUID.equals(studyUID2))
		continue;

	    Vector seriesVec = allRecords(study.getInteger("[0x0004][0x1420]"));
	    for (int si = 0; si < seriesVec.size(); si++) {
		Hdr series 
		    = getSequenceItem(((Integer) seriesVec.elementAt(si))
			                .intValue());
		String modality = series.getString("[0x0008][0x0060]");
		if (modality != null) {
		    // Duplicates are detected by substring search in the joined list.
		    if (modlist.indexOf(modality) < 0) {
			if (modlist.length() == 0)
		            modlist = modality;
			else
			    modlist += ","+modality;
		    }
		}
	    }
	}
	return modlist;
    }
        
    /**
     * Adds one image file to the rootCache tree and returns true on success. It returns false when
     * the file lies outside the directory's folder, lacks a study or series UID, or raises an
     * exception. Records created before a later check fails stay in the tree.
     */
    public boolean addRecord(String recordFile) {
        try {
	   
	    // is file already in the path ?
	    String pathName = new File(path).getParent();
	    // The file must lie under the folder that holds path; the part after that folder becomes
	    // the stored file ID.
	    if (!recordFile.startsWith(pathName)) {
                NCaseUI.trace("DicomDir","addRecord not in path "
		               +pathName+" <"+recordFile+">",2);
		return false;
            }
	    // Example: folder /cd and file /cd/IMG/1 give /IMG/1, keeping the leading separator.
	    String shortName = recordFile.substring(pathName.length());
	    
	    // Track the hierarchy and create additional records
	    // as necessary using the cache.
	    DicomHdr recordHdr = new DicomHdr(recordFile);
	    
            // The file's header is read once and supplies the keys and the values copied into
            // every record level created below.
            String studyUID = recordHdr.getString("[0x0020][0x000d]");
	    if (studyUID == null) {
                NCaseUI.trace("DicomDir","addRecord no Study UID"
			      +" <"+recordFile+">",2);
		return false;
	    }
	    // Handle study level
	    if (rootCache == null)
	        rootCache = new Hashtable();
	    DirectoryRecord studyRecord 
	             = (DirectoryRecord) rootCache.get(studyUID);
	    // A new study UID gets its own PATIENT record as well, keyed by that study UID, so two
	    // studies of one patient become two patient records.
	    if (studyRecord == null) {
		DirectoryRecord patientRecord
		  = new DirectoryRecord("PATIENT",
		                        recordHdr,shortName);
		rootCache.put(studyUID,patientRecord);
		studyRecord
		  = new DirectoryRecord("STUDY",
	                                recordHdr,shortName);
		patientRecord.addChildRecord(studyUID,studyRecord);
	    } else {
		// The patient record is stored under the study UID, so its child under the same key is the
		// STUDY record.
		studyRecord = studyRecord.getChildRecord(studyUID);
	    }
	    
	    // Handle series level
            String seriesUID = recordHdr.getString("[0x0020][0x000e]");
	    if (seriesUID == null) {
                NCaseUI.trace("DicomDir","addRecord no SERIES UID"
			      +" <"+recordFile+">",2);
		return false;
	    }
	    // Series records are keyed by Series Instance UID within their study, so images of one
	    // series share a single SERIES record.
	    DirectoryRecord seriesRecord
	            =  studyRecord.getChildRecord(seriesUID);
	    if (seriesRecord == null) {
		seriesRecord
		   = new DirectoryRecord("SERIES",
	                                recordHdr,shortName);
		studyRecord.addChildRecord(seriesUID,seriesRecord);
	    }

	    // Handle image level
	    String instanceUID = recordHdr.getString("[0x0008][0x0018]");
	    if (instanceUID == null) {
                NCaseUI.trace("DicomDir","addRecord no INSTANCE UID"
			              +" <"+recordFile+">",3);
	        // Without a SOP Instance UID, DicomDict derives a key from the file path so the image
	        // still gets an entry.
	        instanceUID = DicomDict.uniqueInstanceID(recordFile);
	    }
	    DirectoryRecord instanceRecord
	         =  seriesRecord.getChildRecord(instanceUID);
	    if (instanceRecord == null) {
		instanceRecord
		    = new DirectoryRecord("IMAGE",
	                                  recordHdr,
				          shortName);
		seriesRecord.addChildRecord(instanceUID,
					    instanceRecord);
	    } else {
                // A repeated instance UID keeps the first file's record, and the call still
                // returns true.
                NCaseUI.trace("DicomDir","addRecord repeated INSTANCE UID"
			              +" <"+recordFile+">",3);
		
	    }
	    return true;
	} catch (Exception ex) {
            NCaseUI.trace("DicomDir","addRecord:"+ex,2);
	}
	return false;
    }
    
    public void flush() throws IOException{ 
        flush("DicomDir");
    }
    
    /**
     * Rewrites the file at path from rootCache. Records are flattened into recvec, the dataset is
     * rebuilt around them with zeroed offsets and serialized, and then the real offsets are
     * patched into the bytes, because they are known only once the byte layout exists.
     */
    public void flush(String id) throws IOException {
        // Fails unless addRecord has added at least one record and path is set.
        if (rootCache == null || rootCache.size() < 1)
	    throw new IOException("DicomDir - flush empty dir");
	if (path == null)
	    throw new IOException("DicomDir - flush no path");

	// write byte buffer
	byte[]output = null;	

	
	// Check all records and rebuild offsets
	Vector recvec = new Vector();
	// This setting decides both recvec's layout and which patcher runs: depth-first, the default,
	// pairs with addHeirachicalDirectoryOffsets, and level by level pairs with
	// addDirectoryOffsets.
	boolean heirachical = NCaseUI.getBoolean(
		           "DicomDir.recordOrderHeirachical",true);
	if (heirachical) {
	    
	    // Depth-first: each patient is followed by its studies, each study by its series and each
	    // series by its images, e.g. P1 S1 SE1 I1 I2 P2 S2 and so on.
	    Enumeration patientRecords = rootCache.elements();
	    while (patientRecords.hasMoreElements()) {
	        DirectoryRecord pRec 
		  = (DirectoryRecord) patientRecords.nextElement();
		recvec.addElement(pRec);
		Enumeration studyRecs = pRec.getChildren();
		while (studyRecs.hasMoreElements()) {
	            DirectoryRecord sRec 
		      = (DirectoryRecord) studyRecs.nextElement();
		    recvec.addElement(sRec);
		    Enumeration seriesRecs = sRec.getChildren();
		    while (seriesRecs.hasMoreElements()) {
			DirectoryRecord srec 
		          = (DirectoryRecord) seriesRecs.nextElement();
		        recvec.addElement(srec);
			Enumeration irecs = srec.getChildren();
			while (irecs.hasMoreElements()) {
			    recvec.addElement(
			        (DirectoryRecord) irecs.nextElement());
			}
		    }
		} 
	    }
	} else {
	    // Level by level record order
	    Enumeration pRecs 
		  = rootCache.elements();
	    // Level by level: first every patient, then in the passes below every study, every series
	    // and every image, each pass enumerating the same unchanged tables so children of one
	    // parent sit next to each other.
	    while (pRecs.hasMoreElements())
	        recvec.addElement(
		            (DirectoryRecord) pRecs.nextElement());
	    Enumeration sRecs 
		  = rootCache.elements();
	    // Second pass: studies, one per patient record.
	    while (sRecs.hasMoreElements()) {
	        Enumeration irecs = ((DirectoryRecord)sRecs.nextElement())
		                         .getChildren();
		while (irecs.hasMoreElements())
	            recvec.addElement(
		                (DirectoryRecord) irecs.nextElement());
	    }
	    Enumeration serRecs 
		  = rootCache.elements();
	    // Third pass: series, grouped by study in the same order as the study pass.
	    while (serRecs.hasMoreElements()) {
	        Enumeration sRecs2 = ((DirectoryRecord)serRecs
		                         .nextElement()).getChildren();
		while (sRecs2.hasMoreElements()) {
		    Enumeration irecs 
			= ((DirectoryRecord)sRecs2
		                         .nextElement()).getChildren();
		    while (irecs.hasMoreElements())
			recvec.addElement(
			    (DirectoryRecord) irecs.nextElement());
		}
	    }
	    Enumeration iRecs 
		  = rootCache.elements();
	    // Fourth pass: images, grouped by series in the same order as the series pass.
	    while (iRecs.hasMoreElements()) {
	        Enumeration sRecs2 = ((DirectoryRecord)iRecs
		                         .nextElement()).getChildren();
		while (sRecs2.hasMoreElements()) {
		    Enumeration isRecs2 
			= ((DirectoryRecord)sRecs2
		                         .nextElement()).getChildren();
		    while (isRecs2.hasMoreElements()) {
			Enumeration irecs 
			    = ((DirectoryRecord)isRecs2
				     .nextElement()).getChildren();
			while (irecs.hasMoreElements())
			    recvec.addElement(
				(DirectoryRecord) irecs.nextElement());
		    }
		}
	    }
        }
	// VR form of the written file, default explicit; the patchers need it to size the sequence
	// header and to search for tags.
	boolean neVR = NCaseUI.getBoolean("DicomDir.explicitVR",true);
	// The dataset is emptied and rebuilt with the record sequence, the file-set ID and zeroed
	// first- and last-record offsets for the patcher to fill in.
	clear();
	addSequence("[0x0004][0x1220]",recvec);
	put("[0x0004][0x1130]",id);
	putInteger("[0x0004][0x1200]",0); // Offset of first record.
	putInteger("[0x0004][0x1202]",0); // Offset of last record.
	putInteger("[0x0004][0x1212]",0); // Offset of first orphan record
	
	// propagate changes then flush to disk
	IOD = null;
	updateIOD(null,false);
	// The serialized bytes are produced with the zero placeholders; every offset is written
	// afterwards directly into this array.
	output = serializeIOD(true,neVR,false);
	
	// The patcher must match recvec's order, since both walk the items in the order recvec was
	// built.
	if (heirachical)
	    addHeirachicalDirectoryOffsets(output,recvec,neVR);
	else
	    addDirectoryOffsets(output,recvec,neVR);
	
	// Paths ending in this suffix are gzip-compressed, passed through Encoding.encode and prefixed
	// with a readable header line before being written.
	if (path.endsWith("criDmoiD")) {
	    // encrypted record
	    MemoryOutputStream mos = new MemoryOutputStream();
	    GZIPOutputStream gzos = new GZIPOutputStream(
	                            new BufferedOutputStream(mos),16*1024);
	    gzos.write(output);
	    gzos.flush();
	    gzos.close();
	    byte []encBytes = mos.getOutput();
	    encBytes = Encoding.encode(encBytes);
	    // Clear text header in front of the encoded data
	    String hdrString = "=======Begin Encrypted Data @#<"
	                        +DicomDict.uniquePatientID(this).substring(2)
				+">=====\n";
	    byte []hdrBytes = hdrString.getBytes();
	    output = new byte[encBytes.length+hdrBytes.length];
	    System.arraycopy(hdrBytes,0,output,0,hdrBytes.length);
	    System.arraycopy(encBytes,0,output,hdrBytes.length,encBytes.length);
	}
	// setLength after the write cuts off any tail left from a longer previous file.
	RandomAccessFile raf = new RandomAccessFile(path,"rw");
	raf.write(output);
	raf.setLength(output.length);
	raf.close();
    }

    /**
     * Patches offsets for the level-by-level order. It sets the root offset, then for each patient
     * item locates its first child with findNthItem and walks that child's siblings as consecutive
     * items, writing each parent's lower-level offset and each sibling's next offset, with the
     * same steps repeated for series and images.
     */
    private void addDirectoryOffsets(byte[] output, Vector recvec, 
                                     boolean neVR) throws IOException {
	// Positions on the start of the record sequence element; the tag check confirms it.
	int pos = new DicomHdr(output,8,"[0x0004][0x1220]").getStopPtr();
	// "pos" is the start of the 1st directory record
	if (!"[0x0004][0x1220]".equals(MessageItem.tagToString(output,pos,false)))
	    throw new IOException("DicomDir 1st Directory Record Not Found");
	// The sequence header takes 12 bytes under explicit VR (tag, VR, reserved, length) and 8 under
	// implicit, so pos ends on the first item tag.
	if (neVR)
	    pos+=4;
	MessageItem.getTagIntValue(output,pos+4,false);
	pos+=8;
	
	int poss = new DicomHdr(output,8,"[0x0004][0x1200]").getStopPtr();
	if (!"[0x0004][0x1200]".equals(MessageItem.tagToString(output,poss,
	                                                      false)))
	    throw new IOException("DicomDir Directory Record Ptr Not Found");
	// A 4-byte offset value starts 8 bytes past its tag under either VR form and is written
	// little-endian, e.g. 0x0188 as 88 01 00 00.
	poss+=8;
	int rootrecptr = pos;
	
	// set offset of 1st entry
	output[poss  ] = (byte)(rootrecptr        & 0xff);
	output[poss+1] = (byte)((rootrecptr >> 8) & 0xff);
	output[poss+2] = (byte)((rootrecptr>>16)  & 0xff);
	output[poss+3] = (byte)((rootrecptr>>24)  & 0xff);
	
	int lastRec = pos;
	int currentpos = pos;
	int nextOffsetPos = -1;
	// Stops at the first non-PATIENT record, which in level-by-level order is the first study.
	for (int t=0; t<recvec.size(); ) {
	    DirectoryRecord rec = (DirectoryRecord)recvec.elementAt(t++);
	    // Only patient records are walked at the top level
	    if (!"PATIENT".equals(rec.getLevel()))
		break;
	    // lastRec ends as the start of the last patient item, later written to the last-record
	    // offset (0004,1202).
	    lastRec = currentpos;
	    if (nextOffsetPos > 0) {
		// set next offset of previous patient
		output[nextOffsetPos  ] = (byte)( lastRec        & 0xff);
		output[nextOffsetPos+1] = (byte)((lastRec >> 8)  & 0xff);
		output[nextOffsetPos+2] = (byte)((lastRec >>16)  & 0xff);
		output[nextOffsetPos+3] = (byte)((lastRec >>24)  & 0xff);
	    }
	    // Check item SQ
	    if (!"[0xfffe][0xe000]".equals(MessageItem.tagToString(output,
	                                                           currentpos,
	                                                           false))) {
		throw new IOException(
		                 "DicomDir Missing SQ item @"+currentpos);
	    }
	    // Skips the 8-byte item tag and length; the item ends 8 bytes past its delimiter tag.
	    currentpos += 8;
	    int itemEnd = MessageItem.findNextOccurence(output,currentpos,
	                                                "[0xfffe][0xe00d]",neVR);
	    if (itemEnd < 0) {
		throw new IOException(
		                   "DicomDir Unterminated SQ item @"
				   +currentpos);
	    }
	    itemEnd += 8;
	    // Next and lower-level offset elements are found by searching forward from the item start;
	    // every DirectoryRecord writes both, so the first hit belongs to this item.
	    nextOffsetPos = MessageItem.findNextOccurence(output,
	                                                  currentpos,
	                                                  "[0x0004][0x1400]",
	                                                  neVR);
	    if (nextOffsetPos > 0)
		nextOffsetPos += 8;
	    int childOffsetPos = MessageItem.findNextOccurence(output,
	                                                       currentpos,
	                                                       "[0x0004][0x1420]",
	                                                       neVR);
	    if (childOffsetPos > 0)
		childOffsetPos += 8;
	    // A patient item without a lower-level element is stepped over without patching.
	    if (childOffsetPos < 0) {
		currentpos = itemEnd;
		continue;
	    }
	    Enumeration lev2 = rec.getChildren();
	    int nextLevelOffset = -1;
	    int upper = rec.getNumChildren();
	    if (lev2.hasMoreElements()) {
		// The code relies on items being serialized in recvec order, so a record's index in recvec
		// is also its item number for findNthItem.
		int elemindex = recvec.indexOf(
		                   (DirectoryRecord) lev2.nextElement());
		if (elemindex < 0) {
		    throw new IOException(
		            "DicomDir internal error");
		}
		nextLevelOffset = findNthItem(output,
		                              elemindex,
		                              rootrecptr,
		                              neVR);
		if (nextLevelOffset < 0) {
		    throw new IOException(
		               "DicomDir internal study error");
		}
	    } 
	    
	    if (nextLevelOffset > 0) {
		// set offset of 1st study
		if (childOffsetPos > 0) {
		    int sss = nextLevelOffset;
		    output[childOffsetPos  ] = (byte)( sss &0xff);
		    output[childOffsetPos+1] = (byte)((sss >> 8) & 0xff);
		    output[childOffsetPos+2] = (byte)((sss >> 16) & 0xff);
		    output[childOffsetPos+3] = (byte)((sss >> 24) & 0xff);
		}
		int prevLevelOffsetPos = -1;
		Enumeration lev2a = rec.getChildren();
		// Walks this patient's children as consecutive items; before each one, the previous
		// sibling's next offset is set to its start.
		for (int tx = 0; tx < upper; tx++) {
		    if (prevLevelOffsetPos > 0) {
			int ttt = nextLevelOffset;
			output[prevLevelOffsetPos  ] = (byte)( ttt &0xff);
			output[prevLevelOffsetPos+1] = (byte)((ttt >> 8) & 0xff);
			output[prevLevelOffsetPos+2] = (byte)((ttt >> 16) & 0xff);
			output[prevLevelOffsetPos+3] = (byte)((ttt >> 24) & 0xff);
		    }
		    if (!"[0xfffe][0xe000]".equals(MessageItem.tagToString(output,
		                                                   nextLevelOffset,
		                                                   false))) {
			throw new IOException(
			    "DicomDir Missing Study item @"
			    +nextLevelOffset);
		    }
		    // After the child's subtree is handled, nextLevelOffset moves to studyEnd, the start
		    // of the next sibling item.
		    nextLevelOffset += 8;
		    int studyEnd = MessageItem.findNextOccurence(output,
		                                                 nextLevelOffset,
		                                                 "[0xfffe][0xe00d]",
		                                                 neVR);
		    if (studyEnd < 0)
			break;
		    studyEnd += 8;
		    prevLevelOffsetPos = MessageItem.findNextOccurence(output,
		                                                       nextLevelOffset,
		                                                       "[0x0004][0x1400]",
		                                                       neVR);
		    if (prevLevelOffsetPos > 0)
			prevLevelOffsetPos += 8;
		    int studyChildOffsetPos 
		            = MessageItem.findNextOccurence(output,
		                                            nextLevelOffset,
		                                            "[0x0004][0x1420]",
		                                            neVR);
		    if (studyChildOffsetPos < 0) {
			nextLevelOffset = studyEnd;
		    } else {
			studyChildOffsetPos += 8;
			// Each study item with a lower-level element takes the next record from lev2a to find
			// its first series; the series and image levels below repeat the same steps.
			DirectoryRecord lev2Rec 
			        = (DirectoryRecord) lev2a.nextElement();
			Enumeration lev3 = lev2Rec.getChildren();
			int level3Offset = -1;
			int uppertt = lev2Rec.getNumChildren();
			if (lev3.hasMoreElements()) {
			    int elemindex = recvec.indexOf(
			                   (DirectoryRecord) lev3.nextElement());
			    if (elemindex < 0) 
				throw new IOException("DicomDir"+
				                      " internal error");
			    level3Offset = findNthItem(output,
			                               elemindex,
			                               rootrecptr,
			                               neVR);
			    if (level3Offset < 0) {
				throw new IOException(
				    "DicomDir internal "+
				    "series error");
			    }
			}
			if (level3Offset > 0) {
			    // set offset of 1st series
			    if (studyChildOffsetPos > 0) {
				int sss = level3Offset;
				output[studyChildOffsetPos  ] = (byte)( sss &0xff);
				output[studyChildOffsetPos+1] = (byte)((sss>> 8) & 0xff);
				output[studyChildOffsetPos+2] = (byte)((sss >> 16) & 0xff);
				output[studyChildOffsetPos+3] = (byte)((sss >> 24) & 0xff);
			    }
			    int series_offset_ptr = -1;
			    Enumeration lev3x = lev2Rec.getChildren();
			    // Series of this study are walked as consecutive items, chaining next offsets
			    // exactly as for studies.
			    for (int tt = 0; tt < uppertt; tt++) {
				if (series_offset_ptr > 0) {
				    int sv1 = level3Offset;
				    output[series_offset_ptr  ] = (byte)(sv1 & 0xff);
				    output[series_offset_ptr+1] = (byte)((sv1 >> 8)&0xff);
				    output[series_offset_ptr+2] = (byte)((sv1>>16)&0xff);
				    output[series_offset_ptr+3] = (byte)((sv1>>24)&0xff);
				}
				if (!"[0xfffe][0xe000]".equals(
				         MessageItem.tagToString(output,
				                                 level3Offset,
				                                 false))) {
				    throw new IOException(
				     "DicomDir Missing Series item @"
				     +level3Offset);
				}
				level3Offset += 8;
				int seriesEnd 
				    = MessageItem.findNextOccurence(output,
				                                    level3Offset,
				                                    "[0xfffe][0xe00d]",
				                                    neVR);
				if (seriesEnd < 0)
				    break;
				seriesEnd += 8;
				series_offset_ptr 
				     = MessageItem.findNextOccurence(output,
				                                     level3Offset,
				                                     "[0x0004][0x1400]",
				                                     neVR);
				if (series_offset_ptr > 0)
				    series_offset_ptr += 8;
				int seriesChildOffsetPos 
				     = MessageItem.findNextOccurence(output,
				                                     level3Offset,
				                                     "[0x0004][0x1420]",
				                                     neVR);
				if (seriesChildOffsetPos < 0) {
				    level3Offset = seriesEnd;
				} else {
				    seriesChildOffsetPos += 8;
				    DirectoryRecord lev3Rec 
				        = (DirectoryRecord) lev3x.nextElement();
				    Enumeration lev3ix = lev3Rec.getChildren();
				    int level4Offset = -1; 
				    int upperaatt = lev3Rec.getNumChildren();
				    if (lev3ix.hasMoreElements()) {
					int next1 = recvec.indexOf(
					      (DirectoryRecord) lev3ix.nextElement());
					if (next1 < 0)
					    throw new IOException(
					           "DicomDir internal "
					           +"image error");
					level4Offset = findNthItem(output,
					                           next1,
					                           rootrecptr,
					                           neVR);
					if (level4Offset < 0) {
					    throw new IOException(
					      "DicomDir internal "
					      +"image error");
					}
				    }
				    if (level4Offset > 0) {
					// set offset of 1st image
					if (seriesChildOffsetPos > 0) {
					    int aa = level4Offset;
					    output[seriesChildOffsetPos  ] = (byte)( aa &0xff);
					    output[seriesChildOffsetPos+1] = (byte)((aa >>8) &0xff);
					    output[seriesChildOffsetPos+2] = (byte)((aa>>16) &0xff);
					    output[seriesChildOffsetPos+3] = (byte)((aa>>24) &0xff);
					}
					int image_offset_ptr = -1;
					for (int aatt = 0; aatt < upperaatt; aatt++) {
					    if (image_offset_ptr > 0) {
						int tta = level4Offset;
						output[image_offset_ptr  ] = (byte)(tta &0xff);
						output[image_offset_ptr+1] = (byte)((tta>>8) &0xff);
						output[image_offset_ptr+2] = (byte)((tta>>16)&0xff);
						output[image_offset_ptr+3] = (byte)((tta>>24)&0xff);
					    }
					    if (!"[0xfffe][0xe000]".equals(
					             MessageItem.tagToString(output,
					                                     level4Offset,
					                                     false)))
						throw new IOException(
						      "DicomDir Missing Image item @"
						      +level4Offset);
					    level4Offset += 8;
					    int imageEnd = 
						MessageItem.findNextOccurence(output,
						                              level4Offset,
						                              "[0xfffe][0xe00d]",
						                              neVR);
					    if (imageEnd < 0)
						break;
					    imageEnd += 8;
					    image_offset_ptr 
						= MessageItem.findNextOccurence(output,
						                                level4Offset,
						                                "[0x0004][0x1400]",
						                                neVR);
					    if (image_offset_ptr > 0)
						image_offset_ptr += 8;
					    level4Offset = imageEnd;
					}
				    }
				    level3Offset = seriesEnd;
				}
			    }
			}
			nextLevelOffset = studyEnd;
		    }
		}
	    }
	    // Leaves the patient loop when no item end was found.
	    if (itemEnd <= 0)
		break;
	    currentpos = itemEnd;
	}
	
	// The last-record offset gets the start of the last patient item; if that element is missing,
	// only a trace is written and the rest of output stays as patched.
	pos = new DicomHdr(output,8,"[0x0004][0x1202]").getStopPtr();
	if (!"[0x0004][0x1202]".equals(MessageItem.tagToString(output,
	                                                       pos,
							       false))) {
	    NCaseUI.trace("DicomDir","flush - Missing last record ptr",3);
	    return;
	}
	pos+=8;
	int lastone = lastRec;
	output[pos  ] = (byte)( lastone 		& 0xff);
	output[pos+1] = (byte)((lastone >> 8)   & 0xff);
	output[pos+2] = (byte)((lastone >> 16)  & 0xff);
	output[pos+3] = (byte)((lastone >> 24)  & 0xff);
    }
    
    /**
     * Patches offsets for the depth-first order in one pass over recvec. For each level it
     * remembers where the previous record stores its next offset and where the pending parent
     * stores its lower-level offset. Example P1 S1 SE1 I1 I2 P2: S1 fills P1's child, SE1 fills
     * S1's, I1 fills SE1's, I2 fills I1's next and P2 fills P1's next.
     */
    private void addHeirachicalDirectoryOffsets(byte[] output, Vector recvec, 
                                                boolean neVR) 
        throws IOException 
    {
	int pos = new DicomHdr(output,8,"[0x0004][0x1220]").getStopPtr();
	// "pos" is the start of the 1st directory record
	if (!"[0x0004][0x1220]".equals(MessageItem.tagToString(output,pos,false)))
	    throw new IOException("DicomDir 1st Directory Record Not Found");
	if (neVR)
	    pos+=4;
	MessageItem.getTagIntValue(output,pos+4,false);
	pos+=8;
	// firstrec is the start of the first item, written to the first-record offset (0004,1200).
	int firstrec = pos;
	
	int poss = new DicomHdr(output,8,"[0x0004][0x1200]").getStopPtr();
	if (!"[0x0004][0x1200]".equals(MessageItem.tagToString(output,poss,
	                                                      false)))
	    throw new IOException("DicomDir Directory Record Ptr Not Found");
	poss+=8;
	
	// set offset of 1st entry
	output[poss  ] = (byte)(firstrec        & 0xff);
	output[poss+1] = (byte)((firstrec >> 8) & 0xff);
	output[poss+2] = (byte)((firstrec>>16)  & 0xff);
	output[poss+3] = (byte)((firstrec>>24)  & 0xff);
	
	pos = firstrec; // set to start of 1st entry
	int lastRec = firstrec; // last patient record
	// patns, studs, sers and imageOffsetPos hold where the previous record at that level keeps its
	// next offset; the ChildOffsetPos variables hold the parent's lower-level slot until the first
	// child fills it.
	int patns = -1;
	int patChildOffsetPos = -1;
	int studs = -1;
	int studyChildOffsetPos = -1;
	int sers = -1;
	int seriesChildOffsetPos = -1;
	int imageOffsetPos = -1;
	for (int t=0; t<recvec.size(); t++) {
	    int currentpos = pos;
	    DirectoryRecord rec = (DirectoryRecord)
	                           recvec.elementAt(t);
	    String level = rec.getLevel();
	    
	    // Searches start past the item tag; every DirectoryRecord writes both offset elements, so
	    // the first hit lies in the current item.
	    int nextOffsetPos = MessageItem.findNextOccurence(output,
                   pos + 8,
		   "[0x0004][0x1400]",
		   neVR);
            if (nextOffsetPos > 0)
                nextOffsetPos += 8;
            int nextChildOffsetPos = MessageItem.findNextOccurence(output,
                   pos + 8,
		   "[0x0004][0x1420]",
		   neVR);
	    if (nextChildOffsetPos > 0)
                nextChildOffsetPos += 8;
	    
	    // A patient never fills a child slot; it only chains to the previous patient.
	    if ("PATIENT".equals(level)) {
		lastRec = currentpos;
		if (patns > 0) {
		    // set next offset of previous patient
		    output[patns  ] = (byte)( lastRec        & 0xff);
		    output[patns+1] = (byte)((lastRec >> 8)  & 0xff);
		    output[patns+2] = (byte)((lastRec >>16)  & 0xff);
		    output[patns+3] = (byte)((lastRec >>24)  & 0xff);
		}
		patns = nextOffsetPos;
		patChildOffsetPos = nextChildOffsetPos;
		// A new patient drops the pending slots of deeper levels, so the last study, series or
		// image of the previous patient keeps next offset 0.
		studs = -1;
		studyChildOffsetPos = -1;
		sers = -1;
		seriesChildOffsetPos = -1;
		imageOffsetPos = -1;
	    } else if ("STUDY".equals(level)) {
		// Only the first study after a patient is written into its lower-level slot; the slot is
		// then set to -1 so later studies chain through studs instead.
		if (patChildOffsetPos > 0) {
		    // 1st study of the patient
		    output[patChildOffsetPos   ] =(byte)( currentpos&0xff);
		    output[patChildOffsetPos+1 ] =(byte)((currentpos>>8)  &0xff);
		    output[patChildOffsetPos+2 ] =(byte)((currentpos>>16) &0xff);
		    output[patChildOffsetPos+3 ] =(byte)((currentpos>>24) &0xff);
		    patChildOffsetPos = -1;
		}
		if (studs > 0) {
		    // set next offset of previous study
		    output[studs  ] = (byte)( currentpos  &0xff);
		    output[studs+1] = (byte)((currentpos >>8)  &0xff);
		    output[studs+2] = (byte)((currentpos >>16) &0xff);
		    output[studs+3] = (byte)((currentpos >>24) &0xff);
		}
		studs = nextOffsetPos;
		studyChildOffsetPos = nextChildOffsetPos;
		sers = -1;
		seriesChildOffsetPos = -1;
		imageOffsetPos = -1;
	    } else if ("SERIES".equals(level)) {
		if (studyChildOffsetPos > 0) {
		    // 1st series of the study
		    output[studyChildOffsetPos] = (byte)( currentpos     &0xff);
		    output[studyChildOffsetPos+1]= (byte)((currentpos>>8)  &0xff);
		    output[studyChildOffsetPos+2]= (byte)((currentpos>>16) &0xff);
		    output[studyChildOffsetPos+3]= (byte)((currentpos>>24) &0xff);
		    studyChildOffsetPos = -1;
		}
		if (sers > 0) {
		    // set next offset of previous series
		    output[sers]   = (byte)( currentpos    &0xff);
		    output[sers+1] = (byte)((currentpos>>8)&0xff);
		    output[sers+2] = (byte)((currentpos>>16)&0xff);
		    output[sers+3] = (byte)((currentpos>>24)&0xff);
		}
		sers = nextOffsetPos;
		seriesChildOffsetPos = nextChildOffsetPos;
		imageOffsetPos = -1;
	    } else {
		// Any level other than PATIENT, STUDY or SERIES is handled as an image record.
		if (seriesChildOffsetPos > 0) {
		    // 1st image of the series
		    output[seriesChildOffsetPos]=(byte)(currentpos       & 0xff);
		    output[seriesChildOffsetPos+1]=(byte)((currentpos>>8) &0xff);
		    output[seriesChildOffsetPos+2]=(byte)((currentpos>>16)&0xff);
		    output[seriesChildOffsetPos+3]=(byte)((currentpos>>24)&0xff);
		    seriesChildOffsetPos = -1;
		}
		if (imageOffsetPos > 0) {
		    // set next offset of previous image
		    output[imageOffsetPos]=(byte)(currentpos&0xff);
		    output[imageOffsetPos+1]=(byte)((currentpos>>8)  &0xff);
		    output[imageOffsetPos+2]=(byte)((currentpos>>16) &0xff);
		    output[imageOffsetPos+3]=(byte)((currentpos>>24) &0xff);
		}
		imageOffsetPos = nextOffsetPos;
	    }
	    // pos is the 1st element of an item SQ tag
	    if (!"[0xfffe][0xe000]".equals(MessageItem.tagToString(output,pos,false))) {
		throw new IOException(
		             "DicomDir missing SQ item @"+pos);
	    }
	    // Moves past the item tag to search for this item's delimiter, whose end is where the next
	    // record starts.
	    pos += 8;
	    int itemEnd = MessageItem.findNextOccurence(output,pos,
	                                                "[0xfffe][0xe00d]",neVR);
	    if (itemEnd < 0) {
	        throw new IOException(
		                 "DicomDir unterminated SQ item @"
				 +pos);
	    }
	    // The next record starts right after the 8-byte item delimiter.
	    pos = itemEnd + 8;
	}
	// The last-record offset gets the start of the last patient item; if that element is missing,
	// only a trace is written.
	pos = new DicomHdr(output,8,"[0x0004][0x1202]").getStopPtr();
	if (!"[0x0004][0x1202]".equals(MessageItem.tagToString(output,pos,
                                                               false))) {
	    NCaseUI.trace("DicomDir","flush - Missing last record ptr",3);
	    return;
	}
	pos+=8;
	output[pos  ] = (byte)( lastRec        &0xff);
	output[pos+1] = (byte)((lastRec >> 8)  &0xff);
	output[pos+2] = (byte)((lastRec >>16)  &0xff);
	output[pos+3] = (byte)((lastRec >>24)  &0xff);
    }    

    /**
     * Releases the caches after DicomFile's own disposal; getStudyOffsets, getPatientOwner and
     * getSequenceItem dereference these fields, so no queries may follow.
     */
    public void dispose() {
        super.dispose();
	rootDir = null;  
	studyCache = null; 
	patCache = null; 
	itemCache = null;
	rootCache = null;
    }
     
    /**
     * Returns the byte position of item number nth, counted from 0, starting at rootrecptr and
     * skipping whole items up to their delimiters; nth 0 gives rootrecptr itself.
     */
    private int findNthItem(byte[] output, int nth, int rootrecptr, boolean neVR) {
	int t = 0;
	int ptr = rootrecptr;
	// Returns -1 when a non-item tag is met, or when the delimiters or the buffer run out before
	// nth items are skipped.
	while (nth > t && ptr < output.length) {
	    if (!"[0xfffe][0xe000]".equals(MessageItem.tagToString(output,
	                                                              ptr,
							              false))) {
		System.out.println(
		      "DicomDir:findNthItem must start on ITEM");
		return -1;
	    }
	    ptr+=8;
	    ptr = MessageItem.findNextOccurence(output,
	                                        ptr,
	                                        "[0xfffe][0xe00d]",
	                                        neVR);
	    if (ptr < 0) 
		break;
	    // skip the item delimiter
	    ptr+=8;
	    t++;
	} 
	if (nth == t)
	    return ptr;
	return -1;
    }
    
    /**
     * Media Storage Directory Storage SOP Class UID from the DICOM standard.
     */
    protected String getSopClass() {
        return "1.2.840.10008.1.3.10";
    }

    /**
     * A directory holds no pixel data.
     */
    protected boolean getImageDataIncluded() {
        return false;
    }

    /**
     * One record of the directory being written. Parallel tags and values vectors, in insertion
     * order, are read through getDicomTags and getDicomValues; a children table keyed by UID gives
     * the tree that addRecord builds and flush flattens.
     */
    private class DirectoryRecord implements Dicomizable {
        private String level;
        private Vector tags;
        private Vector values;
        /**
         * Keyed by the child's UID; an existing key is replaced on put.
         */
        private Hashtable children;

        public DirectoryRecord(String level, Hdr srcMeta, String filePath) {
	    tags = new Vector();
	    values = new Vector();
	    children = new Hashtable();
	    this.level = level;
	    // Placeholders: the next-record and lower-level offsets start as four zero bytes and the
	    // in-use flag as 0xFFFF; flush later patches the offsets in the serialized bytes.
	    tags.addElement("[0x0004][0x1400]");
	    values.addElement(new byte[]{0,0,0,0});
	    tags.addElement("[0x0004][0x1410]");
	    values.addElement(new byte[]{(byte)0xff,(byte)0xff});
	    tags.addElement("[0x0004][0x1420]");
	    values.addElement(new byte[]{0,0,0,0});
	    tags.addElement("[0x0004][0x1430]");
	    values.addElement(level);
	    // The generated default is computed even when the tag exists, because it is passed as an
	    // argument.
	    String instanceUID 
		= srcMeta.getString("[0x0008][0x0018]",
	                            DicomDict.uniqueInstanceID(srcMeta));
	    String sopClass
		= srcMeta.getString("[0x0008][0x0016]","");
	    // IMAGE records point at the file: its path relative to the directory folder, SOP class
	    // and instance UID, and the Explicit VR Little Endian transfer syntax UID.
	    if ("IMAGE".equals(level)) {
		tags.addElement("[0x0004][0x1500]");
		values.addElement(filePath);
		tags.addElement("[0x0004][0x1510]");
		values.addElement(sopClass);
		tags.addElement("[0x0004][0x1511]");
		values.addElement(instanceUID);
		tags.addElement("[0x0004][0x1512]");
		values.addElement("1.2.840.10008.1.2.1");
	    }
	    // Every level records a character set, defaulting to ISO_IR 100 when the source has none.
	    String charsets 
		= srcMeta.getString("[0x0008][0x0005]","ISO_IR 100");
	    tags.addElement("[0x0008][0x0005]");
	    values.addElement(charsets);
	    if ("PATIENT".equals(level)) {
		String pname 
		    = srcMeta.getString("[0x0010][0x0010]",
		                        "");
		tags.addElement("[0x0010][0x0010]");
		values.addElement(pname);
		String pid 
		    = srcMeta.getString("[0x0010][0x0020]","");
		tags.addElement("[0x0010][0x0020]");
		values.addElement(pid);
		String pbirthdate
		    = srcMeta.getString("[0x0010][0x0030]");
		// Birth date is kept only when it parses as a positive integer: 19800101 is written, while
		// a missing or non-numeric value is dropped through the exception.
		try {
		    if (Integer.parseInt(pbirthdate) > 0) {
		        tags.addElement("[0x0010][0x0030]");
		        values.addElement(pbirthdate);
		    }
		} catch (Exception ex) {
		}
		String psex
		    = srcMeta.getString("[0x0010][0x0040]","");
		tags.addElement("[0x0010][0x0040]");
		values.addElement(psex);
	    } else if ("STUDY".equals(level)) {
		String sdate
		    = srcMeta.getString("[0x0008][0x0020]","");
		tags.addElement("[0x0008][0x0020]");
		values.addElement(sdate);
		String stime
		    = srcMeta.getString("[0x0008][0x0030]","");
		tags.addElement("[0x0008][0x0030]");
		values.addElement(stime);
		String accno
		    = srcMeta.getString("[0x0008][0x0050]","");
		tags.addElement("[0x0008][0x0050]");
		values.addElement(accno);
		String study
		    = srcMeta.getString("[0x0008][0x1030]","");
		tags.addElement("[0x0008][0x1030]");
		values.addElement(study);
		String institution =
		    srcMeta.getString("[0x0008][0x0080]","");
		tags.addElement("[0x0008][0x0080]");
		values.addElement(institution);
		String studyURI
		   = srcMeta.getString("[0x0020][0x000d]",
		                       DicomDict.uniqueInstanceID(srcMeta));
		tags.addElement("[0x0020][0x000d]");
		values.addElement(studyURI);
		// Each call takes the next value of the shared counter as its default, e.g. the first
		// study built gets 1.
		String studyID 
		   = srcMeta.getString("[0x0020][0x0010]",
		                       ++nth + ""); // safe default
		tags.addElement("[0x0020][0x0010]");
		values.addElement(studyID);
	    } else if ("SERIES".equals(level)) {
		String seriesDate
		    = srcMeta.getString("[0x0008][0x0021]","");
		tags.addElement("[0x0008][0x0021]");
		values.addElement(seriesDate);
		String seriesTime
		    = srcMeta.getString("[0x0008][0x0031]","");
		tags.addElement("[0x0008][0x0031]");
		values.addElement(seriesTime);
		String seriesModality
		    = srcMeta.getString("[0x0008][0x0060]","OT");
		tags.addElement("[0x0008][0x0060]");
		values.addElement(seriesModality);
		String seriesDescription
		    = srcMeta.getString("[0x0008][0x103e]","");
		tags.addElement("[0x0008][0x103e]");
		values.addElement(seriesDescription);
		String bodyPartName 
		   = srcMeta.getString("[0x0018][0x0015]","");
		tags.addElement("[0x0018][0x0015]");
		values.addElement(bodyPartName);
		String seriesURI
		   = srcMeta.getString("[0x0020][0x000e]",
		                       DicomDict.uniqueInstanceID(srcMeta));
		tags.addElement("[0x0020][0x000e]");
		values.addElement(seriesURI);
		String seriesID 
		   = srcMeta.getString("[0x0020][0x0011]",
		                       ++nth + ""); // safe default
		tags.addElement("[0x0020][0x0011]");
		values.addElement(seriesID);
	    } else {
		// Any level other than PATIENT, STUDY or SERIES gets image-level instance data.
		tags.addElement("[0x0008][0x0016]");
		values.addElement(sopClass);
		tags.addElement("[0x0008][0x0018]");
		values.addElement(instanceUID);
	        String instanceNum = 
		    srcMeta.getString("[0x0020][0x0013]","");
		tags.addElement("[0x0020][0x0013]");
		values.addElement(instanceNum);
		String position = 
		    srcMeta.getString("[0x0020][0x0032]");
		if (position != null) {
		    tags.addElement("[0x0020][0x0032]");
		    values.addElement(position);
		}
		String orientation = 
		    srcMeta.getString("[0x0020][0x0037]");
		if (orientation != null) {
		    tags.addElement("[0x0020][0x0037]");
		    values.addElement(orientation);
		}
		String numFrames
		    = srcMeta.getString("[0x0028][0x0008]");
		if (numFrames != null) {
		    tags.addElement("[0x0028][0x0008]");
		    values.addElement(numFrames);
	        }
		// Rows and columns go in as 2-byte little-endian values, e.g. 512 becomes bytes 00 02.
		int rows 
		   = srcMeta.getInteger("[0x0028][0x0010]");
		tags.addElement("[0x0028][0x0010]");
		values.addElement(
		          new byte[]{
			      (byte)(rows&0xff),
			      (byte)((rows>>8)&0xff)
				});
		int columns 
		   = srcMeta.getInteger("[0x0028][0x0011]");
		tags.addElement("[0x0028][0x0011]");
		values.addElement(
		          new byte[]{
			      (byte)(columns&0xff),
			      (byte)((columns>>8)&0xff)});
		String imageID
		    = srcMeta.getString("[0x0054][0x0400]");
		if (imageID != null) {
		    tags.addElement("[0x0054][0x0400]");
		    values.addElement(imageID);
	        }
	    }
	}
	
	/**
	 * Copies in insertion order, so the i-th tag pairs with the i-th element from getDicomValues.
	 */
	public String[] getDicomTags() {
	    String[] ttags = new String[tags.size()];
	    for (int i=0; i<ttags.length; i++)
	        ttags[i] = (String)tags.elementAt(i);
	    return ttags;
	}
	
	public Object[] getDicomValues() {
	    Object[] tvalues = new Object[values.size()];
	    for (int i=0; i<tvalues.length; i++) 
	        tvalues[i] = values.elementAt(i);
	    return tvalues;
	}
	
	/**
	 * Adding under an existing key replaces that child; addRecord checks first so a repeated UID
	 * keeps its first record.
	 */
	public void addChildRecord(String key,DirectoryRecord dirRec) {
	    children.put(key,dirRec);
	}
	public DirectoryRecord getChildRecord(String key) {
	    return (DirectoryRecord) children.get(key);
	}
	/**
	 * Enumeration order follows the Hashtable, not insertion order; flush builds recvec in this
	 * order and the patchers follow recvec.
	 */
	public Enumeration getChildren() {
	    return children.elements();
	}
	
	public int getNumChildren() {
	    return children.size();
	}
	
	public String getLevel() { return level; }
	public String toString() {
	    return "DirectoryRecord["+level
		        +","+children.size()
			+": " + values+"]";
		    
	}
    }
}
