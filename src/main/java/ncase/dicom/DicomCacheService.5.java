package ncase.dicom;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import ncase.hl7.Hl7Message;
import ncase.swing.BasicListModel;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DateUtil;
import ncase.util.DefaultEventRecorder;
import ncase.util.DicomCharsets;
import ncase.util.DicomDict;
import ncase.util.DicomURL;
import ncase.util.HL7Charsets;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.Sequence;
import ncase.util.SequenceItem;

public class DicomCacheService extends DicomService implements FilenameFilter,
		DataFileListener {

	public boolean storeDicomMessage(String imagefile, MessageItem item,
			boolean localIndex, boolean noForward, String srcAEH,
			String destAEH, boolean doingDupe) {

		// Strips a file URL prefix so the rest of the method works on a plain path. With "file:/"
		// the slash is dropped as well, so "file:/a/b" becomes "a/b".
		if (imagefile.startsWith("file:/"))
			imagefile = imagefile.substring(6);
		else if (imagefile.startsWith("file:"))
			imagefile = imagefile.substring(5);
		// Duplicate copies (mirrors and the pre-forward cache) are passed an item that the first
		// call has already resolved, so they skip conflict resolution.
		if (!doingDupe) {

			// check element conflicts
			imagefile = resolveConflicts(imagefile, item, srcAEH);
		}
		imagefile = getSopFilePath(imagefile, item);
		String imagedir = new File(imagefile).getParent();
		boolean zipFile = imagefile.endsWith(".gz");
		if (getDebug())
			NCaseUI.trace("DicomCacheService", "storeDicomMessage: "
					+ imagefile + " local index = " + localIndex, 99);
		boolean firstInStudy = false;
		boolean alarmsChecked = true;
		// check alarms before storing
		if (!noForward) {
			// Alarm checking is done only for messages that will be forwarded. A failure here does
			// not stop storage. It only clears alarmsChecked, which later sends the copy to the
			// pre-forward cache instead of raising the arrival event.
			String alarmURLToCheck = NCaseUI.getString("AlarmService.url");
			if (alarmURLToCheck != null) {
				Hdr alarmContext = new Hdr();
				String patName = item.getString("[0x0010][0x0010]");
				if (patName != null) {
					alarmContext.put("[0x0010][0x0010]", patName);
				}
				String patDOB = item.getString("[0x0010][0x0030]");
				if (patDOB != null) {
					alarmContext.put("[0x0010][0x0030]", patDOB);
				}
				String patID = item.getString("[0x0010][0x1000]");
				if (patID != null) {
					alarmContext.put("[0x0010][0x1000]", patID);
				}
				String accNumber = item.getString("[0x0008][0x0050]");
				if (accNumber != null) {
					alarmContext.put("[0x0008][0x0050]", accNumber);
				}
				try {
					DicomAlarmChecker dac = new DicomAlarmChecker(
							alarmURLToCheck);
					String alarmsRaised = dac.doAlarmCollection(item
							.getString("[0x0010][0x0020]"), alarmContext);
					if (alarmsRaised != null
							&& alarmsRaised.trim().length() > 0) {
						String oldComment = item.getString("[0x0010][0x2000]");
						// Any existing comment is kept, and the raised alarms are appended after a
						// backslash, the DICOM value separator.
						if (oldComment != null
								&& oldComment.trim().length() > 0)
							alarmsRaised = oldComment + "\\" + alarmsRaised;
						item.addString("[0x0010][0x2000]", alarmsRaised);
					}
				} catch (Exception e) {
					alarmsChecked = false;
				}
			}
		}

		try {
			// This must run before mkdirs below. If the directory above the image directory does
			// not exist yet, this is taken to be the first image of the study.
			firstInStudy = !(new File(imagedir).getParentFile().isDirectory());
			if (getDebug())
				NCaseUI.trace("DicomCacheService",
						"storeDicomMessage First image in study= "
								+ firstInStudy + " @ " + imagedir, 99);

			File idir = new File(imagedir);
			if (!idir.isDirectory()) {
				if (!idir.mkdirs()) {
					NCaseUI
							.trace("DicomCacheService",
									"storeDicomMessage mkdirs failed. Too many subdirs?",
									2);
				}
				if (getDebug())
					NCaseUI.trace("DicomCacheService",
							"storeDicomMessage created folders for " + imagedir,
							99);
			}
			// Builds the Part 10 file meta group. The storage class and instance UIDs are copied
			// from the dataset, and a fresh instance UID is used only if the dataset has none.
			if (doPart10) {
				byte[] mgc = { 0, 1 };

				item.putValue("[0x0002][0x0001]", mgc);
				// Media Storage Class UID, use the ones from the original image
				item.addString("[0x0002][0x0002]", item.getString(
						"[0x0008][0x0016]", ""));
				// Media Storage Instance UID
				item.addString("[0x0002][0x0003]", item.getString(
						"[0x0008][0x0018]", DicomDict.uniqueInstanceID(this)));
				// The encoding is set before the meta elements that follow are added.
				item.setEncoding(true, false);
				// Set Transfer Syntax
				item.addString("[0x0002][0x0010]", part10Syntax);
				// Set Implementation Class UID
				item.addString("[0x0002][0x0012]", DicomDict.getCompanyUID()
						+ "." + NCaseUI.getVersion());
				// Set Implementation Version Name
				item.addString("[0x0002][0x0013]", NCaseUI.getVersionId());
			}
			OutputStream ostr = null;
			byte[] fileBytes = null;
			if (zipFile) {
				GZIPOutputStream gos = new GZIPOutputStream(
						new BufferedOutputStream(new FileOutputStream(
								imagefile), 32768));
				ostr = gos;
			} else {
				ostr = new FileOutputStream(imagefile);
			}
			if (doPart10) {
				// The header is a 128-byte zero preamble followed by the 4-byte "DICM" marker, 132
				// bytes in all.
				byte[] hdr = new byte[132];

				// put DICM at 128
				System.arraycopy("DICM".getBytes(), 0, hdr, 128, 4);
				ostr.write(hdr);

				// The order matters here. The full message is encoded first. For the private
				// syntax that encoding is put into the private element, everything after that
				// element is removed, the pixel data is emptied, and the item is encoded again.
				// Note that this changes the caller's item in place.
				fileBytes = item.toStream();
				// for this private transfer syntax, the encoded message goes
				// into a private element, the tags after it are dropped and
				// the pixel data is written with zero length
				if ("1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2"
						.equals(part10Syntax)) {
					item.putValue("[0x0007][0x0005]", fileBytes);
					item.deleteAllTagsAfter("[0x0007][0x0005]");
					item.putValue("[0x7fe0][0x0010]", new byte[0]);
					fileBytes = item.toStream();
				}
			} else {
				fileBytes = item.toStream();
			}
			ostr.write(fileBytes);
			ostr.close();
			if (localIndex) {
				if (getDebug())
					NCaseUI.trace("DicomCacheService",
							"storeDicomMessage: " + imagefile
									+ " Stored OK, write local index ....", 99);
				// The index is written only after the file has been closed, so an index entry
				// never points at a partly written file.
				this.addImageIndex(imagefile, item);
			}
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "storeDicomMessage write["
					+ imagefile + "] = " + e, 2);
			e.printStackTrace();
			return false;
		}
		if (getDebug())
			NCaseUI.trace("DicomCacheService", "storeDicomMessage: "
					+ imagefile + " Stored ok NOW forward = " + (!noForward),
					99);

		// Mirror destinations are read from DicomSan.mirror[0], [1] and so on, stopping at the
		// first index that is missing, so a gap ends the list. Each copy is made with noForward
		// and doingDupe set, so it neither recurses nor forwards nor resolves conflicts again. A
		// path rejected by checkInsideFolder skips only that mirror.
		if (!noForward) {
			int mcounter = 0;
			while (true) {
				String mirrorPath = NCaseUI.getString("DicomSan.mirror["
						+ (mcounter++) + "]");
				if (mirrorPath == null)
					break;
				try {
					this.storeDicomMessage(this.getMirrorPath(mirrorPath,
							imagefile), item, false, true, srcAEH, destAEH,
							true);
				} catch (IllegalArgumentException e) {
					NCaseUI.trace("DicomCacheService", "storeDicomMessage mirror: "
							+ e.getMessage(), 2);
				}
			}

			// When alarms could not be checked, forwarding is held back. The message is copied
			// into the pre-forward cache and no arrival event is raised.
			if (!alarmsChecked) {
				NCaseUI.trace("DicomCacheService", "Forward delayed (Alarms not Checked) for "+imagefile, 3);
				try {
					this.storeDicomMessage(this.getPreForwardCachePath(imagefile),
							item, false, true, srcAEH, destAEH, true);
				} catch (IllegalArgumentException e) {
					NCaseUI.trace("DicomCacheService", "storeDicomMessage pre-forward: "
							+ e.getMessage(), 2);
				}
			} else {
				NCaseUI.getBroker().arrivalEvent(item, srcAEH, destAEH,
						imagefile);

				/**
				 * send HL7 message for SR document
				 */
				String sop = item.getString("[0x0008][0x0016]", "").trim();
				// An HL7 ORU is produced only when the option is enabled, the SOP class matches
				// this value, and all three status elements hold exactly these values.
				if (NCaseUI.getBoolean("DicomService.forward.sr.to.hl7", false)
						&& "1.2.840.10008.5.1.4.1.1.88.11".equals(sop)
						&& "APPROVED".equals(item
								.getString("[0x300e][0x0002]"))
						&& "COMPLETE".equals(item
								.getString("[0x0040][0xa491]"))
						&& "VERIFIED".equals(item
								.getString("[0x0040][0xa493]"))) {
					String cache = NCaseUI.getMessageCache();
					String dHIS = destAEH;
					String dOR = "RIS";
					String dSys = dOR + "+" + dHIS;
					String sRIS = srcAEH;
					String sSys = "PACS";
					String sHIS = sSys + "+" + sRIS;
					// The hour-level format puts the messages for each hour into one folder under
					// cache/destination+RIS/source+PACS. The file name combines the current
					// milliseconds and the instance UID.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
					String pathS = cache + NCaseUI.getFileSeparator() + dHIS
							+ "+" + dOR + NCaseUI.getFileSeparator() + sRIS
							+ "+" + sSys + NCaseUI.getFileSeparator()
							+ sdf.format(new Date(System.currentTimeMillis()));
					String msgFile = pathS + NCaseUI.getFileSeparator()
							+ System.currentTimeMillis() + "-"
							+ item.getString("[0x0008][0x0018]", "").trim()
							+ ".dat";
					try {
						// Throws IllegalArgumentException when the path would leave the message
						// cache. The outer catch then skips the HL7 step, and the DICOM store
						// still counts as successful.
						checkInsideFolder(cache, msgFile);
						File fs = new File(pathS);
						if (!fs.exists())
							fs.mkdirs();
						Hl7Message hmsg = this.convertSRToORU(item, sSys, sRIS,
								dOR, dHIS);

						String cs = item.getString("[0x0008][0x0005]");
						// The HL7 charset and MSH-18 are set only when the DICOM character set has
						// a primary charset.
						if (cs != null) {
							DicomCharsets dcs = new DicomCharsets(cs);
							String dp = dcs.getPrimary();
							if (dp != null) {
								hmsg.setCharset(dp);
								hmsg.putValue("MSH", 18, HL7Charsets
										.getHL7Name(dp));
							}
						}
						hmsg.flush(msgFile);
						NCaseUI.getBroker().arrivalEvent(hmsg, sSys + "+"
								+ sRIS, dOR + "+" + dHIS, msgFile);
						try {
							DefaultEventRecorder
									.getRecorderInstance()
									.addEvent(
											DateUtil.today(),
											NCaseUI
													.getNormalizedTime(new Date()),
											"CREATE",
											"C-STORE",
											"CREATE-ORU-OK",
											item.getString("[0x0008][0x1070]", "")
													.trim(),
											hisAddress.toString(),
											item.getString(
													"[0x0010][0x0010]", "")
													.trim(),
											item.getString("[0x0010][0x0020]", "")
													.trim(),
											item.getString("[0x0010][0x0030]",
													"").trim(),
											item.getString("[0x0008][0x0080]", "")
													.trim(),
											item.getString("[0x0008][0x0050]",
													"").trim(),
											item.getString("[0x0020][0x0010]", "")
													.trim(),
											item.getString("[0x0020][0x000d]",
													"").trim(),
											item.getString("[0x0020][0x000e]",
													"").trim(),
											item.getString("[0x0008][0x0018]", "")
													.trim(), dSys, sHIS, msgFile);
						} catch (Exception e) {
							NCaseUI
									.trace(
											"DicomCacheService",
											"Generate ORU Creation Event Failed:" + e,
											3);
						}
					} catch (Exception e) {
						NCaseUI.trace("DicomCacheService","Convert & Forward SR as HL7 failed:" + e, 2);
					}
				}
			}
		}
		// The study-level event is raised only once per study, on its first image, and only for
		// forwarded stores. The per-file event below is raised for every stored copy, mirrors
		// included.
		if (firstInStudy && !noForward) {
			NCaseUI.storeEvent(item, imagefile, srcAEH, destAEH, this);
		}
		DataFileEvent dfe = new DataFileEvent(item
				.getUID("[0x0020][0x000d]"), item
				.getUID("[0x0020][0x000e]"), item
				.getUID("[0x0008][0x0018]"), 100, imagefile, srcAEH, destAEH,
				this);
		NCaseUI.storeEvent(dfe);
		return true;
	}

	/**
	 * Writes the header key/value pairs to a separate header file. Returns false instead of
	 * throwing on any failure.
	 */
	public boolean storeDicomHdr(String imagefile, MessageItem item) {
		String hdrfile = getHdrFilePath(imagefile, item);
		try {
			RandomAccessFile raf = new RandomAccessFile(hdrfile, "rw");
			item.writeKVPsToFile(raf);
			raf.close();
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "storeDicomHdr write["
					+ hdrfile + "] = " + e, 2);
			return false;
		}
		return true;
	}

	/**
	 * The layout is preForwardCache/calledAE/callingAE/path, which matches the layout used for
	 * forward and mirror paths.
	 */
	public String getPreForwardCachePath(String urlpath) {
		DicomURL durl = new DicomURL(urlpath);
		String pfcDir = NCaseUI.getLocalPreForwardCache();
		String calledAE = durl.getCalledAE();
		String callingAE = durl.getCallingAE();
		String queryArea = durl.getPath();
		String filePath = pfcDir + NCaseUI.getFileSeparator() + calledAE
				+ NCaseUI.getFileSeparator() + callingAE
				+ NCaseUI.getFileSeparator() + queryArea;
		return checkInsideFolder(pfcDir, filePath);
	}

	/**
	 * Both sides are canonicalised, so ".." and links are resolved before the comparison. A
	 * separator is appended to root so that a sibling such as "/cache2" does not pass as inside
	 * "/cache". The original path is returned, not the canonical one. A failure is always reported
	 * as IllegalArgumentException.
	 */
	private static String checkInsideFolder(String base, String path) {
		try {
			String root = new File(base + NCaseUI.getFileSeparator())
					.getCanonicalPath();
			if (!root.endsWith(File.separator))
				root += File.separator;
			String target = new File(path).getCanonicalPath();
			if (!target.startsWith(root))
				throw new IllegalArgumentException("Path outside folder "
						+ base + ": " + path);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot resolve path " + path
					+ ": " + e);
		}
		return path;
	}
	
	public String[] getForwardPaths(String urlpath) {
		return getForwardPaths(urlpath,null);
	}
	/**
	 * Returns null when no enabled rule matched. Returns an empty array when rules matched but
	 * every target path was rejected. Disabled rules (forwardOn false) are skipped, and the
	 * default is enabled.
	 */
	public String[] getForwardPaths(String urlpath,MessageItem item) {
		int count = NCaseUI.getVectorSize("DicomCache.forwardFrom");
		DicomURL durl = new DicomURL(urlpath);
		String fwdDir = NCaseUI.getLocalForwardCache();
		String calledAE = durl.getCalledAE();
		String callingAE = durl.getCallingAE();
		String queryArea = durl.getPath();
		boolean anyMatch = false;
		Vector allPaths = new Vector();
		for (int ii = 0; ii < count; ii++) {
			if (!NCaseUI.getBoolean("DicomCache.forwardOn[" + ii + "]", true))
				continue;
			String checkString = NCaseUI.getString("DicomCache.forwardFrom[" + ii
					+ "]");
			String isStringClause = NCaseUI.getString("DicomCache.forwardIf["
					+ ii + "]");
			String isNotStringClause = NCaseUI
					.getString("DicomCache.dontForwardIf[" + ii + "]");
			// A rule is written as "callingAE/calledAE", and either side may be "*". Matching
			// ignores case.
			int slashPos = checkString.indexOf("/");
			if (slashPos < 0) {
				NCaseUI.trace("DicomCacheService", "getForwardPaths bad spec: "
						+ checkString, 3);
				continue;
			}
			String clgAEH = checkString.substring(0, slashPos);
			String cldAEH = checkString.substring(slashPos + 1);
			String newCallingAE = callingAE;
			String newCalledAE = calledAE;
			boolean mightForward = true;
			if (("*".equals(cldAEH) || calledAE.equalsIgnoreCase(cldAEH))
					&& ("*".equals(clgAEH) || callingAE.equalsIgnoreCase(clgAEH))) {
				try {
					// forward only if every listed element is present in the
					// message and matches its pattern
					if (item != null && isStringClause != null && isStringClause.length()>1) {
						StringTokenizer componentData = new StringTokenizer(isStringClause, ",");
						while (componentData.hasMoreTokens()) {
							String nm = componentData.nextToken();
							String occurs = componentData.nextToken();
							String messageComponentValue = item.getString(nm);
							if (messageComponentValue == null) {
								mightForward = false;
								break;
							}
							if (!BasicListModel.grep(messageComponentValue.toLowerCase(), occurs.toLowerCase())) {
								mightForward = false;
								break;
							}
						}
					}
				} catch (Exception e) {
				}

				try {
					// don't forward if any listed element is present in the
					// message and matches its pattern
					if (mightForward && item != null && isNotStringClause != null && isNotStringClause.length()>1) {
						StringTokenizer componentData = new StringTokenizer(isNotStringClause, ",");
						while (componentData.hasMoreTokens()) {
							String nm = componentData.nextToken();
							String occurs = componentData.nextToken();
							String messageComponentValue = item
									.getString(nm);
							if (messageComponentValue != null) {
								if (BasicListModel.grep(messageComponentValue.toLowerCase(),
										occurs.toLowerCase())) {
									mightForward = false;
									break;
								}
							}
						}
					}
				} catch (Exception e) {
				}
				if (!mightForward)
					continue;
				// anyMatch is set even if the target path is rejected below, which is what
				// separates the null result from an empty array.
				anyMatch = true;
				// one part of the check ok, so now change target AE's and find
				// path, to be returned
				String targAEH = NCaseUI.getString("DicomCache.forwardTo[" + ii
						+ "]");
				try {
					int cfStart = targAEH.indexOf("/", targAEH.indexOf("//") + 2);
					int cfEnd = targAEH.indexOf("/", cfStart + 1);
					newCalledAE = targAEH.substring(cfStart + 1, cfEnd);
					newCallingAE = targAEH.substring(cfEnd + 1);
				} catch (Exception e) {
					// fall out with original data
				}
				String filePath = fwdDir + NCaseUI.getFileSeparator()
						+ newCalledAE + NCaseUI.getFileSeparator() + newCallingAE
						+ NCaseUI.getFileSeparator() + queryArea;
				try {
					checkInsideFolder(fwdDir, filePath);
				} catch (IllegalArgumentException e) {
					NCaseUI.trace("DicomCacheService", "getForwardPaths: "
							+ e.getMessage(), 2);
					continue;
				}
				allPaths.addElement(filePath);
			}
		}
		if (!anyMatch)
			return null;
		String[] forPaths = new String[allPaths.size()];
		for (int ii = 0; ii < forPaths.length; ii++) {
			forPaths[ii] = (String) allPaths.elementAt(ii);
		}
		return forPaths;
	}
	
	/**
	 * Rebuilds the stored path under the mirror root mardir. It throws IllegalArgumentException if
	 * the result would leave mardir.
	 */
	protected String getMirrorPath(String mardir, String locpath) {
		DicomURL originalURL = new DicomURL(locpath);
		String fs = NCaseUI.getFileSeparator();
		String calledAE = originalURL.getCalledAE();
		String clngAE = originalURL.getCallingAE();
		String queryArea = originalURL.getPath();
		return checkInsideFolder(mardir, mardir + fs + calledAE + fs + clngAE
				+ fs + queryArea);
	}
	
	/**
	 * Returns -1 if the patient ID is unknown, 0 if name and birth date match or were adopted from
	 * the database, and 1 for a real clash. The comparison key is name+"+"+birthdate, ignoring
	 * case.
	 */
	private int isPIDClash(Connection con, String pid, MessageItem item) {

		String storedName = getPatientIdentifier(con, pid);
		if (storedName == null)
			return -1;

		storedName = NCaseUI.fromUnicode(storedName);

		// normalise the birth date to a plain number, or 0
		String pdob = item.getString("[0x0010][0x0030]", "0").trim();
		// Birth dates are reduced to a plain number so they compare equal to the stored form.
		// "00120" becomes "120", and an empty or non-numeric value becomes "0".
		if (pdob.length() < 1) {
			pdob = "0";
		} else {
			try {
				int idx = Integer.parseInt(pdob);
				pdob = idx + "";
			} catch (Exception e) {
				pdob = "0";
			}
		}

		String itemName = item.getName("[0x0010][0x0010]", "");
		String nameToStore = itemName + "+" + pdob;

		if (!nameToStore.equalsIgnoreCase(storedName)) {

			// if suspiciously the same, then convert the input patient name to
			// the one stored
			if (couldEqual(nameToStore, storedName)) {

				PreparedStatement l_Luna = null;
				int matched = 0;
				String oldName = itemName;
				try {
					l_Luna = con
							.prepareStatement("SELECT PatNam from PatientLevel WHERE PatId=?");
					l_Luna.setString(1, pid);
					boolean ok = l_Luna.execute();
					if (ok) {
						ResultSet apps = l_Luna.getResultSet();
						if (apps.next()) {
							String dbName = apps.getString(1);

							// for Audit trail, record original name
							dbName = NCaseUI.fromUnicode(dbName);
							if (NCaseUI.getBoolean(
									"DicomService.recordAutoNameChanges", true)) {
								byte[] v = item.getValue("[0x0010][0x1002]");
								Sequence orig;
								if (v instanceof byte[]) {
									orig = new Sequence(
											"[0x0010][0x1002]", (byte[]) v);
								} else {
									orig = new Sequence(
											"[0x0010][0x1002]");
								}
								SequenceItem it = Sequence.createItem();
								it.put("[0x0010][0x0010]", oldName);
								it.put("[0x0009][0x0010]", "Pukka-J PACS");
								it.put("[0x0009][0x4001]", "Conflicting Value");
								it.put("[0x0009][0x4020]", DateUtil
										.today());
								it.put("[0x0009][0x4021]", DateUtil
										.currentTime());
								orig.addItem(it);
								item.putValue("[0x0010][0x1002]", orig
										.getBytes());

							}
							item.addString("[0x0010][0x0010]", dbName);
							matched = 1;
						}
						apps.close();
					}
				} catch (Exception e) {
					NCaseUI.trace("DicomCacheService",
							"isPIDClash: Could not read name:" + e, 2);
				}
				try {
					l_Luna.close();
				} catch (Exception f) {
				}
				// matched stays 0 when no database row was found or the read failed. In that case
				// the name is left unchanged and a clash is reported.
				if (matched != 0) {
					return 0;
				}
			}
			NCaseUI.trace("DicomCacheService",
					"isPIDClash: More than one identity for Patient ID = "
							+ pid + " In db as " + storedName
							+ " (storage attempt as " + nameToStore + ")", 2);
			return 1;
		} else
			return 0;
	}

	/**
	 * Returns -1 if the study is unknown, 0 if it belongs to the same patient ID (ignoring case),
	 * and 1 otherwise.
	 */
	private int isStudyUIDClash(Connection con, String pid, String studyUID,
			MessageItem item) {
		String storedPID = getStudyOwner(con, studyUID);
		if (storedPID == null)
			return -1;

		if (!pid.equalsIgnoreCase(storedPID)) {
			NCaseUI.trace("DicomCacheService",
					"isStudyUIDClash: More than one owner for Study UID = "
							+ studyUID + " In db as " + storedPID
							+ " (storage attempt as " + pid + ")", 3);
			return 1;
		} else
			return 0;
	}

	/**
	 * Returns -1 when there is no series row or the query fails. Returns 1 when the series belongs
	 * to another study or studyUID is null, and 0 otherwise. UIDs are compared after trimming and
	 * are case-sensitive.
	 */
	private int isSeriesUIDClash(Connection con, String pid, String studyUID,
			String seriesUID, MessageItem item) {
		PreparedStatement l_Luna;
		String seriesStudyUID = null;
		try {
			l_Luna = con
					.prepareStatement("SELECT StuParent from SeriesLevel WHERE SerInsUID=?");
			l_Luna.setString(1, seriesUID);
			boolean ok = l_Luna.execute();
			if (ok) {
				ResultSet apps = l_Luna.getResultSet();
				if (apps.next()) {
					seriesStudyUID = apps.getString(1).trim();
				}
				apps.close();
			}
			l_Luna.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (seriesStudyUID != null) {
			// check the two UID's are the same
			if (studyUID == null || !seriesStudyUID.equals(studyUID.trim())) {
				return 1;
			}
		} else {
			return -1;
		}
		return 0;
	}

	/**
	 * Returns -1 if the image is unknown, 0 if it is stored under the same series UID (ignoring
	 * case), and 1 otherwise.
	 */
	private int isImageUIDClash(Connection con, String pid, String studyUID,
			String seriesUID, String imageUID, MessageItem item) {

		String storedSeries = getImageIdentifier(con, pid, studyUID, seriesUID,
				imageUID);

		if (storedSeries == null)
			return -1;
		if (!storedSeries.equalsIgnoreCase(seriesUID)) {
			NCaseUI.trace("DicomCacheService",
					"isImageUIDClash: More than one identity for Image UID = "
							+ imageUID + " In db as " + storedSeries
							+ " (storage attempt as " + seriesUID + ")", 2);
			return 1;
		} else
			return 0;
	}
}
