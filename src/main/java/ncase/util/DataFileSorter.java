package ncase.util;

import com.jaltetia.client.report.render.ReportLetterRenderer;
import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class sorts a vector of data file objects. Images with equal frames 
 * and dimensions are combined. For series whose slope/intercept varies
 * from image to image, the series is normalized so that it becomes
 * one unified series.
 */
 
public class DataFileSorter {

	public static Vector sort(Vector vct, boolean singleStudy, boolean skipGrouping) {
		Vector sortedData = new Vector();
		try {
			Object df;
			while(vct.size() > 0) {
				df = vct.elementAt(0);
				if(df instanceof MessageItem) df = new MessageDataFile((MessageItem) df);
				if(df instanceof DataFile && "SR".equals((((DataFile) df).getString("[0x0008][0x0060]")))) {
					//replace a structured report by its rendered data set
					StructuredReport srObject;
					srObject = new StructuredReport((DataFile)df);
					Vector report = new ReportLetterRenderer(srObject).getDataSet();
					sortedData.addAll(report);
				}
				else sortedData.add(df);
				vct.removeElementAt(0);
			}
			vct.addAll(sortedData);
			sortedData.clear();
			sortedData = null;
			df = null;
		} catch(Exception ex){
			ex.printStackTrace();
			vct.addAll(0, sortedData);
		}
		
		//combine common image series unless grouping is skipped
		if(vct == null || vct.size() < 1) return vct;
		if(skipGrouping == false) {
			Vector newVct = combineSeries(vct);
			if(newVct != null && newVct.size() > 0) vct = newVct;
		}
		return vct;
	}
	//calls sort and packages the results in a data file array
	public static DataFile[] sort(DataFile[] dataFiles) {
		if(dataFiles == null || dataFiles.length < 2) return dataFiles;
		Vector vct = new Vector();
		for(int i = 0; i < dataFiles.length; i++) {
			vct.addElement(dataFiles[i]);
		}
		Vector sorted = sort(vct, Study.isOneStudy(dataFiles), false);
		DataFile[] newDFiles = new DataFile[sorted.size()];
		for(int i = 0; i < newDFiles.length; i++) newDFiles[i] = (DataFile) sorted.elementAt(i);
		sorted.clear();
		sorted = null;
		vct.clear();
		vct = null;
		return newDFiles;
	}

	public static Vector combineSeries(Vector vct) {
		return combineSeries(vct, true);
	}
	//combines image series with the same series instance UID, orientation, echo number, dimension etc.
	//single-frame monochrome images of some modalities are grouped by series instance UID
	//Also sorts combined series according to the preference set for the protocol
	public static Vector combineSeries(Vector vct, boolean allowSeriesSplit) {
        Hashtable tbl = new Hashtable();
        try {
			DataFile df, df1;
			int i;
			for(i = 0; ; i++) {
				// The loop has no exit test: it ends when elementAt throws past the last element,
				// and the grouping work continues in the catch block below, so an empty or
				// non-DataFile input also lands there.
				df = (DataFile) vct.elementAt(i); 
				try {
				// The default key is the 1-based position, which keeps each image in its own group
				// unless a shared series UID replaces it.
				String key = ""+(i+1);
				String photo = df.getString("[0x0028][0x0004]");
				String modality = df.getString("[0x0008][0x0060]", "");
				boolean colorPresent = false;
				if(photo != null) {
					photo = photo.toUpperCase(NCaseUI.getSystemLocale()).trim();
					// Only photometric values other than MONOCHROME1, MONOCHROME2 and RGB count as
					// color; a missing value leaves colorPresent false.
					if("MONOCHROME1".equals(photo) || "MONOCHROME2".equals(photo) || "RGB".equals(photo)) colorPresent = false;
					else colorPresent = true;
				}
				//images of these kinds are grouped by series instance uid
				boolean noUniqueSeriesUID = ((df.subtype == 5 || "CT".equals(modality) || "MR".equals(modality) || ("PT".equals(modality) && df.subtype == 9) || (("US".equals(modality) || df.subtype == 1)&& df.getString("[0x0018][0x1088]") == null)));
				//single-frame monochrome images of these kinds are keyed by series instance uid
				if(colorPresent == false && noUniqueSeriesUID && df.numberOfFrames() == 1) {
					key = df.getString("[0x0020][0x000e]");
					// A blank series UID falls back to the position key, so such images are never
					// merged by UID.
					if(key == null || key.trim().length() < 1) key = ""+(i+1);
				}
				int acquisitionNumber = df.getInteger("[0x0020][0x0012]");
				int seriesNumber = df.getInteger("[0x0020][0x0011]");
				String pixeSpacing = df.getString("[0x0028][0x0030]", "");
				String orientation = ((df.subtype != 1 && df.subtype != 5) ? getApproxPatientOrientation(df) : ((df.getString("[0x0008][0x0008]", "null")).indexOf("LOCALIZER") >= 0) ? "LOCALIZER" : df.getString("[0x0008][0x0008]", "null"));
				String echoNumber = df.getString("[0x0018][0x0086]");
				if(echoNumber == null) echoNumber = "null";
				// The table key joins the group key, the rounded orientation and the echo number,
				// for example "1.2.3+1.0\0.0\0.0\0.0\1.0\0.0+2".
				Object obj = tbl.get(key+"+"+orientation+"+"+echoNumber);
				if(obj != null) { //double check datasets by looking at things like echo number
					Vector dfSet = (Vector) obj;
					df1 = (DataFile) dfSet.elementAt(0);
					int acquisitionNumber1 = df1.getInteger("[0x0020][0x0012]");
					int seriesNumber1 = df1.getInteger("[0x0020][0x0011]");
					String pixeSpacing1 = df1.getString("[0x0028][0x0030]", "");
					String orientation1 = ((df1.subtype != 1 && df1.subtype != 5) ? getApproxPatientOrientation(df1) : ((df1.getString("[0x0008][0x0008]", "null")).indexOf("LOCALIZER") >= 0) ? "LOCALIZER" : df1.getString("[0x0008][0x0008]", "null"));
					String echoNumber1 = df1.getString("[0x0018][0x0086]");
					if(echoNumber1 == null) echoNumber1 = "null";
					// A match on the key is still split off when acquisition and series numbers
					// both differ, or when columns, rows, orientation, echo number or pixel
					// spacing (tolerance 0.01) differ from the group's first image.
					if((acquisitionNumber != acquisitionNumber1 && seriesNumber != seriesNumber1)
					|| df1.getInteger("[0x0028][0x0011]") != df.getInteger("[0x0028][0x0011]")
					|| orientation1.equals(orientation) == false
					|| echoNumber1.equals(echoNumber) == false
					|| pixelSizesWithinTolerance(pixeSpacing, pixeSpacing1, 0.01) == false
					|| df1.getInteger("[0x0028][0x0010]") != df.getInteger("[0x0028][0x0010]")) {
						// The position key is unique per image, so putting under it starts a fresh
						// group and does not disturb the one it collided with.
						key = "" + (i+1);
						obj = null;
					}
				}
				if(obj == null) { //add new series
					Vector dfSet = new Vector();
					dfSet.addElement(df);
					tbl.put(key+"+"+orientation+"+"+echoNumber, dfSet);
				}
				else { //add to existing series
					Vector dfSet = (Vector) obj;
					dfSet.addElement(df);
				}
				} catch(Exception rex) { //keep an unreadable image in its own group
					Vector dfSet = new Vector();
					dfSet.addElement(df);
					tbl.put(""+(i+1), dfSet);
				}
			}
		} catch(Exception ex) {
			DataFile df, df1;
			int j;
			// One group per input means nothing was combined, and the caller's vector is returned
			// unchanged.
			if(tbl.size() == vct.size()) return vct;
			//combine each group into a single data file
			Vector newVct = new Vector();
			// Hashtable enumeration order is unspecified, so the combined series come out in no
			// guaranteed order.
			Enumeration e = tbl.elements();
			//preferences: 1 instance number, 2 instance time, 3 image number, 4 image position, 5 slice location
			OrderPreference orderPreference = new OrderPreference();
			try {
				// This loop also ends by exception, when nextElement runs past the last group; a
				// failure inside one group adds that group's images individually instead.
				while(true) {
					Vector dfSet2 = (Vector) e.nextElement();
					Vector groupFiles = new Vector(dfSet2);
					try {
					df = (DataFile) dfSet2.elementAt(0);
					int count = dfSet2.size();

					// A single-image group is added as it is, without ordering, unsigning or
					// normalizing.
					if(count > 1) {
						//when ordering by slice number, prefer unique instance numbers
						if(new ProtocolUI(df).getBooleanValue("orderBySliceNumber", false) == true) {
							if(hasUniqueInstanceNumbers(dfSet2)) orderPreference.setPreference(1);
							else if(hasUniqueImagePosition(dfSet2)) orderPreference.setPreference(4);
							else if(hasUniqueImageNumbers(dfSet2)) orderPreference.setPreference(3);
							else if(hasUniqueSliceLocations(dfSet2)) orderPreference.setPreference(5);
							else if(hasUniqueInstanceTimes(dfSet2)) orderPreference.setPreference(2);
						}
						else { //otherwise prefer unique image positions and slice locations
							if(hasUniqueImagePosition(dfSet2)) orderPreference.setPreference(4);
							else if(hasUniqueSliceLocations(dfSet2)) orderPreference.setPreference(5);
							else if(hasUniqueInstanceNumbers(dfSet2)) orderPreference.setPreference(1);
							else if(hasUniqueImageNumbers(dfSet2)) orderPreference.setPreference(3);
							else if(hasUniqueInstanceTimes(dfSet2)) orderPreference.setPreference(2);
						}
						// Preference 0 means no tag was unique, and the group keeps its arrival
						// order.
						if(orderPreference.getPreference() != 0) {
							Vector ordered = orderFiles(dfSet2, orderPreference);
							dfSet2.clear();
							dfSet2 = ordered;
							df = (DataFile) dfSet2.elementAt(0);
						}
						// Only the first image's signedness is checked, but every image in the
						// group is made unsigned.
						if(df.isSignedData()) {
							df.makeUnsigned();
							for(j = 1; j < count; j++) {
								df1 = (DataFile) dfSet2.elementAt(j);
								df1.makeUnsigned();
								df1 = null;
							}
						}

						//prepare to normalize data
						double scale = 0, offset = df.getIntercept();
						// The scale stays 0 unless slope or intercept differ between images; the
						// offset then stays at the first image's intercept.
						if(needsNormalizing(dfSet2)) {
							double maxVal = getSeriesMax(dfSet2);
							double minVal = getSeriesMin(dfSet2);
							if(maxVal != minVal) {
								// With max 1000 and min -200, the offset is -200 and the scale is
								// 1200/32767, about 0.0366 per stored step, so the whole range
								// fits in 0..32767.
								if(minVal < 0) offset = minVal;
								scale = (maxVal - minVal)/(double)32767;
							}
						}

						String newSeriesUid = null;
						if(allowSeriesSplit == false) {
							String seriesUid = df.getString("[0x0020][0x000e]");
							String seriesTime = df.getString("[0x0008][0x0030]");
							// Copying into a new DicomFile keeps the merged series from being
							// written into the first input object.
							df = new DicomFile(df); //re-instantiate data file
							if(seriesUid != null && seriesTime != null) {
								// The new UID is the series UID and the series time joined by a
								// dot, making it distinct per acquisition time.
								newSeriesUid = seriesUid+"."+seriesTime;
								
								// DICOM UIDs are limited to 64 characters, so only the last 64 are
								// kept, and a leading dot left by the cut is dropped.
								if(newSeriesUid.length() > 64) {
									newSeriesUid = newSeriesUid.substring(newSeriesUid.length()-64);
									if(newSeriesUid.startsWith(".")) newSeriesUid = newSeriesUid.substring(1);
								}
							}
						}
						// Images 1 to count-1 are appended to the first, which is why the group
						// must already be ordered here.
						df.addSeriesImages(dfSet2, 1, count-1, offset, scale, allowSeriesSplit);
						dfSet2.clear();
						dfSet2 = null;
						// The derived UID is stored under a private tag, after the merge, so it
						// belongs to the combined file.
						if(newSeriesUid != null) df.put("[0x0009][0x6001]", newSeriesUid);
					}
					// Gated PET data is merged time slot by time slot and is reordered here so
					// that all time slots of a slice are adjacent.
					if("PT".equals(df.getString("[0x0008][0x0060]")) && df.subtype == 9 && "PHASED".equals(df.getString("[0x0018][0x1064]"))) {
						//get number of slices and time slots
						int slices = df.getInteger("[0x0054][0x0081]");
						int timeSlots = df.getInteger("[0x0054][0x0071]");
						// The reorder runs only when the frame count equals slices times time
						// slots and the pixels are 16-bit.
						if(df.dimension[2] == (slices*timeSlots) && df.data instanceof short[]) {
							//need to re-arrange series if upto now it was ordered by time
							System.out.println("DataFileSorter rearrange gated PT...");
							short[] oldData = (short[]) df.data;					
							short[] newData = new short[oldData.length];					
							int n = 0;
							int size = df.dimension[0]*df.dimension[1];
							for(int i = 0; i < slices; i++) {
								int k = i;
								for(j = 0; j < timeSlots; j++) {
									// With 3 slices and 2 time slots, the old order is
									// t0s0,t0s1,t0s2,t1s0,t1s1,t1s2 and the new order is
									// s0t0,s0t1,s1t0,s1t1,s2t0,s2t1; k steps by the slice count
									// through the old frames.
									System.arraycopy(oldData, k*size, newData, n*size, size);
									k += slices;
									n++;
								}
							}
							df.data = newData;
						}
					}

					newVct.addElement(df);
					} catch(Exception ex2) {
						newVct.addAll(groupFiles);
					}
				}
			} catch(Exception ex1){}
			return(newVct);
		}
	}
	
	public static boolean hasUniqueValue(Vector vct, String tag) {
		String[] values = new String[vct.size()];
		for(int i = 0; i < values.length; i++) {
			DataFile df = (DataFile) vct.elementAt(i);
			values[i] = df.getString(tag);
			// A missing value on any image makes the tag unusable for ordering.
			if(values[i] == null) return false;//missing data
			// Pairwise comparison costs O(n²) over the group, which is acceptable for series-sized
			// groups.
			for(int j = 0; j < i; j++) {
				if(values[i].equals(values[j])) return false;
			}
		}
		return true; //tag values are all unique
	}
	//returns true only if image numbers are unique in the file vector
	public static boolean hasUniqueImageNumbers(Vector vct) {
		return hasUniqueValue(vct, "[0x0054][0x1330]");
	}
	//returns true only if Instance numbers for the dicom files is unique
	public static boolean hasUniqueInstanceNumbers(Vector vct) {
		return hasUniqueValue(vct, "[0x0020][0x0013]");
	}
	//returns true only if image slice locations are unique
	public static boolean hasUniqueSliceLocations(Vector vct) {
		return hasUniqueValue(vct, "[0x0020][0x1041]");
	}
	//returns true only if image instance time is unique
	public static boolean hasUniqueInstanceTimes(Vector vct) {
		return hasUniqueValue(vct, "[0x0008][0x0033]");
	}
	public static boolean hasUniqueImagePosition(Vector vct) {
		DataFile df;
		String[] imagePosition = new String[vct.size()];
		for(int i = 0; i < imagePosition.length; i++) {
			df = (DataFile) vct.elementAt(i);
			// Only the z coordinate of the image position is compared, as a string.
			imagePosition[i] = "" + df.getFloatAt("[0x0020][0x0032]", 2); //get z coord
			for(int j = 0; j < i; j++) {
				if(imagePosition[i].equals(imagePosition[j])) return false;
			}
		}
		return true; //tag values are all unique
	}
	
	private static Vector orderFiles(Vector vct, OrderPreference orderPreference) {
		Vector newVct = new Vector();
		DataFile df, df1;
		double imageVal, imageVal1;
		for(int i = 0; i < vct.size(); i++) {
			// Insertion sort: each file goes before the first already-placed file with a larger
			// value, so files with equal values keep their arrival order.
			if(i == 0) newVct.addElement(vct.elementAt(0));
			else {
				df = (DataFile) vct.elementAt(i);
				switch (orderPreference.getPreference()) {
					case 1:
						imageVal = df.getInteger("[0x0020][0x0013]");
						break;
					case 2:
						// Instance time is read as an integer, so fractional seconds are not used
						// in the ordering.
						imageVal = df.getInteger("[0x0008][0x0033]");
						break;
					case 3:
						imageVal = df.getInteger("[0x0054][0x1330]");
						break;
					case 4:
						// Position and slice location are negated so the order runs from highest z
						// to lowest.
						imageVal = 0 - df.getFloatAt("[0x0020][0x0032]", 2);
						break;
					case 5:
						imageVal = 0 - df.getFloat("[0x0020][0x1041]");
						break;
					default:
						imageVal = 0;
				}
				int index = 0;
				for(int j = 0; j < newVct.size(); j++) {
					df1 = (DataFile) newVct.elementAt(j);
					switch(orderPreference.getPreference()) {
						case 1:
							imageVal1 = df1.getInteger("[0x0020][0x0013]");
							break;
						case 2:
							imageVal1 = df1.getInteger("[0x0008][0x0033]");
							break;
						case 3:
							imageVal1 = df1.getInteger("[0x0054][0x1330]");
							break;
						case 4:
							imageVal1 = 0 - df1.getFloatAt("[0x0020][0x0032]", 2);
							break;
						case 5:
							imageVal1 = 0 - df1.getFloat("[0x0020][0x1041]");
							break;
						default:
							imageVal1 = 0;
					}
					if(imageVal < imageVal1) break;
					else index++;
				}
				newVct.insertElementAt(df, index);
			}
		}
		return newVct;
	}
	//returns a string of rounded approximations of the image orientation for the slice
	public static String getApproxPatientOrientation(DataFile df) {
		String ori = df.getString("[0x0020][0x0037]");
		// A missing orientation yields all zeros, so such images still group together.
		if(ori == null) return "0\\0\\0\\0\\0\\0";
		
		StringTokenizer words = new StringTokenizer(ori, "\\");
		double x;
		for(int i = 0; i < 6; i++) {
			// Missing or unparsable components count as 0.
			try {x = (new Double(words.nextToken().trim())).doubleValue();}
			catch(Exception ex) {x = 0;}
			// Each cosine is truncated toward zero to two decimals, for example 0.99985 becomes
			// 0.99, which absorbs small tilt differences between slices.
			x = ((int)(x*100))/(double)100;
			if(i == 0) ori = ""+x;
			else ori += ("\\"+x);
		}
		return ori;
	}

	//returns true if the slope and intercept varies from image to image. false otherwise
	public static boolean needsNormalizing(Vector vct) {
		DataFile df, df1;
		try {
			df = (DataFile) vct.elementAt(0);
			// Normalizing applies only when every image has subtype 5; any other subtype means no
			// normalizing.
			if(df.subtype != 5) return false;
			double slope = df.getSlope();
			double intercept = df.getIntercept();
			for(int i = 1; i < vct.size(); i++) {
				df1 = (DataFile) vct.elementAt(i);
				if(df1.subtype != 5) return false;
				if(df1.getSlope() != slope || intercept != df1.getIntercept()) return true;
			}
		} catch(Exception ex) {}
		return false;
	}
	
	public static double getSeriesMax(Vector allDataFiles) {
		// An empty vector or an exception gives 0.
		double maxVal = 0;
		try {
			DataFile df;
			maxVal = ((DataFile)allDataFiles.elementAt(0)).getTrueMax();
			for(int i = 1; i < allDataFiles.size(); i++) {
				df = (DataFile) allDataFiles.elementAt(i);
				double trueMax = df.getTrueMax();
				if(trueMax > maxVal) maxVal = trueMax;
			}
		} catch(Exception ex) {}
		return maxVal;
	}
	
	public static double getSeriesMin(Vector allDataFiles) {
		double minVal = 0;
		try {
			DataFile df;
			minVal = ((DataFile)allDataFiles.elementAt(0)).getTrueMin();
			for(int i = 1; i < allDataFiles.size(); i++) {
				df = (DataFile) allDataFiles.elementAt(i);
				double trueMin = df.getTrueMin();
				if(trueMin < minVal) minVal = trueMin;
			}
		} catch(Exception ex) {}
		return minVal;
	}

	public static boolean pixelSizesWithinTolerance(String ps1, String ps2, double tolerance) {	
		double dbl1, dbl2;
		try {
			// Pixel spacing is compared as "row\column"; a single value is compared on its own,
			// and values that cannot be parsed count as within tolerance.
			dbl1 = (new Double(ps1.substring(0, ps1.indexOf("\\")))).doubleValue();
			dbl2 = (new Double(ps2.substring(0, ps2.indexOf("\\")))).doubleValue();
			if(Math.abs(dbl1 - dbl2) > tolerance) return false;
			dbl1 = (new Double(ps1.substring(ps1.indexOf("\\")+1))).doubleValue();
			dbl2 = (new Double(ps2.substring(ps2.indexOf("\\")+1))).doubleValue();
			if(Math.abs(dbl1 - dbl2) > tolerance) return false;
		} catch(Exception ex) {
			try {
				dbl1 = (new Double(ps1)).doubleValue();
				dbl2 = (new Double(ps2)).doubleValue();
				if(Math.abs(dbl1 - dbl2) > tolerance) return false;
			} catch(Exception ex1) {
				return true;
			}
		}
		return true;
	}
	//makes the images "spatially normalized" for use in the triangulation tool
	//if a preferred modality is configured, its pixel sizes are copied to the other images
	public static void rationalizePixelSizes(Vector dfSet) {
		String pixelSizeFrom = NCaseUI.getString("Triangulation.pixelSizeFrom");
		// Without a configured source modality, every image is zoomed to the finest pixel width
		// and the widest matrix.
		if(pixelSizeFrom == null || pixelSizeFrom.length() < 1) {
			//get smallest pixel size and largest matrix
			double smallestPixelWidth = getSmallestPixelWidth(dfSet);
			Dimension largestMatrix = getLargestMatrix(dfSet);
			//get the origin of the largest matrix image
			double[] origin = getOriginLargestMatrix(dfSet);
			//are all image frames of reference same is a good condition for direct resizing
			boolean sameFrameOfRef = sameFrameOfReference(dfSet);
			if(sameFrameOfRef == false) NCaseUI.trace("DataFileSorter", "rationalizePixelSizes unequal reference frame uids", 3);
			//resize if necessary taking into account origin shift
			for(int i = 0; i < dfSet.size(); i++) {
				DataFile df = (DataFile)dfSet.elementAt(i);
				double pixelWidth = df.pixelWidth();
				int matrix = df.dimension[0];
				// Images with no pixel width or width dimension are skipped.
				if(pixelWidth == (double)0 || matrix == 0) continue;
				if(pixelWidth != smallestPixelWidth || matrix != largestMatrix.width) {
					// A 0.5 mm target and a 1.0 mm image give a zoom factor of 2.
					double scale = pixelWidth/smallestPixelWidth;
					try {
						if(matrix != largestMatrix.width) {							
							// zoom to the largest matrix width keeping the aspect ratio
							int height = (df.dimension[1]*largestMatrix.width)/matrix;
							// Origin offsets are only meaningful in a shared frame of reference,
							// so they are ignored when the frames differ.
							if(sameFrameOfRef == false) {
								df.zoomData(scale, largestMatrix.width, height);
								continue;
							}
							else { //to match origins
								double[] df_org = getImageOrigin(df);
								try {
									//origin differences
									double x_offset = origin[0]-df_org[0];
									double y_offset = origin[1]-df_org[1];
									double x_scalar = df.pixelWidth(); if(x_scalar <= 0) x_scalar = 1;
									double y_scalar = df.pixelHeight(); if(y_scalar <= 0) y_scalar = 1;
									// The origin offsets are converted from millimetres to pixels;
									// a non-positive spacing is treated as 1.
									df.zoomData(scale, largestMatrix.width, height, 1, x_offset/x_scalar, y_offset/y_scalar);
								} catch(Exception e) {
									df.zoomData(scale, largestMatrix.width, height);
								}
							}
						}
						else df.zoomData(scale);
						double[] df_org = getImageOrigin(df);
						// The x and y of the reference origin replace this image's own, and its z
						// is kept.
						df.put("[0x0020][0x0032]", ""+origin[0]+"\\"+origin[1]+"\\"+df_org[2]);
						df.put("[0x0020][0x0032][0]", (""+origin[0]+"\\"+origin[1]+"\\"+df_org[2]));
					} catch(Exception e) {							
						NCaseUI.trace("DataFileSorter", "rationalizePixelSizes scale = "+scale+" Exception:"+e, 2);
					}
				}
			}
			return;
		}
		//determine the slice thickness of the nominated modality
		StringTokenizer tokens = new StringTokenizer(pixelSizeFrom, ",");
		String modalityName;
		for(;tokens.hasMoreTokens();) {
			modalityName = tokens.nextToken();
			for(int i = 0; i < dfSet.size(); i++) {
				DataFile df = (DataFile)dfSet.elementAt(i);
				if(modalityName.equalsIgnoreCase(df.getModalityName())) {
					String matchPixelSizeTo = ""+df.pixelWidth()+"\\"+df.pixelHeight();
					String matchSliceSpacingTo = df.getString("[0x0018][0x0050]", df.getString("[0x0018][0x0050]", 0));
					if(matchSliceSpacingTo == null || matchSliceSpacingTo.length() < 1) {
						NCaseUI.trace("DataFileSorter", "rationalizePixelSizes - no slice thickness from preferred modality = "+modalityName, 3);
						continue;
					}
					for(int j = 0; j < dfSet.size(); j++) {
						// The matching image keeps its own values and is the source for all the
						// others.
						if(j == i) continue;
						df = (DataFile) dfSet.elementAt(j);
						df.put("[0x0028][0x0030]", matchPixelSizeTo);
						df.put("[0x0018][0x0050]", matchSliceSpacingTo);
						for(int k = 0; k < df.dimension[2]; k++) {
							df.putString("[0x0028][0x0030]", k, matchPixelSizeTo);
							df.putString("[0x0018][0x0050]", k, matchSliceSpacingTo);
						}
						// Marks the copied sizes so that later code can tell them from acquired
						// ones.
						df.put("ModifiedPixelSizes", "true");
					}
					return;
				}
			}
		}
	}

	public static double getSmallestPixelWidth(Vector allDataFiles) {
		double smallestPixelWidth = 0;
		try {
			DataFile df;
			smallestPixelWidth = ((DataFile)allDataFiles.elementAt(0)).pixelWidth();
			for(int i = 1; i < allDataFiles.size(); i++) {
				df = (DataFile) allDataFiles.elementAt(i);
				double tempPixWidth = df.pixelWidth();
				// Zero widths are skipped, so the result is 0 only if no image has a width.
				if(tempPixWidth == (double)0) continue;
				if(tempPixWidth < smallestPixelWidth || smallestPixelWidth == (double)0) smallestPixelWidth = tempPixWidth;
			}
		} catch(Exception ex) {}
		return smallestPixelWidth;
	}
	
	public static Dimension getLargestMatrix(Vector allDataFiles) {
		Dimension largest = new Dimension(0, 0);
		try {
			for(int i = 0; i < allDataFiles.size(); i++) {
				int width = ((DataFile)allDataFiles.elementAt(i)).dimension[0];
				int height = ((DataFile)allDataFiles.elementAt(i)).dimension[1];
				// Size is compared by area, so the width used as the target comes from the
				// largest-area image.
				if(width*height > largest.width*largest.height) largest = new Dimension(width, height);
			}
		} catch(Exception ex) {}
		return largest;
	}
	//returns image origin of largest matrix image
	public static double[] getOriginLargestMatrix(Vector allDataFiles) {
		Dimension largest = new Dimension(0, 0);
		double[] origin = new double[3];
		try {
			for(int i = 0; i < allDataFiles.size(); i++) {
				DataFile df = (DataFile)allDataFiles.elementAt(i);
				int width = df.dimension[0];
				int height = df.dimension[1];
				// It uses the same area test as getLargestMatrix, so the origin belongs to that
				// image.
				if(width*height > largest.width*largest.height) {
					largest = new Dimension(width, height);
					origin = getImageOrigin(df);
				}
			}
		} catch(Exception ex) {}
		return origin;
	}
	
	public static boolean sameFrameOfReference(Vector allDataFiles) {
		try {
			String frameOfRef = "";
			for(int i = 0; i < allDataFiles.size(); i++) {
				DataFile df = (DataFile)allDataFiles.elementAt(i);
				if(i == 0) frameOfRef = df.getString("[0x0020][0x0052]", "");
				else if(frameOfRef.equals(df.getString("[0x0020][0x0052]", "")) == false) return false;
			}
		} catch(Exception ex) {
			return false;
		}
		return true;
	}
	
	public static double[] getImageOrigin(DataFile df) {
		double origin_doubles[] = new double[3];
		double[] origin;
		// The per-frame entry is used when the plain tag is absent; missing components stay 0.
		if(df.getString("[0x0020][0x0032]") == null) origin = df.getDoubleArray("[0x0020][0x0032][0]", "\\");
		else origin = df.getDoubleArray("[0x0020][0x0032]", "\\");
		try {
			origin_doubles[0] = origin[0];
			origin_doubles[1] = origin[1];
			origin_doubles[2] = origin[2];
		} catch(Exception e) {}
		return origin_doubles;
	}
}
