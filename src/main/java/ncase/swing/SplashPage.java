package ncase.swing;

import com.renvolix.RenvolixLink;
import com.renvolix.RenvolixLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.swing.colour.ColorBarEventListener;
import ncase.util.AlertService;
import ncase.util.ByteSubArray;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DataFileSorter;
import ncase.util.DicomFile;
import ncase.util.Disposable;
import ncase.util.Hdr;
import ncase.util.ImageFile;
import ncase.util.MessageDataFile;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.SendToListener;
import ncase.util.Study;
import ncase.util.WindowPreset;

/**
* <b>SplashPage</b> -> JLayeredPane<br>
* Displays data sets in a Tv container and switches to an MPR or
* PET/CT fusion view where the loaded data suits it.
*/
public class SplashPage extends JLayeredPane implements ColorBarEventListener, DataFileListener, ContentRenderer, Disposable
{
  private static final int MIN_PT_CT_SLICES = 5; // minimum slices for PET-CT
  
  /** <i>transient</i> The standard layer. */
  protected transient TvContainer tv = null;
  protected transient TvContainer stv = null; // singleTv
  private transient TriangulationSet ttv = null; // triangleTv

  private transient PetCTTv petcttv = null; // PET/CT Tv
  private transient RegistrationTv regtv = null; // Registration Tv

  private transient ReportArea report = null;
  private transient Demographics demographics = null; // demographics panel, when enabled
  /** <i>transient</i> The title box. */
  private transient Banner banner = null;
  /** <i>transient</i> */
  private transient String title = null;
  
  private transient boolean dataFromOneStudy = false; // data set comes from a single study

  /** <i>transient</i> */
  protected transient Vector listeners;
  /** <i>transient</i> */
  protected transient ActionListener listener;
  
  // we keep the last drag mode and type so we know which one to set
  
  /** The last dragMode set by us. */
  protected int dragMode;
  /** The last dragType set by us. */
  protected String dragType;
  
  /** <i>transient</i> */
  protected Object parentReport;
  
  protected boolean registeredIncomingMail;
  
  protected SendToListener sendToListener;
  
  private long lastSubsetUpdate = 0;
  
  public TvMenuGenerator tvmg = null;
  
  /**
  * Constructor.
  */
  public SplashPage(){
  SplashLayout layout = new SplashLayout(NCaseUI.getString("Splash.layout"));
   setLayout(layout);
   // background
   setBackground(NCaseUI.getColor("Splash.backgroundColor", Color.black));
   setOpaque(true);
   listeners = new Vector();
   // do we have a banner?
   if(NCaseUI.getBoolean("Splash.showBanner")){
    ImageIcon ii = NCaseUI.getIcon(NCaseUI.getString("Splash.banner"));
     if(ii != null)
     banner = new Banner(ii);
     else{
      banner = new Banner("Missing banner file...");
      banner.setOpaque(true);
      banner.setForeground(Color.black);
      banner.setBackground(Color.white);
     }
     add(banner);
   }
   initDataDisplay();
 }
 
 protected void initDataDisplay(){
  // tv and stv start as the same single-view container. stv stays the fallback when other views
  // are dropped.
  tv = stv = new TvContainer(true); // single by default
  tv.setScale(NCaseUI.getInteger("Splash.colorScale"));
  // preference is "<mode>,<type>"
  String dragPref = NCaseUI.getString("Splash.defaultMouseAction");
  try{
   // The preference "3,Zoom" gives mode 3 and type "Zoom". A missing comma or a non-numeric mode
   // throws and falls back to mode 1 with no type.
   int comma = dragPref.indexOf(",");
   setDragMode(Integer.parseInt(dragPref.substring(0, comma)),
   dragPref.substring(comma + 1));
  }
  catch(Exception e){ setDragMode(1, null); }
   tv.getColorBar().addColorBarListener(this);
  // The standard view sits on layer 10, and the MPR and fusion views on layer 100 above it.
  putLayer(tv, 10);
  add(tv);
  showReport(NCaseUI.getBoolean("Splash.showReport"));
 }
 
  /**
   * A demographics panel.
   */
  public void enableDemographics(boolean enabled){
   if(!enabled){
    if(demographics != null){
     remove(demographics);
     demographics = null;
    }
    return;
   }
   if(demographics != null)
    return; // already shown
   Demographics dc = new Demographics();
   Border border = BorderFactory.createBevelBorder(BevelBorder.RAISED,
   new Color(0xB8B8B8), new Color(0xA8A8A8),
   new Color(0x484848), new Color(0x0));
   dc.setBackground(new Color(0xE8E8E8));
   dc.setBorder(border);
   add(dc);
   demographics = dc;
  }
  
  /**
   * Add an <i>Action Listener</i> which is passed on
   * to the current Tv container.
   */
  public void addActionListener(ActionListener l){
   // Only the last listener is kept and reapplied to views created later.
   listener = l;
   if(tv != null)
   tv.addActionListener(listener);
  }
  
  /**
   * Remove
   */
  public void removeActionListener(ActionListener l){
   // The stored listener is cleared only when it matches, but removal is always passed to the
   // current container.
   if(listener == l)
   listener = null;
   if(tv != null)
   tv.removeActionListener(l);
  }
  
  /**
   * Called by <i>DataFile</i>/<i>DataFileTv</i>.
   */
  public void dataUpdate(DataFileEvent dfe){
  
    if(tv == null){
      return;
    }
    
    AlertService alertService = tv.getAlertService();
    if(alertService == null || tv instanceof TriangulationSet){
     return;
    }
    if(dfe.eventId == 5){
     // prevent getting too many updates on partial data
     long now = System.currentTimeMillis();
     // Partial-data refreshes are throttled to at most one every 15 seconds. Events that arrive
     // inside that window are dropped, not queued.
     if((now - lastSubsetUpdate) > 15000){
      addToTempDisplay(dfe.data);
      lastSubsetUpdate = now;
     }
    }
    else if(dfe.eventId == 7){
     alertService.setAlertPercent(this, "Connecting...", 0);
    }
    else if(dfe.eventId == 10){
     alertService.setAlertPercent(this, "Preparing to copy...", dfe.percentThru);
    }
    else if(dfe.eventId == 8){
     // ignored
    }
    else if(dfe.eventId == 6){
     // The mail header alert is shown only once per data set. setDataSet clears
     // registeredIncomingMail, and the flag also switches the series message from "Image" to
     // "Part".
     if(!registeredIncomingMail){
      Hdr mailHeader = ((Hdr)dfe.data).getSubHdr("mailheader");
      alertService.setAlertPercent(this,
      mailHeader.getString("from",
      "Reading mail") + "...", 0);
      registeredIncomingMail = true;
     }
    }
    else if(dfe.eventId == 1)
     alertService.alertDone(this); // removes the cancel button etc
    else if((dfe.eventId == 0) || (dfe.eventId == 9)){
     ProgressInfo info = null;
     if(dfe.data instanceof ProgressInfo)
      info = (ProgressInfo)dfe.data; 
     int thru = dfe.percentThru;
     if(dfe.totalImages > 0)
      thru = 100 * (dfe.imagen - 1)/dfe.totalImages + dfe.percentThru/dfe.totalImages;
     if(info != null){
      if(info.isSeriesOp){
       // Series are scaled the same way on top of the per-image figure. For example, series 2 of 3
       // with thru 37 gives 100*1/3 + 37/3 = 33 + 12 = 45.
       thru = 100 * (info.seriesNumber - 1)/info.numberOfSeries +
       thru/info.numberOfSeries;
       if(registeredIncomingMail){
        alertService.setAlertPercent(this,
         "Loading Series " + info.seriesNumber +
         " of " + info.numberOfSeries + " Part " + dfe.imagen + "/" + dfe.totalImages,
         thru);
      }
      else{
       alertService.setAlertPercent(this,
       "Loading Series " + info.seriesNumber +
       " of " + info.numberOfSeries + " Image " + dfe.imagen + "/" + dfe.totalImages,
       thru);
      }
     }
     else{
      if(info.numberOfImages > 1)
       thru = thru/info.numberOfImages
       + 100 * (info.imageNumber - 1)/info.numberOfImages;
       alertService.setAlertPercent(this,
       "Loading Image " + info.imageNumber
       + " of " + info.numberOfImages, thru);
      }
      }
      else{
       alertService.setAlertPercent(this,
       "Loading " + dfe.imagen + " of " + dfe.totalImages, thru);
      }
      // if it's < 100 percent through this image we keep the bar
      // turning or when the whole series is done
      if(dfe.percentThru < 100){
       return;// not done
      }
      if(dfe.imagen != dfe.totalImages){
       return; // not done
      }
      if(info != null){
       if(info.imageNumber < info.numberOfImages){
        return; // not really done
       }
       if(info.seriesNumber < info.numberOfSeries){
        return; // not really done
       }
      }
     alertService.alertDone(this);
     doneSetData(); // update (readjusts report panel size)
   }
   else{
     alertService.alertDone(this);
   }
 }
 
 public void colorBarChange(ColorBarEvent e){
   if(e.eventType == 2){
    ColorBar cb = (ColorBar)e.eventSource;
    // The page background follows the colour bar only when a banner is shown.
    if(banner != null){ // vary depending on image background mood
     Color bg = cb.getBackgroundColor();
     banner.setBackground(bg);
     setBackground(bg); // reset background
    }
   }
  }
  
  /**
  * Add or remove the report area. Does not refresh report.
  */
  public void showReport(boolean showReport){
  
   if(showReport){
    if(report == null){
    report = new ReportArea(0);
    add(report);
   }
  }
  else{
  
    if(report != null)
   {
    remove(report);
    report = null;
   }
 }
}

/**
* Used by <i>TvUI</i>.
*/
public TvContainer getTv(){

 return tv;
}

/**
* Used by <i>TvUI</i>.
*/
public DataFile getTvData(int idx){
 if(tv == null)
  return null;
  return tv.getTvDataFile(idx);
}

/**
* Used by <i>TvUI</i>.
* @return true If this container is showing data.
*/
public boolean isShowingData(){

if(tv == null)
 return false;
return tv.isShowingData();
}

/**
* Returns whether this container is showing just one study of data.
* @see TvContainer#getIsOneStudy()
*/
public boolean getIsOneStudy(){

if(tv == null)
 return true;
return tv.getIsOneStudy();
}

public int getNumPages(){

return 1;
}

/**
* @see TvContainer#getStudyDetails()
*/
public ncase.util.Hdr getPageHeader(int page){

if(tv == null)
 return null;
return tv.getStudyDetails();
}

/*
* Used by <i>TvUI</i>.
*/

public String getPageReport(int page, String pre){


return null;
}

/**
* Used by spooler/html exporter.
*/
public Dimension getRenderedSize(){

if(tv == null)
 return new Dimension(0,0);
return tv.getSize();
}

/**
* Used by spooler/html exporter.
*/
public Object getPageImage(int page,
boolean showAnno, boolean scaleBar,
boolean cornerNote, boolean labels, boolean stars,
int cw, int ch){

if(tv == null)
 return null;
return tv.getRendered(showAnno, scaleBar, cornerNote, labels, stars, cw, ch);
}

public Vector getSelectedScreens(int page,
boolean showAnno, boolean scaleBar,
int cw, int ch){

// as getSelectedSubset: with no selection, every pane shown
return tv.getScreens(showAnno, scaleBar, cw, ch, tv.isShowingSubsetSelection());
}

/**
* Used by <i>TvUI</i>.
*/
public Object getPageData(int page){

if(tv == null)
 return null;
return tv.getDataSet();
}

/**
* If the given dataFile is contained
* in the Vector of DataFile on display
* in any Tvs in this container.
*/
public boolean isDisplaying(DataFile dataFile){

Vector dataSet = null;
if(tv != null)
dataSet = tv.getDataSet();
if(dataSet == null)
return false;
return dataSet.contains(dataFile);
}

/**
* Use this to tell us to supply pop-up menus for Tvs that are created within.
* @see TvMenuGenerator
*/
public void setTvMenuGenerator(TvMenuGenerator tvmg){

this.tvmg = tvmg;
if(ttv != null)
 ttv.setTvMenuGenerator(tvmg);
if(stv != null)
stv.getTvSet().setMenuGenerator(tvmg);
}

public boolean isShowingSubsetSelection(){

if(tv == null)
 return false;
return tv.isShowingSubsetSelection();
}
  
  /**
   * Cancel any selection.
   */
  public void clearSubset(){
   if(tv != null)
    tv.clearSubset();
  }

/**
* @see TvContainer#getDataSubset()
* @see TvContainer#getDataSubset(boolean)
*/
public Object getSelectedSubset(int pat){
  if(tv == null){
   return new Vector();
  }
  Vector subset = tv.getDataSubset(); // currently selected 
  // if no selection then use all files in the set
  if(subset == null || subset.size() == 0){
   // With no selection, the whole set is returned.
   subset = tv.getDataSubset(true);
  }
  return subset;
}

/**
* Used by any secondary report.
*/
public void setParentReport(Object parent){
 parentReport = parent;
}

/**
* @see #setParentReport(Object)
*/
public Object getParentReport(){
 return parentReport;
}

public int getNumVisibleSeries(){

if(tv == null)
 return 0;
return tv.getNumVisibleSeries();
}

public int getNumSeries(){

if(tv == null)
 return 0;
return tv.getNumSeries();
}

public int getNumTvs(){

if(tv == null)
 return 0;
return tv.getScrollableCount();
}

/**
* Get the number of visible Tvs on the page.
*/
public int getNumVisTvs(){

if(tv == null)
 return 0;
return tv.getVisibleTvCount();
}

/**
* @see TvContainer#getVisibleImageCount()
*/
public int getVisibleImageCount(){

if(tv == null)
 return 0;
return tv.getVisibleImageCount();
}

public int getTvOffset(){

if(tv == null)
 return 0;
return tv.getScrollableIndex();
}

public boolean triangulationSelected(){

return (tv instanceof TriangulationSet);
}

/**
* Whether a PET/CT or registration fusion view is showing.
*/
public boolean fusionSelected(){

 return tv instanceof PetCTTv || tv instanceof RegistrationTv;
}

/**
* Finds out if we can allow MPR mode.
*/
public boolean isTriangulatable(){

 if(tv instanceof TriangulationSet)
 return true;
 TvObject[] tvs = getSelection(); // has to be Tvs
 if(tvs == null || tvs.length < 1)
 return false; // no selection
 for(int v = 0; v < tvs.length; v++){
  if(tvs[v] instanceof Tv){
   Tv t = (Tv)tvs[v];
   if(!allowTriangulation(t.getDataFile()))
    return false;
  }
 }
 return true;
}

public boolean currentCouldBeXRefed(){

return tv.couldBeXRefed();
}

/**
* Whether reference lines may be drawn over this page.
*/
public boolean isSuitableForReferenceLines(){

return true;
}

/**
* @see TvContainer#getSelection()
*/
public TvObject[] getSelection(){

if(tv == null)
 return null;
return tv.getSelection();
}

/**
* @see TvContainer#getAllTvs()
*/
public TvObject[] getAll(){

if(tv == null)
 return null;
return tv.getAllTvs();
}

/**
* Use the selection to convert to triangulation
* set (where true is given) and back to Tv (where false is given).
*/
public void doTriangulation(boolean enable){

doTriangulation(enable, false);
}

/**
* Use the selection to convert to triangulation
* set (where <code>true</code> is given) and back to Tv
* (where <code>false</code> is given).
*/
public void doTriangulation(boolean enable, boolean restart){

TvObject[] selection = getSelection();
if(enable){ // switch to triangulation
 if(tv instanceof TriangulationSet)
  return; // already done
 if(selection == null || selection.length < 1)
  return; // nothing selected
 setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
 if(ttv == null){
  ttv = new TriangulationSet();
  putLayer(ttv, 100);
 }
 tv = ttv;
 add(ttv);
 // A new or reused MPR view picks up the stored listener, menu generator, scale, colour bar hook
 // and drag mode, so it behaves like the view it replaces.
 if(sendToListener != null) // listening?
  ttv.addSendToListener(sendToListener); // listen now
 if(tvmg != null) // menu generator supplied?
  ttv.setTvMenuGenerator(tvmg); // use this to generate menus
 tv.setScale(NCaseUI.getInteger("Splash.colorScale"));
 ColorBarContainer cbc = tv.getColorBar(); // new color bar
 if(cbc != null)
  cbc.addColorBarListener(this); // keep in sync
  if(listener != null)
   tv.addActionListener(listener); // again keep in sync
   if(dragType != null) // and drag mode
    tv.setDragMode(dragMode, dragType);
 // check if we can use the selected
 Vector spawn = new Vector();
 for(int n = 0; n < selection.length; n++){
  if(selection[n] == null
  || !(selection[n] instanceof Tv))
  continue;
  DataFile df = ((Tv)selection[n]).getDataFile();
  if(df != null) // use it
  spawn.addElement(df);
 }
 // Reloading is skipped when the selection holds the same files as the MPR set, in any order.
 if(!theSameSet(spawn, ttv.getDataSet())){
  try{
   ttv.setDataSet(spawn, Study.isOneStudy(spawn), null);
   // The MPR layout follows the number of selected objects, including non-Tv ones skipped above.
   ttv.setTvFormat(selection.length);
  }
  catch(Exception e){
   e.printStackTrace();
 }
}
setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
}
else{ // switch back
 if(!(tv instanceof TriangulationSet))
 return; // not in triangulation mode
 // An empty single view is refilled from the files on the MPR planes, so switching back still
 // shows data.
 if(stv.getScrollableCount() < 1){ // single set is empty, refill from the MPRs
  Vector onPlane = new Vector();
  for(int ppv = 0; ppv < ttv.getNumMPRs(); ppv++)
   onPlane.addElement(ttv.getTvDataFile(ppv));
   stv.setDataSet(onPlane, true, null);
  }
  if(tv != null) // remove triangulation set
   remove(tv);
   tv = stv; // put back this one
   // With restart, the next MPR switch builds a fresh TriangulationSet instead of reusing this
   // one.
   if(restart) // we don't always want the same one
    ttv = null;
 }
 repaint();
 doneSetData(); // up color bars etc
}

/**
 * Order is ignored; equal sizes plus containment count as the same. Null on either side is never
 * the same.
 */
private boolean theSameSet(Vector set1, Vector set2){

if(set1 == null || set2 == null){
 return false;
}
if(set1.size() != set2.size())
 return false; // can't possibly be the same
 for(int s = 0; s < set1.size(); s++){
  if(!set2.contains(set1.elementAt(s)))
   return false;
 }
  return true;
}

private boolean allowTriangulation(DataFile dataFile){

if(dataFile == null)
 return false;
// MPR is allowed for subtype 5 files with more than 5 slices and rectangular or cubic pixels, or
// for subtype 9 files with more than 30 slices.
return ((dataFile.subtype == 5)
&& (dataFile.dimension[2] > 5)
&& (dataFile.hasRectangularPixels()
|| dataFile.hasCubicPixels()))
|| ((dataFile.subtype == 9)
&& (dataFile.dimension[2] > 30));
}

public void screenFormat(String spec){

if(tv != null)
 tv.screenFormat(spec);
}

public String getScreenFormat(){

// With no container, the layout is reported as a single 1x1 screen.
if(tv == null)
 return "1x1";
return tv.getScreenFormat();
}

public String getLayoutSpec(){

String layout;
if(tv instanceof TriangulationSet){
 layout = "MPR[";
}
else
 layout = "TV[";
if(tv != null)
 layout += tv.getLayoutSpec();
return layout + "]";
}

public void setLayoutSpec(String specs){

try{
 if(specs.startsWith("MPR[")){
  if(tv instanceof TriangulationSet){
   // The "MPR[" prefix and the closing bracket are stripped, so "MPR[2x2]" passes "2x2".
   ttv.setLayoutSpec(specs.substring(4, specs.length() - 1));
   return;
  }
  if(isTriangulatable()){ // selection has suitable data?
   // turn triangulation/MPR view mode on
   doTriangulation(true);
   ttv.setLayoutSpec(specs.substring(4, specs.length() - 1));
   return;
  }
  System.out.println("SplashPage setLayoutSpec mismatch: " + specs);
 }
 else if(specs.startsWith("TV[")){
  if(tv instanceof TriangulationSet){ // wrong one
   doTriangulation(false); // turn it off
   // After leaving MPR, tv is stv, so the spec goes to the single view.
   stv.setLayoutSpec(specs.substring(3, specs.length() - 1));
   return;
  }
  tv.setLayoutSpec(specs.substring(3, specs.length() - 1));
 }
}
catch(Exception e){
 System.out.println("SplashPage setLayoutSpec:" + e);
}
}

public void setImageMatrix(String spec){

TvObject[] selection = getSelection();
if(selection == null)
 return;
int sl = 0;
try{
 // runs until the end of the selection throws
 while(true){
  Tv tvo = (Tv)selection[sl++];
  if(tvo.getPaneCount() < 1)
   continue; // no panes
   // The TvSet class is looked up once and then cached in tvSetClass.
   TvSet tvset = (TvSet)SwingUtilities.getAncestorOfClass(
    (tvSetClass != null) ? tvSetClass
    : (tvSetClass =
    classForName("ncase.swing.TvSet")),
     tvo);
   // The cine timer is stopped while the matrix changes and restarted only if it was running
   // before.
   boolean ran = tvset.cineTimerActive();
   if(ran)
    tvset.stopCineTimer();
    tvo.setMatrix(spec);
    tvset.repaint();
    if(ran)
     tvset.startCineTimer();
 }
}
catch(Exception e){
}
}

/**
* Cached TvSet class.
*/
static Class tvSetClass = null;

  /**
(same as <code>setDataSet(data, Study.isOneStudy(data))</code>)
  * @see #setDataSet(Vector, boolean)
  * @see #setDataSet(Vector, boolean, Vector)
  */
  public void setDataSet(Vector data){
   setDataSet(data, Study.isOneStudy(data));
  }
  
  /**
   * Same as <code>setDataSet(data, isOneStudy, null)</code>
   */
  public void setDataSet(Vector data, boolean isOneStudy){
   setDataSet(data, isOneStudy, null);
  }
  
  /**
   * Same as <code>setDataSet(data, isOneStudy, sameImages, false)</code>.
   * @see #setDataSet(Vector, boolean, Vector, boolean)
   */
  public void setDataSet(Vector data, boolean isOneStudy, Vector sameImages){
   setDataSet(data, isOneStudy, sameImages, false);
  }
  
  private boolean shouldBeSorted(Vector data){
   if(data == null)
    return false;
   for(int i = 0; i < data.size(); i++){
    if(data.elementAt(i) instanceof MessageDataFile){
     return false;
    }
   }
   return true;
  }
 
  /**
   * Used by <i>TvUI</i> for example.
   */
public void setDataSet(Vector data, boolean isOneStudy, Vector sameImages, boolean isSorted){

   if(tv == null)
    return;
    // A new set allows the mail header alert to show again.
    registeredIncomingMail = false; // every set
   AlertService alertService = tv.getAlertService();
   // An empty or null set clears the display, closes any alert and still notifies listeners.
   if((data == null) || (data.size() < 1)){
    tv.setDataSet(null, false, null);
    if(alertService != null)
     alertService.alertDone(this);
    doneSetData();
   }
   else{
    dataFromOneStudy = isOneStudy; // used for the title
    boolean wasSorted = false;
    // Sets that contain a MessageDataFile are left unsorted, and wasSorted stays false, which
    // loosens the slice checks below.
    if(shouldBeSorted(data)){ // some are not even studies so not sortable
    data = DataFileSorter.sort(data, isOneStudy, isSorted); // sorts and cleans up
    wasSorted = true;
   }
   DataFile df = null;
   try{
    // Sorting may have removed every file, leaving the set empty.
    df = (DataFile)data.elementAt(0);
   }
   catch(Exception e){
    NCaseUI.trace("SplashPage", "setDataSet: Empty set =>" + e, 3);
    if(alertService != null)
     alertService.alertDone(this);
    repaint();
    return;
   }  
   // The garbage collector is run by default before a new set loads.
   if(NCaseUI.getBoolean("Splash.doGC", true)){
    NCaseUI.gc(); // so to maximize on available memory
   }
   // check to see if we should try to use PET/CT library
   // check to see if what we are sending could be triangulated

   // PET/CT/REG check

   boolean isPetCT = false;
   boolean isTriangulationData = true;
   boolean haveCt = false;
   boolean wasPT = false;
   boolean wasNM = false;
   for(int x = 0; x < data.size(); x++){
    DataFile mdf = null; // modality data file
    try{
     mdf = (DataFile)data.elementAt(x);
    }
    catch(Exception e){
     continue;
    }
    String mod = mdf.getModalityName();
    if("NM".equals(mod) || "PT".equals(mod)){
    isPetCT = true;
    if(mdf instanceof ImageFile){
     ImageFile imf = (ImageFile)mdf;
     if(imf.subtype == 5){
      // The minimum slice count applies only to sorted data. Unsorted data counts as PT or NM
      // whatever its depth.
      if(!wasSorted || ((imf.dimension[2] >= MIN_PT_CT_SLICES)))  {
       wasPT = "PT".equals(mod);
       wasNM = "NM".equals(mod);
      }
     }
    } // image
   } // select
   else if("CT".equals(mod) && (mdf.type == 0) &&
    (mdf.subtype == 5)){
    if(!wasSorted || ((mdf.dimension[2] >= MIN_PT_CT_SLICES))){
     haveCt = true;
    }
   }
   // Every file must have rectangular or cubic pixels, and when sorted at least 8 slices. A single
   // file that fails disables automatic MPR for the whole set.
   if(((mdf.hasRectangularPixels()
   || mdf.hasCubicPixels()) && (!wasSorted || (mdf.dimension[2] >= 8))))
   ;
   else
   isTriangulationData = false;
   if(mdf instanceof MessageDataFile) // no way
    isTriangulationData = false;
    // Signed short pixel data is converted to unsigned in place before display.
    if(mdf.isSignedData()){
     Object o = mdf.getData();
     if(o instanceof short[])
      mdf.makeUnsigned((short[])o);
    }
  } // of x

  // Fusion starts automatically only with a CT volume plus PT or NM data. NM alone also needs its
  // own autorun preference.
  if(
  (NCaseUI.getBoolean("BuiltInFusion.autorun", true))
  && haveCt && (wasPT || wasNM)
  && (NCaseUI.getBoolean("BuiltInFusion.nm.autorun", true) || !wasNM)
  ){
   // An existing fusion view is kept as it is, not rebuilt for each new set.
   if((tv instanceof PetCTTv) || (tv instanceof RegistrationTv))
    ; // change nothing until we hit a different study
   else{
    // The registration view is used when the Renvolix library is present and licensed; otherwise
    // the built-in PET/CT view is used.
    if(RenvolixLink.isAvailable() && RenvolixLoader.isValidateLicense()){
      tv = regtv = new RegistrationTv();
    }
    else
     tv = petcttv = new PetCTTv();
     putLayer(tv, 100);
     add(tv);
     if(listener != null)
      tv.addActionListener(listener);
      // Fusion views fall back to mode 6 "Point" when no drag type was stored.
      if(dragType != null)
       tv.setDragMode(dragMode, dragType);
       else
       tv.setDragMode(6, "Point");
     }
    }
    else if(Study.isAxialData(data) && (data.size() < 3)
    && isTriangulationData
    && isPetCT && !(tv instanceof TriangulationSet)){
     tv = ttv = new TriangulationSet();
     putLayer(ttv, 100);
     if(sendToListener != null)
      tv.addSendToListener(sendToListener);
      if(tvmg != null) // menu generator supplied?
       ttv.setTvMenuGenerator(tvmg); // use this to generate menus
       tv.setScale(NCaseUI.getInteger("Splash.colorScale"));
       tv.getColorBar().addColorBarListener(this);
       add(tv);
       if(listener != null)
        tv.addActionListener(listener);
        tv.setDragMode(6, "Point");
       }
      // The title is taken from the first file only while none is set. Later sets keep the earlier
      // title until setTitle changes it.
      if(dataFromOneStudy){
       if(title == null){
        try{
         title = df.getString("name");
         String subtitle = df.getString("date");
          // only dicoms have this really
          if(subtitle != null)
           title += " " + subtitle;
          }
          catch(Exception nfe){
          }
        }
       }
       if(alertService != null)
        alertService.alertDone(this);
      tv.setDataSet(data, dataFromOneStudy, sameImages);
      doneSetData(); // up color bars etc
     }
    }

public void setPrefersAutoscroll(boolean prefersAutoscroll){
 tv.setPrefersAutoscroll(prefersAutoscroll);
}

/**
* Same as <code>setXRefVisible(state, "series")</code>.
* @see #setXRefVisible(boolean, String)
*/
public void setXRefVisible(boolean state){

setXRefVisible(state, "series");
}

public void setXRefVisible(boolean state, String type){

tv.setXrefVisible(state, type);
}

public void setXRefVisible(boolean state, String type, TvContainer source){

tv.setXrefVisible(state, type, source);
}

/**
* Ask the Tvs if they are xrefed, convenience method.
*/
public boolean isXrefed(){

return tv.isXrefed();
}

protected String getDefaultTitle(){

 if(tv instanceof TriangulationSet)
 return NCaseUI.getTranslation("Axial Report") + "...";
 else
 return NCaseUI.getTranslation("Report") + "...";
}

public void setTitle(String title){

this.title = title;
}

/**
* @see #setTitle(String)
*/
public String getTitle(boolean fullInfo){

if(dataFromOneStudy && (title != null)){
 if(fullInfo){
  String pieces = "";
  try{
   DataFile df = (DataFile)tv.getDataSet().elementAt(0); // first one
   // These are the DICOM Patient ID and Study Date tags. Other file types return null or throw,
   // which leaves pieces empty.
   String pid = df.getString("[0x0010][0x0020]"); // works for dicom only!
   if(pid != null)
    pieces += pid + " ";
   String date = df.getString("[0x0008][0x0020]");
   if(date != null)
    pieces += date + " ";
  }
  catch(Exception e){
  }
  // With fullInfo this returns only ID and date, and may be an empty string, never the stored
  // title.
  return pieces;
 }
 else
  return title;
}
return getDefaultTitle();
}

public void doneSetData(){

try{
 int e = 0;
 // The loop ends when the index runs past the listener list. The colour bar listener is then
 // attached to whatever container is current, which may have changed since the last call.
 while(true){
  ((DisplayPageListener)listeners.elementAt(e++)).dataLoaded(this);
 }
}
catch(Exception e){ // expected at the end of the listener list
 if(tv != null){
  ColorBarContainer colorBar = tv.getColorBar();
  if(colorBar != null)
   colorBar.addColorBarListener(this);
  }
}
}

public void addDisplayPageListener(DisplayPageListener dpl){

// Duplicates are ignored, so each listener is told once per load.
if(!listeners.contains(dpl))
 listeners.addElement(dpl);
}

public Dimension getMinimumSize(){

return new Dimension(0, 0);
}

public Component getRenderer(){

return this;
}

public void dispose(){
 // Each step is guarded separately, so one failing part does not stop the rest from being
 // released.
 try{ // remove alert stuff
  AlertService alertService = tv.getAlertService();
  if(alertService != null)
   alertService.alertDone(this);
 }
  catch(Exception nfe){
 }
 try{
  Vector dataSet = tv.getDataSet();
   for(int df = 0; df < dataSet.size(); df++){
    ((DataFile)dataSet.elementAt(df)).dispose();
   }
 }
 catch(Exception nfe){
 }
 try{
  stv.dispose();
 }
 catch(Exception e){
 }
 stv = null;
 try{
  ttv.dispose();
 }
 catch(Exception e){
 }
 ttv = null;
 try{
  petcttv.dispose();
 }
 catch(Exception e){
 }
 petcttv = null;
 try{
  regtv.dispose();
 }
 catch(Exception e){
 }
 regtv = null;
 tv = null;
removeAll();
report = null;
banner = null;
try{
listeners.clear();
}
catch(Exception e){
}
listeners = null;
listener = null;
parentReport = null;
title = null;
}

/**
* Takes the size of the parent where there is one.
*/
public Dimension getPreferredSize(){

JComponent parent = (JComponent)getParent();
if(parent != null)
 return parent.getSize();
// With no parent, a fixed 256x256 is used.
return new Dimension(0x100, 0x100);
}

/**
* Convenience method.
* @see TvContainer#setDragMode(int, String)
*/
public void setDragMode(int dragMode, String dragType){

this.dragMode = dragMode;
// "none" clears the selection and subset but keeps the previous dragType, so it is not reapplied
// to new views.
if("none".equals(dragType)){ // not an actual drag mode!
 if(tv != null){
  tv.clearSubset();
  tv.deselectAll();
 }
}
else{//
 this.dragType = dragType;
 if(tv != null)
  tv.setDragMode(dragMode, dragType);
 }
 }
  
  /**
   * Convenience method.
   * @see TvContainer#doZoom(double)
   */
  public void doZoom(double amount){
   if(tv != null)
    tv.doZoom(amount);
  }
  
  /**
   * Convenience method.
   * @see TvContainer#doMirror(int)
   */
  public void doMirror(int axisMirror){
   if(tv != null)
    tv.doMirror(axisMirror);
  }
  
  /**
   * Convenience method.
   * @see TvContainer#doRotate(double)
   */
  public void doRotate(double degrees){
   if(tv != null)
    tv.doRotate(degrees);
  }
  
  /**
   * Convenience method.
   * @see TvContainer#setWindowPreset(WindowPreset)
   */
  public void setWindowPreset(WindowPreset wp){
   if(tv != null)
    tv.setWindowPreset(wp);
  }
  
  /**
   * Convenience method.
   * @see TvContainer#startPresetEditor()
   */
  public void startPresetEditor(){
   if(tv != null)
    tv.startPresetEditor();
  }
  
  /**
   * Convenience method.
   * @see TvContainer#updateAnnotation()
   */
  public void updateTvAnno(){
   if(tv != null)
    tv.updateAnnotation();
  }
  
  public String toString(){
   return "SplashPage[" + title + "," + tv + "]";
  }
  
  /**
   * Shows partially received data while it is still arriving.
   */
  public void addToTempDisplay(Object data){
   if(!NCaseUI.getBoolean("Mail.showASAP", true)){
    return;
   }
   Vector fragments = new Vector();
   if(data instanceof DataFile){
    fragments.addElement(data);
   }
   else if((data instanceof Vector)
   && (((Vector)data).size() > 0)
   && (((Vector)data).elementAt(0) instanceof DataFile))
   fragments = (Vector)data;
   else{
   try{
      // byte fragments, assembled into one DICOM file per reference number
      Vector[] fragArr = splitFrags((Vector)data);
      for(int ii = 0; ii < fragArr.length; ii++){
      Vector current = fragArr[ii];
      int sz = current.size();
      byte[] image = makeFragmentArray(current);
      for(int s = 0; s < sz; s++){
       ByteSubArray sba = (ByteSubArray)current.elementAt(s);
       // Each fragment's payload begins 20 bytes into its backing array. getSz bytes are copied
       // from there to offset getPtr of the assembled image.
       System.arraycopy(sba.getArray(), 20, image, sba.getPtr(), sba.getSz());
      }
      fragments.addElement(new DicomFile(image, true));
     }
   }
   catch(Exception e){
    e.printStackTrace();
   }
  }
  if(fragments.size() > 0){
   // Partial data is not pushed while the container is still rendering, so this update is simply
   // skipped.
   if(!tv.isRenderingData()){
    Vector combined = DataFileSorter.combineSeries(fragments, false);
    tv.setPartialDataSet(combined);
   }
  }
}

/**
* Convenience method.
* @see TvContainer#addDataFile(DataFile)
*/
public Tv addDataFile(DataFile dataFile){
 if(tv != null)
  return tv.addDataFile(dataFile);
return null;
}

/**
* Convenience method.
* @see #removeDataFile(DataFile, boolean)
*/
public void removeDataFile(DataFile dataFile){
 removeDataFile(dataFile, false);
}

/**
* Convenience method.
* @see TvContainer#removeDataFile(DataFile, boolean)
*/
public void removeDataFile(DataFile dataFile, boolean bulk){
 if(tv != null)
  tv.removeDataFile(dataFile, bulk);
}

/**
* Convenience method.
*/
public void removeDataFilesNotIn(String patientID){
 if(tv != null)
  tv.removeDataFilesNotIn(patientID);
}

/**
 * Fragments are grouped by reference number, and groups come out in the order each number is first
 * seen. Each group later becomes one DicomFile.
 */
private Vector[] splitFrags(Vector fragments){
 Vector sortedRefs = new Vector();
 for(int t = 0; t < fragments.size(); t++){
  ByteSubArray sba = (ByteSubArray)fragments.elementAt(t);
   Integer refNum = new Integer(sba.getReferenceNum());
   if(!sortedRefs.contains(refNum))
    sortedRefs.addElement(refNum);
   }
    Vector[] frags = new Vector[sortedRefs.size()];
    for(int v = 0; v < frags.length; v++){
    int currentRef = ((Integer)sortedRefs.elementAt(v)).intValue();
    frags[v] = new Vector();
    for(int t = 0; t < fragments.size(); t++){
      ByteSubArray sba = (ByteSubArray)fragments.elementAt(t);
      if(sba.getReferenceNum() == currentRef){
       frags[v].addElement(sba);
      }
    }
  }
  return frags;
  }
  
  /**
   * The buffer is sized to the furthest fragment end, not the sum of the sizes. For example,
   * fragments (ptr 0, sz 100) and (ptr 100, sz 50) give 150 bytes. Any gap that no fragment covers
   * stays zero.
   */
  private byte[] makeFragmentArray(Vector fragments){
   int biggest = 0;
   for(int g = 0; g < fragments.size(); g++){
    ByteSubArray sba = (ByteSubArray)fragments.elementAt(g);
   int theEnd = sba.getPtr() + sba.getSz();
   if(theEnd > biggest)
    biggest = theEnd;
   }
   return new byte[biggest];
  }
  
  public void addSendToListener(SendToListener sendToListener){
   this.sendToListener = sendToListener;
   if(tv != null)
    tv.addSendToListener(sendToListener);
  }

  /**
   * Convenience method.
   */
  public String listIgnoredData(){
   if(tv == null)
    return null;
   return tv.listIgnoredData();
  }
  
  /**
   * Convenience method.
   */
  public void setIgnoredSeries(String[] toSuppress){
   tv.setIgnoredSeries(toSuppress);
  }
  
  /**
   * Convenience method.
   */
  public void setIgnoredImages(String[][] toSuppress){
   tv.setIgnoredImages(toSuppress);
  }

  static Class classForName(String name) {
   try {
    return Class.forName(name);
   }
   catch (ClassNotFoundException ex) {
    throw new NoClassDefFoundError(ex.getMessage());
   }
 }
}
