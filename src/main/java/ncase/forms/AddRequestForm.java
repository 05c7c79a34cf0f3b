/*
 * Provides a Swing panel for entering an imaging request: the order entry panel sits on the left,
 * and a vertical split of exam history over referral notes sits on the right. When an order is
 * saved, saveOrder writes each exam into one shared Hdr chart of DICOM tags. It sends that chart
 * to the RIS connection and then files any scanned referral documents with the PACS, either
 * through a static outbox shared by every instance or by storing them directly. The RIS and PACS
 * connections are expected to be set before a save, and studyGroupID carries across saves until
 * newOrder clears it.
 */
package ncase.forms;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import ncase.dicom.DicomOutBox;
import ncase.forms.order.Order;
import ncase.forms.order.OrderListener;
import ncase.forms.order.OrderPanel;
import ncase.query.DicomStudyRootList;
import ncase.query.QueryFactory;
import ncase.tree.QueryListModel;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.ProcedureCode;
import ncase.util.ProcedureGroup;

	public class AddRequestForm extends JPanel
	implements OrderListener,
	MouseMotionListener,
	ActionListener,
	LocaleListener
	{
		/**
		 * Study ID (0020,0010) shared by every exam saved from this form; while it is non-null,
		 * saveOrder rewrites the existing group instead of starting a new one.
		 */
		private String studyGroupID;
		private FormListener formListener;
		private Object backLocation;
		private Object forwardLocation;
		private RisListModel risConnection;
		private DicomStudyRootList pacs;
		/**
		 * Static, so the first PACS connection that is not a file URL creates and starts the
		 * outbox, and every later form reuses it with that first destination.
		 */
		private static DicomOutBox outbox = null;

		private ExamHistory history;
		private OrderPanel form;
		private JComponent notes;

		private HistoricInfo historicInfo;
		private JSplitPane splitpane;
		private boolean splitInitialized;


		/**
		 * Starts with an empty chart, so the Study ID falls back to a freshly generated placer ID.
		 */
		public AddRequestForm()
		{
			this(new Hdr());
		}


		public AddRequestForm(
				final Hdr chart)
		{
			super();
			Color bg = NCaseUI.getColor("OrderPanel.bg",new Color(0xCA,0xCA,0xFE));
			this.setBackground(bg);
			// generatePlacerID is evaluated as the default argument even when the chart already
			// has a Study ID, so it asks the RIS for a number on every construction.
			this.studyGroupID = chart.getString("[0x0020][0x0010]",generatePlacerID());
			this.form = new OrderPanel(chart);
			this.form.addOrderListener(this);
			this.history = new ExamHistory();
			this.history.setPatient(chart);
			// Mouse motion over the history and the notes sets the activity flag in mouseMoved.
			this.history.addMouseMotionListener(this);
			this.notes = this.form.getReferralNotesEditor();
			this.notes.addMouseMotionListener(this);
			this.historicInfo = new HistoricInfo(this,this.form,this.history,this.notes);
			this.splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,this.form,this.historicInfo);
			this.splitpane.setBackground(bg);
			this.add(this.splitpane);
		}


		public void updateUILocale()
		{
			// Null checks let this run after dispose has cleared the components.
			if (this.form != null) this.form.updateUILocale();
			if (this.history != null) this.history.updateUILocale();
		}


		public void setRisConnection(RisListModel con)
		{
			this.risConnection = con;
			this.form.setRisConnection(con);
		}


		public void setPacsConnection(DicomStudyRootList con)
		{
			if (con == null)
			{
				// A null connection is only logged; any PACS set earlier is kept.
				NCaseUI.trace("AddRequestForm","Warning: No PACS for scanned docs",3);
			}
			else
			{
				this.pacs = con;
				// Instances in this PACS list cannot be deleted from this form.
				this.pacs.setCanDeleteInstances(false);
				this.form.doBackgroundChecks();

				if (!DicomStudyRootList.isFileURL(this.pacs.getLastQuery()))
				{
					if (outbox == null)
					{
						// Port defaults to 5104; files must be at least two seconds old and the
						// outbox idles for two seconds between sends.
						outbox = new DicomOutBox(NCaseUI.getInteger("outbox.port",5104));
						outbox.setFileMinAge(2.);
						outbox.setIdleSecs(2.);
						String dest = this.pacs.getStorageURL();
						// Without a storage URL, the query URL is used as the send destination.
						if (dest == null) dest = this.pacs.getLastQuery();
						try
						{
							// scanned docs are sent to the RIS.SCANNED AE
							DicomURL du = new DicomURL(dest);
							du.setCalledAE("RIS.SCANNED");
							dest = du.toString();
						}
						catch (Exception ignore)
						{
							// If the URL cannot be parsed, the destination is used without the
							// RIS.SCANNED called AE.
							ignore.printStackTrace();
						}
						outbox.setDefaultDestination(dest);
						// Digest mode follows the PACS service option "digested", which defaults
						// to false.
						outbox.setDigestMode(this.pacs.getServiceOptionBoolean("digested",false));
						outbox.start();
					}
				}
			}
		}


		public void doLayout()
		{
			Dimension total = this.getSize();
			this.splitpane.setBounds(0,0,total.width,total.height);
			// The divider is placed once, on the first layout with real width; later resizes keep
			// any position the user chose. Example: width 900 gives 0.666*900 = 599.4, so the
			// divider is at 599.
			if (total.width > 0 && !this.splitInitialized)
			{
				this.splitInitialized = true;
				this.splitpane.setDividerLocation((int)(0.666d*total.width));
			}
		}


		public Dimension getPreferredSize()
		{
			Dimension formpref = this.form.getPreferredSize();
			Dimension histpref = this.history.getPreferredSize();
			// Width is the form plus the history plus the divider; height follows the form alone.
			return new Dimension(formpref.width+histpref.width+this.splitpane.getDividerSize(),formpref.height);
		}


		public void addFormListener(FormListener fl)
		{
			// Only one listener is kept; a second call replaces the first.
			this.formListener = fl;
		}


		// OrderListener methods

		public void saveOrder(
				final Order order,
				boolean showScheduler)
		{
			Vector data = order.exams;
			if (data == null)
			{
				NCaseUI.trace("AddRequestForm","saveOrder: No Exams!",3);
				return;
			}
			Hdr chart = this.history.getPatientDetails();
			boolean groupMarked = false;
			Exception risFailure = null;
			// After newOrder, a new group ID is made and nothing is marked; otherwise the existing
			// group is flagged CHANGING until the loop finishes.
			if (this.studyGroupID == null)
			{
				this.studyGroupID = generatePlacerID();
			}
			else
			{
				// Mark the existing group as changing while its orders are rewritten.
				try
				{
					this.risConnection.changeOrderGroupStatus(chart.getString("[0x0010][0x0020]",""),this.studyGroupID,"CHANGING","");
					groupMarked = true;
				}
				catch (Exception ignore)
				{
					// Any failure here, including a missing RIS connection, leaves groupMarked
					// false, so no status is removed at the end.
					NCaseUI.trace("AddRequestForm","saveOrder Group not Marked:"+ignore,2);
				}
			}
			chart.put("[0x0020][0x0010]",this.studyGroupID);
			String status = "PENDING";
			// Unconfirmed or On Hold orders become WAITING and anything starting with "Rejected"
			// becomes REJECTED; both suppress the scheduler. Otherwise the order is SCHEDULED or
			// PENDING.
			if ("Unconfirmed".equals(order.requestAuth)||"On Hold".equals(order.requestAuth))
			{
				status = "WAITING";
				showScheduler = false;
			}
			else if (order.requestAuth != null && order.requestAuth.startsWith("Rejected"))
			{
				status = "REJECTED";
				showScheduler = false;
			}
			else if (order.isScheduled())
			{
				status = "SCHEDULED";
			}
			String schDate = order.getScheduledStudyDate();
			if (schDate != null && schDate.trim().length() > 0)
			{
				chart.put("[0x0008][0x0020]",schDate);
			}
			String schTime = order.getScheduledStudyTime();
			if (schTime != null && schTime.trim().length() > 0)
			{
				chart.put("[0x0008][0x0030]",schTime);
			}

			// Now add the scanned referral docs - if we have a PACS.
			DicomFile[] docs = order.scannedDocs;
			if (order.bookedBy != null)
				chart.put("[0x0040][0x2008]",order.bookedBy);		// Order entered by
			if (order.authBy != null)
				chart.put("[0x0008][0x1048]",order.authBy);			// Physician of record
			// Each entry is either a ProcedureGroup or a single ProcedureCode, flattened into
			// parallel arrays indexed by sub-exam.
			for (int i = 0; i < data.size(); i++)
			{
				Object obj = data.elementAt(i);
				ProcedureCode exam = null;
				ProcedureGroup group = null;
				// The chart is reused across entries, so the previous exam's accession number is
				// cleared; other tags set earlier remain for later exams.
				chart.remove("[0x0008][0x0050]");
				String[] examCodes;
				String[] examNames;
				String[] modalities;
				String[] visitInstanceUIDs;
				String[] orderNumbers;
				String[] bodyParts;
				String[] accessionNumbers;
				if (obj instanceof ProcedureGroup)
				{
					group = (ProcedureGroup)obj;
					String accession = group.getGroupID();
					Vector vec = group.getGroup();
					examCodes = new String[vec.size()];
					examNames = new String[vec.size()];
					modalities = new String[vec.size()];
					visitInstanceUIDs = new String[vec.size()];
					orderNumbers = new String[vec.size()];
					bodyParts = new String[vec.size()];
					accessionNumbers = new String[vec.size()];
					// Group members that are not GENERIC get numbered accessions from 1. Example:
					// group "A100" with codes X, GENERIC, Y gives "A100.1", "", "A100.2".
					int numbrif = 1;
					for (int c1 = 0; c1 < vec.size(); c1++)
					{
						ProcedureCode code = (ProcedureCode)vec.elementAt(c1);
						examCodes[c1] = code.code;
						examNames[c1] = code.name;
						modalities[c1] = code.modality;
						bodyParts[c1] = code.bodypart;
						visitInstanceUIDs[c1] = code.getStudyReference();
						orderNumbers[c1] = code.getOrderReference();
						if ("GENERIC".equalsIgnoreCase(code.bodypart))
						{
							accessionNumbers[c1] = "";
							if (orderNumbers[c1] == null)
							{
								// generic codes fall back to the group's references
								orderNumbers[c1] = group.getOrderReference();
								visitInstanceUIDs[c1] = group.getStudyReference();
							}
						}
						else if (accession != null && accession.length() > 0)
						{
							accessionNumbers[c1] = accession+"."+(numbrif++);
						}
						else
						{
							accessionNumbers[c1] = "";
						}
					}
				}
				else
				{
					exam = (ProcedureCode)obj;
					examCodes = new String[1];
					examNames = new String[1];
					modalities = new String[1];
					visitInstanceUIDs = new String[1];
					orderNumbers = new String[1];
					bodyParts = new String[1];
					accessionNumbers = new String[1];
					examCodes[0] = exam.code;
					examNames[0] = exam.name;
					modalities[0] = exam.modality;
					bodyParts[0] = exam.bodypart;
					visitInstanceUIDs[0] = exam.getStudyReference();
					orderNumbers[0] = exam.getOrderReference();
					accessionNumbers[0] = "";
				}
				if (order.referrerID != null)
					chart.put("Referrer Code",order.referrerID);
				if (order.reqDate != null)
					chart.put("[0x0040][0x2004]",NCaseUI.getNormalizedDate(order.reqDate));		// Request issue date
				if (order.rcvDate != null)
					chart.put("[0x0032][0x0032]",NCaseUI.getNormalizedDate(order.rcvDate));		// Request arrival date
				if (order.requestType != null)
					chart.put("[0x0032][0x1033]",order.requestType);		// Request type

				// Comments are stored only with a rejected or held status, prefixed so the two
				// cases can be told apart.
				if ("REJECTED".equals(status)&&order.comments!=null && order.comments.trim().length() > 0)
					chart.put("[0x0038][0x0008]","[reject]="+order.comments);
				else if ("WAITING".equals(status)&&order.comments!=null && order.comments.trim().length() > 0)
					chart.put("[0x0038][0x0008]","[hold]="+order.comments);
				if (order.history != null)
					chart.put("[0x0032][0x4000]",order.history);			// Request comments and history

				for (int c0 = 0; c0 < examCodes.length; c0++)
				{
					chart.put("[0x0032][0x000a]",status);					// Study Status ID
					chart.put("[0x0040][0x0009]",accessionNumbers[c0]);		// Scheduled Procedure Step ID
					boolean saveOnly = false;
					// An existing order reference means the order already exists in the RIS, so it
					// is updated rather than processed.
					String accessionNumber = orderNumbers[c0];
					if (accessionNumber != null)
					{
						chart.put("[0x0008][0x0050]",accessionNumber);
						saveOnly = true;
					}
					else
					{
						chart.remove("[0x0008][0x0050]");
					}

					// A GENERIC entry that would be PENDING or SCHEDULED is saved as CONFIRMED
					// instead. With no usable scheduled date, including "0", it is dated now, and
					// the chart keeps that date for later exams.
					if ("GENERIC".equalsIgnoreCase(bodyParts[c0]) && ("PENDING".equals(status)||"SCHEDULED".equals(status)))
					{
						// Generic entries are confirmed at once; without a schedule they are dated now.
						chart.put("[0x0032][0x000a]","CONFIRMED");			// Study Status ID
						if (schDate == null || "0".equals(schDate) || schDate.trim().length() < 1)
						{
							chart.put("[0x0008][0x0020]",DateUtil.today());
							chart.put("[0x0008][0x0030]",NCaseUI.getNormalizedTime(new Date()));
						}
					}
					// An exam without an exam code or modality is skipped; later exams are still
					// sent and the save completes.
					if (examCodes[c0] == null || modalities[c0] == null)
					{
						NCaseUI.trace("AddRequestForm","saveOrder null is not allowed: ExamCode="+examCodes[c0]+" Modality="+modalities[c0],2);
						continue;
					}
					// A generated study UID marks a new study, so the order is processed even if
					// it had an order reference; the existing accession number is kept and
					// processOrder's return value is discarded.
					if (visitInstanceUIDs[c0] == null)
					{
						visitInstanceUIDs[c0] = DicomDict.uniqueInstanceID(examCodes[c0]);
						saveOnly = false;  // a new study UID is processed as a new order
					}
					chart.put("[0x0020][0x000d]",visitInstanceUIDs[c0]);		// Study Instance UID
					chart.put("[0x0040][0x1001]",examCodes[c0]);			// Order reqid
					chart.put("[0x0032][0x1060]",examNames[c0]);			// Study description
					chart.put("[0x0008][0x0060]",modalities[c0]);			// Modality
					if (this.risConnection != null)
					{
						try
						{
							// Only a new exam takes its accession number from processOrder.
							if (accessionNumber == null)
								accessionNumber = this.risConnection.processOrder(chart);
							else if (saveOnly)
								this.risConnection.updateOrder(chart);
							else
								this.risConnection.processOrder(chart);
						}
						catch (Exception e)
						{
							NCaseUI.trace("AddRequestForm","ProcessOrder failed:"+e,2);
							risFailure = e;
							// A RIS failure still gives a new exam a local accession number, so
							// scanned docs can be filed; an existing order keeps its own.
							if (accessionNumber == null)
								accessionNumber = DicomDict.uniqueAccessionNumber();
						}
					}
					else
					{
						NCaseUI.trace("AddRequestForm","ProcessOrder failed:No RIS Connection",2);
					}
					// Covers a missing RIS connection or a null result from processOrder, so the
					// chart always ends up with an accession number.
					if (accessionNumber == null)
					{
						NCaseUI.trace("AddRequestForm","ProcessOrder failed:No accession number assigned",2);
						accessionNumber = DicomDict.uniqueAccessionNumber();
					}
					chart.put("[0x0008][0x0050]",accessionNumber);		// Accession number
					// Without a PACS, scanned docs are not filed; a trace is written only when
					// there are docs to lose.
					if (this.pacs == null)
					{
						if (docs == null || docs.length <= 0) continue;
						NCaseUI.trace("AddRequestForm","saveOrder failed:No PACS for Referral docs",2);
						continue;
					}
					if (docs == null || docs.length < 1) continue;
					try
					{
						// Takes the study UID that the RIS holds for this accession number when
						// exactly one row matches; otherwise, or on failure, the local UID is
						// kept.
						Vector temp = this.risConnection.doEncapsulatedQuery("SELECT StuInsUID FROM OrderTable WHERE AccNum='"+accessionNumber.replace("'","''")+"'");
						if (temp.size() == 1)
						{
							String[] tempRow = (String[])temp.elementAt(0);
							visitInstanceUIDs[c0] = tempRow[0];
						}
					}
					catch (Exception readUIDs)
					{
						NCaseUI.trace("AddRequestForm","Could not lookup allocated study UIDs:"+readUIDs,2);
					}

					// doc types already stored in the PACS for this study
					Vector tempDocs = new Vector();
					try
					{
						// Collects "doc-" body-part values of series already in the PACS for this
						// study, so a re-save does not file the same document type twice.
						QueryListModel series = this.pacs.getSeriesExpansion(visitInstanceUIDs[c0]);
						series.doQuery();
						ListFields fields = series.getFields();
						for (int j = 0; j < series.size(); j++)
						{
							String SerUID = (String)series.elementAt(j);
							String docType = fields.getFieldValue(SerUID,"Body Part Examined");
							if (docType != null && docType.trim().length() > 0 && docType.startsWith("doc-")) tempDocs.addElement(docType);
						}
					}
					catch (Exception ignore)
					{
						ignore.printStackTrace();
					}

					for (int a = 0; a < docs.length; a++)
					{
						String bodyPart = docs[a].getString("[0x0018][0x0015]");
						if (bodyPart != null && tempDocs.contains(bodyPart))
						{
							continue;
						}
						// Each doc is copied and restamped with this exam's study, group and
						// accession, and gets new series and SOP instance UIDs derived from the
						// study UID.
						DicomFile df = new DicomFile(docs[a]);
						df.put("[0x0020][0x000d]",visitInstanceUIDs[c0]);		// Study Instance UID
						df.put("[0x0020][0x0010]",this.studyGroupID);		// Study ID
						df.put("[0x0008][0x1030]",examNames[c0]);			// Study description
						df.put("[0x0008][0x0050]",accessionNumber);
						df.put("[0x0020][0x000e]",DicomDict.uniqueInstanceID(visitInstanceUIDs[c0]));
						df.put("[0x0008][0x0018]",DicomDict.uniqueInstanceID(visitInstanceUIDs[c0]));
						df.put("[0x0008][0x0020]",DateUtil.today());
						df.put("[0x0008][0x0030]",NCaseUI.getNormalizedTime(new Date()));
						//  Scanner studies will have the current date+time.
						if (outbox != null)
						{
							try
							{
								outbox.addFile(df);
							}
							catch (Exception send)
							{
								NCaseUI.trace("AddRequestForm","Failed to add scanned doc to out box:"+send,2);
							}
						}
						else
						{
							// With no outbox (file-URL PACS), the PACS storage URL is pointed at
							// the RIS.SCANNED AE before each direct store.
							String storage = this.pacs.getStorageURL();
							if (storage == null) storage = this.pacs.getLastQuery();
							try
							{
								DicomURL du = new DicomURL(storage);
								du.setCalledAE("RIS.SCANNED");
								this.pacs.setStorageURL(du.toString());
							}
							catch (Exception ignore)
							{
								ignore.printStackTrace();
							}
							try
							{
								this.pacs.store(df,"WEBCLIENT");
							}
							catch (Exception any)
							{
								NCaseUI.trace("AddRequestForm","Failed to add scanned doc to local database:"+any,2);
							}
						}
					}
				} // end-for each exam sub-code
			} // end-for each group

			// Runs after every exam has used the scanned docs, so they must not be released
			// earlier.
			form.disposeDocs();		// reclaim docs explicitly
			if (groupMarked)
			{
				try
				{
					// Removes the CHANGING mark set before the loop, whether or not individual
					// exams failed.
					this.risConnection.deleteOrderGroupStatus(this.studyGroupID,"CHANGING");
				}
				catch (Exception ignore)
				{
					NCaseUI.trace("AddRequestForm","saveOrder marked Group not deleted:"+ignore,2);
				}
			}
			if (false)
			{
				form.resetPanel();
				history.setPatient(new Hdr());
			}

			// A RIS failure is reported and the form stays open, so the request is not taken as saved.
			if (risFailure != null)
			{
				JOptionPane.showMessageDialog(NCaseUI.getParentFrame(this),"The request could not be saved\n"+risFailure,"Save Error",JOptionPane.WARNING_MESSAGE);
			}
			else if (this.formListener != null)
			{
				try
				{
					// "schedule" asks the listener to open the scheduler; it is dropped for
					// waiting and rejected orders.
					if (showScheduler)
						this.formListener.formUpdate(new FormEvent(this,FormEvent.FORM_COMPLETED,chart,"schedule"));
					else
						this.formListener.formUpdate(new FormEvent(this,FormEvent.FORM_COMPLETED,chart));
				}
				catch (Exception e)
				{
					// A listener exception is traced so it cannot break the save.
					NCaseUI.trace("AddRequestForm","formUpdate callback crashed:"+e,3);
				}
			}
		}


		public void newOrder()
		{
			// Clearing the group ID makes the next saveOrder generate a new one and skip the
			// CHANGING mark.
			this.studyGroupID = null;
		}


		public void setBackLocation(Object loc)
		{
			this.backLocation = loc;
		}


		public Object getBackLocation()
		{
			return this.backLocation;
		}


		public void setForwardLocation(Object loc)
		{
			this.forwardLocation = loc;
		}


		public Object getForwardLocation()
		{
			return this.forwardLocation;
		}


		public void setFormFont(String font)
		{
			// Font.decode falls back to a default font rather than null for unparseable text, so
			// the null check is a guard only.
			Font fnt = Font.decode(font);
			if (fnt != null)
			{
				this.form.setFormFont(fnt);
				if (this.history != null)
					this.history.setFormFont(fnt);
			}
		}


		public void setFormTitleFont(String font)
		{
			Font fnt = Font.decode(font);
			if (fnt != null)
			{
				this.form.setTitleFont(fnt);
				this.history.setTitleFont(fnt);
			}
		}


		// MouseMotionListener methods

		public void mouseMoved(MouseEvent me)
		{
			// Sets the shared activity flag whenever the mouse moves over the history or the
			// notes.
			NCaseUI.notDead = true;
		}


		public void mouseDragged(MouseEvent me)
		{
		}


		// ActionListener methods

		public void actionPerformed(ActionEvent ae)
		{
			ae.getActionCommand();
		}


		/**
		 * Builds an ID of at most 16 characters: institution code (default "PJX"), hex timestamp,
		 * then the next RIS number. When no RIS number can be obtained, the tail of a unique
		 * accession number fills the remaining length. Example: an 11-character prefix leaves 5,
		 * so the last 5 characters are appended.
		 */
		private String generatePlacerID()
		{
			String id = NCaseUI.getString("Institution.code","PJX");
			id += DateUtil.getHexEncodedTimeStamp(true);
			try
			{
				if (this.risConnection == null) {
					// Before setRisConnection, as when called from the constructor, the factory's
					// RIS connection supplies the number.
					id += QueryFactory.getRisConnection().getNextRisNumber();
				} else
					id += this.risConnection.getNextRisNumber();
			}
			catch (Exception ignore)
			{
				ignore.printStackTrace();
				String temp = DicomDict.uniqueAccessionNumber();
				int nb = 16-id.length();
				if (nb > 0)
				{
					if (nb > temp.length())
						id += temp;
					else
						id += temp.substring(temp.length()-nb);
				}
			}
			// A long RIS number can overflow 16 characters; the end is cut off.
			if (id.length() > 16) id = id.substring(0,16);
			return id;
		}


		public void dispose()
		{
			// Each part is disposed in its own try, so one failure does not stop the rest. Methods
			// other than updateUILocale dereference form directly and must not be called
			// afterwards.
			try
			{
				this.history.dispose();
			}
			catch (Exception ignore)
			{
			}
			this.history = null;

			try
			{
				this.form.dispose();
			}
			catch (Exception ignore)
			{
			}
			this.form = null;
			this.notes = null;

			this.splitpane = null;
			try
			{
				this.historicInfo.dispose();
			}
			catch (Exception ignore)
			{
			}
			this.historicInfo= null;

			try
			{
				this.risConnection.dispose();
			}
			catch (Exception ignore)
			{
			}

			try
			{
				this.pacs.dispose();
			}
			catch (Exception ignore)
			{
			}

			this.studyGroupID = null;
			this.formListener = null;
			this.backLocation = null;
			this.forwardLocation = null;
			this.risConnection = null;
			this.pacs = null;

			this.removeAll();
		}


		/**
		 * Stacks the exam history above the referral notes editor; it keeps the order panel only
		 * so it can dispose it.
		 */
		private static class HistoricInfo extends JSplitPane
		{
			private JComponent history;
			private JComponent scanned;
			private OrderPanel theForm;

			private final AddRequestForm owner;
			public HistoricInfo(
					final AddRequestForm owner,
					final OrderPanel orderForm,
					final JComponent history,
					final JComponent scanned)
			{
				super(JSplitPane.VERTICAL_SPLIT,history,scanned);
				this.owner = owner;
				this.history = history;
				this.scanned = scanned;
				this.theForm = orderForm;
				this.setOpaque(false);
			}


			public void dispose()
			{
				this.history = null;
				this.scanned = null;
				try
				{
					this.theForm.dispose();
				}
				catch (Exception ignore)
				{
				}
				this.theForm = null;

				this.removeAll();
			}


			/**
			 * Takes the wider width and the summed height. Example: history 300x200 and notes
			 * 250x150 give 300x350.
			 */
			public Dimension getPreferredSize()
			{
				Dimension histpref = this.history.getPreferredSize();
				Dimension scanpref = this.scanned.getPreferredSize();
				if (scanpref.width > histpref.width) histpref.width = scanpref.width;
				histpref.height += scanpref.height;
				return histpref;
			}
		}
	}
