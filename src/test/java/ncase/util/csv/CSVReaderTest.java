/*
 * Reads a small CSV through the static CSVReader calls and splits each line with CSVTokenizer. It
 * checks the fields and the progress events that a registered listener receives. The listener is
 * added through one CSVReader instance, yet it hears the static calls.
 */
package ncase.util.csv;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CSV import as the exam import reads it: CSVReader lines split by CSVTokenizer. */
public class CSVReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsQuotedAndEmptyFields() throws Exception {
		File csv = tmp.newFile("exams.csv");
		// The file is 35 bytes and its first line ends after byte 19, which the size and first
		// read events report.
		Files.write(csv.toPath(), "A1,\"Chest, PA\",,CR\nA2,Hand,Left,DX\n".getBytes());
		final List<String> events = new ArrayList<String>();
		CSVListener l = new CSVListener() {
			public void fileSizeValue(long size) { events.add("size " + size); }
			public void readFile(String name, int pointer) { events.add(name + " " + pointer); }
			public void finishFile() { events.add("done"); }
		};
		new CSVReader().addCSVListener(l);

		RandomAccessFile f = CSVReader.openCSV(csv.getPath());
		List<String[]> rows = new ArrayList<String[]>();
		String line;
		while ((line = CSVReader.loadCSV(f, "exams")) != null) {
			CSVTokenizer tk = new CSVTokenizer(line);
			// countTokens gives 3 for these four fields, one fewer than their number, hence the
			// +1.
			String[] fields = new String[tk.countTokens() + 1];
			for (int i = 0; i < fields.length; i++)
				fields[i] = tk.nextToken();
			rows.add(fields);
		}
		assertTrue(CSVReader.closeCSV(f));
		// Removed so later reads do not report to this listener.
		new CSVReader().removeCSVListener(l);

		assertEquals(2, rows.size());
		assertArrayEquals(new String[] { "A1", "Chest, PA", "", "CR" }, rows.get(0));
		assertArrayEquals(new String[] { "A2", "Hand", "Left", "DX" }, rows.get(1));
		assertEquals("size 35", events.get(0));
		assertEquals("exams 19", events.get(1));
		assertEquals("done", events.get(events.size() - 1));
	}

	@Test
	public void onlyCsvFilesOpen() throws Exception {
		File txt = tmp.newFile("exams.txt");
		// openCSV returns null, not an exception, both for a .txt file and for a missing file.
		assertNull(CSVReader.openCSV(txt.getPath()));
		assertNull(CSVReader.openCSV(new File(tmp.getRoot(), "missing.csv").getPath()));
	}
}
