package ncase.dicom;

import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import ncase.util.DataSource;
import ncase.util.DicomFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

/**
 * The default archive SCP: the database backed cache, which also moves its
 * objects (C-MOVE) to other AEs.
 */
public class DicomArchiveService extends DicomCacheService {

	public DicomArchiveService(DicomStream stream) {
		super(stream);
	}

	protected boolean dicomMove(DicomMessage m) throws DicomException {
		// The AE this request called acts as the caller towards the move destination.
		return dicomMove(m, m.getCalledAE());
	}

/**
 * C-MOVE: send the local instances that match the identifier to the move
 * destination on one C-STORE association, calling as localAE. A PJ
 * requester names where it listens in the move originator as AE/ip/port,
 * otherwise the destination AE is looked up in the settings. A pending
 * response follows each instance and a final response ends the move.
 *
 * @return true when every instance was sent
 */
	protected boolean dicomMove(DicomMessage m, String localAE) throws DicomException {
		MessageItem cmd = m.getServiceMessage();
		String dest = cmd.getString("[0x0000][0x0600]");
		// A blank destination is refused before any search.
		if (dest == null || dest.trim().length() < 1) {
			sendMoveErrorResponse(m, Status.DESTINATION_UNREACHABLE, "No move destination", 0, 0, 0);
			return false;
		}
		dest = dest.trim();
		if (localAE == null) {
			localAE = m.getCalledAE();
		}
		if (getDebug()) {
			System.out.println("ARCHIVE MOVE>>\n"+printEnv(m, dest));
		}

		String[] files;
		try {
			// A failed search answers FIND_FAILED without opening an association.
			files = findMoveInstances(m.getObjectMessage());
		} catch(DicomException e) {
			NCaseUI.trace("DicomArchiveService", "dicomMove: "+e, 2);
			sendMoveErrorResponse(m, Status.FIND_FAILED, e.getMessage(), 0, 0, 0);
			return false;
		}

		String hostPort = null;
		String originator = cmd.getString("[0x0000][0x1030]");
		// "AE/host/port" gives "host:port" from the last two slashes. A single slash, as in
		// "AE/5002", gives "AE:5002".
		int p = (originator == null) ? -1 : originator.trim().lastIndexOf('/');
		if (p > 0) {
			originator = originator.trim();
			hostPort = originator.substring(originator.lastIndexOf('/', p-1)+1, p)+
				":"+originator.substring(p+1);
		} else {
			hostPort = NCaseUI.getHostPort(dest);
		}
		if (hostPort == null) {
			sendMoveErrorResponse(m, Status.DESTINATION_UNREACHABLE,
				"Unknown move destination "+dest, 0, 0, files.length);
			return false;
		}
		int port;
		try {
			// The port follows the last colon and the host is everything before it.
			port = Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':')+1).trim());
		} catch(Exception e) {
			sendMoveErrorResponse(m, Status.DESTINATION_UNREACHABLE,
				"Bad address "+hostPort+" for "+dest, 0, 0, files.length);
			return false;
		}
		String host = hostPort.substring(0, hostPort.lastIndexOf(':'));

		int completed = 0;
		int failed = 0;
		DicomServiceManager sm = null;
		for (int i = 0; i < files.length; i++) {
			try {
				DicomFile df = new DicomFile(true, files[i]);
				String sopClass = df.getString("[0x0008][0x0016]");
				// The association opens on the first file, with that file's SOP class as its
				// abstract syntax. Later files reuse it. If opening throws before sm is set, the
				// next file tries again.
				if (sm == null) {
					Socket s = new Socket(host, port);
					// The setting is in seconds, 60 by default.
					s.setSoTimeout(NCaseUI.getInteger("DicomForwarder.timeout", 60) * 1000);
					PJRuntime.addOutConnection(host+":"+port);
					sm = new DicomServiceManager(s, false);
					DicomPDU pdu = new DicomPDU(DicomPDU.A_ASSOCIATE_RQ, localAE, dest);
					pdu.setAbstractSyntax(sopClass);
					if (sm.associate(pdu))
						throw new DicomException("Association failed:"+localAE+"=>"+dest);
				}
				sm.store(df.serializeIOD(), sopClass, df.getString("[0x0008][0x0018]"));
				// Waits for each C-STORE response before sending the next file.
				sm.readServiceObject();
				completed++;
			} catch(Exception e) {
				NCaseUI.trace("DicomArchiveService",
					"dicomMove "+files[i]+" to "+dest+"@"+hostPort+":"+e, 2);
				failed++;
			}
			// A pending response follows every file but the last, with the files still to go.
			// Three files give 2, then 1, then the final response.
			if (i < files.length-1) {
				sendMoveResponse(m, false, files.length-i-1, completed, failed);
			}
		}
		if (sm != null) {
			sm.release();
			sm.dispose();
			PJRuntime.removeOutConnection(host+":"+port);
		}
		// Any failure turns the final response into an error that carries the counts.
		if (failed > 0) {
			sendMoveErrorResponse(m, Status.SEND_ERROR,
				failed+" of "+files.length+" not sent to "+dest, 0, completed, failed);
			return false;
		}
		sendMoveResponse(m, true, 0, completed, failed);
		return true;
	}

/**
 * The files to move or get: the instance or the series named, or every series of
 * the study.
 */
	protected String[] findMoveInstances(MessageItem id) throws DicomException {
		String series = id.getUID("[0x0020][0x000e]");
		// A series or instance is looked up directly, and so is everything when there is no
		// database. Otherwise the study is expanded series by series.
		if ((series != null && series.trim().length() > 0) || sqlConnector == null) {
			return findLocalSOPInstances(id);
		}
		String study = id.getUID("[0x0020][0x000d]");
		if (study == null || study.trim().length() < 1) {
			throw new DicomException("DicomArchiveService: move without a Study UID");
		}
		String[] seriesUIDs = getSeriesInStudy(study);
		Vector files = new Vector();
		for (int i = 0; i < seriesUIDs.length; i++) {
			MessageItem seriesId = new MessageItem();
			seriesId.addString("[0x0020][0x000d]", study);
			seriesId.addString("[0x0020][0x000e]", seriesUIDs[i]);
			String[] seriesFiles = findLocalSOPInstances(seriesId);
			for (int j = 0; j < seriesFiles.length; j++) {
				files.addElement(seriesFiles[j]);
			}
		}
		if (files.size() < 1) {
			throw new DicomException("DicomArchiveService: Study not Found "+study);
		}
		return (String[]) files.toArray(new String[files.size()]);
	}

/**
 * The AE that takes the role of a caller towards the called AE: its data
 * source's "server" option (AE:port), else DicomCache.ae, else the caller.
 */
	public String getLocalServiceAE(String calledAE, String callingAE) {
		String ae = NCaseUI.getString("DicomCache.ae", callingAE);
		String svr = getServerOption(calledAE);
		// A "server" option of "STORESCP:5002" gives the AE STORESCP. An option starting with ':'
		// keeps the default.
		if (svr != null && svr.indexOf(":") > 0) {
			ae = svr.substring(0, svr.indexOf(":"));
		}
		return ae;
	}

/**
 * The port that stores coming back from the called AE arrive on: its data
 * source's "server" option (AE:port), else DicomCache.port.
 */
	public int getLocalStorePort(String calledAE) {
		int port = NCaseUI.getInteger("DicomCache.port", 5002);
		String svr = getServerOption(calledAE);
		if (svr != null) {
			try {
				// Without a colon the whole option is read as the port. A bad number keeps the
				// default.
				port = Integer.parseInt(svr.substring(svr.indexOf(":")+1).trim());
			} catch(Exception e) {}
		}
		return port;
	}

	private String getServerOption(String calledAE) {
		DataSource ds = NCaseUI.getDataSource(calledAE);
		if (ds == null || ds.services == null) {
			return null;
		}
		return getServiceOption(ds.services, "server");
	}

/**
 * Bring the patient details of an object in line with the database before
 * it is sent on: the patient may have been edited or merged since it was
 * stored.
 *
 * @return true when the object was changed
 */
	public boolean doDBPostFix(DicomFile df) {
		if (sqlConnector == null || df == null) {
			return false;
		}
		String study = df.getString("[0x0020][0x000d]", null);
		if (study == null) {
			return false;
		}
		String[] keys = { "[0x0010][0x0010]", "[0x0010][0x0020]", "[0x0010][0x0030]", "[0x0010][0x0040]" };
		String[] values = null;
		Connection conn = null;
		try {
			conn = sqlConnector.openConnection();
			PreparedStatement stmt = conn.prepareStatement(
				"SELECT PatientLevel.PatNam,PatientLevel.PatID,PatientLevel.PatBirDat,PatientLevel.PatSex"+
				" FROM PatientLevel,StudyLevel WHERE StudyLevel.StuInsUID=?"+
				" AND StudyLevel.PatParent=PatientLevel.PatID");
			stmt.setString(1, study.trim());
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				values = new String[keys.length];
				values[0] = NCaseUI.fromUnicode(rs.getString(1));
				values[1] = rs.getString(2);
				// The birth date column is numeric: 19700101 gives "19700101", and 0 or less gives
				// "".
				values[2] = (rs.getInt(3) > 0) ? ""+rs.getInt(3) : "";
				values[3] = rs.getString(4);
			}
			rs.close();
			stmt.close();
		} catch(Exception e) {
			NCaseUI.trace("DicomArchiveService", "doDBPostFix "+study+":"+e, 2);
		}
		try {
			conn.close();
		} catch(Exception e) {}
		if (values == null) {
			return false;
		}
		boolean changed = false;
		for (int i = 0; i < keys.length; i++) {
			// A null column leaves the object's value as it is. Values are compared and stored
			// trimmed.
			if (values[i] == null) {
				continue;
			}
			String now = df.getString(keys[i], "").trim();
			if (!now.equals(values[i].trim())) {
				df.put(keys[i], values[i].trim());
				changed = true;
			}
		}
		return changed;
	}

	public String toString() {
		return "DicomArchiveService["+serviceUID+"]";
	}
}
