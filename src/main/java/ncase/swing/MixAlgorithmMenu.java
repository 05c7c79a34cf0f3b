/*
 * Builds a menu for choosing the tv's overlay mixing mode. It offers only the modes other than the
 * current one. Each item carries the tv under the "TvObject" client property and an action command
 * of "mixmode=" plus the mode code, so the shared listener can tell which tv to change and to
 * what.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * Set the overlaying (multi-image) mixing mode for the tv.
 *
 */
public class MixAlgorithmMenu extends TvMenu {

  public MixAlgorithmMenu( Tv tv, ActionListener al ) {
    super ( "Mix Mode", "mixmode.gif", null, null, al, null, -1, -1 );

    JMenuItem item;
    Thumbnail thumb;
    String cmd = "mixmode=";
    // The item matching this code is skipped: if the current mode is 4, 8 or 16 the menu has two
    // items, otherwise all three.
    int i = tv.getOverlayMixMode();

    // weighted mix
    if ( i != 4 ) {
      thumb = new Thumbnail ( NCaseUI.getIcon ( "weightedmix.gif" ) );
      thumb.setPreferredSize ( getPreferredIconSize() );
      item = new JMenuItem ( "Weighted Mix", thumb );
      item.addActionListener ( al );
      item.putClientProperty ( "TvObject", tv );
      // Gives "mixmode=4", since the int is appended as decimal text.
      item.setActionCommand ( cmd + 4 );
      item.setBackground ( NCaseUI.getColor ( "TvMenu.colour", Color.white ) );
      add ( item );
    }

    // equal mix
    if ( i != 8 ) {
      thumb = new Thumbnail ( NCaseUI.getIcon( "equalmix.gif" ) );
      thumb.setPreferredSize ( getPreferredIconSize() );
      item = new JMenuItem ( "Equal Mix", thumb );
      item.addActionListener ( al );
      item.putClientProperty ( "TvObject", tv );
      // Equal mix is sent as code 8.
      item.setActionCommand ( cmd + 8 );
      item.setBackground ( NCaseUI.getColor ( "TvMenu.colour", Color.white ) );
      add ( item );
    }

    // overlay opacity
    if ( i != 16 ) {
      thumb = new Thumbnail ( NCaseUI.getIcon ( "mixlayers.gif" ) );
      thumb.setPreferredSize ( getPreferredIconSize() );
      item = new JMenuItem ( "Overlay Opacity", thumb );
      item.addActionListener ( al );
      item.putClientProperty ( "TvObject", tv );
      // Overlay opacity is sent as code 16.
      item.setActionCommand ( cmd + 16 );
      item.setBackground ( NCaseUI.getColor ( "TvMenu.colour", Color.white ) );
      add ( item );
    }

  }

}
