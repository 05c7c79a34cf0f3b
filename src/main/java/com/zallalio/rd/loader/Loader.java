/*
 * Runs a repeating cycle of disc read orders against a production server through an order API,
 * with the work split between a thread and status callbacks. The thread submits a mapping order
 * and waits on its own monitor. When the mapping completes, onStatus reads the map file, takes the
 * track count from it and submits a reading order; when that order completes, the map file is
 * deleted, the disc is counted and the thread is woken to start the next cycle. Failures and
 * cancellations send a cancel request, report through MessageServer and LoaderListener events, and
 * sometimes wake the thread. The order, client and server IDs and the counters are instance fields
 * shared by the thread and the callbacks. Construct the loader (this connects), add listeners,
 * then call startLoader.
 */
package com.zallalio.rd.loader;

import com.zallalio.log.MDSLogger;
import com.zallalio.msg.MessageServer;
import com.zallalio.rd.RDDB;
import com.rimage.client.api.OrderDescription;
import com.rimage.client.api.OrderManager;
import com.rimage.client.api.OrderStatusListener;
import com.rimage.client.api.ServerEventListener;
import com.rimage.client.api.ServerManager;
import com.rimage.client.api.SystemListener;
import com.rimage.client.api.SystemManager;
import com.rimage.client.api.exception.OrderException;
import com.rimage.client.api.exception.OrderValidationException;
import com.rimage.client.api.exception.SystemException;
import com.rimage.msg.exception.MsgConnectFailedException;
import com.rimage.msg.exception.MsgNotConnectedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import ncase.util.NCaseUI;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A Thread that also receives system, server and order-status callbacks, so the run loop and the
 * callbacks share one object and one monitor for wait and notify.
 */
public class Loader extends Thread implements ServerEventListener, SystemListener, OrderStatusListener {
	
	/**
	 * Tag passed to every log and message call made here.
	 */
	private static final String className = "Loader";
	/**
	 * Last ID handed out by getUID. It is static, so it is shared by every instance and read and
	 * written only under the class lock.
	 */
	private static String lastUID = "";
	/**
	 * Order types accepted by submitOrder; any other value is logged and rejected.
	 */
	private static final int ODT_MAP = 0;
	private static final int ODT_RED = 1;
	
	/**
	 * totalNum counts discs that finished or were recorded as errors over the loader's life.
	 * currentNum counts the same since the last failure with code 507, which resets it to 0. Both
	 * are passed to dataLoaded.
	 */
	private int totalNum = 0, currentNum = 0;
	/**
	 * Holds the result of connecting in the constructor. The run loop repeats while it is true,
	 * and onSystemException clears it.
	 */
	private boolean ready = false;
	/**
	 * True while the run thread is in, or about to enter, its untimed wait. Callbacks only notify
	 * when this is set.
	 */
	private boolean sleeping = false;
	/**
	 * Handle of the order whose status is being received. It is replaced on each submit, after the
	 * previous order has been detached.
	 */
	private OrderDescription orderDes = null;
	private OrderManager orderManager = null;
	private ServerManager serverManager = null;
	/**
	 * Stage last reported with state in_process. A completed/waiting status starts the read order
	 * only if this is "mapping".
	 */
	private String currentStage = null;
	/**
	 * serverID stays null until the first matching status message supplies it. orderID is renewed
	 * on every run cycle.
	 */
	private String serverID = null, clientID = null, orderID = null;
	
	private SystemManager systemManager = null;
	/**
	 * Created on the first addLoaderListener call. Every element is used as a LoaderListener by
	 * the fire methods.
	 */
	private Vector listeners = null;
	
	/**
	 * Parses with DTD validation and returns null if anything throws, after logging. Order
	 * builders reparse their own output with it as a check, and onStatus drops messages it returns
	 * null for. It shares the class lock with the other static helpers.
	 */
	private static synchronized Document parseXML(String xmlSt) {
		Document doc = null;
		
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setValidating(true);
			docFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// secure processing alone refuses the local DTD that the validation needs
			docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "file");
			// External general and parameter entities stay off, so loading the DTD for validation
			// brings in no other external content.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setXIncludeAware(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// The input is a character stream, so the encoding named in the prolog (UTF-16 in the
			// orders built here) is not applied to it.
			doc = docBuilder.parse(new InputSource(new StringReader(xmlSt)));
		} catch (SAXParseException spe) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"parseXML():").append(spe.toString()).toString());
		} catch (SAXException sxe) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"parseXML():").append(sxe.toString()).toString());
		} catch (ParserConfigurationException pce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"parseXML():").append(pce.toString()).toString());
		} catch (IOException ioe) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
					"parseXML():").append(ioe.toString()).toString());
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"parseXML():").append(e.toString()).toString());
		}
		
		return doc;
	}
	
	// Points the DOCTYPE system id at the DTD of the same name in the local XML directory.
	private static synchronized String resetDTD(String xml) {
		// Example: for '<!DOCTYPE S SYSTEM "C:\x\Status.dtd">…' the prefix is '<!DOCTYPE S SYSTEM
		// "', the name is 'Status' and the suffix is '.dtd">…'. The result is the prefix, then
		// DIR_XML, then 'Status.dtd">…'. If there is no ".dtd" or the input is null, the exception
		// is caught and null is returned, which parseXML then turns into null as well.
		try {
			int i, sp;
			
			// The 8 characters after the start of "SYSTEM" are the keyword, one space and the
			// opening quote.
			String xPP = xml.substring(0, xml.indexOf("SYSTEM") +8);
			
			i = xml.indexOf(".dtd");
			String name = xml.substring(0, i);
			// A backslash is used if the text has one, otherwise the last slash, so either path
			// style reduces to the bare name.
			sp = name.lastIndexOf("\\");
			if (sp == -1) {
				sp = name.lastIndexOf("/");
			}
			name = name.substring(sp +1);
			
			String xPS = xml.substring(i);
			
			return new StringBuffer(xPP).append(RDDB.DIR_XML).append(name).
				append(xPS).toString();
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"resetDTD():").append(e.toString()).toString());
		}
		
		return null;
	}
	
	/**
	 * Returns the att value of the first element named tag that has that attribute, in document
	 * order. It returns "" when none has it or when an exception occurs, so callers can call
	 * equals or toLowerCase on the result without a null check.
	 */
	private static synchronized String getElementAtt(Document doc, String tag, String att) {
		try {
			NodeList nl = doc.getElementsByTagName(tag);
			for (int i = 0; i < nl.getLength(); i++) {
				NamedNodeMap nnm = nl.item(i).getAttributes();
				if (nnm != null && nnm.getNamedItem(att) != null) {
					if (nnm.getNamedItem(att) instanceof Node) {
						return nnm.getNamedItem(att).getNodeValue();
					}
				}
			}
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"getElementAtt():").append(e.toString()).toString());
		}
		
		return "";
	}
	
	// UTC timestamp, regenerated until it differs from the previously issued one.
	private static synchronized String getUID() {
		String uid = "";
		
		// The pattern gives an 18-digit ID (4+2+2+2+2+2 plus the milliseconds padded to 4 digits).
		// The loop spins until the clock yields a value different from the last one. This only
		// guarantees a difference from the immediately previous ID within this process.
		do {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
			// UTC keeps IDs independent of the local zone and its daylight-saving shifts.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			uid = sdf.format(new Date());
		} while (uid.equals(lastUID));
		
		lastUID = uid;
		return uid;
	}
	
	/**
	 * Builds a ProductionOrder with one Read/Map action for the current orderID and clientID, so
	 * run must set both first. It serialises the order with a DOCTYPE pointing at the local DTD,
	 * then validates it by reparsing, and returns null if any step fails.
	 */
	private String createMappingOrder() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			
			Element prd = doc.createElement("ProductionOrder");
			doc.appendChild(prd);
			
			Attr ATT;
			
			ATT = doc.createAttribute("OrderId");
			ATT.setValue(orderID);
			prd.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("ClientId");
			ATT.setValue(clientID);
			prd.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Originator");
			ATT.setValue("Pukka-j");
			prd.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Copies");
			ATT.setValue("1");
			prd.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Priority");
			ATT.setValue("Normal");
			prd.setAttributeNode(ATT);
			
			Element med = doc.createElement("Media");
			prd.appendChild(med);
			
			ATT = doc.createAttribute("Type");
			ATT.setValue("CDR");
			med.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Size");
			ATT.setValue("120mm");
			med.setAttributeNode(ATT);
			
			Element tgt = doc.createElement("Target");
			prd.appendChild(tgt);
			
			ATT = doc.createAttribute("Cluster");
			ATT.setValue("DefaultProductionCluster");
			tgt.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Server");
			ATT.setValue("ANY");
			tgt.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Line");
			ATT.setValue("ANY");
			tgt.setAttributeNode(ATT);
			
			Element io = doc.createElement("InOut");
			prd.appendChild(io);
			
			ATT = doc.createAttribute("InputBin");
			ATT.setValue("ANY");
			io.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("OutputMailslot");
			ATT.setValue("0");
			io.setAttributeNode(ATT);
			
			Element act = doc.createElement("Action");
			prd.appendChild(act);
			
			Element red = doc.createElement("Read");
			act.appendChild(red);
			
			Element map = doc.createElement("Map");
			red.appendChild(map);
			
			ATT = doc.createAttribute("Filename");
			// The same path that scanFullDiskMapXML reads and onStatus deletes, so all three must
			// stay in step.
			ATT.setValue(new StringBuffer(RDDB.DIR_TMP).append(
				orderID).append(".XML").toString());
			map.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("FullDiscMap");
			ATT.setValue("true");
			map.setAttributeNode(ATT);
			
			StringWriter sw = new StringWriter();
			
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			// Points at the same local directory that resetDTD uses for incoming messages, so
			// outgoing and incoming XML validate against one set of DTDs.
			trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, new StringBuffer(
				RDDB.DIR_XML).append("ProductionOrder_1.7.dtd").toString());
			// Output goes to a StringWriter, so this only changes the encoding named in the XML
			// declaration; the string itself stays Java characters.
			trans.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
			trans.transform(new DOMSource(doc), new StreamResult(sw));
			
			// A failed validating reparse turns the whole order into null, which makes the caller
			// skip submission.
			if (parseXML(sw.toString()) == null) {
		    	return null;
		    }
			
			return sw.toString();
		} catch (ParserConfigurationException pce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"createMappingOrder():").append(pce.toString()).toString());
		} catch (TransformerException te) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"createMappingOrder():").append(te.toString()).toString());
		} catch (TransformerFactoryConfigurationError tfce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"createMappingOrder():").append(tfce.toString()).toString());
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"createMappingOrder():").append(e.toString()).toString());
		}
		
		return null;
	}
	
	/**
	 * tracks is the NumberOfTracks text from the disc map. For "3" the order gets three
	 * Action/Read/ReadTrack elements for tracks 1 to 3, then one TerminateRead action. For "0" or
	 * a negative number only TerminateRead is written.
	 */
	private String createReadingOrder(String tracks) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			
			Element prd = doc.createElement("ProductionOrder");
			doc.appendChild(prd);
			
			Attr ATT;
			
			ATT = doc.createAttribute("OrderId");
			ATT.setValue(orderID);
			prd.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("ClientId");
			ATT.setValue(clientID);
			prd.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Originator");
			ATT.setValue("Pukka-j");
			prd.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Copies");
			ATT.setValue("1");
			prd.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Priority");
			ATT.setValue("Normal");
			prd.setAttributeNode(ATT);
			
			Element med = doc.createElement("Media");
			prd.appendChild(med);
			
			ATT = doc.createAttribute("Type");
			ATT.setValue("CDR");
			med.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Size");
			ATT.setValue("120mm");
			med.setAttributeNode(ATT);
			
			Element tgt = doc.createElement("Target");
			prd.appendChild(tgt);
			
			ATT = doc.createAttribute("Cluster");
			ATT.setValue("DefaultProductionCluster");
			tgt.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Server");
			ATT.setValue("ANY");
			tgt.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("Line");
			ATT.setValue("ANY");
			tgt.setAttributeNode(ATT);
			
			Element io = doc.createElement("InOut");
			prd.appendChild(io);
			
			ATT = doc.createAttribute("InputBin");
			ATT.setValue("ANY");
			io.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("OutputMailslot");
			ATT.setValue("0");
			io.setAttributeNode(ATT);
			
			// A value that is not a number, including "" from getElementAtt, throws here; this
			// method then returns null and onStatus cancels the order.
			int tc = Integer.parseInt(tracks);
			
			for (int i = 0; i < tc; i++) {
				Element act = doc.createElement("Action");
				prd.appendChild(act);
				
				Element red = doc.createElement("Read");
				act.appendChild(red);
				
				Element trd = doc.createElement("ReadTrack");
				red.appendChild(trd);
				
				ATT = doc.createAttribute("Filename");
				// Each track's Filename is its own path, with the track number appended.
				ATT.setValue(new StringBuffer(RDDB.DIR_TMP).append(orderID).
					append(RDDB.DIR_SPRT).append(i +1).toString());
				trd.setAttributeNode(ATT);
				
				ATT = doc.createAttribute("TrackNumber");
				// Track numbers are one-based, matching the suffix of the file name above.
				ATT.setValue(new StringBuffer("").append(i +1).toString());
				trd.setAttributeNode(ATT);
				
				ATT = doc.createAttribute("ExtractISOFiles");
				ATT.setValue("true");
				trd.setAttributeNode(ATT);
			}
			
			// TerminateRead is appended once, after every ReadTrack action.
			Element act = doc.createElement("Action");
			prd.appendChild(act);
			
			Element red = doc.createElement("Read");
			act.appendChild(red);
			
			Element tmr = doc.createElement("TerminateRead");
			red.appendChild(tmr);
			
			StringWriter sw = new StringWriter();
			
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, new StringBuffer(
				RDDB.DIR_XML).append("ProductionOrder_1.7.dtd").toString());
			trans.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
			trans.transform(new DOMSource(doc), new StreamResult(sw));
			
			if (parseXML(sw.toString()) == null) {
		    	return null;
		    }
			
			return sw.toString();
		} catch (ParserConfigurationException pce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"createReadingOrder():").append(pce.toString()).toString());
		} catch (TransformerException te) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"createReadingOrder():").append(te.toString()).toString());
		} catch (TransformerFactoryConfigurationError tfce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"createReadingOrder():").append(tfce.toString()).toString());
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"createReadingOrder():").append(e.toString()).toString());
		}
		
		return null;
	}
	
	/**
	 * Builds a ResetInputBins request for one loader number, addressed to the serverID taken from
	 * the latest matching status message. It returns null if building or validation fails.
	 */
	private String resetBin(int bin) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			
			Element prd = doc.createElement("ProductionServerRequest");
			doc.appendChild(prd);

			Attr ATT;

			ATT = doc.createAttribute("ServerId");
			ATT.setValue(serverID);
			prd.setAttributeNode(ATT);

			ATT = doc.createAttribute("ClientId");
			ATT.setValue(clientID);
			prd.setAttributeNode(ATT);

			Element rs = doc.createElement("ResetInputBins");
			prd.appendChild(rs);

			ATT = doc.createAttribute("LoaderNumber");
			ATT.setValue(new StringBuffer("").append(bin).toString());
			rs.setAttributeNode(ATT);

			StringWriter sw = new StringWriter();

			Transformer trans = TransformerFactory.newInstance().newTransformer();
			trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, new StringBuffer(
				RDDB.DIR_XML).append("ProductionServerRequest_1.5.dtd").toString());
			trans.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
			trans.transform(new DOMSource(doc), new StreamResult(sw));

			if (parseXML(sw.toString()) == null) {
		    	return null;
		    }

			return sw.toString();
		} catch (ParserConfigurationException pce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"resetBin():").append(pce.toString()).toString());
		} catch (TransformerException te) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"resetBin():").append(te.toString()).toString());
		} catch (TransformerFactoryConfigurationError tfce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"resetBin():").append(tfce.toString()).toString());
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"resetBin():").append(e.toString()).toString());
		}

		return null;
	}

	/**
	 * Builds a CancelOrder request for the current orderID. The ClientId is set on both the
	 * request and the CancelOrder element. Callers pass the result straight to
	 * executeServerRequest.
	 */
	private String cancelOrder() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();

			Element prd = doc.createElement("ProductionServerRequest");
			doc.appendChild(prd);

			Attr ATT;

			ATT = doc.createAttribute("ServerId");
			ATT.setValue(serverID);
			prd.setAttributeNode(ATT);
			
			ATT = doc.createAttribute("ClientId");
			ATT.setValue(clientID);
			prd.setAttributeNode(ATT);

			Element co = doc.createElement("CancelOrder");
			prd.appendChild(co);

			ATT = doc.createAttribute("OrderId");
			ATT.setValue(orderID);
			co.setAttributeNode(ATT);

			ATT = doc.createAttribute("ClientId");
			ATT.setValue(clientID);
			co.setAttributeNode(ATT);

			StringWriter sw = new StringWriter();

			Transformer trans = TransformerFactory.newInstance().newTransformer();
			trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, new StringBuffer(
				RDDB.DIR_XML).append("ProductionServerRequest_1.5.dtd").toString());
			trans.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
			trans.transform(new DOMSource(doc), new StreamResult(sw));

			if (parseXML(sw.toString()) == null) {
		    	return null;
		    }

			return sw.toString();
		} catch (ParserConfigurationException pce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"cancelOrder():").append(pce.toString()).toString());
		} catch (TransformerException te) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"cancelOrder():").append(te.toString()).toString());
		} catch (TransformerFactoryConfigurationError tfce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"cancelOrder():").append(tfce.toString()).toString());
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"cancelOrder():").append(e.toString()).toString());
		}

		return null;
	}

	/**
	 * Connects to RD_HOST:RD_PORT as RD_CID, then registers for system status and server events;
	 * the order manager is only obtained here, and order status is subscribed per order in
	 * submitOrder. It returns true only if every step succeeds, and the constructor stores that
	 * result in ready.
	 */
	private boolean initalLoader() {
		try {
			clientID = RDDB.RD_CID;
			
			systemManager = SystemManager.getInstance();
			systemManager.connect(RDDB.RD_CID, RDDB.RD_HOST, RDDB.RD_PORT);
			systemManager.listenForSystemStatus(this);
			
			serverManager = ServerManager.getInstance();
			serverManager.listenForServerEvents(this);
			
			orderManager = OrderManager.getInstance();
			
			return true;
		} catch (MsgConnectFailedException mcfe) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"initialLoader():").append(mcfe.toString()).toString());
		} catch (MsgNotConnectedException mnce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"initialLoader():").append(mnce.toString()).toString());
		} catch (SystemException se) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"initialLoader():").append(se.toString()).toString());
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"initialLoader():").append(e.toString()).toString());
		}
		
		return false;
	}
	
	/**
	 * Called by run for the mapping order and by onStatus for the reading order. It detaches from
	 * the previous order, builds the new XML, posts it to MessageServer and submits it with this
	 * object as the status listener. It returns true once submitted, and false if building fails,
	 * the type is unknown, or anything throws.
	 */
	private boolean submitOrder(int type, String tracks) {
		try {
			if (orderDes != null) {
				orderManager.stopListeningForOrder(orderDes);
				orderDes = null;
			}
			
			String order = null;
			
			if (type == ODT_MAP) {
				order = createMappingOrder();
				
				if (order != null) {
					// The order XML is posted before submission, so it is reported even if
					// submitOrder then throws.
					MessageServer.pushMessage("003", "028", order);
					
					orderDes = orderManager.submitOrder(order, this);
					
					return true;
				} else {
					return false;
				}
			} else if (type == ODT_RED) {
				order = createReadingOrder(tracks);
				
				if (order != null) {
					MessageServer.pushMessage("003", "029", order);
					
					orderDes = orderManager.submitOrder(order, this);
					
					return true;
				} else {
					return false;
				}
			} else {
				MessageServer.pushMessage("003", "030", "Incorrect order type");
				
				MDSLogger.pushLog(MDSLogger.ERO, className, "submitOrder():"+
					"Incorrect order type.");
				
				return false;
			}
		} catch (MsgNotConnectedException mnce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"submitOrder():").append(mnce.toString()).toString());
			
			return false;
		} catch (OrderValidationException ove) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"submitOrder():").append(ove.toString()).toString());
			
			return false;
		} catch (OrderException oe) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"submitOrder():").append(oe.toString()).toString());
			
			return false;
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"submitOrder():").append(e.toString()).toString());
			
			return false;
		}
	}
	
	/**
	 * Reads DIR_TMP/<orderID>.XML, the map file named by the mapping order. readLine drops line
	 * ends, so the lines "<a>" and "<b/>" become "<a><b/>". Reading stops as soon as the reader
	 * reports not ready. It returns null on any error.
	 */
	private String scanFullDiskMapXML() {
		try {
			FileReader fr = new FileReader(new StringBuffer(RDDB.DIR_TMP).append(
				orderID).append(".XML").toString());
			BufferedReader br = new BufferedReader(fr);
			
			StringBuffer sb = new StringBuffer();
			
			while (br.ready()) {
				sb.append(br.readLine());
			}
			
			br.close();
			br = null;
			
			fr.close();
			fr = null;
			
			return sb.toString();
		} catch (FileNotFoundException fnfe) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"scanFullDiskMapXML():").append(fnfe.toString()).toString());
		} catch (IOException ioe) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"scanFullDiskMapXML():").append(ioe.toString()).toString());
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"scanFullDiskMapXML():").append(e.toString()).toString());
		}
		
		return null;
	}
	
	/**
	 * The sleeping flag is set under the monitor before waiting. The run loop sets it, under the
	 * same monitor, before it submits the order, so a status callback that checks the flag outside
	 * the lock waits for the lock and its notify reaches this wait.
	 */
	private void sleeping() {
    	synchronized (this) {
    		sleeping = true;
    		
    		try {
    			// Only a notify or an interrupt ends this wait. The interrupt is swallowed and
    			// handled like a wakeup.
    			this.wait();
    		} catch (InterruptedException ie) {}
    		
    		// Cleared before the monitor is released, so callbacks that arrive afterwards skip
    		// their notify.
    		sleeping = false;
    	}
    }
    
    /**
     * Timed pause that leaves the flag false, so callbacks and loadBins do not notify it; it
     * simply runs out. run uses it to back off 5 s after a failed submit, and disconnectLoader
     * uses it before detaching.
     */
    private void sleeping(long time) {
    	synchronized (this) {
    		try {
    			this.wait(time);
    		} catch (InterruptedException ie) {}
    	}
    }
	
	/**
	 * Listeners are called on whichever thread runs onStatus, with the current order ID and both
	 * counters.
	 */
	private void fireDataLoadedEvent() {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((LoaderListener) listeners.get(i)).dataLoaded(orderID, totalNum, currentNum);
			}
		}
	}
	
	/**
	 * Fired for failure codes 507, 503 and 508, none of which wake the run thread.
	 */
	private void fireHopperEmptyEvent() {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((LoaderListener) listeners.get(i)).hopperEmpty();
			}
		}
	}
	
	/**
	 * Fired once for every status message that matches the current order, before state handling.
	 */
	private void fireProgressReportEvent(String staus, String stage, String percentem) {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((LoaderListener) listeners.get(i)).progressReport(staus, stage, percentem);
			}
		}
	}
	
	/**
	 * Fired by onSystemException after ready has been cleared.
	 */
	private void fireConnectiongLostEvent() {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((LoaderListener) listeners.get(i)).connectionLost();
			}
		}
	}
	
	/**
	 * Vector.add always adds, so a listener added twice receives every event twice.
	 */
	public boolean addLoaderListener(LoaderListener ll) {
    	if (listeners == null) {
    		listeners = new Vector();
    	}
    	
    	return listeners.add(ll);
    }
    
    /**
     * Removes one occurrence and returns false if no listener was ever added.
     */
    public boolean removeLoaderListener(LoaderListener ll) {
    	if (listeners == null) {
    		return false;
    	} else {
    		return listeners.remove(ll);
    	}
    }
    
    /**
     * Connects at construction, so a loader that failed to connect keeps ready false and never
     * starts.
     */
    public Loader() {
    	super();
    	
    	ready = initalLoader();
    }
    
    /**
     * Starts the run loop only when the connection succeeded; a second call reaches Thread.start
     * again, which throws.
     */
    public void startLoader() {
    	if (ready) {
    		this.start();
    	}
    }
    
    /**
     * Sends a reset request for each loader number from 1 to NUM_BIN, logging a failure and moving
     * on to the next bin. It then wakes the run thread. After failures 507, 503 and 508 this is
     * what resumes the loop.
     */
    public void loadBins() {
    	MessageServer.pushMessage(MDSLogger.INF, className, "Loading Media Bin(s)");
    	
    	for (int i = 0; i < RDDB.NUM_BIN; i++) {
    		try {
    			serverManager.executeServerRequest(serverID, resetBin(i +1));
    		} catch (MsgNotConnectedException mnce) {
    			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
    				"loadBins():").append(mnce.toString()).toString());
    		} catch (SystemException se) {
    			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
    				"loadBins():").append(se.toString()).toString());
    		} catch (Exception e) {
    			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
    				"loadBins():").append(e.toString()).toString());
    		}
    	}
    	
		if (sleeping) {
       		synchronized (this) {
       			this.notify();
       		}
		}
    }

    public void disconnectLoader() {
		try {
			MessageServer.pushMessage(MDSLogger.INF, className, "Disconnect Media loader");
			
			// Waits up to 5 s before detaching; ready is not changed here.
			sleeping(5000);
			
			if (orderDes != null) {
				orderManager.stopListeningForOrder(orderDes);
			}
			
			serverManager.removeServerEventListener();
			
			systemManager.removeSystemListener();
		} catch (MsgNotConnectedException mnce) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"disconnectLoader():").append(mnce.toString()).toString());
		} catch (OrderValidationException ove) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"disconnectLoader():").append(ove.toString()).toString());
		} catch (SystemException se) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"disconnectLoader():").append(se.toString()).toString());
		}
    }
	
	/**
	 * Each cycle takes a fresh client ID and order ID, submits the mapping order and waits until a
	 * callback or loadBins notifies. If the submit fails, it waits 5 s and tries again with a new
	 * ID. The loop exits when ready is false after a wakeup.
	 */
	public void run() {
		while (ready) {
			clientID = RDDB.RD_CID;
			
			// A new ID per cycle gives each disc its own map file and makes onStatus ignore
			// messages from earlier orders.
			orderID = getUID();
			
			synchronized (this) {
				sleeping = true;
				
				if (submitOrder(ODT_MAP, null)) {
					sleeping();
				} else {
					sleeping = false;
					sleeping(5000);
				}
			}
			
			NCaseUI.gc();
		}
	}
	
	/**
	 * Handles one status message: it rewrites the DTD path, validates, and ignores the message
	 * unless the root element's OrderId and ClientId match the current order. It then updates
	 * serverID, reports progress and acts on the lowercased state and stage. Any exception is
	 * logged and the run thread is not woken.
	 */
	public void onStatus(String status) {
		try {
			String xmls = resetDTD(status);
			Document doc = parseXML(xmls);
			if (doc == null) {
				return;
			}
			
			String TagName = doc.getDocumentElement().getTagName();
			String oidSt = getElementAtt(doc, TagName, "OrderId");
			String cidSt = getElementAtt(doc, TagName, "ClientId");

			if (oidSt.equals(orderID) && cidSt.equals(clientID)) {
				serverID = getElementAtt(doc, "ProductionOrderStatus", "ServerId");

				String stateSt = getElementAtt(doc, "Status", "State").toLowerCase();
				String stageSt = getElementAtt(doc, "Status", "Stage").toLowerCase();
				String percSt = getElementAtt(doc, "Status", "PercentCompleted");
				
				fireProgressReportEvent(stateSt, stageSt, percSt);

				if (stateSt.equals("in_process")) {
					currentStage = stageSt;
				} else if (stateSt.equals("completed")) {
					// Mapping has finished. The reading order is submitted without waking the
					// thread, so the thread keeps waiting until that order completes. If the map
					// cannot be read or parsed, or the submit fails, the order is cancelled and
					// the thread is woken so the cycle restarts.
					if (stageSt.equals("waiting") && currentStage.equals("mapping")) {
						Document docMap = parseXML(resetDTD(scanFullDiskMapXML()));
						if (docMap != null) {
							if (!submitOrder(ODT_RED, getElementAtt(docMap, "DiscInfo", "NumberOfTracks"))) {
								serverManager.executeServerRequest(serverID, cancelOrder());

								if (sleeping) {
					        		synchronized (this) {
					        			this.notify();
					        		}
				        		}
							}
						} else {
							serverManager.executeServerRequest(serverID, cancelOrder());

							if (sleeping) {
				        		synchronized (this) {
				        			this.notify();
				        		}
			        		}
						}
					} else if (stageSt.equals("completed")) {
						new File(new StringBuffer(RDDB.DIR_TMP).append(orderID).append(".XML").toString()).delete();
						
						if (sleeping) {
			        		synchronized (this) {
			        			this.notify();
			        		}
		        		}
						
						totalNum++;
						currentNum++;
						fireDataLoadedEvent();
					}
				} else if (stateSt.equals("cancelled")) {
					new File(new StringBuffer(RDDB.DIR_TMP).append(orderID).append(".XML").toString()).delete();
					
					String errorMsg = getElementAtt(doc, "Status", "ErrorMessage");
					
					MessageServer.pushMessage("003", "033", errorMsg);
					
					MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer("onStatus():[MSG]").append(errorMsg).toString());
					
					if (sleeping) {
		        		synchronized (this) {
		        			this.notify();
		        		}
	        		}
				} else if (stateSt.equals("failed")) {
					String errorCode = getElementAtt(doc, "Status", "ErrorCode");
					String errorMsg = getElementAtt(doc, "Status", "ErrorMessage");
					// Example: with currentNum at 4, code 503 reports "5#<message>", records error
					// 5 and moves both counters on by one. Code 507 resets currentNum to 0
					// instead. None of these three codes notify; the thread waits until loadBins
					// runs.
					int errorID = currentNum +1;
					
					serverManager.executeServerRequest(serverID, cancelOrder());
					
					if (errorCode.equals("507")) {
						currentNum = 0;
						
						MessageServer.pushMessage("003", "027", errorMsg);
						
						fireHopperEmptyEvent();
					} else if (errorCode.equals("503")) {
						MessageServer.pushMessage("003", "039", new StringBuffer().append(
							errorID).append("#").append(errorMsg).toString());
						
						MDSLogger.recordError(errorID, 503);
						
						totalNum++;
						currentNum++;
						
						fireHopperEmptyEvent();
					} else if (errorCode.equals("508")) {
						MessageServer.pushMessage("003", "040", new StringBuffer().append(
							errorID).append("#").append(errorMsg).toString());
						
						MDSLogger.recordError(errorID, 508);
						
						totalNum++;
						currentNum++;
						
						fireHopperEmptyEvent();
					} else {
						MessageServer.pushMessage("003", "030", errorMsg);
						
						MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer("onStatus()" +
							":[CODE]").append(errorCode).append(" [MSG]").append(errorMsg).toString());
						
						if (sleeping) {
			        		synchronized (this) {
			        			this.notify();
			        		}
		        		}
					}
				}
			}
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer(
				"onStatus():").append(e.toString()).toString());
		}
	}
	
	/**
	 * Clearing ready first makes the run loop stop after the notify ends its wait; listeners then
	 * learn that the connection was lost.
	 */
	public void onSystemException(SystemException se) {
		ready = false;
		
		MDSLogger.pushLog(MDSLogger.ERO, className, new StringBuffer("onSystemException():").append(se.toString()).toString());
		
		if (sleeping) {
    		synchronized (this) {
    			this.notify();
    		}
		}
		
		fireConnectiongLostEvent();
	}
	
	/**
	 * System status text is received but ignored.
	 */
	public void onSystemStatus(String status) {}

	/**
	 * Server events are subscribed in initalLoader, but none of these handlers act on them.
	 */
	public void onClusterCreated(String cluster, int newVersionNumber) {}
	
	public void onClusterDeleted(String cluster, int newVersionNumber) {}
	
	public void onServerActive(String server) {}
	
	public void onServerAlert(String server) {}
	
	public void onServerDialogAcknowledged(String server, String message) {}
	
	public void onServerPause(String server) {}
	
	public void onServerPausePending(String server) {}
	
	public void onServerResume(String server) {}
	
	public void onServerShutdown(String server) {}
	
	public void onServerShutdownPending(String server) {}
	
	public void onServerStartPending(String server) {}
	
	public void onServerStartupMessage(String server, String message) {}
	
}
