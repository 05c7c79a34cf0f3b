/*
 * Shows a modal row of icon buttons for choosing a scanned document's type, with the dialog itself
 * listening to every button. A click records the button's untranslated label, sets cancelled
 * unless that label is Cancel, and hides the dialog. Callers show the dialog, then read
 * isCancelled and getDocType once it is hidden.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

public class ScannerOptionsDialog
extends JDialog
implements ActionListener {

  /**
   * Starts true, so closing the window without clicking reads as cancelled, with docType still
   * null.
   */
  private boolean cancelled = true;
  private String docType = null;

  public ScannerOptionsDialog( Frame owner ){
    super( owner, NCaseUI.getTranslation( "Scan Document") + "...", true );

    setDefaultCloseOperation( DISPOSE_ON_CLOSE );
    setResizable( false );

    //  setup the content
    Options content = new Options( this, this );
    setContentPane( content );

    pack();
  }

  /**
   * Handle button clicks.
   */
  public void actionPerformed( ActionEvent e ){
    //  save the doc type which is the action command string
    docType = e.getActionCommand();
    // Any label other than Cancel becomes the chosen document type and clears cancelled.
    cancelled = "Cancel".equalsIgnoreCase( docType );

    //  hide the dialog
    setVisible( false );
  }

  public boolean isCancelled(){
    return cancelled;
  }

  /**
   * Get the document type selected.
   */
  public String getDocType(){
    return docType;
  }

  private static class Options
  extends JPanel {

    private final ScannerOptionsDialog owner;

    public Options( ScannerOptionsDialog owner, ActionListener buttonHandler ){
      this.owner = owner;
      setLayout( null );
      setBackground( Color.white );

      //  setup the thumbnails while we're at it
      Dimension thumbSize = new Dimension( 48, 48 );

      // labels and thumbs are parallel arrays read with the same index, so their lengths must
      // match. The untranslated label is the action command, so getDocType does not depend on the
      // translation.
      String[] labels = new String[]{
        "Referral",
        "Note",
        "Consent",
        "Other",
        "Cancel"
      };
      String[] thumbs = new String[]{
        "referrerro.gif",
        "reminder.gif",
        "reportverified.gif",
        "remark.gif",
        "zthumb.gif"
      };

      //  create a set of buttons with the tag, icon and some text exposed
      for( int i=0; i<labels.length; i++ ){
        //  create an icon to display in the button
        Thumbnail thumb = new Thumbnail( NCaseUI.getIcon( thumbs[ i ] ));
        thumb.setPreferredSize( thumbSize );
        JButton button = new JButton(
          NCaseUI.getTranslation( labels[ i ]),
          thumb );
        button.setActionCommand( labels[ i ]);
        button.setContentAreaFilled( false );
        button.setForeground( Color.black );
        button.setHorizontalTextPosition( SwingConstants.CENTER );
        button.setVerticalTextPosition( SwingConstants.BOTTOM );
        button.setBorderPainted( false );
        button.setFocusPainted( false );
        button.setOpaque( false );
        button.addActionListener( buttonHandler );
        add( button );
      }
    }

    /**
     * Gives each button an 80-pixel column; with five buttons that is 400 by 80.
     */
    public Dimension getPreferredSize(){
      return new Dimension( 80 * getComponentCount(), 80 );
    }

    /**
     * Places buttons left to right at 72 by 64, starting at x=8 and stepping 80, which leaves an
     * 8-pixel gap between them. The fifth button spans 328 to 400, matching the preferred width.
     */
    public void doLayout(){
      int x = 8;
      int y = 4;

      for( int i=0; i<getComponentCount(); i++ ){
        Component c = getComponent( i );
        c.setBounds( x, y, 72, 64 );
        x += 80;
      }
    }
  }

}
