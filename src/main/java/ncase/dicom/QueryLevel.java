/*
 * Defines four query levels as shared instances ranked by integer, with instance lowest at 0 and
 * patient highest at 3. The rank also serves as the index into sLEVELS and sLEVEL_STRINGS, so
 * lookups by number, by name, by neighbour and by toString all resolve to the same singletons.
 * compareTo orders levels by that rank.
 */
package ncase.dicom;

public final class QueryLevel implements Comparable {
	public static final int PATIENT_LEVEL = 3;
	public static final int STUDY_LEVEL = 2;
	public static final int SERIES_LEVEL = 1;
	public static final int INSTANCE_LEVEL = 0;
	public static final String IMAGE_STRING = "IMAGE";
	public static final String INSTANCE_STRING = "INSTANCE";
	public static final String SERIES_STRING = "SERIES";
	public static final String STUDY_STRING = "STUDY";
	public static final String PATIENT_STRING = "PATIENT";
	public static final QueryLevel PATIENT = new QueryLevel(PATIENT_LEVEL);
	public static final QueryLevel STUDY = new QueryLevel(STUDY_LEVEL);
	public static final QueryLevel SERIES = new QueryLevel(SERIES_LEVEL);
	public static final QueryLevel INSTANCE = new QueryLevel(INSTANCE_LEVEL);
	/**
	 * The index must equal each level's rank. The array is declared after the four constants, so
	 * static initialisation fills it with those instances rather than nulls.
	 */
	private static final QueryLevel[] sLEVELS = { INSTANCE, SERIES, STUDY, PATIENT };
	private static final String[] sLEVEL_STRINGS = { INSTANCE_STRING, SERIES_STRING, STUDY_STRING,
			PATIENT_STRING };
	private int mLevel;

	public static final QueryLevel getQueryLevel(int value) {
		if (value >= 0 && value < sLEVELS.length) {
			return sLEVELS[value];
		} else {
			return null;
		}
	}

	/**
	 * s must not be null. IMAGE and INSTANCE both map to INSTANCE, but toString returns INSTANCE,
	 * so IMAGE does not round-trip.
	 */
	public static final QueryLevel getQueryLevel(String s) {
		if (s.equals(PATIENT_STRING)) {
			return PATIENT;
		} else if (s.equals(STUDY_STRING)) {
			return STUDY;
		} else if (s.equals(SERIES_STRING)) {
			return SERIES;
		} else if (s.equals(IMAGE_STRING) || s.equals(INSTANCE_STRING)) {
			return INSTANCE;
		} else {
			return null;
		}
	}

	private QueryLevel(int level) {
		mLevel = level;
	}

	/**
	 * A non-QueryLevel argument, null included, gives false; hashCode is not overridden.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof QueryLevel)) return false;
		QueryLevel that = (QueryLevel) o;
		return mLevel == that.mLevel;
	}

	public int compareTo(Object o) {
		QueryLevel that = (QueryLevel) o;
		if (mLevel == that.mLevel) {
			return 0;
		} else if (mLevel < that.mLevel) {
			return -1;
		} else {
			return 1;
		}
	}

	public int getLevel() {
		return mLevel;
	}

	/**
	 * Steps one rank down. INSTANCE gives getQueryLevel(-1), which is null, and
	 * PATIENT.getNextLevel likewise gives getQueryLevel(4), also null.
	 */
	public QueryLevel getPreviousLevel() {
		return getQueryLevel(mLevel - 1);
	}

	public QueryLevel getNextLevel() {
		return getQueryLevel(mLevel + 1);
	}

	public String toString() {
		return sLEVEL_STRINGS[mLevel];
	}

}
