package ncase.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** DICOM compare: one rendered result for each DICOM tag that differs or is missing. */
public class DicomCompareTest {

	private static DicomFile file(String name) throws Exception {
		DicomFile df = DicomFileTest.sample("1.2.3", "1.2.3.1", "1.2.3.1.1");
		df.put("[0x0010][0x0010]", name);
		// Both files pass through serialisation and parsing, so they are compared in the same
		// parsed form, group lengths included.
		return new DicomFile(df.serializeIOD(true));
	}

	private static int results(DicomCompare dc) {
		int n = 0;
		// Results are counted until getNextRenderedResult returns null.
		while (dc.getNextRenderedResult() != null)
			n++;
		return n;
	}

	@Test
	public void identicalFilesHaveNoDifference() throws Exception {
		// Identical files give no results.
		assertEquals(0, results(new DicomCompare(file("Doe^John"), file("Doe^John"))));
	}

	@Test
	public void changedAndMissingTags() throws Exception {
		DicomFile one = file("Doe^John");
		DicomFile two = file("Doe^Jon");
		two.put("[0x0008][0x1030]", "Bone scan");
		// the name, the description, and the length of the group that gained it
		assertEquals(3, results(new DicomCompare(one, two)));
	}
}
