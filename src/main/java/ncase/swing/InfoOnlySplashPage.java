/*
 * Shows study header details in a splash page: initDataDisplay installs one InfoOnlyTvContainer as
 * both tv and stv, and setDetails or setDataSet pass data to it before doneSetData. It reports no
 * visible series, selection or data.
 */
package ncase.swing;

import java.util.Vector;

import ncase.util.AlertService;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 *Splash screen with info only.
 */
public class InfoOnlySplashPage extends SplashPage{


  /**
   *Creates the info-only display.
   */
  protected void initDataDisplay(){
    // Both fields hold the same container, so setDetails can cast stv while setDataSet goes
    // through tv.
    tv=stv=new InfoOnlyTvContainer(false);
    add(tv);
    setDragMode(4,"");
  }


  public void setDetails(Hdr[] details){
    ((InfoOnlyTvContainer)stv).setDetails(details);
    doneSetData();
  }


  public boolean isShowingData(){return false;}
  public boolean isTriangulatable(){return false;}
  public int getNumVisibleSeries(){return 0;}
  public TvObject[] getSelection(){return null;}


  protected String getDefaultTitle(){
    return NCaseUI.getTranslation("Info")+"...";
  }


  public void setDataSet(Vector series,boolean sync,Vector topRight,boolean hideTR){
    if(tv!=null){
      tv.setDataSet(series,sync,topRight);
      AlertService as=tv.getAlertService();
      // If there is an alert service, it is told this page has finished with the data set.
      if(as!=null) as.alertDone(this);
    }
    doneSetData();
  }


  public String toString(){return "InfoOnlySplashPage["+getTitle(false)+","+tv+"]";}


}
