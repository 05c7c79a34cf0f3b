/*
 * Button bar for the CD browser, whose action strings are the commands that CDTool.actionPerformed
 * dispatches on; setNavigation lets the tool enable or disable the four stepping buttons.
 */
package ncase.query;

import java.awt.event.ActionListener;

import ncase.swing.ButtonBar;
import ncase.util.NCaseUI;

public class CDToolControls extends ButtonBar {
 protected static final String CD_GROUP = "CD"; 

 public CDToolControls(ActionListener listener) {
  super(listener);
  addButton(new BarButton(this, "Back", "previousse", "back-se", listener, true), CD_GROUP);
  addButton(new BarButton(this, "Forward", "nextse", "forward-se", listener, true), CD_GROUP);
  addButton(new BarButton(this, "Back", "previousim", "back-im", listener, true), CD_GROUP);
  addButton(new BarButton(this, "Forward", "nextim", "forward-im", listener, true), CD_GROUP);
  addButton(new BarButton(this, "Refresh", "refresh", "refresh", listener, true), CD_GROUP);
  // The Settings button is left out when the "SettingsChange.enabled" setting is false; it
  // defaults to true.
  if (NCaseUI.getBoolean("SettingsChange.enabled", true)) {
    addButton(new BarButton(this, "Settings", "preferences","preferences",listener,true), CD_GROUP);
  }
 }

 /**
  * Buttons are found by their action command, so these strings must match those given in the
  * constructor.
  */
 public void setNavigation(boolean backSe, boolean forwardSe, boolean backIm, boolean forwardIm) {
  setButtonEnabled("back-se",backSe);
  setButtonEnabled("forward-se",forwardSe);
  setButtonEnabled("back-im",backIm);
  setButtonEnabled("forward-im",forwardIm);
 }

}
