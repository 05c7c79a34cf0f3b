package com.zallalio.rc.recorder;

import com.zallalio.log.MDSLogger;
import com.zallalio.msg.MessageServer;
import com.zallalio.rc.RCDB;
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/************************************************************************
 *                              RECORDER                             	*
 ************************************************************************
 * 		This class controls burning process that goes as following:		*
 *  1. Provides interfaces for referred packages to receive incoming	*
 *     jobs and store them in job queue.								*
 *  2. Gets jobs from job queue one by one and generates label files 	*
 *     and orders for burning.											*
 *  3. Request device in given server for burning. 					    *
 ************************************************************************/

public class Recorder extends Thread implements ServerEventListener, 
												SystemListener {
	
	// log message strings
	private static final String className 	= "Recorder";
	
	// flags related to process controlling
	public static boolean sleeping	= false;						// indicator of waiting
	public static boolean running 	= true;							// indicator of running
	
	// variables related to communicating with RIMAGE server 
	private String serverID = null;
	private String clientID = null;
	
	// instances of RIMAGE manager class
	private SystemManager systemManager = null;
	private ServerManager serverManager = null;
	private OrderManager orderManager	= null;
	
	// array list of listeners
	private Vector listeners = null;
	
	// dynamic job list and its attributes
	private volatile Vector jobQueue = null;		
	private volatile HashMap jobAttributes = null; 
	
	/**
 	 * Constructor
 	 */
	public Recorder() {
		// running is static, so a failed connection here stops the run loop of every Recorder, not
		// only this one.
		running = initalRecorder();	// initial and connect to RIMAGE server
	}
	
	/**
 	 * Connect to RIMAGE server 
 	 */
	private boolean initalRecorder() {
		
		try {
			
			// initial parameters
			clientID = RCDB.RC_CID;
		
			// connect to RIMAGE server
			systemManager = SystemManager.getInstance();
			// The connection is made before the listeners are registered, because registering
			// needs a live connection; any failure leaves the later managers null.
			systemManager.connect(RCDB.RC_CID, RCDB.RC_HOST, RCDB.RC_PORT);
			systemManager.listenForSystemStatus(this);
		
			serverManager = ServerManager.getInstance();
			serverManager.listenForServerEvents(this);
			
			orderManager = OrderManager.getInstance();
			
			return true; 
      		
		} catch (MsgConnectFailedException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "initalRecorder():"+
							  e.toString());
		} catch (MsgNotConnectedException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "initalRecorder():"+
							  e.toString());
		} catch (SystemException e) {
		    MDSLogger.pushLog(MDSLogger.ERO, className, "initalRecorder():"+
			                  e.toString());
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "initalRecorder():"+
							  e.toString());
		}
		return false;
	}
	
	/**
 	 * Make this thread to wait until it gets wake up message
 	 */
	private void pausing() {
		
		// After running has gone false the thread no longer blocks, so the run loop can finish.
		if (!running) return;
		// The flag is set under the lock and the thread waits only while no job is queued; the flag
		// is cleared again after waking whatever the cause.
		if (!sleeping) {
			try {
				synchronized(this) {
					sleeping = true;
					if (jobQueue==null || jobQueue.size()==0) this.wait();
				}
			} catch (Exception e) {
				;
			}
			sleeping = false;
		}
	}
	
	/**
 	 * Wake up this thread from sleeping
 	 */
	private boolean wakeup() {
		
		// notify is only sent when the thread says it is waiting; the return value tells the
		// caller whether a waiter was signalled.
		if (sleeping) {
			sleeping = false;
			synchronized(this) {
				this.notify();
			}
			return true;
		} else return false;
	}
	
	/**
	 * Generate datafiles for label printing
	 * @param label label of this data source
	 * @param data array of data
	 * @return true on success otherwise return false
	 */
	private boolean generateLabelFile(String label, String[] data) {
		
		String temp = "";
		
		// append every enabled and available field, separated by commas
		if (RCDB.LAB_PNM && data[0]!=null)
			temp += (data[0]+",");
		if (RCDB.LAB_PID&& data[1]!=null)
			temp += (data[1]+",");
		if (RCDB.LAB_SID&& data[2]!=null)
			temp += (data[2]+",");
		if (RCDB.LAB_ANO && data[3]!=null)
			temp += (data[3]+",");
		if (RCDB.LAB_SEX && data[4]!=null)
			temp += (data[4]+",");
		if (RCDB.LAB_DOB && data[5]!=null)
			temp += (data[5]+",");
		if (RCDB.LAB_UID && data[6]!=null)
			temp += (data[6]+",");
		if (RCDB.LAB_SRC && data[7]!=null)
			temp += (data[7]+",");
		if (RCDB.LAB_AES && data[8]!=null)
			temp += (data[8]+",");
		if (RCDB.LAB_PRC && data[9]!=null)
			temp += (data[9]+",");
		if (RCDB.LAB_SDE && data[10]!=null)
			temp += (data[10]+",");
		if (RCDB.LAB_SST && data[11]!=null)
			temp += (data[11]+",");
		if (RCDB.LAB_STM && data[12]!=null)
			temp += (data[12]+",");
		if (RCDB.LAB_PAH && data[13]!=null)
			temp += (data[13]+",");
		if (RCDB.LAB_MOD && data[14]!=null)
			temp += (data[14]+",");
		if (RCDB.LAB_REF && data[15]!=null)
			temp += (data[15]+",");
		
		int size;
		
		// An empty result means no field was both enabled and present; no file is written in that
		// case, and the production order still names the missing data file.
		if ((size=temp.length())>0) {
			try{
 				FileWriter fw = new FileWriter(RCDB.MDS_HOME+RCDB.DIR_SPRT+"lab"+RCDB.DIR_SPRT+
 														label+".dat");
 				BufferedWriter out = new BufferedWriter(fw);
 				// The trailing comma is dropped, so the fields "A" and "B" are written as "A,B".
 				temp = temp.substring(0,size-1);
 				out.write(temp);
 				out.close();
 				fw.close();
 				return true;
  			} catch (IOException e){
  				MDSLogger.pushLog(MDSLogger.ERO, className,"generateLabelFile():"+
  			    				  e.toString());
  			    return false;
  			}
		} else return false;
	}
	
	/**
	 * Deliver image order to RIMAGE server.
	 * @param orderID image order ID
	 * @param path path of data source
	 * @param type media type
	 * @return true on successful delivery otherwise return false
	 */
	private boolean deliverImageOrder(String orderID, String path, String type) {
		
		String temp = createImageOrder(orderID, path, type);
		
		if (temp != null) {
			
			// save image order xml
			try { saveOrderXML("I"+orderID+".xml", temp); }
			catch (Exception e) {
				MDSLogger.pushLog(MDSLogger.ERO, className,
			    				  "deliverImageOrder():Fail to save image order XML, "+
			    				  e.toString());
			}
			
			ImageOrderListener oListener;
			oListener = new ImageOrderListener(orderID, path, orderID, type);
			
			try {
				// The description is stored on the listener so that the listener can stop
				// listening for the order once it completes.
				oListener.orderDes = orderManager.submitOrder(temp, oListener);
				return true;
			} catch (MsgNotConnectedException e) {
			    MDSLogger.pushLog(MDSLogger.ERO, className,
			    				  "deliverImageOrder():"+
			    				  e.toString());
			    oListener = null;
			    return false;
			} catch (OrderException e) {
			    MDSLogger.pushLog(MDSLogger.ERO, className,
			    				  "deliverImageOrder():"+
			    				  e.toString());
			    oListener = null;
			    return false;
			} catch (OrderValidationException e) {
			    MDSLogger.pushLog(MDSLogger.ERO, className,
			    				  "deliverImageOrder():"+
			    				  e.toString());
			    oListener = null;
			    return false;
			}
		} else return false;
	}
	
	/**
	 * Deliver production order to RIMAGE server.
	 * @param orderID production order ID
	 * @param path path of data source
	 * @param type media type
	 * @return true on successful delivery otherwise return false
	 */
	synchronized private boolean deliverProductionOrder(String orderID, String path,
														String type) {
		
		// The order ID also serves as the label, so the image and data file paths follow the order
		// ID.
		String temp = createProductionOrder(orderID, orderID,type);
		
		// save production order xml
		if (temp != null) {
			
			try { saveOrderXML("P"+orderID+".xml", temp); }
			catch (Exception e) {
				MDSLogger.pushLog(MDSLogger.ERO, className,
			    				  "deliverImageOrder():Fail to save image order XML, "+
			    				  e.toString());
			}
			
			ProductionOrderListener oListener;
			oListener = new ProductionOrderListener(orderID, orderID);
			
			try {
				oListener.orderDes = orderManager.submitOrder(temp, oListener);
				return true;
			} catch (MsgNotConnectedException e) {
			    MDSLogger.pushLog(MDSLogger.ERO, className,
			    				  "deliverProductionOrder():"+
			    				  e.toString());
			    oListener = null;
			    return false;
			} catch (OrderException e) {
			    MDSLogger.pushLog(MDSLogger.ERO, className,
			    				  "deliverProductionOrder():"+
			    				  e.toString());
			    oListener = null;
			    return false;
			} catch (OrderValidationException e) {
			    MDSLogger.pushLog(MDSLogger.ERO, className,
			    				  "deliverProductionOrder():"+
			    				  e.toString());
			    oListener = null;
			    return false;
			}
		} else return false;
	}
	
	/**
	 * Create image order in XML format.
	 * @param orderID order ID
	 * @param folder parent folder
	 * @param type image type
	 * @return message string of image order otherwise return <code>null</code>.
	 */
	private String createImageOrder(String orderID, String folder, String type) {
		
		try {
			
			Document xmlDoc = DocumentBuilderFactory.newInstance().
							  newDocumentBuilder().newDocument();
			
			// create root element -- image order
			Element root = xmlDoc.createElement("ImageOrder");
			xmlDoc.appendChild(root);
			
			// append attributes to image order element 
			Attr attr = xmlDoc.createAttribute("OrderId");
			attr.setValue(orderID);
			root.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("ClientId");
			attr.setValue(clientID);
			root.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("Originator");
			attr.setValue("Pukka-j");
			root.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("Priority");
			attr.setValue(XMLImgOrd.IMGORD_RT_ATT_PRI_V[1]);
			root.setAttributeNode(attr);
			
			// create target tag
			Element elem = xmlDoc.createElement("Target");
			root.appendChild(elem);
			
			// create attributes for target tag
			attr = xmlDoc.createAttribute("Cluster");
			attr.setValue("DefaultImageCluster");
			elem.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("Server");
			attr.setValue("ANY");
			elem.setAttributeNode(attr);
			
			// create format tag
			elem = xmlDoc.createElement("Format");
			root.appendChild(elem);
				
			// create format option tag
			Element son;
			
			// Any type other than exactly "DVD", null aside, is built as a CD image.
			if (type.equals("DVD")) {
				
				System.out.println("Goes for DVD image");
				
				son = xmlDoc.createElement("UDFFormat");
				elem.appendChild(son);
			
				// create attribute
				attr = xmlDoc.createAttribute("UDF");
				attr.setValue(XMLImgOrd.IMGORD_EM_L2_UDF_ATT_UD_V[0]);
				son.setAttributeNode(attr);
				
			} else {
				
				son = xmlDoc.createElement("PCMACFormat");
				elem.appendChild(son);
				
				// create attribute
				attr = xmlDoc.createAttribute("ISO");
				attr.setValue(XMLImgOrd.IMGORD_EM_L2_PCM_ATT_IS_V[2]);
				son.setAttributeNode(attr);
				
			}
			
			son = xmlDoc.createElement("FormatOptions");
			elem.appendChild(son);

			// create source tag
			elem = xmlDoc.createElement("Source");
			root.appendChild(elem);
			
			son = xmlDoc.createElement("ParentFolder");
			elem.appendChild(son);
			
			// set folder path of parent
			attr = xmlDoc
				   .createAttribute("ParentFolderPath");
			attr.setValue(folder);
			son.setAttributeNode(attr);
			
			// create output tag
			elem = xmlDoc.createElement("Output");
			root.appendChild(elem);
			
			// specify output image file
			attr = xmlDoc.createAttribute("ImageFile");
			attr.setValue(RCDB.MDS_HOME+RCDB.DIR_SPRT+
						"img"+RCDB.DIR_SPRT+orderID+
						".img");
			elem.setAttributeNode(attr);

			// specify image type
			attr = xmlDoc.createAttribute("Type");
			attr.setValue(XMLImgOrd.IMGORD_EM_L1_OUT_ATT_TP_V[0]);
			elem.setAttributeNode(attr);
			
			// specify image size
			attr = xmlDoc.createAttribute("Size");
			if (type.equals("DVD"))
				attr.setValue(XMLImgOrd.IMGORD_EM_L1_OUT_ATT_SZ_V[6]);
			else attr.setValue(XMLImgOrd.IMGORD_EM_L1_OUT_ATT_SZ_V[2]);
			elem.setAttributeNode(attr);
			
			// create volume name
			elem = xmlDoc.createElement("VolumeName");
			root.appendChild(elem);
			
			// set volume name
			attr = xmlDoc.createAttribute("VolName");
			attr.setValue(orderID);
			elem.setAttributeNode(attr);
			
			// prepare transformation
			StringWriter sWriter = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			
			// specify document type
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, RCDB.DIR_XML+"ImageOrder_1.4.dtd");
			
			// specify encoding
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
		
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(sWriter));
			
			// get transformed string
			String temp = sWriter.toString();
			
			// The order is parsed back with validation before use, so a document that breaks the
			// DTD gives null instead of being sent.
			if (parseXML(temp) != null) return temp;
			else return null;
			
		} catch (ParserConfigurationException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "createImageOrder():"+e.toString());	
			return null;
		} catch (TransformerException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "createImageOrder():"+e.toString());	
			return null;
		} catch (TransformerFactoryConfigurationError e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "createImageOrder():"+e.toString());	
			return null;
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
			  			      "createImageOrder():"+e.toString());
			return null;
		}
	}
	
	/**
	 * Create production order in XML format.
	 * @param orderID order ID
	 * @param label image label for using
	 * @param type media type
	 * @return message string of production order otherwise return <code>null</code>.
	 */
	private String createProductionOrder(String orderID, String label, String type) {
		
		try {
			
			Document xmlDoc = DocumentBuilderFactory.newInstance().
							  newDocumentBuilder().newDocument();
			
			// create root element -- production order
			Element root = xmlDoc.createElement("ProductionOrder");
			xmlDoc.appendChild(root);
			
			// append attributes to production order element 
			Attr attr = xmlDoc.createAttribute("OrderId");
			attr.setValue(orderID); // order ID
			root.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("ClientId");
			attr.setValue(clientID);
			root.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("Originator");
			attr.setValue("Pukka-j");
			root.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("Copies");
			attr.setValue("1"); //copies
			root.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("Priority");
			attr.setValue(XMLProOrd.PROORD_RT_ATT_PRI_V[1]);
			root.setAttributeNode(attr);
			
			// create media tag
			Element elem = xmlDoc.createElement("Media");
			root.appendChild(elem);
			
			// create attribute for media tag
			attr = xmlDoc.createAttribute("Type");
			if (type.equals("DVD")) // DVD media
				attr.setValue(XMLProOrd.PROORD_EM_L1_MED_ATT_TYP_V[1]);
			else attr.setValue(XMLProOrd.PROORD_EM_L1_MED_ATT_TYP_V[0]);
			elem.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("Size");
			attr.setValue(XMLProOrd.PROORD_EM_L1_MED_ATT_SIZ_V[0]);
			elem.setAttributeNode(attr);
			
			// create target tag
			elem = xmlDoc.createElement("Target");
			root.appendChild(elem);
			
			// create attributes for target tag
			attr = xmlDoc.createAttribute("Cluster");
			attr.setValue("DefaultProductionCluster");
			elem.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("Server");
			attr.setValue("ANY");
			elem.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("Line");
			attr.setValue(XMLProOrd.PROORD_EM_L1_TAG_ATT_LIN_V[0]);
			elem.setAttributeNode(attr);
			
			// create input/output tag
			elem = xmlDoc.createElement("InOut");
			root.appendChild(elem);
			
			// create attributes for input/output tag
			attr = xmlDoc.createAttribute("InputBin");
			attr.setValue(XMLProOrd.PROORD_EM_L1_IOT_ATT_INB_V[0]);
			elem.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("OutputMailslot");
			attr.setValue("0");
			elem.setAttributeNode(attr);
			
			// create action tag in level 1
			elem = xmlDoc.createElement("Action");
			root.appendChild(elem);
			
			// create record tag
			Element son;
			son = xmlDoc.createElement("Record");
			elem.appendChild(son);
			
			// create write tag -- prepare data
			elem = xmlDoc.createElement("WriteTrack");
			son.appendChild(elem);
			
			// create attributes for write tag
			attr = xmlDoc.createAttribute("Filename");
			attr.setValue(RCDB.MDS_HOME+RCDB.DIR_SPRT+
						"img"+RCDB.DIR_SPRT+label+
						".img"); // image name
			elem.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("DeleteAfterRecording");
			attr.setValue(XMLProOrd.PROORD_EM_L3_WRT_ATT_DAR_V[1]);
			elem.setAttributeNode(attr);
			
			// CD writes name the data type, while DVD writes turn off session merging.
			if (!type.equals("DVD")) {
				
				// create data tag
				son = xmlDoc.createElement("Data");
				elem.appendChild(son);
				
				// create attributes for data tag
				attr = xmlDoc.createAttribute("Type");
				attr.setValue(XMLProOrd.PROORD_EM_L4_DAT_ATT_TYP_V[0]);
				son.setAttributeNode(attr);
				
			} else {
				
				// create data tag
				son = xmlDoc.createElement("Data");
				elem.appendChild(son);
				
				// create attributes for data tag
				attr = xmlDoc.createAttribute("MergeSessions");
				attr.setValue("false"); // no merge
				son.setAttributeNode(attr);
			}

			// create action tag in level 1
			elem = xmlDoc.createElement("Action");
			root.appendChild(elem);
			
			// create record tag
			son = xmlDoc.createElement("Record");
			elem.appendChild(son);
			
			// create fixate tag
			elem = xmlDoc.createElement("Fixate");
			son.appendChild(elem);
			
			// create attributes for fixate tag
			attr = xmlDoc.createAttribute("Type");
			attr.setValue(XMLProOrd.PROORD_EM_L3_FIX_ATT_TYP_V[1]);
			elem.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("Final");
			attr.setValue(XMLProOrd.PROORD_EM_L3_FIX_ATT_FIN_V[0]);
			elem.setAttributeNode(attr);
			
			// create action tag in level 1
			elem = xmlDoc.createElement("Action");
			root.appendChild(elem);
			
			// create label tag
			son = xmlDoc.createElement("Label");
			elem.appendChild(son);
			
			// set default label file
			attr = xmlDoc.createAttribute("Filename");
			attr.setValue(RCDB.DIR_LCOV);
			son.setAttributeNode(attr);
			
			elem = xmlDoc.createElement("BTW");
			son.appendChild(elem);
			
			// set data file
			attr = xmlDoc.createAttribute("Merge_Filename");
			attr.setValue(RCDB.MDS_HOME+RCDB.DIR_SPRT+
						  "lab"+RCDB.DIR_SPRT+label+
						  ".dat");
			elem.setAttributeNode(attr);
			
			// prepare transformation
			StringWriter sWriter = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			
			// specify document type
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, RCDB.DIR_XML+"ProductionOrder_1.7.dtd");
			
			// specify encoding
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
		
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(sWriter));
			
			// get transformed string
			String temp = sWriter.toString();
			
			if (parseXML(temp) != null) return temp;
			else return null;
			
		} catch (ParserConfigurationException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "createImageOrder():"+e.toString());	
			return null;
		} catch (TransformerException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "createImageOrder():"+e.toString());	
			return null;
		} catch (TransformerFactoryConfigurationError e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "createImageOrder():"+e.toString());	
			return null;
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
			  			      "createImageOrder():"+e.toString());
			return null;
		}
	}
	
	/**
	 * Create request for getting server info
	 * @return xml string
	 */
	private String requestServerInfo() {
		
		try {
			
			Document xmlDoc = DocumentBuilderFactory.newInstance().
							  newDocumentBuilder().newDocument();
			
			// create root element -- production server request
			Element root = xmlDoc.createElement("ProductionServerRequest");
			xmlDoc.appendChild(root);
			
			// append attributes to request element 
			Attr attr = xmlDoc.createAttribute("ServerId");
			attr.setValue(serverID);
			root.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("ClientId");
			attr.setValue(clientID);
			root.setAttributeNode(attr);
			
			// create get server status tag
			Element elem = xmlDoc.createElement("GetServerStatus");
			root.appendChild(elem);
			
			// create attributes for get server status tag
			attr = xmlDoc.createAttribute("GetAutoloaderStatus");
			attr.setValue("true");
			elem.setAttributeNode(attr);
			
			// prepare transformation
			StringWriter sWriter = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			
			// specify document type
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, RCDB.DIR_XML+"ProductionServerRequest_1.5.dtd");
			
			// specify encoding
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
		
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(sWriter));
			
			// get transformed string
			String temp = sWriter.toString();
			
			if (parseXML(temp) != null) return temp;
			else return null;
			
		} catch (ParserConfigurationException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "cancelOrder():"+e.toString());	
			return null;
		} catch (TransformerException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "cancelOrder():"+e.toString());	
			return null;
		} catch (TransformerFactoryConfigurationError e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "cancelOrder():"+e.toString());	
			return null;
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
			  			      "cancelOrder():"+e.toString());
			return null;
		}
	}
	
	/**
	 * Create request for resetting input bin
	 * @param binNum bin number
	 * @return xml string
	 */
	private String resetBin(int binNum) {
		
		try {
			
			Document xmlDoc = DocumentBuilderFactory.newInstance().
							  newDocumentBuilder().newDocument();
			
			// create root element -- production server request
			Element root = xmlDoc.createElement("ProductionServerRequest");
			xmlDoc.appendChild(root);
			
			// append attributes to request element 
			Attr attr = xmlDoc.createAttribute("ServerId");
			attr.setValue(serverID);
			root.setAttributeNode(attr);
			
			attr = xmlDoc.createAttribute("ClientId");
			attr.setValue(clientID);
			root.setAttributeNode(attr);
			
			// create reset input bins tag
			Element elem = xmlDoc.createElement("ResetInputBins");
			root.appendChild(elem);
			
			// create attributes for reset input bins tag
			attr = xmlDoc.createAttribute("LoaderNumber");
			// The bin number is written in decimal, so bin 3 gives "3".
			attr.setValue((new StringBuffer()).append(binNum).toString()); // bin number
			elem.setAttributeNode(attr);
			
			// prepare transformation
			StringWriter sWriter = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			
			// specify document type
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, RCDB.DIR_XML+"ProductionServerRequest_1.5.dtd");
			
			// specify encoding
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
		
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(sWriter));
			
			// get transformed string
			String temp = sWriter.toString();
			
			if (parseXML(temp) != null) return temp;
			else return null;
			
		} catch (ParserConfigurationException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "resetBin():"+e.toString());	
			return null;
		} catch (TransformerException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "resetBin():"+e.toString());	
			return null;
		} catch (TransformerFactoryConfigurationError e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
							  "resetBin():"+e.toString());	
			return null;
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className,
			  			      "resetBin():"+e.toString());
			return null;
		}
	}
	
	/**
	 * Parse XML and validate the document
	 * @param xmlStr xml string
	 * @return parsed document otherwise return <code>null</code>
	 */
	synchronized private static Document parseXML(String xmlStr) {
		
		Document xmlDoc = null;
		 
		try {
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Validation is on, so every message must carry a DOCTYPE whose DTD can be reached;
			// this is why resetDTD is applied to server messages first.
			factory.setValidating(true);
			// External entities are turned off here while the DTD named in the DOCTYPE is still
			// read for validation.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			
			xmlDoc = factory.newDocumentBuilder()
					 .parse(new InputSource(new StringReader(xmlStr)));
				
		} catch (SAXParseException e) {	
			MDSLogger.pushLog(MDSLogger.ERO, className, "parseXML():"+e.toString());
		} catch (SAXException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "parseXML():"+e.toString());
		} catch (ParserConfigurationException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "parseXML():"+e.toString());
		} catch (IOException e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "parseXML():"+e.toString());
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, "parseXML():"+e.toString());
		}
		return xmlDoc;
	}
	
	/**
	 * Reset DTD to the path that is accessible locally
	 * @param xmlStr xml string
	 * @return xml string
	 */
	synchronized private static String resetDTD(String xmlStr) {
		
		int s = 0;
		
		try {
			
			// text up to the start of the system identifier
			String part1 = xmlStr.substring(0, xmlStr.indexOf("SYSTEM")+8);
			
			// text before the ".dtd" extension
			int end = xmlStr.indexOf(".dtd");
			String temp = xmlStr.substring(0, end);
			
			// keep only the DTD file name
			if ((s=temp.lastIndexOf("\\"))==-1)
				s = temp.lastIndexOf("/");
			temp = temp.substring(s+1,temp.length());
			
			String part2 = xmlStr.substring(end, xmlStr.length()); 
			
			// The DTD path the server sent is replaced with the local DIR_XML folder so that
			// validation in parseXML can find the file; null input or a missing SYSTEM or ".dtd"
			// lands in the catch and returns null.
			xmlStr=part1+RCDB.DIR_XML+temp+part2;
				
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, 
			            	  "resetDTD():"+e.toString());
			return null;
		}
		
		return xmlStr;
	}
	
	/**
	 * Get the value of xml element attribute
	 *
	 * @param xmlDoc XML documents
	 * @param eleTag element tag name
	 * @param attrName attribute name
	 * @return attribute value 
	 */
	synchronized private static String getElementAtt(Document xmlDoc, 
						  					              String eleTag,
						  					              String attrName) {
		
		try {
		
			NodeList elements = xmlDoc.getElementsByTagName(eleTag);
			for (int i=0;i<elements.getLength();i++) {
				NamedNodeMap attrs = elements.item(i).getAttributes();
				// The first element with that tag name that carries the attribute wins; later
				// matches are ignored.
				if (attrs!=null && attrs.getNamedItem(attrName)!=null) {
					if (attrs.getNamedItem(attrName) instanceof Node)
						return attrs.getNamedItem(attrName).getNodeValue();
				}
			}
			// An empty string, never null, is returned when nothing matches, so callers can call
			// equals and toLowerCase without a null check.
			return "";
		} catch (Exception e) {
			MDSLogger.pushLog(MDSLogger.ERO, className, 
		            	      "getElementAtt():"+e.toString());
			return "";
		}
	}
	
	/**
	 * Save order xml string to file
	 *
	 * @param orderFile file name for saving xml 
	 * @param xmlStr string of xml
	 */
	synchronized private static void saveOrderXML(String orderFile, String xmlStr) 
	throws Exception {
			
		FileWriter fw = new FileWriter(RCDB.MDS_HOME+RCDB.DIR_SPRT+
							 		   "ord"+RCDB.DIR_SPRT+orderFile);
		BufferedWriter out = new BufferedWriter(fw);
		out.write(xmlStr);
		out.close();
		fw.close();
		out = null;
		fw = null;					
	}
	
	/**
	 * Remove specified file
	 * @param orderFile file name
	 * @return true on success otherwise return false 
	 */
	synchronized private static boolean removeOrderXML(String orderFile) {
		
		File file = new File(RCDB.MDS_HOME+RCDB.DIR_SPRT+
		 					 "ord"+RCDB.DIR_SPRT+orderFile);
		return file.delete();
	}
	
	/**
	 * fire hopper empty event
	 */
	private void fireHopperEmptyEvent() {
		if (listeners != null) {
			for (int i=0; i<listeners.size(); i++)
				((RecorderListener)listeners.get(i)).hopperEmpty();
		}
	}
	
	/**
	 * check whether there are unfinished jobs
	 */
	private void checkOldDataSet() {
		
		File temp = new File(RCDB.MDS_HOME+RCDB.DIR_SPRT+
							    "ord");
		String[] fList = temp.list();
		if (fList!=null && fList.length>0) {
			System.out.println("Finishing job....");
			for (int i=0;i<fList.length;i++) {
				
				// Strips the one-letter prefix and the four-character ".xml" suffix, so "I123.xml"
				// gives label "123"; any file name shorter than five characters makes substring
				// throw and ends the whole scan.
				String label = fList[i].substring(1,fList[i].length()-4);
				
				// resume image order
				if (fList[i].startsWith("I")) {
					
					String source = RCDB.MDS_HOME+RCDB.DIR_SPRT+"cds"+
									   RCDB.DIR_SPRT+label;
					if (new File(source).exists()) {
						ImageOrderListener oListener;
						// The media type is not stored in the saved order, so it is worked out
						// again from the total size of the source tree.
						oListener = new ImageOrderListener(label, source, label, checkOldDataType(source));
						try {
							// A resumed image order is submitted only when its source folder under
							// "cds" still exists; otherwise the saved XML stays in "ord" and is
							// found again on the next start.
							oListener.orderDes = orderManager.submitOrder(
												 checkOldDataXML(RCDB.MDS_HOME+RCDB.DIR_SPRT+
															 	   "ord"+RCDB.DIR_SPRT+
															 	   fList[i]), 
															 	   oListener);
						} catch (MsgNotConnectedException e) {
						    MDSLogger.pushLog(MDSLogger.ERO, className,
						    				  "checkOldDataSet():"+
						    				  e.toString());
						    oListener = null;
						} catch (OrderException e) {
						    MDSLogger.pushLog(MDSLogger.ERO, className,
						    				  "checkOldDataSet():"+
						    				  e.toString());
						    oListener = null;
						} catch (OrderValidationException e) {
						    MDSLogger.pushLog(MDSLogger.ERO, className,
						    				  "checkOldDataSet():"+
						    				  e.toString());
						    oListener = null;
						}
					}
				}
				
				// resume production order
				else if (fList[i].startsWith("P")) {
					
					// A production order is resumed only when its image file is still present,
					// since the order writes from that file.
					String image = RCDB.MDS_HOME+RCDB.DIR_SPRT+"img"+
									RCDB.DIR_SPRT+label+".img";
					if (new File(image).exists()) {
						ProductionOrderListener oListener;
						oListener = new ProductionOrderListener(label, label);
						try {
							oListener.orderDes = orderManager.submitOrder(
												 checkOldDataXML(RCDB.MDS_HOME+RCDB.DIR_SPRT+
															 	   "ord"+RCDB.DIR_SPRT+
															 	   fList[i]), 
															 	   oListener);
						} catch (MsgNotConnectedException e) {
						    MDSLogger.pushLog(MDSLogger.ERO, className,
						    				  "checkOldDataSet():"+
						    				  e.toString());
						    oListener = null;
						} catch (OrderException e) {
						    MDSLogger.pushLog(MDSLogger.ERO, className,
						    				  "checkOldDataSet():"+
						    				  e.toString());
						    oListener = null;
						} catch (OrderValidationException e) {
						    MDSLogger.pushLog(MDSLogger.ERO, className,
						    				  "checkOldDataSet():"+
						    				  e.toString());
						    oListener = null;
						}
					}
				}
			}
		}
	}
	
	/**
	 * check the data type to burn
	 * @param source source path
	 * @return CD or DVD 
	 */
	private String checkOldDataType(String source) {
		
		File temp = new File(source);
		// Only a total strictly greater than CDR_SIZE selects DVD; a source of exactly CDR_SIZE
		// bytes is treated as CD.
		if (checkOldDataType(temp, 0)>RCDB.CDR_SIZE)
			return "DVD";
		else return "CD";
	}
	
	/**
	 * sum up the size of the given file or directory tree
	 * @param file source object
	 * @param size size counted so far
	 * @return total size
	 */
	private long checkOldDataType(File file, long size) {
		
		if (file.isFile()) {
			// The running total is passed down and returned, so a tree holding files of 10 and 20
			// bytes gives 30.
			size+=file.length();
			return size;
		} else {
			// list() gives null when the path is neither a file nor a readable directory, and the
			// loop then throws a NullPointerException.
			String[] temp = file.list();
			for (int i=0; i<temp.length; i++)
				size = checkOldDataType(new File(file.getAbsolutePath()+RCDB.DIR_SPRT+
												 temp[i]),size);
			return size;
		}
	}
	
	/**
	 * get xml string for unfinished jobs
	 * @param temp file name
	 * @return xml string 
	 */
	private String checkOldDataXML(String temp) {
		
		String result = "";
		
		try {
			FileReader fr = new FileReader(temp);
			BufferedReader in = new BufferedReader(fr);
			// Lines are joined with no separator, so the line breaks of the saved order are lost;
			// on any read failure the partial or empty string is submitted as the order.
			while (in.ready())
				result+=in.readLine();
			in.close();
			fr.close();
		} catch (Exception e) {
			;
		}
		
		return result;	
	}
	
	/**
 	 * The thread will sleep 'time' milli-seconds and then wake up
 	 * @param time the time to sleep in milli-seconds
 	 */
	public void sleeping(long time) {
		
		if (!running) return;
		
		sleeping = true;
		try {
			synchronized(this) {
				this.wait(time);
			}
		} catch (Exception e) {
			;
		}
		sleeping = false;
	}
	
	/**
 	 * Save incoming jobs into job queue
 	 */
	synchronized public void incomingJob(ArrayList jobSnap, HashMap attSnap) {
		
		// Both collections are created together on the first call, so run can treat a non-null
		// jobQueue as meaning jobAttributes is ready too.
		if (jobQueue == null) {
			jobQueue = new Vector();
			jobAttributes = new HashMap();
		}
		for (int i=0; i<jobSnap.size(); i++)
			jobQueue.add(jobSnap.get(i));
		Iterator it = attSnap.keySet().iterator();
        while(it.hasNext()) {	
        	Object temp = it.next();
			jobAttributes.put(temp, attSnap.get(temp));
        }
		// This method and pausing both lock this object, so a job added here is either seen by
		// pausing before it waits or met with a notify while it waits.
		wakeup();
	}
	
	/**
 	 * Add recorder listener to listeners array
 	 * @param listener recorder listener
 	 * @return true on success otherwise false would be returned.
 	 */
	public boolean addRecorderListener(RecorderListener listener) {
		
		if (listeners == null) listeners = new Vector();
		return listeners.add(listener);
	}
	
	/**
 	 * Remove a recorder listener from the listeners array
 	 * @param listener recorder listener
 	 * @return true if successfully removed otherwise return false
 	 */
	public boolean removeRecorderListener(RecorderListener listener) {
		
		if (listeners == null) return false;
		return listeners.remove(listener);
	}
	
	/**
	 * reset bins to initial state before running
	 */
	public void resetRecorderBin() {
		
		// Bins are numbered from 1 to NUM_BIN; a failure on one bin is logged and the remaining
		// bins are still reset.
		for (int i=0; i<RCDB.NUM_BIN; i++) {
			try {
				serverManager.executeServerRequest(serverID,
										   resetBin(i+1));
				MessageServer.pushMessage("002", "025",
										  (new StringBuffer()).
										  append(i+1).toString());
			} catch (MsgNotConnectedException e) {
				MDSLogger.pushLog(MDSLogger.ERO, className,
			    			  	  "loadBins():"+e.toString());
			} catch (SystemException e) {
			    MDSLogger.pushLog(MDSLogger.ERO, className,
			    				  "loadBins():"+e.toString());
			} catch (Exception e) {
				MDSLogger.pushLog(MDSLogger.ERO, className,
			    			  	  "loadBins():"+e.toString());
			}
		}
		// The run thread is woken after the bins are reset, so queued work goes on without waiting
		// for the next job.
		if (sleeping) synchronized (this)  {
			this.notify();
		}
	}
	
	/**
 	 * The run method of the thread
 	 */
	public void run() {
		
		String temp = null;
		
		// check it out whether there are unfinished jobs
		checkOldDataSet();
		while (running) {
			
			// When no job has ever arrived, the thread waits until incomingJob creates the queue;
			// if it is woken by resetRecorderBin first, the loop starts again and waits once more.
			if (jobQueue==null) { pausing(); continue; }
			
			// An empty queue makes the thread wait for the next incomingJob; continue then checks
			// running again before any work is done.
			if (jobQueue.size()==0) {
				pausing();
				continue;
			}
			
			// prepare data and documents for burning
			String item = (String)jobQueue.get(0);
			// The job is removed from the queue before it is processed, so a failure later in this
			// pass drops the job; only its saved order XML can bring it back.
			jobQueue.removeElementAt(0);
			
			synchronized (this) {
			// A job counts as multi-part when its "_MULT" attribute exists and is not exactly
			// "FALSE"; then the job's own entry holds the part keys separated by '|'.
			if ((temp=(String)jobAttributes.get(item+"_MULT"))!=null &&
			    !temp.equals("FALSE")) {
				// process multis
				String[] multis = ((String)jobAttributes.get(item)).
								  split("\\|");
				jobAttributes.remove(item);
				for (int i=0; i<multis.length; i++) {
					String label = (String)jobAttributes.get(multis[i]+"_LABEL");
					String burnPath = (String)jobAttributes.get(multis[i]+"_BURNPATH");
					String type = (String)jobAttributes.get(multis[i]+"_TYPE");
					// label fields are shared by all parts of the job
					String[] fields = (String[])jobAttributes.get(item+"_FIELDS");
					jobAttributes.remove(multis[i]+"_LABEL");
					jobAttributes.remove(multis[i]+"_BURNPATH");
					jobAttributes.remove(multis[i]+"_TYPE");
					// push message
					MessageServer.pushMessage("002", "016",
											  label+"#"+
											  0);
					// start to produce label
					generateLabelFile(label, fields);
					// start to produce image order xml 
					deliverImageOrder(label, burnPath, type);
					burnPath = null;
					label = null;
					type = null;
					fields = null;
				}
				// Each part gets its own label, image order and burn; only the part attributes and
				// this shared entry are cleared, not "_MULT".
				jobAttributes.remove(item+"_FIELDS");
				multis = null;
			} else {
				String label = (String)jobAttributes.get(item+"_LABEL");
				String burnPath = (String)jobAttributes.get(item+"_BURNPATH");
				String type = (String)jobAttributes.get(item+"_TYPE");
				String[] fields = (String[])jobAttributes.get(item+"_FIELDS");
				jobAttributes.remove(item+"_LABEL");
				jobAttributes.remove(item+"_BURNPATH");
				jobAttributes.remove(item+"_TYPE");
				jobAttributes.remove(item+"_FIELDS");
				// push message
				MessageServer.pushMessage("002", "016",
										  label+"#"+
										  0);
				// start to produce label
				generateLabelFile(label, fields);
				// start to produce image order xml 
				deliverImageOrder(label, burnPath, type);
				burnPath = null;
				label = null;
				type = null;
				fields = null;
			}
			}
			item = null;
			
			// The 2000 ms pause spaces out order submissions, and any incomingJob call during it
			// ends the pause early through wakeup.
			this.sleeping(2000);
		}
	}
	
	/**
 	 * Called when a system error has occurred; nothing is done here.
 	 * @param e SystemException object
 	 */
	public void onSystemException(SystemException e) {
		;
	}
	
	/**
 	 * Called when a cluster has been created; nothing is done here.
 	 * @param ClusterName The name of the cluster
 	 * @param NumberOfServers The number of servers in the cluster
 	 */
	public void onClusterCreated(String ClusterName, int NumberOfServers) {
		;  
	}
	
	/**
 	 * Called when a cluster has been removed; nothing is done here.
 	 * @param ClusterName The name of the cluster
 	 * @param NumberOfServers The number of servers in the cluster
 	 */
	public void onClusterDeleted(String ClusterName, int NumberOfServers) {
		;
	}
	
	/**
 	 * Called with the system status; nothing is done here.
 	 * @param Status The system status
 	 */
	public void onSystemStatus(String Status) {
		;
	}
	
	/**
 	 * Handles server alerts; an error dialog is logged and an empty
 	 * hopper is reported to the listeners.
 	 * @param xml alert message
 	 */
	public void onServerAlert(String xml) {
		
		Document xmlDoc = null;
		// resetDTD returns null on bad input, and parseXML then fails and logs, so the alert is
		// dropped without notice.
		if ((xmlDoc=parseXML(resetDTD(xml))) != null) {
			
			// get root element tag
	 		String rootTag = xmlDoc.getDocumentElement().
	 						 getTagName();
	 			
	 		if (rootTag.equals("ErrorDialog")) {
	 			
	 			// get order ID attribute
	 			String orderID = getElementAtt(xmlDoc, rootTag, "OrderId");
		 		
		 		String errCode = getElementAtt(xmlDoc, rootTag, "ErrorCode");
		 		
		 		String errMsg = getElementAtt(xmlDoc, rootTag, "Message");
		 		
		 		// when hopper is empty, notify listeners
		 		if (errCode.equals("2001"))
		 			fireHopperEmptyEvent();
		 		
		 		// write error to log file
		 		MDSLogger.pushLog(MDSLogger.ERO, className,
	    			  	  ".onStatus():"+
	    			  	  "Order "+orderID+
	    			  	  " - error: "+errMsg+
	    			  	  " occours during the image order delivery. Error code: "+errCode);
	 		}
		}
		xmlDoc = null;
	}
	
	/**
 	 * Called when a server dialog was acknowledged; nothing is done here.
 	 * @param Sender The name of the server who sent the message
 	 * @param ServerID The acknowleged dialog server ID
 	 */
	public void onServerDialogAcknowledged(String Sender,
                						   String ServerID) {
		;
	}

	/**
 	 * Called when a server pauses; nothing is done here.
 	 * @param Sender The name of the server who sent the message
 	 */
	public void onServerPause(String Sender) {
		;
	}

	/**
 	 * Called when a server is about to pause; nothing is done here.
 	 * @param Sender The name of the server
 	 */
	public void onServerPausePending(String Sender) {
		;		
	}

	/**
 	 * Called when a server resumes; nothing is done here.
 	 * @param Sender The name of the server who sent the message
 	 */
	public void onServerResume(String Sender) {
		;
	}

	/**
 	 * Called when a server is about to shut down; nothing is done here.
 	 * @param ServersName The name of the server who sent a message
 	 */
	public void onServerShutdownPending(String ServersName) {
		;
	}

	/**
 	 * Called when a server shuts down; nothing is done here.
 	 * @param ServersName The name of the server who sent the message
 	 */
	public void onServerShutdown(String ServersName) {
		;
	}
	
	/**
 	 * Called when a server becomes active; nothing is done here.
 	 * @param ServerID The name of the server who sent the message
 	 */
	public void onServerActive(String ServerID) {
		;
	}

	/**
 	 * Called when a server is starting; nothing is done here.
 	 * @param ServersName The name of the server who sent the message
 	 */
	public void onServerStartPending(String ServersName) {
		;
	}	

	/**
 	 * Called with a server startup message; nothing is done here.
 	 * @param ServerID The name of the server who sent the message
 	 * @param Message The message string
 	 */
	public void onServerStartupMessage(String ServerID, String Message) {
		;
	}
	
	/**
	 * Status listener for production orders
	 */
	private class ProductionOrderListener implements OrderStatusListener {
		
		// log message strings
		private static final String subclass 	= "ProductionOrderListener";
		
		private OrderDescription orderDes	= null;	
		private String orderID 				= null;
		private String label 				= null;
		
		public ProductionOrderListener(String orderID, String label) {
			this.orderID = orderID;
			this.label = label;
		}
		
		/**
	 	 * When submitted order status changed, onStatus would be triggered
	 	 * @param xml the message of order status
	 	 */
		public void onStatus(String xml) {
			// parse xml
			Document xmlDoc = null;
			if ((xmlDoc=parseXML(resetDTD(xml))) != null) {
				// get root element tag
		 		String rootTag = xmlDoc.
		 						 getDocumentElement().
		 						 getTagName();
		 			
		 		// get order ID attribute
		 		String tempItem = getElementAtt(xmlDoc, rootTag, "OrderId");
		 		
		 		// Status messages for other orders or other clients reach this listener as well
		 		// and are ignored by these two checks.
		 		if (tempItem.equals(orderID)==true) {
		 			tempItem = getElementAtt(xmlDoc, rootTag, "ClientId");
				 		
		 			if (tempItem.equals(clientID)==true) {
	 			
			 			// get serverID
		 				serverID = getElementAtt(xmlDoc, "ProductionOrderStatus", "ServerId");
			 			// The state is lower-cased, so the comparisons below do not depend on the
			 			// letter case the server uses.
			 			tempItem = getElementAtt(xmlDoc, "Status", "State").toLowerCase();
					 		
			 			// get completed percentage
		 				String percent = getElementAtt(xmlDoc, "Status", "PercentCompleted");
		 			
	 					// push message to user interface
		 				MessageServer.pushMessage("002", "021",
												  label+"#"+
												  "#"+percent);
			 			if (tempItem.equals("in_process")) {
		 					// push current status
				 			MessageServer.pushMessage(MDSLogger.INF, subclass,
				 							  "Order "+orderID+": in process");
			 			} else if (tempItem.equals("completed")) {
	 						// stop listening for the specified Order
		 					if (orderDes!=null) {
			 					try {
						 			orderManager.stopListeningForOrder(orderDes);
								} catch (MsgNotConnectedException e) {
									MDSLogger.pushLog(MDSLogger.ERO, className, 
				                					  "ProductionOrderListener.onStatus():"+
									                  "Order "+orderID+" - "+
				                					  e.toString());
								} catch (OrderValidationException e) {
									MDSLogger.pushLog(MDSLogger.ERO, className, 
				                					  "ProductionOrderListener.onStatus():"+
									                  "Order "+orderID+" - "+
				                					  e.toString());
								}
							}
					 		
					 		// clear temporary data; the label file is only removed once the image is gone
					 		File temp = new File(RCDB.MDS_HOME+RCDB.DIR_SPRT+
											 	    "img"+RCDB.DIR_SPRT+label+
											 	    ".img");
					 		// The label data file is deleted only when the image deletion
					 		// succeeded, and the order XML is removed only when both deletions
					 		// succeeded; whatever is left behind is resumed by checkOldDataSet on
					 		// the next start.
					 		boolean result1 = temp.delete();
					 		
					 		temp = new File(RCDB.MDS_HOME+RCDB.DIR_SPRT+
											 "lab"+RCDB.DIR_SPRT+label+
											 ".dat");
					 		// Because of the && short circuit, temp.delete() is not called at all
					 		// when result1 is false.
					 		boolean result2 = result1 && temp.delete();
					 		
					 		if (result1&&result2) {
					 			removeOrderXML("P"+label+".xml");
					 		}
					 		
	 						// push message to user interface
	 						MessageServer.pushMessage("002", "022",
	 												  label+"#"+
	 												  "Completed");
					 			
					 		// got status about bins
					 		try {
					 			// serverID was just taken from this status message, so the bin
					 			// query goes to the server that ran the order.
					 			String serverStatus = serverManager.executeServerRequest(serverID,
				 											                                 requestServerInfo());
					 			if (serverStatus!=null) {
					 				Document statusDoc = null; 
					 				if ((statusDoc=parseXML(resetDTD(serverStatus))) != null &&
					 				    statusDoc.getDocumentElement().getTagName().
								        equals("ProductionServerReply")) {
						 				String binNum = getElementAtt(statusDoc, "Bin", "Number");
							 			String levelStatus = getElementAtt(statusDoc, "Bin", "Level");
					 					String discRemain = getElementAtt(statusDoc, "Bin", "DiscsRemaining");
					 					String binUsage = getElementAtt(statusDoc, "Bin", "Usage");
				 						String printNum = getElementAtt(statusDoc, "Printer", "Number");
					 					String labelRemain = getElementAtt(statusDoc, "Printer", "LabelsRemaining");
					 					String discTotal = getElementAtt(statusDoc, "Printer", "DiscCount");
					 					String ribbonRemain = getElementAtt(statusDoc, "Printer",
					 										      			 "RibbonPanelSetsRemaining");
					 					String transRemain = getElementAtt(statusDoc, "Printer",
								 										  "RetransferSheetPanelsRemaining");
					 					MessageServer.pushMessage("002", "038", 
				 										  binNum+"#"+
				 										  levelStatus+"#"+
				 										  discRemain+"#"+
				 										  binUsage+"#"+
				 										  "@"+
				 										  printNum+"#"+
				 										  labelRemain+"#"+
				 										  discTotal+"#"+
				 										  ribbonRemain+"#"+
				 										  transRemain);
										// The mail check is skipped when MAIL_ON is false, but
										// parseInt is still called on labelRemain and throws when
										// the attribute is missing or empty; that exception is
										// swallowed by the outer catch.
										if (Integer.parseInt(labelRemain)<5 &&
											RCDB.MAIL_ON) {
											// The mail warns about whichever of ribbon or transfer
											// sheet has fewer panels left; when the two are equal
											// the transfer sheet is named.
											if (Integer.parseInt(ribbonRemain)<
												Integer.parseInt(transRemain))
												RCDB.postMail("Printer ribbon is "+
															  "nearly running out, please prepare to replace");
											else RCDB.postMail("Printer transfer sheet is "+
															   "nearly running out, please prepare to replace");
										}
									}
									statusDoc = null;
								}
								serverStatus = null;
							} catch (Exception e) {;}
			 			} else if (tempItem.equals("cancelled")) {
							String errMsg = getElementAtt(xmlDoc, "Status", "ErrorMessage");
		 					// write error to log file
				 			MDSLogger.pushLog(MDSLogger.ERO, className,
				              	   			  "ProductionOrderListener.onStatus():"+
				              	   			  "Order "+orderID+" - "+
				              	   			  "cancelled with message "+errMsg);
				 			
				 			// push message to user interface
		 					MessageServer.pushMessage("002", "023",
												  	  label+"#"+
												  	  0);
			 			}
		 			}
		 		}
			}
		}
	}
	
	/**
	 * Status listener for image orders
	 */
	private class ImageOrderListener implements OrderStatusListener {
		
		// log message strings
		private static final String subclass 	= "ImageOrderListener";
		
		private OrderDescription orderDes	= null;		
		private String orderID 				= null;
		private String path 				= null;
		private String label 				= null;
		private String type	 				= null;
		
		public ImageOrderListener(String orderID, String path, String label,
								  String type) {
			this.orderID = orderID;
			this.path = path;
			this.label = label;
			this.type = type;
		}
		
		/**
		 * Remove all the sub directories and files under the specified directory
		 * @param dir specified directory
		 */
		private void removeSourceDir(String dir) {
			File newDir = new File(dir);
			if (newDir.isDirectory()) {
				String[] subDir = newDir.list();
				// list() gives null for an unreadable directory, which would throw here; a
				// directory is deleted only after its contents, because File.delete fails on a
				// directory that is not empty.
				for (int i=0;i<subDir.length;i++)
					removeSourceDir(dir+RCDB.DIR_SPRT+subDir[i]);
				newDir.delete();
			} else newDir.delete();
		}
		
		/**
	 	 * When submitted order status changed, onStatus would be triggered
	 	 * @param xml the message of order status
	 	 */
		public void onStatus(String xml) {
			// parse xml
			Document xmlDoc = null;
			if ((xmlDoc=parseXML(resetDTD(xml))) != null) {
				// get root element tag
		 		String rootTag = xmlDoc.
		 						 getDocumentElement().
		 						 getTagName();
		 			
		 		// get order ID attribute
		 		String tempItem = getElementAtt(xmlDoc, rootTag, "OrderId");
		 		
		 		if (tempItem.equals(orderID)==true) {
		 			tempItem = getElementAtt(xmlDoc, rootTag, "ClientId");
				 		
		 			if (tempItem.equals(clientID)==true) {
	 			
			 			// get status attribute
			 			tempItem = getElementAtt(xmlDoc, "Status", "State").toLowerCase();
					 		
			 			// get completed percentage
		 				String percent = getElementAtt(xmlDoc, "Status", "PercentCompleted");
		 			
		 				// push message to user interface
						MessageServer.pushMessage("002", "017",
											  	  label+"#"+
											  	  percent);
	 			
			 			// States that match none of these branches only produce the percent
			 			// message above.
			 			if (tempItem.equals("not_started")) {
		 					// push current status
				 			MessageServer.pushMessage(MDSLogger.INF, subclass,
				 							  "Order "+orderID+": "+
				 							  getElementAtt(xmlDoc, "Status", "CurrentStatus")+": "+
				 							  getElementAtt(xmlDoc, "Status", "CurrentOperation"));
			 			} else if (tempItem.equals("in_process")) {
		 					// push current status
				 			MessageServer.pushMessage(MDSLogger.INF, subclass,
				 							  "Order "+orderID+": in process");
			 			} else if (tempItem.equals("completed")) {
	 						// stop listening for the specified Order
		 					if (orderDes!=null) {
			 					try {
						 			orderManager.stopListeningForOrder(orderDes);
								} catch (MsgNotConnectedException e) {
									MDSLogger.pushLog(MDSLogger.ERO, className, 
				                					  "ImageOrderListener.onStatus():"+
									                  "Order "+orderID+" - "+
				                					  e.toString());
								} catch (OrderValidationException e) {
									MDSLogger.pushLog(MDSLogger.ERO, className, 
				                					  "ImageOrderListener.onStatus():"+
									                  "Order "+orderID+" - "+
				                					  e.toString());
								}
							}
			 				// The source tree is deleted before the production order is built; if
			 				// that delivery then fails, the source is gone and only the image
			 				// remains.
			 				removeSourceDir(path);
			 				
	 						// push message to user interface
	 						MessageServer.pushMessage("002", "018",
	 												  label+"#"+
	 												  "Completed");
					 		
					 		// clear temporary data
					 		removeOrderXML("I"+label+".xml");
					 		
							// got server ID
					 		serverID = getElementAtt(xmlDoc, "ImageOrderStatus", "ServerId");
							
							// start to produce production order xml
							if (!deliverProductionOrder(label, path, type)) {
				
								// push failure message
								MessageServer.pushMessage(MDSLogger.INF, subclass,
												  "Failed to deliver the production order");
							} else {
						
		 						// push message to user interface
		 						MessageServer.pushMessage("002", "020",
									label+"#"+
									0);
							}
			 			} else if (tempItem.equals("cancelled")) {
							String errMsg = getElementAtt(xmlDoc, "Status", "ErrorMessage");
			 				// write error to log file
				 			MDSLogger.pushLog(MDSLogger.ERO, className,
				              	   			  "ImageOrderListener.onStatus():"+
				              	   			  "Order "+orderID+" - "+
				              	   			  "cancelled with message "+errMsg);
				 			
				 			// push message to user interface
		 					MessageServer.pushMessage("002", "019",
												  	  label+"#"+
												  	  0);
			 			} else if (tempItem.equals("failed")) {
		 					
				 			// get error code attribute
				 			String errCode = getElementAtt(xmlDoc, "Status", "ErrorCode");
				 			
				 			// get error message attribute
				 			String errMsg = getElementAtt(xmlDoc, "Status", "ErrorMessage");
				 		
				 			// write error to log file
				 			MDSLogger.pushLog(MDSLogger.ERO, className,
		              	   			          "ImageOrderListener.onStatus():"+
		              	   			          "Order "+orderID+" - "+
				              		 			 "error: "+errMsg+" occours during the image order delivery. "+
				              		 			 "Error code: "+errCode);
				 			
				 			// push message to user interface
						 	MessageServer.pushMessage("002", "019",
												  	  label+"#"+
												  	  0);
						}
					}
				}
			}
		}
	}
}
