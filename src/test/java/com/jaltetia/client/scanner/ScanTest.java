/*
 * Starts the test server and scans a page through TwainScanner into a DICOM destination on it,
 * with the demographics of a new patient. When the listener gets SCAN_FILM_DONE, it marks the page
 * SC, keeps it and schedules its transfer to the scanner's destination URL. The test waits on the
 * queue of statuses, checks the patient ID on the page, then polls the server until a row for the
 * page's instance UID appears. The 60-second timeout bounds both waits.
 */
package com.jaltetia.client.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ncase.dicom.ServerFixture;
import ncase.query.ScannerListener;
import ncase.query.TransferManager;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

import org.junit.Test;

/**
 * Scan a page into a study: the scanner's page becomes a DICOM image that is sent to the study's
 * storage URL, as the explorer's scan button does.
 */
public class ScanTest {

	@Test(timeout = 60000)
	public void scanPageIntoStudy() throws Exception {
		ServerFixture.start();
		String dest = "dicom://127.0.0.1:" + ServerFixture.dicomPort + "/PJ_SCP/SCANNER";
		// The patient ID adds the current time in base 36, so it differs from run to run.
		String patient = "SCAN" + Long.toString(System.currentTimeMillis(), 36);
		Hdr demographics = new Hdr();
		demographics.put("[0x0010][0x0010]", "Scanned^Patient");
		demographics.put("[0x0010][0x0020]", patient);
		demographics.put("[0x0020][0x000d]", "1.2.826.0.1.3680043.2.1143." + System.currentTimeMillis());
		demographics.put("[0x0008][0x103e]", NCaseUI.getTranslation("Scanned Documents"));

		final BlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
		final DicomFile[] sent = new DicomFile[1];
		// Each status is queued only after the done branch has stored the page in sent, so the
		// waiting loop never sees SCAN_FILM_DONE before sent[0] is set.
		TwainScanner.getInstance().doScan(dest, demographics, new ScannerListener() {
			public void filmUpdate(Object scanner, int status) {
				if (status == Scanner.SCAN_FILM_DONE) {
					DicomFile page = ((Scanner) scanner).getScannedImageAsDicom();
					page.put("[0x0008][0x0060]", "SC");
					sent[0] = page;
					new TransferManager(null, "Copying...").schedule(page, ((Scanner) scanner).getDestinationUrl());
				}
				states.add(status);
			}
		});
		Integer state;
		// Each poll waits up to 10 seconds; no status in that time, or SCAN_ERROR, fails the test,
		// and any other status is skipped.
		while ((state = states.poll(10, TimeUnit.SECONDS)) != Scanner.SCAN_FILM_DONE)
			assertTrue("scan failed", state != null && state != Scanner.SCAN_ERROR);
		assertEquals(patient, sent[0].getString("[0x0010][0x0020]").trim());

		String uid = sent[0].getString("[0x0008][0x0018]").trim();
		// This loop has no limit of its own; the test's timeout ends it.
		while (ServerFixture.rows(uid) == 0)
			Thread.sleep(200);
	}
}
