/*
 * Loads the server settings into NCaseUI, creates any missing database tables, then starts the
 * DICOM listener and each listener or background service whose setting is present, and the HTTP
 * server last. The settings must be loaded first because each later step reads its port, path or
 * switch from NCaseUI. The HTTP server maps four tool paths to byte replies from LogInfo, MsgInfo
 * and PJRuntime, and every other path to files under a root folder.
 */
package ncase.dicom;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalrovia.LogInfo;
import com.zalrovia.MsgInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;

import ncase.hl7.Hl7Server;
import ncase.query.QueryFactory;
import ncase.query.SQLListModel;
import ncase.tree.RisListModel;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

/**
 * Starts the server side: reads the server's settings, opens the database,
 * starts the DICOM and HL7 listeners and the background services that the
 * settings turn on, and serves the server folder and the service tools
 * (/loginfo, /msglist, /msginfo, /perfo) over HTTP.
 *
 * java ncase.dicom.DicomServerStart [settings, default server/server.txt]
 */
public class DicomServerStart {

	public static void main(String[] args) throws Exception {
		// Without an argument, the settings path is resolved against the working folder.
		start(args.length > 0 ? args[0] : "server/server.txt");
	}

	public static void start(String settings) throws Exception {
		String folder = null;
		if (settings.indexOf(":/") < 0) {
			File f = new File(settings).getAbsoluteFile();
			folder = f.getParent();
			settings = "file://"+f.getPath();
		}
		new NCaseUI(settings);

		openDatabase();

		// The DICOM listener always starts, on port 104 unless DicomService.port sets another.
		new DICOMServer(NCaseUI.getInteger("DicomService.port", 104), true).start();
		// The default of -1 means off: only a positive port starts a listener, as for the inbox
		// and HTTP below.
		int port = NCaseUI.getInteger("Hl7Service.port", -1);
		if (port > 0) {
			new Hl7Server(port, NCaseUI.getBoolean("Hl7Service.ssl")).start();
		}

		if (NCaseUI.getBoolean("DicomCache.allowAutoDelete")) {
			new DicomAger().start();
		}
		if (NCaseUI.getString("DicomCache.forwardTo[0]") != null) {
			new MultiThreadedForwarder().start();
		}
		port = NCaseUI.getInteger("inbox.port", -1);
		if (port > 0) {
			new DicomInBox(port).start();
		}
		if (NCaseUI.getString("AlarmService.url") != null) {
			new DicomQuarantineService().start();
		}
		if (NCaseUI.getString("RDCS.url") != null) {
			new DicomRDCS(NCaseUI.getString("RDCS.url")).start();
		}

		port = NCaseUI.getInteger("HttpService.port", -1);
		if (port > 0) {
			serve(port, new File(NCaseUI.getString("HttpService.root", folder)));
		}
	}

	/**
	 * Make the tables of the cache and the RIS that are not there yet.
	 */
	private static void openDatabase() {
		// Without DicomService.db, no cache tables are made and no version check runs.
		String db = NCaseUI.getString("DicomService.db");
		if (db != null) {
			SQLListModel tables = new SQLListModel(db, null, false,
				NCaseUI.getString("DicomService.storageuser", "admin"),
				NCaseUI.getString("DicomService.storagepw", "changeme"));
			try {
				Connection c = tables.openConnection();
				for (int i = 0; i < SQLListModel.allTables.length; i++) {
					try {
						// An SQLException for one table is dropped, so the remaining tables are
						// still attempted.
						tables.createTable(c, (String) SQLListModel.allTables[i][0], false);
					} catch(SQLException e) {}
				}
				c.close();
			} catch(Exception e) {
				NCaseUI.trace("DicomServerStart", "openDatabase "+db+":"+e, 2);
			}
			// Runs even when opening the connection failed above.
			new DicomCacheService().checkDBVersion();
		}
		if (NCaseUI.getString("RisService.db") != null) {
			RisListModel ris = QueryFactory.getRisConnection();
			try {
				Connection c = ris.openConnection();
				for (int i = 0; i < SQLListModel.allTables.length; i++) {
					try {
						// The RIS tables use the same list on the RIS connection, and any
						// exception for a single table is dropped.
						ris.createTable(c, (String) SQLListModel.allTables[i][0], false);
					} catch(Exception e) {}
				}
				c.close();
			} catch(Exception e) {
				NCaseUI.trace("DicomServerStart", "openDatabase RIS:"+e, 2);
			}
		}
	}

	private static void serve(int port, final File root) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		// MsgInfo's database connection is opened before the handlers that use it are registered.
		MsgInfo.establishDBConnection();
		http.createContext("/loginfo", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				reply(x, LogInfo.loadLog(x.getRequestURI().toString()));
			}
		});
		http.createContext("/msglist", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				reply(x, MsgInfo.loadMsgList(x.getRequestURI().toString()));
			}
		});
		http.createContext("/msginfo", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				reply(x, MsgInfo.loadMsg(x.getRequestURI().toString()));
			}
		});
		http.createContext("/perfo", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				reply(x, PJRuntime.getReport().getBytes());
			}
		});
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				// The request path is resolved under root and made canonical. A result outside
				// root gets null and so a 404, and so does a path that is neither a folder nor a
				// file.
				File f = new File(root, x.getRequestURI().getPath()).getCanonicalFile();
				byte[] b = null;
				if (!f.toPath().startsWith(root.getCanonicalFile().toPath())) {
					b = null;
				} else if (f.isDirectory()) {
					// a folder is listed one name a line
					String[] names = f.list();
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < names.length; i++) {
						sb.append(names[i]).append("\n");
					}
					b = sb.toString().getBytes();
				} else if (f.isFile()) {
					b = Files.readAllBytes(f.toPath());
				}
				reply(x, b);
			}
		});
		http.start();
		NCaseUI.trace("DicomServerStart", "HTTP on port "+port+" for "+root, 99);
	}

	/**
	 * A null body sends a 404 with no body; otherwise the reply is 200 with the length. The
	 * exchange is closed in both cases.
	 */
	private static void reply(HttpExchange x, byte[] b) throws java.io.IOException {
		if (b == null) {
			x.sendResponseHeaders(404, -1);
		} else {
			x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length); // an empty file: Content-Length 0 (0 would send it chunked)
			OutputStream os = x.getResponseBody();
			os.write(b);
			os.close();
		}
		x.close();
	}
}
