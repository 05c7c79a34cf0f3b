package ncase.util;

import java.util.StringTokenizer;

/**
 * Settings for doing windowing and mapping the lut table.
 */
public class WindowPreset
{
	// the name of the preset
	public String name		= "W/L";
	// the modality for which the preset applies
	public String modality	= "*";
	// the minimum of the range
	public double min		= 0;
	// the maximum of the range
	public double max		= 100;
	// units of the min/max (like KeV, Cnt, Cps, or %)
	public String units 	= "%";
	// the name of the scale to use (like wb, ctwb, hot1)
	public String scalename	= "wb";
	// the integer number of the lut table scale to use
	public int scalenum		= 0;
	// hot key for the preset
	public String hotKey	= null;
	/**
	 * Creates a default presets.
	 */
	public WindowPreset()
	{
		// nothing more
	}
	/**
	 * Creates a presets from a comma separated String description:
	 * name,modality,min,max,units,scale[,hotKey].
	 */
	public WindowPreset(String presStr)
	{
		// Fields are split on commas only, so no field can contain a comma.
		StringTokenizer st = new StringTokenizer(presStr, ",");
		try {
			name = st.nextToken();
			modality = st.nextToken();
			// A missing or non-numeric field stops parsing here. The fields not yet read keep
			// their defaults.
			min = (new Double(st.nextToken())).doubleValue();
			max = (new Double(st.nextToken())).doubleValue();
			units = st.nextToken();
			scalename = st.nextToken();
			try {
				// A numeric scale field is used as the table number. Any other value keeps the
				// name and sets the number to -1.
				scalenum = Integer.parseInt(scalename);
			} catch (Exception ee) {
				// not a number: a scale name
				scalenum = -1;
			}
			try {
				// The hot key is optional. If it is absent, hotKey stays null.
				hotKey = st.nextToken();
			} catch (Exception ignore) {
				// key was not defined
			}
		} catch (Exception ee) {
			// Errors are only traced, never thrown, so a bad string still yields a preset that is
			// partly filled.
			NCaseUI.trace("WindowPreset", "Exception [" + presStr + "] =>" + ee, 2);
		}
	}
	/**
	 * Creates a preset with the given values.
	 *
	 * @param name the name
	 * @param modality the modality
	 * @param min the minimum value
	 * @param max the maximum value
	 * @param units the units
	 * @param scalename the lut scale name
	 * @param scalenum the lut scale number
	 * @param hotKey the key press character
	 */
	public WindowPreset(String name, String modality, double min, double max,
		String units, String scalename, int scalenum, String hotKey)
	{
		this.name = name;
		this.modality = modality;
		this.min = min;
		this.max = max;
		this.units = units;
		this.scalename = scalename;
		this.scalenum = scalenum;
		this.hotKey = hotKey;
	}
	/**
	 * Note that scalenum comes before scalename in this output, which is the reverse of the order
	 * used in the input string.
	 */
	public String toString()
	{
		return ("WindowPreset[" + name +","+ modality +","+
			min +","+ max +","+units+","+scalenum+","+scalename+","+hotKey+"]");
	}
}
