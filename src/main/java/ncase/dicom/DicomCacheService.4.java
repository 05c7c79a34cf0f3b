package ncase.dicom;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.Vector;
import ncase.query.SQLListModel;
import ncase.util.DataFileListener;
import ncase.util.DateUtil;
import ncase.util.DefaultEventRecorder;
import ncase.util.DicomConflict;
import ncase.util.DicomFile;
import ncase.util.Kvp;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.Sequence;
import ncase.util.SequenceItem;
import ncase.util.SimpleLockManager;

/**
* Primary service for receiving DICOM messages
* It constructs a directory structure and
* places the DICOM files in their proper directory
* based on patient, study, series, image
* uid.
*/

public class DicomCacheService extends DicomService implements FilenameFilter,DataFileListener {

  protected SQLListModel sqlConnector;

	/**
	* Applies the fix action of each conflict to the incoming message, the cache database
	* and (for fixes that apply to all files) the other files of the study or series.
	* Level 3 is study, 2 is series, 1 is image.
	* @return the path to store the message at
	*/
	private String fixConflictingUID(String path, MessageItem data, int level, String user, DicomConflict[] conflicts) {
		// Cases that keep the incoming value queue it for the database and, with fixAll, for the
		// other files; cases that keep the expected value only change the incoming message. An
		// unknown fix action, or values that cannot be compared, send the message to a
		// non-conflicting path.
		if (getDebug())
			System.out.println("DicomCacheService fix conflicts to "+path);
		Vector fileFixes = new Vector();
		Vector dbFixes = new Vector();
		for (int c = 0; c < conflicts.length; c++) {
			if (getDebug())
				System.out.println("DicomCacheService fix "+conflicts[c]+"...");
			if (conflicts[c].logFix) {
				NCaseUI.trace("DicomCacheService",
					"fixConflictingUID["+(c+1)+"] <"+conflicts[c]+"> for PatID="+data.getString("[0x0010][0x0020]","NOID")
					+" PatNam="+data.getString("[0x0010][0x0010]","NONAME")+" Path="+path, 3);
			}
			switch (conflicts[c].fixAction) {
				case 1: {
					// use the expected value in the incoming message
					byte[] bytes;
					// A null expected value clears the tag in the message instead of leaving the
					// conflicting value.
					if (conflicts[c].expectedValue == null)
						bytes = new byte[0];
					else
						bytes = conflicts[c].expectedValue.getBytes();
					data.putValue(conflicts[c].tagID, bytes);
					break;
				}
				case 2: {
					// keep the incoming value
					String value;
					// A null incoming value is stored as an empty string so the database and files
					// get a definite value.
					if (conflicts[c].value == null)
						value = "";
					else
						value = conflicts[c].value;
					dbFixes.addElement(new Kvp(conflicts[c].tagID, value));
					if (conflicts[c].fixAll)
						fileFixes.addElement(new Kvp(conflicts[c].tagID, value));
					break;
				}
				case 3: {
					// use the newer value
					if ((conflicts[c].timeOfExpectedValue > 0L)&&(conflicts[c].timeOfExpectedValue >= conflicts[c].timeOfValue)) {
						byte[] bytes;
						if (conflicts[c].expectedValue == null)
							bytes = new byte[0];
						else
							bytes = conflicts[c].expectedValue.getBytes();
						data.putValue(conflicts[c].tagID, bytes);
						break;
					}
					String value;
					if (conflicts[c].value == null)
						value = "";
					else
						value = conflicts[c].value;
					dbFixes.addElement(new Kvp(conflicts[c].tagID, value));
					if (conflicts[c].fixAll)
						fileFixes.addElement(new Kvp(conflicts[c].tagID, value));
					break;
				}
				case 4: {
					// use the older value
					if ((conflicts[c].timeOfExpectedValue > 0L)&&(conflicts[c].timeOfExpectedValue <= conflicts[c].timeOfValue)) {
						// A zero time of the expected value always falls through to keeping the
						// incoming value, so a missing timestamp never counts as older.
						byte[] bytes;
						if (conflicts[c].expectedValue == null)
							bytes = new byte[0];
						else
							bytes = conflicts[c].expectedValue.getBytes();
						data.putValue(conflicts[c].tagID, bytes);
						break;
					}
					String value;
					if (conflicts[c].value == null)
						value = "";
					else
						value = conflicts[c].value;
					dbFixes.addElement(new Kvp(conflicts[c].tagID, value));
					if (conflicts[c].fixAll)
						fileFixes.addElement(new Kvp(conflicts[c].tagID, value));
					break;
				}
				case 5:
					// use the longest value
					try {
						// A null expected value throws here and lands in the outer catch, which
						// keeps the incoming value if it exists; a null incoming value throws
						// inside and the expected value is used.
						int length = conflicts[c].expectedValue.length();
						try {
							if (length >= conflicts[c].value.length()) {
								data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
								break;
							}
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e) {
							data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
							break;
						}
					} catch (Exception e) {
						try {
							// This call only tests for null; if both values are null the conflict
							// cannot be resolved and the message is stored at a fresh path
							// instead.
							conflicts[c].value.length();
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e1) {
							NCaseUI.trace("DicomCacheService",
								"fixConflictingUID USE_LONGEST fix = "+conflicts[c]+" no values<"+conflicts[c].expectedValue
								+","+conflicts[c].value+">", 3);
							return getNonConflictingUID(path, data, level, user);
						}
					}
				// No break ends case 5: every path inside it either breaks out of the try or
				// returns, so control never reaches this label from above.
				case 6:
					// use the shortest value
					try {
						int length = conflicts[c].expectedValue.length();
						try {
							if (length <= conflicts[c].value.length()) {
								data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
								break;
							}
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e) {
							data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
							break;
						}
					} catch (Exception e) {
						try {
							conflicts[c].value.length();
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e1) {
							NCaseUI.trace("DicomCacheService",
								"fixConflictingUID USE_SHORTEST fix = "+conflicts[c]+" no values<"+conflicts[c].expectedValue
								+","+conflicts[c].value+">", 3);
							return getNonConflictingUID(path, data, level, user);
						}
					}
				case 7: {
					// use the highest number
					double expected = 0.0;
					double actual = 0.0;
					try {
						// Both values must parse as numbers; one that does not parse (or is null)
						// loses to the other, and if neither parses the message goes to a fresh
						// path. Example: "12" against "9.5" keeps "12".
						double doubleValue = new Double(conflicts[c].expectedValue);
						try {
							if (doubleValue >= new Double(conflicts[c].value)) {
								data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
								break;
							}
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e) {
							data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
							break;
						}
					} catch (Exception e) {
						try {
							// Parsed only to prove the incoming value is numeric; the result is
							// discarded.
							new Double(conflicts[c].value).doubleValue();
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e1) {
							NCaseUI.trace("DicomCacheService",
								"fixConflictingUID USE_HIGHEST fix = "+conflicts[c]+" no numbers<"+conflicts[c].expectedValue
								+","+conflicts[c].value+">", 3);
							return getNonConflictingUID(path, data, level, user);
						}
					}
				}
				// Every path of case 7 breaks or returns, so this label is only reached by a
				// fixAction of 8.
				case 8: {
					// use the lowest number
					double expected = 0.0;
					double actual = 0.0;
					try {
						double doubleValue = new Double(conflicts[c].expectedValue);
						try {
							if (doubleValue <= new Double(conflicts[c].value)) {
								data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
								break;
							}
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e) {
							data.putValue(conflicts[c].tagID, conflicts[c].expectedValue.getBytes());
							break;
						}
					} catch (Exception e) {
						try {
							new Double(conflicts[c].value).doubleValue();
							dbFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							if (conflicts[c].fixAll)
								fileFixes.addElement(new Kvp(conflicts[c].tagID, conflicts[c].value));
							break;
						} catch (Exception e1) {
							NCaseUI.trace("DicomCacheService",
								"fixConflictingUID USE_LOWEST fix = "+conflicts[c]+" no numbers<"+conflicts[c].expectedValue
								+","+conflicts[c].value+">", 3);
							return getNonConflictingUID(path, data, level, user);
						}
					}
				}
				// Code 999 leaves this conflict as it is.
				case 999:
					break;
				default:
					NCaseUI.trace("DicomCacheService",
						"fixConflictingUID unsupported fix = "+conflicts[c].fixAction, 3);
					return getNonConflictingUID(path, data, level, user);
			}
		}
		// Database fixes run before file fixes, so a failed study or series update reroutes the
		// message to a fresh path and leaves the stored files untouched.
		if (dbFixes.size() > 0) {
			if (getDebug())
				System.out.println("DicomCacheService update db - fix "+dbFixes.size()+" conflicts for "+path+" at "+level+" Level");
			if (level == 3) {
				try {
					updateStudyDB(path, data, dbFixes);
				} catch (Exception e) {
					NCaseUI.trace("DicomCacheService","fixConflictingUID - study db update failed:"+e, 2);
					return getNonConflictingUID(path, data, level, user);
				}
			} else if (level == 2) {
				try {
					updateSeriesDB(path, data, dbFixes);
				} catch (Exception e) {
					NCaseUI.trace("DicomCacheService","fixConflictingUID - series db update failed:"+e, 2);
					return getNonConflictingUID(path, data, level, user);
				}
			} else if (level == 1) {
				try {
					updateImageDB(path, data, dbFixes);
				} catch (Exception e) {
					NCaseUI.trace("DicomCacheService","fixConflictingUID - image db update failed:"+e, 2);
					// At image level a failed update keeps the original path instead of choosing a
					// fresh one.
					return path;
				}
			}
		}
		// Fixes that only put the expected value into the message, or that lack fixAll, need no
		// file rewrite.
		if (fileFixes.size() < 1)
			return path;
		if (getDebug())
			System.out.println("DicomCacheService update files - fix "+fileFixes.size()+" conflicts for "+path+" at "+level+" Level");
		String[] files = null;
		int lockLevel = 0;
		// Study fixes touch every file of the study, taken from the database when there is one,
		// else from the grandparent directory of the path; series fixes touch the files of the
		// path's directory. Image level rewrites no other files.
		if (level == 3) {
			if (sqlConnector == null)
				files = listAllDicomFiles(new File(path).getParentFile().getParent());
			else
				files = listAllFilesInStudy(data.getString("[0x0020][0x000d]"));
			lockLevel = 2;
		} else if (level == 2) {
			files = listAllDicomFiles(new File(path).getParent());
			lockLevel = 1;
		}
		if ((files != null)&&(files.length >= 1)) {
			Object lock;
			int f;
			try {
				// One lock covers the whole rewrite loop; it is released after the loop, even when
				// single files fail, but an exception that escapes the loop would leave it held.
				lock = SimpleLockManager.getLock(lockLevel, data.getString("[0x0020][0x000d]").trim(),
					data.getString("[0x0020][0x000e]").trim(), data.getString("[0x0008][0x0018]").trim());
				f = 0;
			} catch (Exception e) {
				NCaseUI.trace("DicomCacheService","fixConflictingUID file update failed:No lock:"+e, 2);
				return path;
			}
			for (; f < files.length; f++) {
				try {
					DicomFile file = new DicomFile(files[f]);
					// previous values are kept in the "other patient ids" sequence
					Object history = file.get("[0x0010][0x1002]");
					Sequence sequence;
					// An existing history is extended, so earlier replaced values survive each
					// later fix.
					if (history instanceof byte[])
						sequence = new Sequence("[0x0010][0x1002]", (byte[])history);
					else
						sequence = new Sequence("[0x0010][0x1002]");
					SequenceItem oldValues = Sequence.createItem();
					for (int k = 0; k < fileFixes.size(); k++) {
						Kvp kvp = (Kvp)fileFixes.elementAt(k);
						Object oldValue = file.get(kvp.key);
						// Only values that really change are recorded, so a rerun of the same fix
						// adds no empty history item.
						if ((oldValue != null)&&(!oldValue.equals(kvp.value)))
							oldValues.put(kvp.key, oldValue);
						file.put(kvp.key, kvp.value);
					}
					if (oldValues.size() > 0) {
						sequence.addItem(oldValues);
						file.put("[0x0010][0x1002]", sequence.getBytes());
					}
					// Each file is flushed on its own; a failure on one file is traced and the
					// loop goes on with the next.
					file.flush();
					try {
						DefaultEventRecorder.getRecorderInstance().addEvent(DateUtil.today(), NCaseUI.getNormalizedTime(new Date()), "AUTOFIX",
							"Auto Fix values", "OK", data.getString("[0x0008][0x1070]", "").trim(),
							hisAddress.toString(), file.getString("[0x0010][0x0010]", ""),
							file.getString("[0x0010][0x0020]", ""), file.getString("[0x0010][0x0030]", ""),
							file.getString("[0x0008][0x0080]", ""), file.getString("[0x0008][0x0050]", ""),
							file.getString("[0x0020][0x0010]", ""), file.getString("[0x0020][0x000d]", ""),
							file.getString("[0x0020][0x000e]", ""), file.getString("[0x0008][0x0018]", ""), "*", user,
							file.path);
					} catch (Exception e) {
						NCaseUI.trace("DicomCacheService","Add AutoFix Event Failed:"+e, 3);
					}
					// Resending fixed files is off unless the setting is turned on.
					if (NCaseUI.getBoolean("dicomservice.resendautofixes", false))
						NCaseUI.getBroker().arrivalEvent(file, user, "PJFIX", file.path);
				} catch (Exception e) {
					NCaseUI.trace("DicomCacheService","fixConflictingUID file update failed:"+e+" ["+files[f]+"]", 2);
				}
			}
			if (lock != null)
				SimpleLockManager.releaseLock(lock);
			return path;
		}
		return path;
	}

  /**
	* Store a DicomMessage to the
	* Cache Service. The DicomMessage will be placed
	* in its proper directory structure based on its
	* patient, study, series and image uid.
	* @param m a DicomMessage
	* @return 'true' if the message was stored
	*/
	public boolean storeDicomMessage(String path, DicomMessage m) {
		// The overloads fill in defaults: replace existing files, not a retry, no user or address.
		return storeDicomMessage(path,m,true);
	}

	public boolean storeDicomMessage(String path, DicomMessage m, boolean replaceExisting) {
		return storeDicomMessage(path,m.getObjectMessage(),replaceExisting);
	}

	public boolean storeDicomMessage(String path, MessageItem data) {
		return storeDicomMessage(path,data,true);
	}

	public boolean storeDicomMessage(String path, MessageItem data, boolean replaceExisting) {
		return storeDicomMessage(path,data,replaceExisting,false,null,null);
	}

	public boolean storeDicomMessage(String path, MessageItem data, boolean replaceExisting, boolean isRetry) {
		return storeDicomMessage(path,data,replaceExisting,isRetry,null,null);
	}

	public boolean storeDicomMessage(String path, MessageItem data, boolean replaceExisting, boolean isRetry, String user, String ipaddress) {
		return storeDicomMessage(path,data,replaceExisting,isRetry,user,ipaddress,false);
	}
}
