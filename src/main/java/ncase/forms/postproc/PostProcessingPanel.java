/*
 * Fills and lays out a post-processing form for one study from a DICOM header. setDetails copies
 * patient, appointment and timing fields into child panels, picks the CR or BMD parameter panel
 * from the modality, and starts a series query whose result, through queryDone, gives the CR panel
 * its projections. doLayout stacks the panels with absolute positions and puts the buttons under
 * whichever parameter panel is visible. checkDataEntry and getModalityParams read back only the
 * visible parameter panel.
 */
package ncase.forms.postproc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import ncase.query.DicomSeriesList;
import ncase.query.QueryFactory;
import ncase.swing.LabelledComponent;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.tree.Thumbnail;
import ncase.util.DateUtil;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class PostProcessingPanel extends JPanel implements QueryResultListener {

	public  StudyInfoPanel        sipInfo;
	protected PatientDetailsPanel      pdpDetails;
	protected  AppointmentDetailsPanel adpDetails;
	protected CRParamEntryPanel        crParams;
	protected BMDParamEntryPanel       bmdParams;

	protected  JButton btnFinish;
	protected  JButton   btnNext;

  protected  String strModType;

  /**
   * Holds the header passed to setDetails; getDetails returns null until setDetails has been
   * called.
   */
  private    Hdr    details;


	public PostProcessingPanel(ActionListener aListen) {
		super();

    setLayout    (null);
    setBackground(Color.white);

		btnNext    = makeButton("Next", "ppnext", "forward.gif", aListen);
		btnFinish  = makeButton("Finish", "ppfinish", "addcheckbox.gif", aListen);
		// Starting values make setPatID and setPatGender raise the value column to at least 10 and
		// 6 average character widths before any real data arrives.
		pdpDetails = new PatientDetailsPanel     ();   pdpDetails.setPatID("NH########");  pdpDetails.setPatGender("######");
		adpDetails = new AppointmentDetailsPanel ();   adpDetails.setAccNum("##########");  adpDetails.setRef("Unknown");
		sipInfo    = new StudyInfoPanel          ();
		crParams   = new CRParamEntryPanel       ();
		bmdParams  = new BMDParamEntryPanel      ();

		add(adpDetails);
		add(pdpDetails);
		add(sipInfo   );
		add(crParams  );
		add(bmdParams );
		add(btnFinish );
		add(btnNext   );
	}


  /**
   * Builds a fixed 100 by 40 button, since the null layout never sizes it. The disabled icon is a
   * second Thumbnail of the same image with setEnabled(false), and the action command, not the
   * text, tells the shared listener which button fired.
   */
  private JButton makeButton(String strName, String strActionCmd, String strIconName, ActionListener aListen) {
			Thumbnail tn     = new Thumbnail(NCaseUI.getIcon(strIconName));  tn.setPreferredSize(new Dimension(30, 30));
  	JButton   button = new JButton();   button.setIcon(tn);
		Thumbnail tnDi   = new Thumbnail(NCaseUI.getIcon(strIconName));  tnDi.setPreferredSize(new Dimension(30, 30));
			            tnDi.setEnabled  (false);
		          button.setDisabledIcon(tnDi);
              button.addActionListener(aListen);
              button.setText(strName);
              button.setForeground(Color.darkGray);
              button.setBackground(Color.white);
              button.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
              button.setFont(new java.awt.Font("Arial", Font.BOLD, 12));
              button.setHorizontalTextPosition( SwingConstants.RIGHT );
              button.setHorizontalAlignment( SwingConstants.CENTER );
              button.setVerticalTextPosition( SwingConstants.CENTER );
              button.setFocusable(false);   button.setSize(100, 40);
              button.setActionCommand(strActionCmd);
      return  button;
  }


  public void doLayout() {
		pdpDetails.setLocation      ( 10, 10 );
		adpDetails.setLocation      ( pdpDetails.getLocation().x + pdpDetails.getSize().width, pdpDetails.getLocation().y );

		// sipInfo sits 10 px below the patient panel, using the height that
		// PatientDetailsPanel.doLayout gives itself.
		sipInfo.setLocation      (pdpDetails.getLocation().x, pdpDetails.getLocation().y + pdpDetails.getSize().height + 10 );
		sipInfo.doLayout         ();

		crParams.setLocation (pdpDetails.getLocation().x, sipInfo.getLocation().y + sipInfo.getSize().height + 10 );
		crParams.doLayout    ();

		// Both parameter panels share one spot below sipInfo; setDetails leaves at most one of
		// them visible.
		bmdParams.setLocation (pdpDetails.getLocation().x, sipInfo.getLocation().y + sipInfo.getSize().height + 10 );
		bmdParams.doLayout    ();
      // Finish is right-aligned 10 px from the edge and 10 px below the visible parameter panel,
      // or below sipInfo when neither is shown.
      if(crParams.isVisible()){
		btnFinish.setLocation ( getSize().width  - btnFinish.getSize().width
		                                                     - 10, crParams.getLocation().y + crParams.getSize().height + 10)   ;
	          } else if(bmdParams.isVisible()) {
	          btnFinish.setLocation ( getSize().width  - btnFinish.getSize().width
		                                                     - 10, bmdParams.getLocation().y + bmdParams.getSize().height + 10)   ;
            } else {
            btnFinish.setLocation ( getSize().width  - btnFinish.getSize().width
		                                                     - 10, sipInfo.getLocation().y + sipInfo.getSize().height + 10)   ;
            }
		btnNext.setLocation   ( btnFinish  .getLocation().x - btnNext  .getSize().width - 10, btnFinish  .getLocation().y )              ;

		// The panel only ever grows here. Raising the preferred size as well lets an enclosing
		// scroll pane or layout see the new height.
		int intNewSize = btnFinish.getLocation().y + btnFinish.getSize().height + 10;
		if ( intNewSize > getSize().height) {  setSize( getSize().width, intNewSize);
                                           setPreferredSize( getSize() );  }
	}


  public Hdr getDetails() {
    return details;
  }

  public void setDetails(Hdr hdrNew) {
    details = hdrNew;

		String strPatGen;

		// DICOM (0010,0040) Patient's Sex; F, M and O become words in any case, and any other
		// value, including empty, is shown unchanged.
		strPatGen = details.getString("[0x0010][0x0040]", "");
		if (strPatGen.equalsIgnoreCase("f")) strPatGen = "Female";
		if (strPatGen.equalsIgnoreCase("m")) strPatGen = "Male";
		if (strPatGen.equalsIgnoreCase("o")) strPatGen = "Other";
		// DICOM person names separate their parts with '^', which are shown as spaces.
		pdpDetails.setPatNam ( details.getString("[0x0010][0x0010]", "").replace('^', ' ') );
		pdpDetails.setPatDOB ( NCaseUI.getFormattedDate( details.getString("[0x0010][0x0030]", "") ) );
		pdpDetails.setPatID  ( details.getString("[0x0010][0x0020]", "") );
		pdpDetails.setPatGender(strPatGen);

		adpDetails.setAccNum ( details.getString("[0x0008][0x0050]", "") );
		adpDetails.setRef    ( details.getString("[0x0008][0x0090]", "") );

		sipInfo.setOperator(NCaseUI.getUser());

    // (0008,0061) Modalities in Study picks both the pre-scan config key and the parameter panel
    // below.
    strModType     = details.getString("[0x0008][0x0061]", "");
		String strStuDate = details.getString("[0x0008][0x0020]",
                             NCaseUI.getFormattedDate(new java.util.Date()));
		String strStuTime = details.getString("[0x0008][0x0030]", "0000");

		int iPreScanDur = NCaseUI.getInteger("PostProcessing.preScanTime." + strModType, 5);
		int iPostPDur   = NCaseUI.getDurationMins( details.getString("Duration") );
    // With no "Duration" minutes, Exam.defaultDuration is read as seconds: the default 1200 gives
    // 20 minutes.
    if (iPostPDur == 0) iPostPDur = NCaseUI.getInteger("Exam.defaultDuration", 1200) / 60;
    // Start is study date and time minus the pre-scan minutes, and end is start plus the duration.
    // Example: a study at 10:30 with pre-scan 5 and duration 20 gives 10:25 to 10:45.
    long   lDur = DateUtil.convertDicomDateToSystemTime(strStuDate, strStuTime) - (iPreScanDur * 60 * 1000);
    Date stDate = new Date(lDur);
    Date endDate = new Date(lDur + (iPostPDur * 60 * 1000));
    sipInfo.txfStartDate.setText(NCaseUI.getFormattedDate(stDate));
    sipInfo.txfEndDate     .setText( NCaseUI.getFormattedDate( endDate)                  );
    // Only the first five characters of the formatted time are kept for the time fields.
    sipInfo.txfStartTime.setText(NCaseUI.getFormattedTime(stDate).substring(0,5));
    sipInfo.txfEndTime     .setText( NCaseUI.getFormattedTime( endDate).substring (0,5)                   );
    // The match ignores case, and any modality other than CR or BMD hides both panels, so
    // getModalityParams then returns an empty vector.
    if(strModType.equalsIgnoreCase("CR")){
      crParams.setVisible(true);
      bmdParams.setVisible(false);
    }
    else if(strModType.equalsIgnoreCase("BMD")){
      bmdParams.setVisible(true);
      crParams.setVisible(false);
    }else{
      bmdParams.setVisible(false);
      crParams.setVisible(false);
    }
        //to populate CRParamEntryPanel with number of projections
        try{
           DicomSeriesList seriesExp;
           // Expands the series of the study by (0020,000D) Study Instance UID, with "DONTFIND"
           // used when the tag is absent. The result comes back later through queryDone, and any
           // exception is only printed, leaving the rest of the form filled.
           seriesExp = QueryFactory.getPacsConnection().getSeriesExpansion(details.getString("[0x0020][0x000d]", "DONTFIND"));
          seriesExp.addQueryResultListener(this);
          seriesExp.scheduleQuery();
        }catch(Exception Ex){
          Ex.printStackTrace();
        }
  }

  public void queryUpdate(Object queryObj, Object a, Object b)
  {}

  /**
   * Results that are not a QueryListModel are ignored. The projections go to the CR panel even
   * when it is hidden.
   */
  public void queryDone(Object resultSrc, Object a)
  {

		if (! (resultSrc instanceof QueryListModel) )
    {
			return;
    }
    QueryListModel qrl;
    qrl = (QueryListModel) resultSrc;
    
    crParams.setProjections(qrl);


  }

    public Vector getModalityParams(){
      Vector vecParams = new Vector();
      if(crParams.isVisible())
         vecParams = crParams.getCRParams();
      else if (bmdParams.isVisible())
         vecParams = bmdParams.getBMDParams();
      return vecParams;
  }

/**
 * Collects the names of empty timing fields plus the errors from the visible parameter panel. If
 * there are any, it shows them in a dialog centred over this panel and returns false. The panel
 * must be on screen, since getLocationOnScreen is used, and the new JDialog is not modal, so the
 * method returns without waiting for it to close.
 */
protected boolean checkDataEntry(){
  Vector vecErrs = new Vector();
  boolean valid = true;
  String strContent = sipInfo.getPrimaryOperator();
	if (strContent.equals("") || strContent.equals(null)) vecErrs.addElement("Primary Operator");
    strContent = sipInfo.txfStartDate.getText();
	if (strContent.equals("") || strContent.equals(null)) vecErrs.addElement("Start Date");
    strContent = sipInfo.txfStartTime.getText();
	if (strContent.equals("") || strContent.equals(null)) vecErrs.addElement("Start Time");
    strContent = sipInfo.txfEndDate.getText();
	if (strContent.equals("") || strContent.equals(null)) vecErrs.addElement("End Date");
    strContent = sipInfo.txfEndTime.getText();
	if (strContent.equals("") || strContent.equals(null)) vecErrs.addElement("End Time");
    Vector temrErrs;
    if(crParams.isVisible()){
      temrErrs = crParams.checkData();
      for(int i = 0; i < temrErrs.size(); i++){
        vecErrs.add(temrErrs.elementAt(i));
      }
    }else if(bmdParams.isVisible()){
      temrErrs = bmdParams.checkData();
      for(int i = 0; i < temrErrs.size(); i++){
        vecErrs.add(temrErrs.elementAt(i));
      }
    }
    if (vecErrs.size() > 0) {  valid = false;
       JDialog   dlg = new JDialog();
      FieldErrorReporter fer = new FieldErrorReporter();
			                 fer.setErrors(vecErrs.toArray());
                       dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			                 dlg.setTitle("Post Processing Tool");
                       dlg.getContentPane().add(
                             new LabelledComponent("Errors", fer));
                       dlg.getContentPane().setBackground(new Color(202,202,254));
                       dlg.pack();  dlg.setLocation( getLocationOnScreen().x + (getSize().width    - dlg.getSize().width   ) / 2,
							                                             getLocationOnScreen().y + (getSize().height   - dlg.getSize().height  ) / 2 );
                       dlg.setVisible(true );                                                     }
  return valid;
}


  /**
   * Shows a wait cursor and disables both buttons while blocked, and restores both when released.
   */
  public void setBusy(boolean blnBlock) {
    if (blnBlock) setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
    else          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    btnFinish   .setEnabled(!blnBlock);
    btnNext     .setEnabled(!blnBlock);
  }

  /**
   * Next is shown only when the list has at least one entry.
   */
  public void setListSize(int iSize) {  btnNext.setVisible(iSize > 0); }

}
