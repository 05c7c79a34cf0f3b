/*
 * Holds one curve's sample array together with its source data file and curve number, and derives
 * a title, description, value range and sample times from them. A null data file gives fixed
 * fallbacks: type 2, time 0, "No Data" and "Null Curve". destroy drops both references.
 */
package ncase.swing;

import ncase.util.DataFile;

class GraphCurve {
	DataFile cfl;
	int curve;
	float[] data;

	public GraphCurve(DataFile cfl, int curve, float[] data) {
		this.cfl = cfl;
		this.curve = curve;
		this.data = data;
	}

	public DataFile getCfl() { return cfl; }
	public float[] getData() { return data; }
	public int getType() {
		if (cfl == null) return 2;
		else return cfl.subtype;
	}
	public float getTimeInSeconds(int sample) {
		if (cfl == null) return 0;
		// Without a duration for the sample, the index itself serves as the time; otherwise start
		// time plus duration is used, so 1.5 and 0.5 give 2.0.
		if (cfl.getString("duration", sample) == null) return sample;
		else {
			return cfl.getFloat("start time", sample) + cfl.getFloat("duration", sample);
		}
	}

	public float getMaximum() {
		// the loop ends when the index runs past the end of the array
		float max = 0;
		try {
			int i = 0;
			// Seeding with the first sample keeps all-negative data right; an empty or null array
			// fails here and 0 is returned.
			max = data[i++];
			while (true) {
				if (data[i] > max) max = data[i];
				i++;
			}
		} catch (Exception e) {
		}
		return max;
	}
	public float getMinimum() {
		// the loop ends when the index runs past the end of the array
		float min = 0;
		try {
			int i = 0;
			// Same seeding as getMaximum, so an empty or null array gives 0.
			min = data[i++];
			while (true) {
				if (data[i] < min) min = data[i];
				i++;
			}
		} catch (Exception e) {
		}
		return min;
	}

	public String getTitle() {
		if (cfl == null) return "No Data";
		String name = cfl.getString("name");
		if (name == null || name.trim().length() < 1) name = "No Name";
		else name = name.replace('^', ' ');
		return name;
	}
	public String getDescription() {
		if (cfl == null) return "Null Curve";
		String lbl = "";
		// Study uid, label and process are joined with spaces, skipping missing ones; without a
		// study uid the text starts with a space.
		String val = cfl.getString("study uid");
		if (val != null) lbl = val;
		val = cfl.getString("label");
		if (val != null) lbl = lbl + " " + val;
		val = cfl.getString("process");
		if (val != null) lbl = lbl + " " + val;
		return lbl;
	}
	public void destroy() {
		cfl = null;
		data = null;
	}
}
