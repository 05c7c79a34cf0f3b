/*
 * Hosts a MapDisplay as the whole content pane of a dialog, sizes the dialog to it and centres it
 * on the screen. Postcodes are passed straight to the display, and the single-argument form uses
 * the postcode itself as the bubble text.
 */
package ncase.swing;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;

/**
 * General purpose mapping dialog.
 *
 */
public class MappingDialog extends JDialog {

  public MappingDialog ( Dialog owner, String title, boolean modal ) {
    super( owner, title, modal );
    initMap();
  }

  public MappingDialog ( Frame owner, String title, boolean modal ) {
    super( owner, title, modal );
    initMap();
  }

  protected void initMap() {
    setContentPane ( new MapDisplay() );
    pack();

    // Centre
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize(),
              w = getSize();
    // The offsets are half the spare screen space, e.g. a 1280-wide screen and a 660-wide dialog
    // give x = 310.
    setBounds ( ( d.width - w.width ) / 2, ( d.height - w.height ) /2, w.width, w.height );

  }

  public void setPostcode ( String postcode ) {
    setPostcode ( postcode, postcode );
  }

  public void setPostcode( String code, String text ) {
    ((MapDisplay) getContentPane()).setPostcode ( code, text );
  }

}
