/*
 * Builds a ThumbReviewer for a modality and changes how the first data is requested and trimmed,
 * using the inherited vs, thumbs, splash and prefComp. addFirstFetch requests only the first image
 * of the first series. prepareFirstDataSet cuts the first data set down to its leading files.
 */
package ncase.query;

import java.util.Vector;

import ncase.util.DataFile;
import ncase.util.EmptyDataFile;
import ncase.util.MessageDataFile;
import ncase.util.NCaseUI;

public class CineReviewer extends ThumbReviewer {
	/**
	 * The parent receives the modality lower-cased with the system locale, while the page keeps
	 * the original case.
	 */
	public CineReviewer(String modality) {
		super(modality.toLowerCase(NCaseUI.getSystemLocale()));
		splash.setPrimaryModality(modality);
	}
	/**
	 * Does nothing when the first series lists no images; a failed request is only traced.
	 */
	protected void addFirstFetch() {
		String key = vs.getSeriesUID(0);
		String[] uids = vs.listImagesInSeries(0);
		if (uids == null || uids.length < 1) {
			System.out.println("CineReviewer Empty 1st Series!");
			return;
		}
		try {
			vs.getImages(key,uids[0],prefComp);
		}
		catch (Exception e) {
			NCaseUI.trace("CineReviewer",
				"getImages 0 failed:"+e,2);
		}
	}
	
	/**
	 * Adds each series to the thumbs and requests the first image
	 * of single-frame items that are still empty.
	 */
	protected void initThumbs() {
		String key;
		Object item;
		Vector series;
		MessageDataFile thumb;
		int count = vs.getSeriesCount();
		for (int i=0;i<count;i++) {
			key = vs.getSeriesUID(i);
			series = vs.getSeries(key);
			if (series == null) continue;
			thumbs.addSeries(series);
			for (int f=0;f<series.size();f++) {
				item = series.elementAt(f);
				if (item instanceof MessageDataFile) {
					thumb = (MessageDataFile) item;
					// A fetch is made only when both the thumb and its first EmptyDataFile have
					// dimension[2] equal to 1 and both UIDs are present.
					if (thumb.dimension[2] != 1) continue;
					item = thumb.getDataAt(0);
					if (item instanceof EmptyDataFile) {
						EmptyDataFile empty = (EmptyDataFile) item;
						if (empty.dimension[2] != 1) continue;
						
						String seriesUID = 
						empty.getString("[0x0020][0x000e]");
						String imageUID = 
						empty.getString("[0x0008][0x0018]");

						if (seriesUID != null && imageUID != null) {
							try {
								vs.getImages(seriesUID,imageUID,prefComp);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets of fewer than two items come back unchanged. Otherwise empty files are skipped and
	 * files are collected up to and including the first MessageDataFile or the first file with
	 * dimension[2] above 1. For [A(1), B(1), C(3), D] this returns [A, B, C]; if nothing is
	 * collected, the original set is returned.
	 */
	protected Vector prepareFirstDataSet(Vector data) {
		if (data == null || data.size() < 2) return data;
		
		System.out.println("CineRev Prep 1st set...");
		Vector dest = new Vector();
		DataFile df, note = null;
		int d;
		
		for (int i=0;i<data.size();i++) {
			Object item = data.elementAt(i);
			if (item instanceof EmptyDataFile) continue;
			else if (item instanceof MessageDataFile) {
				note = (MessageDataFile) item;
				dest.addElement(note);
				break;
			}
			else if (item instanceof DataFile) {
				df = (DataFile) item;
				dest.addElement(df);
				d = df.dimension[2];
				if (d > 1) {
					break;
				}
			}
		}
		if (dest.size() > 0) return dest;
		else return data;
	}
}
