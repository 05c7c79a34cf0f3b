/*
 * Keeps a letter as a Hashtable of Page objects keyed by page ID string, and converts it between
 * that form, an XML document and rendered images. The public add and set methods fill pages, and
 * getPagePart creates any page that does not exist yet. exportLetter walks the pages and builds a
 * DOM through LetterParser, then hands the serialized text to each registered LetterListener. The
 * builder methods share one HashMap: "DC" is the document, "RT" the root, "L1" the latest Page
 * element and "L2" the latest section element, so they must run in that nesting order.
 * importLetter repoints the DTD, parses the text and rebuilds pages, and createPages renders
 * numbered pages with their attached text areas after running text replacements.
 */
package com.lt;

import com.lt.gui.LetterPageBase;
import com.lt.gui.PagePanel;
import com.lt.xml.LetterParser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import ncase.swing.HiddenCaret;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Letter
{
  /**
   * Page count from newInstance(name, pnum) or the PageAmount attribute; -1 until one of them sets
   * it.
   */
  private int letterPageNum = -1;
  private String letterName = null;
  /**
   * Maps page ID to Page; IDs are "0", "1", … for real pages and contain "[" for text areas
   * attached to a page.
   */
  private Hashtable pages;
  /**
   * Created on the first addLetterListener call, so it stays null until then.
   */
  private Vector listeners = null;

  private Letter()
  {
    pages = new Hashtable();
  }

  /**
   * Receives the empty map that the builder methods share; addPage reads "DC" and "RT" from it, so
   * this must run first on that same map.
   */
  private void createLetter( String name, int num, HashMap hm )
  {
    LetterParser.createXMLDocument( name, num, hm );
  }

  /**
   * Appends a Page element under the root with the header and footer flags as "true"/"false"; Body
   * is always written as "true". Stores the element as "L1" so later section elements nest under
   * this page.
   */
  private void addPage( String pid, String style, boolean header, boolean footer, HashMap hm )
  {
    Element e = null;
    String[] elements =
    {
      "PageNumber", "Header", "Body", "Footer", "Style"
    };
    String[] properties =
    {
      pid, "" + header, "true", "" + footer, style
    };
    e = LetterParser.addXMLDocumentElement( ( Document )hm.get( "DC" ),
                                            ( Element )hm.get( "RT" ),
                                            "Page",
                                            elements,
                                            properties );
    hm.put( "L1", e );
    e = null;
    elements = null;
    properties = null;
  }

  /**
   * Writes a section element only for the names Header, Body or Footer; any other name adds
   * nothing and leaves the previous "L2" in place. On success the new element becomes "L2", the
   * parent for the items that follow.
   */
  private void addPageElement( String name, int width, int height, int x, int y, HashMap hm )
  {
    if( ( name.equals( "Header" ) ) || ( name.equals( "Body" ) ) || ( name.equals( "Footer" ) ) )
    {
      Element e = null;
      String[] elements =
      {
        "Width", "Height", "X", "Y"
      };
      String[] properties =
      {
        "" + width,
        "" + height,
        "" + x,
        "" + y
      };
      e = LetterParser.addXMLDocumentElement( ( Document )hm.get( "DC" ),
                                              ( Element )hm.get( "L1" ),
                                              name,
                                              elements,
                                              properties );
      hm.put( "L2", e );
      e = null;
      elements = null;
      properties = null;
    }
  }

  /**
   * Each text entry becomes two elements: a Text element under the current section, and a Font
   * child nested inside that Text element rather than beside it.
   */
  private void addPageText( LetterText lt, HashMap hm )
  {
    Element e = null;
    String[] elements =
    {
      "Position", "Length", "Content"
    };
    String[] properties =
    {
      "" + lt.getPosition(),
      "" + lt.getLength(),
      lt.getText()
    };
    e = LetterParser.addXMLDocumentElement( ( Document )hm.get( "DC" ),
                                            ( Element )hm.get( "L2" ),
                                            "Text",
                                            elements,
                                            properties );
    Element f = null;
    elements = null;
    properties = null;

    elements = new String[]
    {
      "Family", "Size", "Colour", "Bold", "Italic", "Underline"
    };
    properties = new String[]
    {
      lt.getFont(),
      "" + lt.getSize(),
      lt.getColorStr(),
      "" + lt.getBold(),
      "" + lt.getItalic(),
      "" + lt.getUnderline()
    };
    // Uses the Text element just created as parent, not "L2", so the font belongs to this one text
    // run.
    f = LetterParser.addXMLDocumentElement( ( Document )hm.get( "DC" ),
                                            e,
                                            "Font",
                                            elements,
                                            properties );
    f = null;
    elements = null;
    properties = null;
  }

  private void addPageImage( LetterImage li, HashMap hm )
  {
    Element e = null;
    String[] elements =
    {
      "Position", "X", "Y", "Width", "Height", "Path", "Img"
    };
    String[] properties =
    {
      "" + li.getPosition(),
      "" + li.getX(),
      "" + li.getY(),
      "" + li.getWidth(),
      "" + li.getHeight(),
      li.getPath(),
      li.getImage()
    };
    // The image is written as flat properties; the result is not stored in the map, so nothing
    // nests under it.
    e = LetterParser.addXMLDocumentElement( ( Document )hm.get( "DC" ),
                                            ( Element )hm.get( "L2" ),
                                            "Image",
                                            elements,
                                            properties );
    e = null;
    elements = null;
    properties = null;
  }

  private void addPageCheckBox( LetterCheckBox lcb, HashMap hm )
  {
    Element e = null;
    String[] elements =
    {
      "Content",
      "Position",
      "Width",
      "Height",
      "Family",
      "Size",
      "Colour",
      "Bold",
      "Italic",
      "Checked"
    };
    String[] properties =
    {
      lcb.getText(),
      "" + lcb.getPosition(),
      "" + lcb.getWidth(),
      "" + lcb.getHeight(),
      lcb.getFont(),
      "" + lcb.getSize(),
      lcb.getColorStr(),
      "" + lcb.getBold(),
      "" + lcb.getItalic(),
      "" + lcb.getCheck()
    };
    e = LetterParser.addXMLDocumentElement( ( Document )hm.get( "DC" ),
                                            ( Element )hm.get( "L2" ),
                                            "CheckBox",
                                            elements,
                                            properties );
    e = null;
    elements = null;
    properties = null;
  }

  private void addPageTextField( LetterTextField ltf, HashMap hm )
  {
    Element e = null;
    String[] elements =
    {
      "Content", "Field", "Position", "Width", "Height", "Family", "Size", "Colour", "Bold", "Italic"
    };
    String[] properties =
    {
      ltf.getText(),
      "" + ltf.getField(),
      "" + ltf.getPosition(),
      "" + ltf.getWidth(),
      "" + ltf.getHeight(),
      ltf.getFont(),
      "" + ltf.getSize(),
      ltf.getColorStr(),
      "" + ltf.getBold(),
      "" + ltf.getItalic()
    };
    e = LetterParser.addXMLDocumentElement( ( Document )hm.get( "DC" ),
                                            ( Element )hm.get( "L2" ),
                                            "TextField",
                                            elements,
                                            properties );
    e = null;
    elements = null;
    properties = null;
  }

  private void addPageReplace( LetterReplacement lr, HashMap hm )
  {
    // Only the types "text" and "image" are written; a replacement of any other type is dropped
    // from the export without notice.
    String type	= lr.getType();
    if( !type.equals( "text" ) && !type.equals( "image" ) )
    {
      return;
    }
    Element e = null;
    String[] elements =
    {
      "ID", "Type", "Position", "X", "Y", "Length", "Width", "Height", "Content"
    };
    String[] properties =
    {
      "" + lr.getID(),
      "" + lr.getType(),
      "" + lr.getPosition(),
      "" + lr.getX(),
      "" + lr.getY(),
      "" + lr.getLength(),
      "" + lr.getWidth(),
      "" + lr.getHeight(),
      "" + lr.getContent()
    };
    e = LetterParser.addXMLDocumentElement( ( Document )hm.get( "DC" ),
                                            ( Element )hm.get( "L2" ),
                                            "Replace",
                                            elements,
                                            properties );
    e = null;
    elements = null;
    properties = null;
  }

  /**
   * Writes under "L2", which exportLetter has just set to the Footer section. A null mark flag is
   * written as "false".
   */
  private void addPageMark( String mo, String pm, HashMap hm )
  {
    Element e = null;
    String[] elements =
    {
      "MarkOn", "Mark"
    };
    String[] properties =
    {
      ( ( mo == null ) ? "false" : mo ),
      pm
    };
    e = LetterParser.addXMLDocumentElement( ( Document )hm.get( "DC" ),
                                            ( Element )hm.get( "L2" ),
                                            "PageMark",
                                            elements,
                                            properties );
    e = null;
    elements = null;
    properties = null;
  }

  /**
   * Serializes the finished document; exportLetter treats a null result as a failed export and
   * notifies no listener.
   */
  private String finishCreateLetter( HashMap hm )
  {
    return LetterParser.finishCreateXMLDocument( ( Document )hm.get( "DC" ) );
  }

  // Returns the page with the given ID, creating an empty one if it does not exist yet.
  private Page getPagePart( String pid )
  {
    Object p = pages.get( pid );
    if( p == null )
    {
      // A page created here has neither header nor footer, so exportLetter writes only its Body
      // section.
      p = Page.newInstance( pid, false, false );
      pages.put( pid, p );
    }
    return ( Page )p;
  }

  /**
   * Writes one section of a page, then its items in a fixed order: texts, images, check boxes,
   * text fields, replacements. The item methods all append to the "L2" set by addPageElement, so
   * that call must come first. Null or empty lists are skipped, and x is reused for each list's
   * size.
   */
  private void addPageE( String name, String pid, HashMap hm )
  {
    Page p = getPagePart( pid );
    addPageElement( name, p.getWidth( name ), p.getHeight( name ), p.getX( name ), p.getY( name ), hm );
    ArrayList al = p.getTextList( name );
    int x = 0;
    if( ( al != null ) && ( ( x = al.size() ) > 0 ) )
    {
      LetterText lt = null;
      for( int i = 0; i < x; i++ )
      {
        lt = ( LetterText )al.get( i );
        addPageText( lt, hm );
        lt = null;
      }
    }
    al = null;
    al = p.getImageList( name );
    LetterImage li = null;
    if( ( al != null ) && ( ( x = al.size() ) > 0 ) )
    {
      for( int i = 0; i < x; i++ )
      {
        li = ( LetterImage )al.get( i );
        addPageImage( li, hm );
        li = null;
      }
    }
    al = null;
    al = p.getCheckBoxList( name );
    LetterCheckBox lcb = null;
    if( ( al != null ) && ( ( x = al.size() ) > 0 ) )
    {
      for( int i = 0; i < x; i++ )
      {
        lcb = ( LetterCheckBox )al.get( i );
        addPageCheckBox( lcb, hm );
        lcb = null;
      }
    }
    al = null;
    al = p.getTextFieldList( name );
    LetterTextField ltf = null;
    if( ( al != null ) && ( ( x = al.size() ) > 0 ) )
    {
      for( int i = 0; i < x; i++ )
      {
        ltf = ( LetterTextField )al.get( i );
        addPageTextField( ltf, hm );
        ltf = null;
      }
    }
    al = null;
    al = p.getReplaceList( name );
    LetterReplacement lr = null;
    if( ( al != null ) && ( ( x = al.size() ) > 0 ) )
    {
      for( int i = 0; i < x; i++ )
      {
        lr = ( LetterReplacement )al.get( i );
        addPageReplace( lr, hm );
        lr = null;
      }
    }
    al = null;
    p = null;
  }

  /**
   * Returns false if any page's importParts fails or no page is read. A node without attributes,
   * such as whitespace text between pages, is passed over.
   */
  private boolean importPage( NodeList nl, Node p, NamedNodeMap nm ) throws Exception
  {
    boolean ret = false;
    boolean failed = false;
    Page p1 = null;
    Node nd = null;
    Node at = null;
    String pageNum = "";
    String pageHeader = "";
    String pageFooter = "";
    String pageStyle = "";
    NamedNodeMap nmm = null;
    NodeList nll = null;
    for( int i = 0; i < nl.getLength(); i++ )
    {
      nd = nl.item( i );
      nmm = nd.getAttributes();
      if( nmm == null )
      {
        continue;
      }
      // The default ID is the child index, which counts whitespace text nodes too. Children text,
      // Page, text, Page give the two pages IDs "1" and "3" when they have no PageNumber
      // attribute.
      pageNum = i + "";
      pageHeader = "";
      pageFooter = "";
      pageStyle = "";

      at = nmm.getNamedItem( "PageNumber" );
      if( ( at != null ) && ( at instanceof Node ) )
      {
        pageNum = at.getNodeValue();
      }
      at = nmm.getNamedItem( "Header" );
      if( ( at != null ) && ( at instanceof Node ) )
      {
        pageHeader = at.getNodeValue();
      }
      at = nmm.getNamedItem( "Footer" );
      if( ( at != null ) && ( at instanceof Node ) )
      {
        pageFooter = at.getNodeValue();
      }
      at = nmm.getNamedItem( "Style" );
      if( ( at != null ) && ( at instanceof Node ) )
      {
        pageStyle = at.getNodeValue();
      }

      // Header and footer are set only when the attribute is exactly "true"; unlike setPage, the
      // test is case-sensitive.
      p1 = Page.newInstance( pageNum, pageHeader.equals( "true" ), pageFooter.equals( "true" ) );
      // A page with an ID already in the map replaces it. Pages from earlier imports with other
      // IDs are kept, because the map is not cleared here.
      pages.put( pageNum, p1 );

      nll = nd.getChildNodes();
      if( nll != null )
      {
        // ret keeps only the latest page's result, while failed records whether any page has
        // failed so far.
        ret = p1.importParts( nll, nd, nmm );
        failed = failed || !ret;
        nll = null;
      }
      p1.setStyle( pageStyle );
      pageStyle = null;
      p1 = null;
      nd = null;
      at = null;
    }
    nl = null;
    nd = null;
    nmm = null;
    nll = null;
    p1 = null;
    return ret && !failed;
  }

  /**
   * Notifies listeners in the order they were added, each with the same serialized letter text.
   */
  private void fireExportLetter( String content )
  {
    if( listeners != null )
    {
      int x = listeners.size();
      LetterListener lt = null;
      for( int i = 0; i < x; i++ )
      {
        lt = ( LetterListener )listeners.get( i );
        lt.exportLetter( content );
      }
      lt = null;
    }
  }

  /**
   * Replaces any page already stored under this ID, discarding its parts. The flags are compared
   * case-insensitively, so "TRUE" and "True" both turn on the header or footer.
   */
  public void setPage( String num, String header, String footer )
  {
    pages.put( num, Page.newInstance( num, header.toLowerCase().equals( "true" ) ? true : false, footer.toLowerCase().equals( "true" ) ? true : false ) );
  }

  public void setPageHeader( String num, int x, int y, int width, int height )
  {
    getPagePart( num ).setPageHeader( x, y, width, height );
  }

  public void setPageHeader( String num, String x, String y, String width, String height )
  {
    getPagePart( num ).setPageHeader( x, y, width, height );
  }

  public void setPageBody( String num, int x, int y, int width, int height )
  {
     // Delegates with an empty style, as does the String overload below.
     setPageBody( num, x, y, width, height, "" );
  }

  public void setPageBody( String num, int x, int y, int width, int height, String style )
  {
    getPagePart( num ).setPageBody( x, y, width, height, style );
  }

  public void setPageBody( String num, String x, String y, String width, String height )
  {
    getPagePart( num ).setPageBody( x, y, width, height, "" );
  }

  public void setPageFooter( String num, boolean isMark, int x, int y, int width, int height  )
  {
    getPagePart( num ).setPageFooter( isMark, x, y, width, height );
  }

  public void setPageFooter( String num, String x, String y, String width, String height )
  {
    getPagePart( num ).setPageFooter( x, y, width, height );
  }

  public void addText( String num, int loc, String text, String x, String y, String size, String font, String style, String bold, String italic, String underline )
  {
    getPagePart( num ).addText( loc, LetterText.newInstance( text, x, y, size, font, style, bold, italic, underline ) );
  }

  public void addText( String num, int loc, String text, int x, int y, String font, Color color, int size, boolean bold, boolean italic, boolean underline )
  {
    getPagePart( num ).addText( loc, LetterText.newInstance( text, x, y, font, color, size, bold, italic, underline ) );
  }

  public void addImage( String num, int loc, String imagePath, int iType, int x, int y, int size, int pix )
  {
    LetterImage li = LetterImage.newInstance( imagePath, iType, x, y, size, pix );
    getPagePart( num ).addImage( loc, li );
  }

  public void addImage( String num, int loc, String iString, String iType, String x, String y, String width, String height )
  {
    LetterImage li = LetterImage.newInstance( iString, iType, x, y, width, height );
    getPagePart( num ).addImage( loc, li );
  }

  public void addCheckBox( String num, int loc, String text, int x, int y, int size, String font, int colour, Color color, boolean bold, boolean italic, boolean checked )
  {
    LetterCheckBox lcb = LetterCheckBox.newInstance( text, x, y, size, font, colour, color, bold, italic, checked );
    getPagePart( num ).addCheckBox( loc, lcb );
  }

  public void addTextField( String num, int loc, String defvalue, String fieldID, int x, int y, int size, String font, int colour, Color color, boolean bold, boolean italic )
  {
    LetterTextField ltf = LetterTextField.newInstance( defvalue, fieldID, x, y, size, font, colour, color, bold, italic );
    getPagePart( num ).addTextField( loc, ltf );
  }

  public void addReplacement( String name, int loc, String text, int x, int y, int size, int width, int height, int pix, String type, String typeref )
  {
    LetterReplacement lr = LetterReplacement.newInstance( text, x, y, size, width, height, pix, type, typeref );
    getPagePart( name ).addReplace( loc, lr );
  }

  public void addReplacement( String name, int loc, String text, String x, String y, String size, String width, String height, String pix, String type, String typeref )
  {
    LetterReplacement lr = LetterReplacement.newInstance( text, x, y, size, width, height, pix, type, typeref );
    getPagePart( name ).addReplace( loc, lr );
  }

  /**
   * Does nothing, and notifies no listener, when no page exists. The page count given to
   * createLetter is the map size, which includes text-area pages. Pages are written in Hashtable
   * enumeration order, which is not sorted by ID.
   */
  public void exportLetter()
  {
    if( pages.size() > 0 )
    {
      HashMap hm = new HashMap();
      createLetter( letterName, pages.size(), hm );
      Page p = null;
      boolean pHeader = false;
      boolean pFooter = false;
      String pID = "";
      Enumeration in = pages.elements();
      while( in.hasMoreElements() )
      {
        p = ( Page )in.nextElement();
        pHeader = p.hasHeader();
        pFooter = p.hasFooter();
        pID = p.getPageID();
        addPage( pID, p.getStyle(), pHeader, pFooter, hm );
        if( pHeader )
        {
          // The header is written before the body and the footer after it. This order matters
          // because each addPageE call sets "L2", and addPageMark attaches to the last one.
          addPageE( "Header", pID, hm );
        }
        addPageE( "Body", pID, hm );
        if( pFooter )
        {
          addPageE( "Footer", pID, hm );
          // The mark number is one above the page's getPageNum value; for example, getPageNum 0
          // gives the mark "1". Pages without a footer get no mark.
          addPageMark( p.getMark(), ( ( p.getPageNum() + 1 ) + "" ), hm );
        }
      }
      String tr = finishCreateLetter( hm );
      if( tr != null )
      {
	fireExportLetter( tr );
      }
      tr = null;
    }
  }

  // Points the document's DOCTYPE system identifier at a local copy of the DTD if one exists,
  // otherwise at the DTD inside the server jar.
  private String resetDTD( String doc )
  {
    // Lowest-priority choice: a jar URL on the server. It is replaced below by a DTD file in the
    // user root, or else one in a fixed system directory, when such a file exists.
    String s = "jar:"+NCaseUI.getServer()+"/ncase.jar!/com/lt/xml/"+DataBag.DTD;
    File f = new File( NCaseUI.getUserRoot() );
    f = new File( f, DataBag.DTD );
    if( f.exists() )
    {
      String fp = f.getPath();
      // Absolute paths starting with "/" become "file:/..." directly; others, such as a
      // drive-letter path, get an extra slash so that the URL still starts with "file:/".
      if( fp.startsWith( "/" ) )
      {
        s = "file:"+fp;
      }
      else
      {
        s = "file:/"+fp;
      }
      fp = null;
    }
    else
    {
      File ff =  new File( "/opt/jaltetia/"+DataBag.DTD );
      if( ff.exists() )
      {
        s = "file:/opt/jaltetia/"+DataBag.DTD;
      }
      ff = null;
    }
    f = null;

    try
    {
      // Keeps everything up to 8 characters past "SYSTEM", which covers the word, one space and
      // the opening quote. The part after the first ".dtd" keeps the closing quote onward. The new
      // location goes in between, so the input must have exactly one space and a quote after
      // SYSTEM.
      String st1 = doc.substring( 0, doc.indexOf( "SYSTEM" )+8 );
      String st2	= doc.substring( doc.indexOf( ".dtd" )+4 );
      st1 = st1+s+st2;
      return st1;
    }
    catch( Exception e )
    {
      // Any exception while splicing the identifier returns null instead of the document.
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Returns true only when there is exactly one Letter element and importPage succeeds. Null
   * content returns false without touching state. The Name and PageAmount attributes are optional,
   * and existing values stay when they are missing.
   */
  public boolean importLetter( String content )
  {
    boolean ret = false;
    Document d = null;
    NodeList al = null;
    Node n = null;
    NodeList nl = null;
    NamedNodeMap nm = null;
    Node p = null;

    if( content != null )
    {
      // The DTD reference is rewritten before parsing, so the parser resolves it from an existing
      // location.
      content = resetDTD( content );
      d = LetterParser.parseXML( content );
      if( d == null )
      {
        return ret;
      }
      try
      {
        al = d.getElementsByTagName( "Letter" );
        if( al.getLength() == 1 )
        {
	  n = al.item( 0 );
          nm = n.getAttributes();
          if( nm == null )
          {
            d = null;
            al = null;
            nl = null;
            n = null;
            nm = null;
            p = null;
            return ret;
          }
          p = nm.getNamedItem( "Name" );
          if( ( p != null ) && ( p instanceof Node ) )
          {
            letterName = p.getNodeValue();
          }
          p = nm.getNamedItem( "PageAmount" );
          if( ( p != null ) && ( p instanceof Node ) )
          {
            // A non-numeric PageAmount throws, and the catch below turns that into false.
            // letterName may already have been updated by then.
            letterPageNum = Integer.parseInt( p.getNodeValue() );
          }
          nl = n.getChildNodes();
          if( nl != null )
          {
            ret = importPage( nl, n, nm );
            nl = null;
          }
          al = null;
          n = null;
          nm = null;
          nl = null;
          p = null;
        }
        else
        {
          ret = false;
        }
      }
      catch( Exception e )
      {
        e.printStackTrace();
        ret = false;
      }
    }
    d = null;
    al = null;
    nl = null;
    n = null;
    nm = null;
    p = null;
    return ret;
  }

  /**
   * Vector.add accepts duplicates, so a listener added twice is notified twice per export.
   */
  public boolean addLetterListener( LetterListener l )
  {
    if( listeners == null )
    {
      listeners = new Vector();
    }
    return listeners.add( l );
  }

  public boolean removeLetterListener( LetterListener l )
  {
    if( listeners == null )
    {
      return false;
    }
    // Removes only the first registration of a listener that was added more than once.
    return listeners.remove( l );
  }

  public static Letter newInstance()
  {
    return new Letter();
  }

  /**
   * pnum must be a decimal integer, or Integer.parseInt throws NumberFormatException.
   */
  public static Letter newInstance( String name, String pnum )
  {
    Letter l = new Letter();
    l.letterPageNum = Integer.parseInt( pnum );
    l.letterName = name;
    return l;
  }

  /**
   * Releases every page and all listeners but leaves letterPageNum unchanged. A later
   * addLetterListener call creates a new listener list.
   */
  public void cleanObject()
  {
    letterName = null;
    Page p = null;
    Enumeration in = pages.elements();
    while( in.hasMoreElements() )
    {
      p = ( Page )in.nextElement();
      p.cleanObject();
      p = null;
    }
    in = null;
    pages.clear();

    if( listeners != null )
    {
      listeners.removeAllElements();
    }
    listeners = null;
  }

  // Counts real pages; IDs containing "[" belong to text areas attached to a page.
  public int getPageNumber()
  {
    String num = null;
    int i = 0;
    Page p = null;
    Enumeration in = pages.elements();
    while( in.hasMoreElements() )
    {
      p = ( Page )in.nextElement();
      num = p.getPageID();
      if( num.indexOf( "[" ) < 0 )
      {
        i++;
      }
    }
    num = null;
    p = null;
    in = null;
    return i;
  }

  /**
   * Looks up the ID i as text. A missing ID gets a new empty page put into the map instead of
   * null, which also raises getPageNumber.
   */
  public Page getPage( int i )
  {
    return getPagePart( i + "" );
  }

  public Page[] getTextAreas( int i )
  {
    Vector v = new Vector();
    Page p = null;
    Enumeration e = pages.elements();
    while( e.hasMoreElements() )
    {
      p = ( Page )e.nextElement();
      // Matching on the prefix i + "[" stops page 1 from taking page 11's areas: "11[x" does not
      // start with "1[". Results come in Hashtable enumeration order.
      if( p.getPageID().startsWith( i + "[" ) )
      {
        v.addElement( p );
      }
      p = null;
    }
    e = null;
    p = null;
    Page[] p1 = new Page[v.size()];
    for( int j = 0; j < p1.length; j++ )
    {
      p1[j] = ( Page )v.elementAt( j );
    }
    v.removeAllElements();
    v = null;
    return p1;
  }

  /**
   * Loads each numbered page and its text areas into one panel, and collects every Body
   * replacement list from both. It then runs a single ReplacementEngine pass with the Hdr data and
   * the logo and signature paths, and passes the result map to the panel before rendering. Returns
   * null as soon as any page fails to load.
   */
  public BufferedImage[] createPages( Hdr benef, String logoPath, String sigPath )
  {
    int pnum = getPageNumber();
    LetterPageBase lpb = LetterPageBase.newPanel( new Dimension( 1016, 1424 ), null, null, new HiddenCaret() );
    Page p = null;
    Vector v1 = new Vector();
    PagePanel pp = null;
    Page[] p1 = null;
    ArrayList al = null;
    for( int i = 0; i < pnum; i++ )
    {
      p = getPage( i );
      if( p != null )
      {
        pp = lpb.addPage( i );
	if( !pp.loadPage( p ) )
	{
          NCaseUI.trace( "Letter", "page "+i+" of "+letterName+" not loaded", 2 );
          return null;
	}
        p1 = getTextAreas( i );
        pp.addTextAreas( p1 );
        al = p.getReplaceList( "Body" );
        if( al != null )
        {
          // The lists are gathered in page order, each page's own list first, then those of its
          // text areas, so the engine sees them in one Vector.
          v1.addElement( al );
        }
        pp = null;
        p = null;
        for( int j = 0; j < p1.length; j++ )
        {
          al = p1[j].getReplaceList( "Body" );
          if( al != null )
          {
            v1.addElement( al );
          }
          p1[j] = null;
        }
        p1 = null;
	al = null;
      }
    }
    ReplacementEngine re = new ReplacementEngine( logoPath, sigPath );
    HashMap result = re.runEngine( v1, benef );
    re = null;
    // The replacement results must be set before generatePageImages so that the rendered images
    // show the substituted content.
    lpb.setReplaceText( result );
    return lpb.generatePageImages( new java.awt.Dimension( 2408, 3394 ) );
  }
}
