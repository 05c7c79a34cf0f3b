// Stand-in for the disc robot client API (not served), and for the robot itself (a device): one
// worker takes the orders in turn and reports each done. An image order packs its folder into an
// image, a zip file; a production order records an image as a disc, a file in <robot>/out, or reads
// the next disc of <robot>/in: first a map of the disc, then its files, extracted. <robot> is the
// system property rimage.robot, by default ~/rimage. Its XML names the DTDs of <robot>/xml; the
// client reads those of its own XML folder, such as stubs/com/rimage/xml.
package com.rimage.client.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.rimage.client.api.exception.OrderException;
import com.rimage.client.api.exception.OrderValidationException;
import com.rimage.msg.exception.MsgNotConnectedException;

public class OrderManager {
	private static final OrderManager INSTANCE = new OrderManager();
	private static final String SERVER = "StandInRobot";
	private static final int BLANKS = 100, LABELS = 100, RIBBON = 500;

	private final ExecutorService robot = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "robot");
		t.setDaemon(true);
		return t;
	});
	/** the disc in the drive for each order that reads one */
	private final Map<String, File> drive = new HashMap<String, File>();
	private volatile int recorded;

	public static OrderManager getInstance() {
		return INSTANCE;
	}

	static File robotFolder(String name) {
		File f = new File(System.getProperty("rimage.robot", System.getProperty("user.home") + "/rimage"), name);
		f.mkdirs();
		return f;
	}

	/** A document type of the robot's XML folder; the client reads the DTD of that name from its own. */
	private static String doctype(String root) {
		return "<?xml version=\"1.0\"?>\n<!DOCTYPE " + root + " SYSTEM \"" + robotFolder("xml") + "/" + root + ".dtd\">\n";
	}

	public OrderDescription submitOrder(String xml, OrderStatusListener listener) throws MsgNotConnectedException,
			OrderException, OrderValidationException {
		if (SystemManager.clientId == null)
			throw new MsgNotConnectedException("not connected");
		final Element order = parse(xml);
		if (!order.getTagName().equals("ImageOrder") && !order.getTagName().equals("ProductionOrder"))
			throw new OrderException("not an order: " + order.getTagName());
		final OrderDescription description = new OrderDescription(order.getAttribute("OrderId"), listener);
		robot.execute(() -> run(order, description));
		return description;
	}

	public void stopListeningForOrder(OrderDescription description) throws MsgNotConnectedException,
			OrderValidationException {
		description.listener = null;
	}

	static Element parse(String xml) throws OrderValidationException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		}
		catch (Exception e) {
			throw new OrderValidationException(e.toString());
		}
	}

	private void run(Element order, OrderDescription description) {
		String status = order.getTagName() + "Status";
		try {
			if (order.getTagName().equals("ImageOrder")) {
				report(description, order, status, "in_process", "imaging", 0, null, null);
				pack(new File(first(order, "ParentFolder").getAttribute("ParentFolderPath")),
						new File(first(order, "Output").getAttribute("ImageFile")));
			}
			else {
				NodeList actions = order.getElementsByTagName("*");
				for (int i = 0; i < actions.getLength(); i++) {
					Element action = (Element) actions.item(i);
					String name = action.getTagName();
					if (name.equals("WriteTrack")) {
						report(description, order, status, "in_process", "recording", 0, null, null);
						Files.copy(new File(action.getAttribute("Filename")).toPath(),
								new File(robotFolder("out"), description.orderId + ".iso").toPath());
						recorded++;
					}
					else if (name.equals("Map")) {
						File[] discs = robotFolder("in").listFiles();
						if (discs == null || discs.length == 0) {
							report(description, order, status, "failed", "mapping", 0, "507", "Input bin empty");
							return;
						}
						Arrays.sort(discs);
						synchronized (drive) {
							drive.put(description.orderId, discs[0]);
						}
						report(description, order, status, "in_process", "mapping", 0, null, null);
						FileWriter map = new FileWriter(action.getAttribute("Filename"));
						map.write(doctype("DiscMap") + "<DiscMap><DiscInfo NumberOfTracks=\"1\"/></DiscMap>\n");
						map.close();
						// the disc waits in the drive for the order that reads it
						report(description, order, status, "completed", "waiting", 100, null, null);
						return;
					}
					else if (name.equals("ReadTrack")) {
						report(description, order, status, "in_process", "reading", 0, null, null);
						unpack(inDrive(description.orderId), new File(action.getAttribute("Filename")));
					}
					else if (name.equals("TerminateRead")) {
						File disc = inDrive(description.orderId);
						synchronized (drive) {
							drive.remove(description.orderId);
						}
						disc.delete();
					}
				}
			}
			report(description, order, status, "completed", "completed", 100, null, null);
		}
		catch (Exception e) {
			report(description, order, status, "failed", "", 0, "1", e.toString());
		}
	}

	private File inDrive(String orderId) throws OrderException {
		synchronized (drive) {
			File disc = drive.get(orderId);
			if (disc == null)
				throw new OrderException("no disc in the drive for order " + orderId);
			return disc;
		}
	}

	private static Element first(Element order, String tag) {
		return (Element) order.getElementsByTagName(tag).item(0);
	}

	private static String attribute(String name, String value) {
		return " " + name + "=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
	}

	private void report(OrderDescription description, Element order, String root, String state, String stage,
			int percent, String errorCode, String errorMessage) {
		OrderStatusListener listener = description.listener;
		if (listener == null)
			return;
		String error = errorCode == null ? "" : attribute("ErrorCode", errorCode) + attribute("ErrorMessage", errorMessage);
		listener.onStatus(doctype(root) + "<" + root
				+ attribute("OrderId", description.orderId) + attribute("ClientId", order.getAttribute("ClientId"))
				+ attribute("ServerId", SERVER) + "><Status" + attribute("State", state) + attribute("Stage", stage)
				+ attribute("PercentCompleted", "" + percent) + error + "/></" + root + ">\n");
		try {
			Thread.sleep(100);
		}
		catch (InterruptedException e) {
		}
	}

	/** The answer to a server request: the robot's bins and printer. */
	String serverRequest(String xml) throws OrderValidationException {
		Element request = parse(xml);
		NodeList cancel = request.getElementsByTagName("CancelOrder");
		if (cancel.getLength() > 0)
			synchronized (drive) {
				drive.remove(((Element) cancel.item(0)).getAttribute("OrderId"));
			}
		int blanks = BLANKS - recorded;
		return doctype("ProductionServerReply") + "<ProductionServerReply" + attribute("ServerId", SERVER) + attribute("ClientId", request.getAttribute("ClientId"))
				+ "><Bin Number=\"1\"" + attribute("Level", "" + blanks * 100 / BLANKS)
				+ attribute("DiscsRemaining", "" + blanks) + " Usage=\"Input\"/><Printer Number=\"1\""
				+ attribute("LabelsRemaining", "" + (LABELS - recorded)) + attribute("DiscCount", "" + recorded)
				+ attribute("RibbonPanelSetsRemaining", "" + (RIBBON - recorded))
				+ attribute("RetransferSheetPanelsRemaining", "" + (RIBBON - recorded)) + "/></ProductionServerReply>\n";
	}

	private static void pack(File folder, File image) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(image));
		pack(folder, "", zip);
		zip.close();
	}

	private static void pack(File file, String path, ZipOutputStream zip) throws Exception {
		File[] files = file.listFiles();
		if (files == null) {
			zip.putNextEntry(new ZipEntry(path));
			Files.copy(file.toPath(), zip);
			zip.closeEntry();
			return;
		}
		for (File f : files)
			pack(f, path + f.getName() + (f.isDirectory() ? "/" : ""), zip);
	}

	private static void unpack(File disc, File folder) throws Exception {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(disc));
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			File f = new File(folder, e.getName());
			f.getParentFile().mkdirs();
			if (!e.isDirectory())
				Files.copy(zip, f.toPath());
		}
		zip.close();
	}
}
