/*
 * Feeds three study rows into PSDataManager's static totals and checks counts by sex, images,
 * modality, month, date range, age range and age group.
 */
package ncase.util.ps;

import static org.junit.Assert.*;

import org.junit.Test;

/** The study statistics' totals: sexes, images, modalities, months, date and age ranges. */
public class PSDataManagerTest {

	/**
	 * Builds a 17-field row with sex at index 4, birth date at 5, modalities at 7, study date at
	 * 13 and image count at 16.
	 */
	private static String[] study(String sex, String dob, String mods, String date, String images) {
		return new String[] { "Doe^J", "P1", "S1", "A1", sex, dob, "1.2.3", mods, "PACS", "AE",
				"Bone", "Bone scan", "DONE", date, "101500", "/x", images };
	}

	@Test
	public void totals() {
		// The totals are static, so they are cleared before adding.
		PSDataManager.resetData();
		PSDataManager.increaseList(study("M", "20000615", "NM", "20080614", "12"));
		PSDataManager.increaseList(study("F", "19500101", "CT\\PT", "20081201", "300"));
		PSDataManager.increaseList(study("", "", "CT", "20080105", ""));

		assertEquals(3, PSDataManager.qlmSize);
		// 12 + 300, with the empty image count adding nothing.
		assertEquals(312, PSDataManager.imgSize);
		assertEquals(1, PSDataManager.mValue);
		assertEquals(1, PSDataManager.fValue);
		// The empty sex is counted as other.
		assertEquals(1, PSDataManager.oValue);
		// "CT\\PT" is split on the backslash, so CT counts once here and once for the third study.
		assertEquals(Integer.valueOf(2), PSDataManager.modMap.get("CT"));
		assertEquals(Integer.valueOf(1), PSDataManager.modMap.get("PT"));
		assertEquals(Integer.valueOf(1), PSDataManager.dateMap.get("Jun 2008"));
		assertEquals("20081201", PSDataManager.maxDate);
		assertEquals("20080105", PSDataManager.minDate);
		// 7 the day before the 8th birthday, in group 7-12; 58 in group 50-90
		assertEquals(7, PSDataManager.minAge);
		assertEquals(58, PSDataManager.maxAge);
		assertEquals(1, PSDataManager.ageGrp[2]);
		assertEquals(1, PSDataManager.ageGrp[7]);
	}
}
