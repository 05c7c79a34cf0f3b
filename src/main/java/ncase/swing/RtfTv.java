package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.io.CharArrayReader;

import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import ncase.util.DataFile;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;

public class RtfTv
extends Tv {

  private static class RtfViewer
  extends TvPane {

    private JTextPane text;
    private final RtfTv owner;

    public RtfViewer( RtfTv owner ){
      this.owner = owner;

      setBackground( Color.white );
      setOpaque( true );

      // With no layout manager, doLayout sizes the text pane to fill the whole pane.
      setLayout( null );

      text = new JTextPane();
      text.setBackground( Color.white );
      text.setForeground( Color.black );
      add( text );
    }

    public void doLayout(){
      Dimension d= getSize();

      text.setBounds( 0, 0, d.width, d.height );
    }

    public void setRTF( String rtfAsText ){

      //  make a char array out of the rtf text and then make a char array reader
      //  to read the text
      CharArrayReader car= new CharArrayReader( rtfAsText.toCharArray());

      //  then create a RTF editor kit to read the text into a styled document
      //  (of the default variety)
      RTFEditorKit rtfkt= new RTFEditorKit();
      DefaultStyledDocument styledDocument= new DefaultStyledDocument();

      try{
        // The document is filled first, then set after the kit, so on a read failure the pane
        // keeps its previous content.
        rtfkt.read( car, styledDocument, 0 );

        text.setEditorKit( rtfkt );
        text.setDocument( styledDocument );
      }catch( Exception e ){
        NCaseUI.trace(
          "RtfTv",
          "EditorKit read failed:" + e,
          2 );
      };
    }
  }

  public RtfTv( DataFile df, TvOverlay op, boolean fullsize, boolean left, ProtocolUI pui ){
    super( df, op, fullsize, left, pui );
  }

  public RtfTv( DataFile df, TvOverlay op, boolean fullsize, boolean left ){
    this( df, op, fullsize, left, null );
  }

  public RtfTv( TvOverlay op, boolean fullsize, boolean left, ProtocolUI pui ){
    this( null, op, fullsize, left, pui );
  }

  public RtfTv( TvOverlay op, boolean fullsize, boolean left ){
    this( null, op, fullsize, left, null );
  }

  public RtfTv(){
    this( null, new TvOverlay(), false, false, null );
  }

  //  creates the RTF viewer panes instead of image panes
  public void setPaneCount( int panes, boolean reset ){
    // The subset flags are always recreated at the new pane count, even when existing panes are
    // kept.
    subset = new boolean[ panes ];

    //  determine how many panes are needed and determine if any need to be
    //  created
    TvObject c = (TvObject)getTvComponent();
    int i= c.getComponentCount();

    //  if a reset was specified, then remove all components if there are any
    if( reset ){
      c.removeAll();
      i = 0;
    }

    // These lookups have their results discarded.
    NCaseUI.getAnchor("Tv.imageAnchor", "CENTER");
    NCaseUI.getAlignment("Tv.colorBarAlignment[1]", "RIGHT");

    //  start from the first empty slot and setup each pane where needed
    //  add each panel to our innerpanel
    for( ; i<panes; i++ ){
      RtfViewer tv = new RtfViewer( this );
      tv.addOverlayObjectListener( tvo );
      c.add(tv);
    }
  }

  public void setRTF( String rtfAsText ){
    //  just in case we are in single pane mode
    setPaneCount( 1 );

    //  lay the text into the first pane
    ((RtfViewer)getPane( 0 )).setRTF( rtfAsText );
  }
}
