package ncase.mail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ncase.query.MailEvent;
import ncase.query.MailHeaderDisplay;
import ncase.query.MailListener;
import ncase.query.MailServer;
import ncase.query.MailedImageContent;
import ncase.query.QueryFactory;
import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.FoldingPane;
import ncase.swing.ImageData;
import ncase.swing.PukkaApp;
import ncase.swing.SplashPage;
import ncase.swing.TvContainer;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DialogGenerator;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.JPegDataFile;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.Study;

/**
 * MailComposer allows a user to send information by e-mail.
 */
public class MailComposer extends JPanel implements ActionListener,
                                                    PukkaApp,
                                                    DialogGenerator,
                                                    MailListener,
                                                    ChangeListener,
                                                    ContentRenderer
{
  /**
    * New
    */
  public static final int NEW=0;

  /**
    * Reply
    */
  public static final int REPLY=1;

  /**
    * Forward
    */
  public static final int FORWARD=2;
  // variables
  private ActionListener desktop;
  private Vector listeners;
  private int transferType=NCaseUI.getInteger("Mail.to.imagetype");
  private AlertService as;
  private double desirableCompression=-1;

  // tabbed format image pane
  private JTabbedPane formatOptions;
  private AttachmentsTab msp;
  private PatientTab patientTab;
  private ImageTab imageTab;
  private ReportsTab reportsTab;
  private JComponent currentTab;

  // image information
  private ContentRenderer cr;
  private MailHeaderDisplay mh;
  private int imageSize, uncompressedSize;
  private Dimension savedImageSize;
  private double quality=1;
  private double savedQuality=1;
  private boolean showBars, showAnno, showCursors;
  private boolean hdrEncrypted, imEncrypted, repEncrypted; // encryption

  // mode
  private int mode;

  /**
    * Default constructor.
    */
  public MailComposer()
  {
    this(NEW);
  }

  /**
    * Initialise the mail composer in a mode.
    *
    * @param newMode whether a new message or replying or forwarding.
    */
  public MailComposer(int newMode)
  {
    mode=newMode;
    this.listeners=new Vector();

    GridBagLayout gbl=new GridBagLayout();
    setLayout(gbl);

    // buttons panel
    GridBagConstraints gbc=new GridBagConstraints();
    gbc.gridwidth=1;
    gbc.gridheight=1;
    gbc.fill=GridBagConstraints.HORIZONTAL;
    gbc.weightx=1;
    gbc.weighty=0;
    mh=new MailHeaderDisplay();
    mh.addMailListener(this);
    mh.addActionListener(this);
    gbl.setConstraints(mh,gbc);
    add(mh);

    // format options
    currentTab=patientTab=new PatientTab(this);
    imageTab=new ImageTab(this);
    reportsTab=new ReportsTab(this);
    msp=new AttachmentsTab(this,this);
    formatOptions=new JTabbedPane();
    formatOptions.addChangeListener(this);
    formatOptions.add("Patient Record",patientTab);
    formatOptions.add("Images",imageTab);
    formatOptions.add("Reports",reportsTab);
    formatOptions.add("Attachments",msp);

    gbc.gridy=1;
    gbc.weighty=1;
    gbc.fill=GridBagConstraints.BOTH;
    gbl.setConstraints(formatOptions,gbc);
    add(formatOptions);

    // defaults
    this.showBars=NCaseUI.getBoolean("Mail.to.showColorbars",false);
    this.showAnno=NCaseUI.getBoolean("Mail.to.showAnnotation",true);
    this.showCursors=NCaseUI.getBoolean("Mail.to.showCursors",true);
    this.hdrEncrypted=NCaseUI.getBoolean("Mail.to.encryptDetails",true);
    this.imEncrypted=NCaseUI.getBoolean("Mail.to.encryptImages",true);
    this.repEncrypted=NCaseUI.getBoolean("Mail.to.encryptReports",true);
    this.quality=NCaseUI.getDouble("Mail.to.quality",1.0);
    desirableCompression=NCaseUI.getDouble("Mail.to.ratio",0);
  }

  /**
    * Add DisplayPageListener.
    *
    * @param n DisplayPageListener to add
    */
  public void addDisplayPageListener(DisplayPageListener n)
  {
    // The same listener is never added twice.
    if (!listeners.contains(n))
    {
      listeners.addElement(n);
    }
  }

  /**
   * Set the parent report - stub.
   *
   * @param r Object parent report
   */
  public void setParentReport(Object r)
  {
  }

  /**
    * Return the parent report.
    *
    * @return Object reporting form of this data.
    */
  public Object getParentReport()
  {
    return cr!=null?cr.getParentReport():null;
  }

  /**
    * Get the rendering component for this ContentRenderer.
    *
    * @return Component rendering of this data
    */
   public Component getRenderer()
   {
     return cr!=null?cr.getRenderer():null;
   }

   /**
    * Get the rendered size of the rendering component.
    *
    * @return Dimension size of the rendered component
    */
   public Dimension getRenderedSize()
   {
     return cr!=null?cr.getRenderedSize():null;
   }

   /**
    * Set the dataset to show.
    *
    * @param data the dataset
    */
   public void setDataSet(Vector data)
   {
     if (cr!=null)
     {
       cr.setDataSet(data);
     }
     mh.setSubject(getTitle(true));
   }

   /**
    * Stub.
    *
    * @param evt DataFileEvent
    */
   public void dataUpdate(DataFileEvent evt)
   {
   }

   /**
    * Get the title of the data associated with this pane.
    *
    * @param torp boolean title format flag passed to the content renderer
    * @return String the title
    */
   public String getTitle(boolean torp)
   {
     // Without a renderer the title is only the prefix.
     return cr!=null?"Request:"+cr.getTitle(torp):"Request:";
   }

   /**
    * Set the title of the content renderer.
    *
    * @param title String the new title
    */
   public void setTitle(String title)
   {
     if (cr!=null)
     {
       cr.setTitle(title);
     }
   }

   /**
    * Get the tv's data set.
    *
    * @param index int which set.
    * @return DataFile the first datum in the set index.
    */
   public DataFile getTvData(int index)
   {
     return cr!=null?cr.getTvData(index):null;
   }

   /**
     * Get the TV.
     *
     * @return TvContainer the TV to which this data has been set.
     */
   public TvContainer getTv()
   {
     return cr!=null?cr.getTv():null;
   }

   /**
     * Do the data belong to a single subject?
     *
     * @return boolean true if single subject
     */
   public boolean getIsOneStudy()
   {
     return cr!=null?cr.getIsOneStudy():false;
   }

   /**
    * Get the number of data sets available.
    *
    * @return int number of data sets.
    */
   public int getNumPages()
   {
     // Without a renderer there is 1 page.
     return cr!=null?cr.getNumPages():1;
   }

   /**
     * Get the particular page's header information.
     *
     * @param index int the data set number
     * @return Hdr the header
     */
   public Hdr getPageHeader(int index)
   {
     return cr!=null?cr.getPageHeader(index):null;
   }

   /**
    * Get the page report.
    *
    * @param index int which page
    * @param tag String the title
    * @return String the report.
    */
   public String getPageReport(int index,
                               String tag)
   {
     return cr!=null?cr.getPageReport(index,tag):"";
   }

   /**
    * Get the page image image data.
    *
    * @param index int which page
    * @param colourBars boolean whether to include colour bars
    * @param renderImage boolean whether to render the page as an image
    * @param encrypt boolean whether to encrypt sensitive patient info
    * @param annotate boolean whether to include the annotation
    * @param showCursors boolean whether to show reading room cursors
    * @param maxX int width required by showing software
    * @param maxY int height required by showing software
    * @return Object the image data
    */
   public Object getPageImage(int index,
                              boolean colourBars,
                              boolean renderImage,
                              boolean encrypt,
                              boolean annotate,
                              boolean showCursors,
                              int maxX,
                              int maxY)
   {
     return cr!=null?
              cr.getPageImage(index,colourBars,renderImage,encrypt,annotate,showCursors,
                              maxX,maxY):null;
   }

   /**
    * Get the page subset.
    *
    * @param index int which page
    * @return Object the data
    */
   public Object getPageData(int index)
   {
     return cr!=null?cr.getPageData(index):null;
   }

  /**
   * Return the subset or the first selected image.
   *
   * @param outputType int the kind of output to generate
   * @return Object the subset
   */
  public Object getSelectedSubset(int outputType)
  {
    return cr!=null?cr.getSelectedSubset(outputType):null;
  }

  /**
    * Get the image bounds of the first attachment.
    *
    * @return Rectangle the image bounds
    */
  public Rectangle getImageBounds()
  {
    return getImageBounds(0);
  }

  /**
    * Get the image bounds of an attachment, fitted to the rendered aspect ratio.
    *
    * @param index which attachment
    * @return Rectangle the image bounds
    */
  public Rectangle getImageBounds(int index)
  {
    if (cr==null)
    {
      // Without a renderer the bounds are empty.
      return new Rectangle(0,0,0,0);
    }

    // Asking for the index equal to the current attachment count creates a new attachment, and any
    // higher index returns null. Pages must therefore be visited in order from 0.
    MailAttachment msd=msp.getAttachment(index);
    Rectangle r=msd.getImageBounds();

    Dimension e=cr.getRenderedSize();
    // Shrink one side of the attachment box to the rendered aspect ratio, using integer division.
    // With a rendered size of 800x600 and a box of 1024x1024, 600*1024/800 = 768 fits, so the
    // height becomes 768 and the width stays 1024. A rendered width or height of zero throws
    // ArithmeticException.
    if (e.height*r.width/e.width<=r.height)
    {
      r.height=e.height*r.width/e.width;
    }
    else
    {
      r.width=e.width*r.height/e.height;
    }
    return r;
  }

  /**
    * Receive event from mail server.
    *
    * @param evt MailEvent
    */
  public void mailUpdate(MailEvent evt)
  {
    // Types 1 and 2 enable and disable posting. Type 5 opens the progress alert at 0, and type 7
    // updates it from a progress string.
    if (evt.type==1)
    {
      // find out if the mail server is up/down.
      mh.setPostEnabled(true);
    }
    else if (evt.type==2)
    {
      mh.setPostEnabled(false);
    }
    else if (evt.type==5)
    {
      // send mail.
      if (as==null)
      {
        as=getAlertService();
      }
      if (as!=null)
      {
        as.setAlertPercent(this,"Connecting..",0);
      }
    }
    else if (evt.type==7)
    {
      if (as==null)
      {
        as=getAlertService();
      }
      if (as!=null)
      {
        int percent=0;
        try
        {
          // Only every second token is read as a number. The tokens between them are skipped,
          // whatever they hold.
          StringTokenizer st=new StringTokenizer((String)evt.data," ");
          st.nextToken();
          int recipient=Integer.parseInt(st.nextToken());
          st.nextToken();
          int totalRecipients=Integer.parseInt(st.nextToken());
          st.nextToken();
          int part=Integer.parseInt(st.nextToken());
          st.nextToken();
          int totalParts=Integer.parseInt(st.nextToken());

          // Progress counts finished recipients plus the share of the current one. For a progress
          // string whose 2nd, 4th, 6th and 8th tokens are 2, 4, 3 and 6 (recipient 2 of 4, part 3
          // of 6): 100*1/4 = 25, then 100*3/24 = 12, giving 37. A zero total or a malformed string
          // throws. The catch keeps whatever percent was reached, and the text is still shown.
          percent=100*(recipient-1)/totalRecipients;
          percent+=100*part/(totalParts*totalRecipients);
        }
        catch (Exception e)
        {
        }
        as.setAlertPercent(this,(String)evt.data,percent);
      }
    }
    else if (evt.type==12)
    {
      // Types 12, 13 and 8 all close the alert and forget it, so the next send looks up the alert
      // service again.
      if (as!=null)
      {
        as.alertDone(this);
        if (isVisible())
        {
          repaint();
        }
        as=null;
      }
    }
    else if (evt.type==13)
    {
      if (as!=null)
      {
        as.alertDone(this);
        if (isVisible())
        {
          repaint();
        }
        as=null;
      }
    }
    else if (evt.type==8)
    {
      if (this.as!=null)
      {
        this.as.alertDone(this);
        if (isVisible())
        {
          repaint();
        }
        this.as=null;
      }
    }
  }

  /**
    * Find the AlertService.
    *
    * @return AlertService the alert service manager
    */
  public AlertService getAlertService()
  {
    // look for AlertService in parents
    Component c=this;
    // Walks up the containers to the nearest AlertService. Returns null if there is none.
    while (c!=null)
    {
      if (c instanceof AlertService)
      {
        return (AlertService)c;
      }
      else
      {
        c=c.getParent();
      }
    }
    return null;
  }

  /**
    * Update the specific image.
    *
    * @param page int page to change
    * @param width int the new width of the image
    * @param height int the new height of the image
    */
  private void updateAttachmentImageSize(int page,int width,int height)
  {
    MailAttachment msd=msp.getAttachment(page);
    // Sets an explicit size and then rebuilds without resetting to full size.
    msd.setPreferredImageSize(new Dimension(width,height));
    updateAttachmentImage(page,false);
  }

  /**
    * Update the specific image.
    *
    * @param page int page to change
    */
  private void updateAttachmentImage(int page)
  {
    updateAttachmentImage(page,true);
  }

  /**
    * Update the specific image.
    *
    * @param page int page to change
    * @param updateSize boolean whether to reset size of image to full size
    */
  private void updateAttachmentImage(int page,
                                     boolean updateSize)
  {
    if (updateSize)
    {
      MailAttachment msd=msp.getAttachment(page);
      // Resetting to full size reads cr here, so cr must be set.
      msd.setPreferredImageSize(cr.getRenderedSize());
    }
    Rectangle r=getImageBounds(page);
    Object data=null;
    // Type 0 renders the page to an image at the fitted bounds. Every other type sends the page's
    // data set, which is then re-encoded by type in the branches below.
    if (transferType==0)
    {
      data=cr.getPageImage(page,this.showBars,true,
                           this.imEncrypted,this.showAnno,showCursors,
                           r.width,r.height);
    }
    else
    {
      data=cr.getPageData(page);
    }
    if (data==null)
    {
      return;
    }

    // inform tabs
    if (data instanceof BufferedImage)
    {
      // compress jpegs to bytes, and decode to Image
      byte[] jpeg=null;
      try
      {
        // If encoding or decoding throws, data keeps the original BufferedImage and jpeg may stay
        // null. Both are still passed to the tabs below.
        jpeg=JPegDataFile.createJPeg((BufferedImage)data,quality);
        this.imageSize=jpeg.length;
        // The uncompressed size counts 3 bytes per pixel. For example, 640x480 gives 921600 bytes,
        // which is compared against the JPEG length.
        uncompressedSize=(((BufferedImage)data).getWidth(null)*
                          ((BufferedImage)data).getHeight(null)*3);

        // retrieve image for display
        Image im=JPegDataFile.decodeJpeg(jpeg,transferType==2);
        data=im;
      }
      catch (Exception e)
      {
        System.out.println("MailComposer: JPeg error");
        e.printStackTrace();
      }

      msp.setImage(page,(Image)data,jpeg);
      imageTab.setImage((Image)data);
    }
    else if (data instanceof Vector)
    {
      // Types 2 and 3 set a compressed transfer syntax, with 3 taking the j2k path. Any other type
      // resets each file to its default syntax.
      if (transferType==2)
      {
        Vector set=setJpegBaseline((Vector)data,false);
        this.uncompressedSize=getSetSize(set);
        this.imageSize=getCompressedSetSize(set);
        msp.setImage(page,set);
        imageTab.setDataSet(set,Study.isOneStudy(set),null,true);
      }
      else if (transferType==3)
      {
        Vector set=setJpegBaseline((Vector)data,true);
        this.uncompressedSize=getSetSize(set);
        this.imageSize=getCompressedSetSize(set);
        msp.setImage(page,set);
        imageTab.setDataSet(set,Study.isOneStudy(set),null,true);
      }
      else
      {
        Vector set=setDefaultSyntax((Vector)data);
        this.uncompressedSize=getSetSize(set);
        this.imageSize=getCompressedSetSize(set);
        msp.setImage(page,set);
        imageTab.setDataSet(set,Study.isOneStudy(set),null,true);
      }
    }
    else
    {
      System.out.println("MailComposer: unknown image content:"+data);
    }
    // Listeners are told the new sizes after every image rebuild, including after a JPEG error.
    // They are not told when no data was returned.
    informCompressionChange();
  }

  /**
    * Set the transfer syntax to JPegBaseline - this is just a hack.
    *
    * @param v Vector data set
    * @param j2k boolean whether to generate j2k instead
    * @return Vector data set
    */
  private Vector setJpegBaseline(Vector v,boolean j2k)
  {
    try
    {
      // The loop has no bound. It ends when elementAt runs past the end and the exception is
      // caught. Any other failure part way also stops it silently, leaving the earlier files
      // changed and the later ones untouched.
      for (int i=0;;i++)
      {
        DataFile df=(DataFile)v.elementAt(i);
        if (j2k)
        {
          // A positive desired ratio takes priority over quality. For example, a ratio of 8 passes
          // 16.0/8 = 2.0. Otherwise quality 1.0 or more asks for an unbounded setting, and lower
          // quality passes quality*2. Quality 0.4, for example, passes 0.8.
          if (desirableCompression>0)
          {
            df.setTransferSyntax("1.2.840.10008.1.2.4.90",
                                 0.99,16.0/desirableCompression);
          }
          else if (quality>=1.0)
          {
            df.setTransferSyntax("1.2.840.10008.1.2.4.90",
                                 1.0,Double.MAX_VALUE);
          }
          else
          {
            df.setTransferSyntax("1.2.840.10008.1.2.4.90",
                                 0.99,quality*2.0);
          }
        }
        else
        {
          df.setTransferSyntax("1.2.840.10008.1.2.4.50",quality);
        }
      }
    }
    catch (Exception e)
    {
    }

    return v;
  }

  /**
    * Reset the transfer syntax to the default - this is just a hack.
    *
    * @param v Vector data set
    * @return Vector data set
    */
  private Vector setDefaultSyntax(Vector v)
  {
    try
    {
      // Runs until elementAt throws past the end. An empty vector does nothing.
      for (int i=0;;i++)
      {
        DataFile df=(DataFile)v.elementAt(i);
        df.setDefaultTransferSyntax();
      }
    }
    catch (Exception e)
    {
    }

    return v;
  }

  /**
    * Estimate set size - this is just a hack.
    *
    * @param v Vector data set
    * @return int set size
    */
  private int getSetSize(Vector v)
  {
    int test=0;
    try
    {
      // Runs until elementAt throws past the end, so an empty vector gives 0. The estimate counts
      // 2 bytes per voxel plus the header. For example, 512x512x1 gives 524288 bytes plus the
      // header estimate.
      for (int i=0;;i++)
      {
        Object o=v.elementAt(i);
        DataFile df=(DataFile)o;
        test+=df.dimension[0]*df.dimension[1]*df.dimension[2]*2;
        test+=df.estimateHdrSize();
      }
    }
    catch (Exception e)
    {
    }
    return test;
  }

  /**
    * Estimate compressed set size - this is just a hack.
    *
    * @param v Vector data set
    * @return int set size
    */
  private int getCompressedSetSize(Vector v)
  {
    int test=0;
    try
    {
      // Same end-by-exception loop as getSetSize. DICOM files use their serialized size, and other
      // files use the same raw estimate as the uncompressed figure.
      for (int i=0;;i++)
      {
        Object o=v.elementAt(i);
        DataFile df=(DataFile)o;

        if (df instanceof DicomFile)
        {
          DicomFile dicomFile=(DicomFile)df;
          test+=dicomFile.getSerializedSize();
        }
        else
        {
          test+=df.dimension[0]*df.dimension[1]*df.dimension[2]*2;
          test+=df.estimateHdrSize();
        }
      }
    }
    catch (Exception e)
    {
    }
    return test;
  }

  /**
    * Notify listeners of change in compression.
    */
  private void informCompressionChange()
  {
    for (int p=0;p<listeners.size();p++)
    {
      DisplayPageListener dpl=(DisplayPageListener)listeners.elementAt(p);
      dpl.dataUpdated(this);
    }
  }

  /**
    * Notify listeners of mail sent.
    */
  private void informMailSent()
  {
    for (int p=0;p<listeners.size();p++)
    {
      DisplayPageListener dpl=(DisplayPageListener)listeners.elementAt(p);
      dpl.pageRemoved(this);
    }
  }

  /**
    * Get the compressed image size.
    *
    * @return int image size
    */
  public int getCompressedImageSize()
  {
    return imageSize;
  }

  /**
    * Get the uncompressed image size.
    *
    * @return int image size
    */
  public int getUncompressedImageSize()
  {
    return uncompressedSize;
  }

  /**
    * Get the content renderer contained in this.
    *
    * @return the content renderer (null if not set)
    */
  public ContentRenderer getContentRenderer()
  {
    return cr;
  }

  /**
    * Set the content.
    *
    * @param cr the content renderer
    */
  public void setContentRenderer(ContentRenderer cr)
  {
    this.cr=cr;
    // Unlike setDataSet, this reads cr without a null check, so it must be given a renderer.
    mh.setSubject("Request:"+cr.getTitle(true));
    int nPages=cr.getNumPages();
    for (int p=0;p<nPages;p++)
    {
      // Pages are visited from 0 upwards, so getAttachment creates each missing attachment in
      // turn.
      MailAttachment ma=msp.getAttachment(p);

      // header
      Hdr hdr=cr.getPageHeader(p);
      ma.setHeader(hdr);
      patientTab.setHeader(hdr);

      // update image
      updateAttachmentImage(p);

      // history
      String history=cr.getPageReport(p,"Clinical History");
      ma.addReport(history,"Clinical History");
      patientTab.setHistory(history);
      reportsTab.setHistory(history);

      // diagnosis
      String diagnosis=cr.getPageReport(p,"Diagnosis");
      ma.addReport(diagnosis,"Diagnosis");
      patientTab.setDiagnosis(diagnosis);
      reportsTab.setDiagnosis(diagnosis);

      // consultants report
      String consultants=cr.getPageReport(p,"Consultants Report");
      ma.addReport(consultants,"Consultants Report");
      reportsTab.setConsultantsReport(consultants);

      // tech advice
      String tech=cr.getPageReport(p,"Technical Advice");
      ma.addReport(tech,"Technical Advice");
      reportsTab.setAdvice(tech);
    }
  }

  /**
    * Set the desktop listener.
    *
    * @param al ActionListener
    */
  public void setDesktopListener(ActionListener al)
  {
    desktop=al;
  }

  /**
    * Get name of component.
    */
  public String getName()
  {
    return "Pukka-J Mail Composition";
  }

  /**
    * Handle user action.
    *
    * @param evt ActionEvent
    */
  public void actionPerformed(ActionEvent evt)
  {
    String ac=evt.getActionCommand();
    // Folding changes the attachment sizes, so the scroll pane is laid out again.
    if (ac.equals("CloseFold") ||
        ac.equals("OpenFold"))
    {
      msp.validate();
      repaint();
    }
    else if (ac.startsWith("EncryptDetails"))
    {
      // encrypt?
      try
      {
        hdrEncrypted=
          Boolean.valueOf(ac.substring(("EncryptDetails=").length())).
            booleanValue();
        // Only the demographics display changes here. Images are not re-rendered.
        msp.encryptDetails(hdrEncrypted);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (ac.startsWith("EncryptImages"))
    {
      // encrypt?
      try
      {
        imEncrypted=
          Boolean.valueOf(ac.substring(("EncryptImages=").length())).
            booleanValue();
        int nPages=cr.getNumPages();
        for (int p=0;p<nPages;p++)
        {
          // Image encryption is passed into rendering, so each page is rebuilt and its size reset.
          updateAttachmentImage(p);
        }
        repaint();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (ac.startsWith("EncryptReports"))
    {
      // encrypt?
      try
      {
        repEncrypted=
          Boolean.valueOf(ac.substring(("EncryptReports=").length())).
            booleanValue();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (ac.startsWith("ShowColorBars"))
    {
      // show colourbars
      try
      {
        showBars=
          Boolean.valueOf(ac.substring(("ShowColorBars=").length())).
            booleanValue();
        int nPages=cr.getNumPages();
        for (int p=0;p<nPages;p++)
        {
          // Rebuilds each page but keeps the size the user chose.
          updateAttachmentImage(p,false);
        }
        repaint();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (ac.startsWith("ShowAnnotation"))
    {
      // add annotation?
      try
      {
        showAnno=
          Boolean.valueOf(ac.substring(("ShowAnnotation=").length())).
            booleanValue();
        int nPages=cr.getNumPages();
        for (int p=0;p<nPages;p++)
        {
          updateAttachmentImage(p,false);
        }
        repaint();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (ac.startsWith("ShowCursors"))
    {
      // show reading room cursors?
      try
      {
        showCursors=
          Boolean.valueOf(ac.substring(("ShowCursors=").length())).
            booleanValue();
        int nPages=cr.getNumPages();
        for (int p=0;p<nPages;p++)
        {
          // Unlike colour bars and annotation, this also resets each image to its full rendered
          // size.
          updateAttachmentImage(p);
        }
        repaint();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (ac.equals("apply"))
    {
      // ignore
    }
    else if (ac.equals("cancel"))
    {
      // restore
      this.quality=savedQuality;
      // Cancel restores the saved quality, but the images are rebuilt only when a saved size
      // exists.
      if (savedImageSize!=null)
      {
        int nPages=cr.getNumPages();
        for (int p=0;p<nPages;p++)
        {
          updateAttachmentImageSize(p,savedImageSize.width,savedImageSize.height);
        }
      }
      repaint();
    }
    else if (ac.startsWith("Quality="))
    {
      // update quality
      try
      {
        String imageInformation=ac.substring(("Quality=").length());
        int comma=imageInformation.indexOf(",");
        // The command carries a quality and a compression ratio split by a comma, so
        // "Quality=0.8,10" gives quality 0.8 and ratio 10. With no comma, indexOf returns -1 and
        // substring throws. The catch below then reports it, and the quality and ratio stay as
        // they were.
        this.quality=Double.valueOf(imageInformation.substring(0,comma)).
                        doubleValue();
        desirableCompression=
                            Double.valueOf(imageInformation.substring(comma+1)).
                                     doubleValue();
        int nPages=cr.getNumPages();
        for (int p=0;p<nPages;p++)
        {
          updateAttachmentImage(p,false);
        }
        repaint();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (ac.startsWith("imagetype="))
    {
      // A change of image type rebuilds every page at full rendered size. A repeated type does
      // nothing.
      int imageType=Integer.parseInt(ac.substring(("imagetype=").length()));
      if (imageType!=transferType)
      {
        transferType=imageType;
        int nPages=cr.getNumPages();
        for (int p=0;p<nPages;p++)
        {
          updateAttachmentImage(p);
        }
      }
    }
    else if (ac.startsWith("Imagesize="))
    {
      // update image size
      try
      {
        int comma=ac.indexOf(",");
        // The x value is checked before y is parsed, so a width below 1 returns at once and leaves
        // every attachment unchanged. A height below 1 is ignored without any message. For
        // example, "Imagesize=640,480" resizes every page's image to 640 by 480.
        int x=Integer.parseInt(ac.substring(
                          ("Imagesize=").length(),comma));
        if (x<1)
        {
          return;
        }
        int y=Integer.parseInt(ac.substring(comma+1));
        if (y>=1)
        {
          int nPages=cr.getNumPages();
          for (int p=0;p<nPages;p++)
          {
            updateAttachmentImageSize(p,x,y);
          }
          msp.validate();
          repaint();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (ac.equals("sendmail"))
    {
      // send email
      synchronizeTabs();
      MailServer ms=null;
      try
      {
        // If no mail server can be obtained, the problem is only traced and nothing is sent.
        ms=
          QueryFactory.getMailServer(NCaseUI.getMailService(),true,false);
      }
      catch (QueryException qe)
      {
        NCaseUI.
          trace("MailComposer",
                "sendmail action "+qe,2);
        return;
      }
      ms.
        setLogin(NCaseUI.getString("Mail.to.user",NCaseUI.getUser())+
                 ":"+
                 NCaseUI.getString("Mail.to.pw",NCaseUI.getPassword()));
      ms.addMailListener(this);
      MailedImageContent mic=msp.getContent();
      mic.setEncryptAll();
      // The first argument of each preference matches the content codes used in getContent: 1 for
      // the header, 2 for the JPEG image and 0 for report text.
      mic.setEncryptionPreference(1,hdrEncrypted);
      mic.setEncryptionPreference(2,imEncrypted);
      mic.setEncryptionPreference(0,repEncrypted);
      // Sending runs on its own thread. Its mailUpdate and dispose callbacks arrive from that
      // thread.
      MailQ q=new MailQ(this,ms,this);
      q.send(mh,mic);
    }
    else
    {
      System.out.println("MailComposer.actionPerformed = "+ac);
    }
  }

  /**
    * Collapse/expand from the dialog - stub.
    */
  public void collapseDialog()
  {
  }

  /**
    * Respond to state change - change simultaneously displayed image.
    *
    * @param cce ChangeEvent
    */
  public void stateChanged(ChangeEvent cce)
  {
    Component tab=formatOptions.getComponentAt(formatOptions.getSelectedIndex());
    if (currentTab==tab)
    {
      return;
    }

    // The tab being left is synchronised before currentTab moves on, because synchronizeTabs
    // copies from whichever tab is current.
    synchronizeTabs();
    currentTab=(JComponent)tab;
  }

  /**
    * Update tabs with correct information
    */
  protected void synchronizeTabs()
  {
    // update tabs
    String report1=null, report2=null, report3=null, report4=null;
    // Only the first attachment is kept in step with the patient and reports tabs.
    MailAttachment msd=msp.getAttachment(0);
    // Each branch reads from the current tab and pushes its values to the others. The patient tab
    // carries only history and diagnosis, so it does not update the consultants or advice reports.
    if (currentTab==patientTab)
    {
      patientTab.updateHdr();
      report1=patientTab.getHistory();
      report2=patientTab.getDiagnosis();
      msd.updateDemographics();
      msd.updateReport("Clinical History",report1);
      msd.updateReport("Diagnosis",report2);
      reportsTab.setHistory(report1);
      reportsTab.setDiagnosis(report2);
    }
    else if (currentTab==msp)
    {
      msd.updateHdr();
      report1=msd.getReport("Clinical History");
      report2=msd.getReport("Diagnosis");
      report3=msd.getReport("Consultants Report");
      report4=msd.getReport("Technical Advice");
      patientTab.updateDemographics();
      patientTab.setHistory(report1);
      patientTab.setDiagnosis(report2);
      reportsTab.setHistory(report1);
      reportsTab.setDiagnosis(report2);
      reportsTab.setConsultantsReport(report3);
      reportsTab.setAdvice(report4);
    }
    else if (currentTab==reportsTab)
    {
      report1=reportsTab.getHistory();
      report2=reportsTab.getDiagnosis();
      report3=reportsTab.getConsultantsReport();
      report4=reportsTab.getAdvice();
      msd.updateReport("Clinical History",report1);
      msd.updateReport("Diagnosis",report2);
      msd.updateReport("Consultants Report",report3);
      msd.updateReport("Technical Advice",report4);
      patientTab.setHistory(report1);
      patientTab.setDiagnosis(report2);
    }
  }

  /**
    * Dispose of component.
    */
  public void dispose()
  {
    // The listener vector is dropped, so informing listeners after this would throw.
    listeners=null;
  }

  // private classes
  private static class MailAttachments extends AttachmentList
  {
    private ActionListener listener;
    private final MailComposer composer;

    public MailAttachments(MailComposer composer,ActionListener al)
    {
      super();
      this.composer=composer;
      this.listener=al;

      // the first attachment is compulsory
      MailAttachment msd=new MailAttachment(composer,listener);
      // One attachment always exists, so getAttachment(0) never returns null.
      add(msd);
    }

    public MailAttachment getAttachment(int n)
    {
      int nAttachments=getAttachmentCount();
      // Indexes below the count return the existing attachment. An index equal to the count
      // appends a new one, so the list only grows one at a time. Any higher index gets null.
      if (n<nAttachments)
      {
        return (MailAttachment)getComponent(n);
      }
      else if (n==nAttachments) // make a new attachment
      {
        MailAttachment msd=new MailAttachment(composer,listener);
        add(msd);
        return msd;
      }

      // index too high
      return null;
    }
  }

  /*
   * Display the demographics and other sensitive information
   */
  private static class MailAttachment extends FoldingPane
  {
    private Dimension preferredImageSize;
    private final MailComposer composer;

    public MailAttachment(MailComposer composer,ActionListener al)
    {
      super();
      this.composer=composer;
      this.listener=al;

      setBackground(Color.white);
      // Until an image fold exists, bounds come from this 1024x1024 default.
      preferredImageSize=new Dimension(1024,1024);
    }

    public Rectangle getImageBounds()
    {
      Component c=getFold("Image");
      if (c==null)
      {
        if (preferredImageSize!=null)
        {
          return new Rectangle(0,0,preferredImageSize.width,preferredImageSize.height);
        }

        Dimension d=getSize();
        return new Rectangle(0,0,d.width,d.height);
      }
      Dimension d=((ImageContent)c).getPreferredSize();
      return new Rectangle(0,0,d.width,d.height);
    }

    public void setPreferredImageSize(Dimension d)
    {
      preferredImageSize=d;
      Component c=getFold("Image");
      if (c!=null)
      {
        ((ImageContent)c).setPreferredSize(d);
      }
    }

    /**
      * Add a report.
      *
      * @param report String report
      * @param title String title
      */
    public void addReport(String report,String title)
    {
      TextContent tc=new TextContent(composer,title,report);
      addFold(title,tc,false);
    }

    /**
      * Add demographics.
      *
      * @param h Hdr
      */
    public void setHeader(Hdr h)
    {
      HeaderContent hc=new HeaderContent(h);
      // The patient ID is hidden only when encryption of details is switched off in the settings.
      hc.hidePatientID(!NCaseUI.getBoolean("Mail.to.encryptDetails",true));
      addFold("Demographics",hc,false);
    }

    /**
      * Add image
      *
      * @param im Image the decoded image
      * @param jpeg byte[] the jpeg data
      */
    public void setImage(Image im,byte[] jpeg)
    {
      Component c=getFold("Image");
      if (c!=null)
      {
        ((ImageContent)c).setImage(im,jpeg);
      }
      else
      {
        ImageContent ic=new ImageContent(composer,im,jpeg);
        ic.setPreferredSize(preferredImageSize);
        addFold("Image",ic,false);
      }
    }

    /**
      * Add image
      *
      * @param v Vector data set
      */
    public void setImage(Vector v)
    {
      Component c=getFold("Image");
      if (c!=null)
      {
        ((ImageContent)c).setImage(v);
      }
      else
      {
        ImageContent ic=new ImageContent(composer,v);
        ic.setPreferredSize(preferredImageSize);
        addFold("Image",ic,false);
      }
    }

    /**
      * Update the demographics content.
      */
    public void updateDemographics()
    {
      Component c=getFold("Demographics");
      if (c instanceof HeaderContent)
      {
        ((HeaderContent)c).updateContent();
      }
    }

    /**
      * Get the demographics (in case user has changed it).
      */
    public void updateHdr()
    {
      Component c=getFold("Demographics");
      if (c instanceof HeaderContent)
      {
        ((HeaderContent)c).updateHdr();
      }
    }

    /**
      * Set the report.
      */
    public void updateReport(String tag,String report)
    {
      Component c=getFold(tag);
      if (c instanceof TextContent)
      {
        ((TextContent)c).setContent(report);
      }
    }

    /**
      * Get the report (in case user has changed it).
      */
    public String getReport(String tag)
    {
      Component c=getFold(tag);
      if (c instanceof TextContent)
      {
        return ((TextContent)c).getContent();
      }
      return null;
    }
  }

  /*
   * Display the report.
   */
  private static class TextContent extends JPanel
  {
    private JTextArea textArea;
    private String title;
    private final MailComposer composer;

    public TextContent(MailComposer composer,String title,String content)
    {
      super();
      this.composer=composer;
      this.title=title;
      setLayout(null);
      textArea=new JTextArea(content);
      textArea.setBackground(new Color(221,221,221));
      setBackground(Color.white);
      add(textArea);
    }

    public Dimension getPreferredSize()
    {
      Dimension d=textArea.getPreferredSize();
      d.width+=32;
      d.height+=32;
      // The panel is at least 256 pixels tall and has a 16-pixel margin each side around the text.
      // The frame drawn in paint sits in that margin.
      if (d.height<256)
      {
        d.height=256;
      }
      return d;
    }

    public void paint(Graphics g)
    {
      super.paint(g);
      Dimension d=getSize();
      g.setColor(Color.black);
      Font f=textArea.getFont();
      g.setFont(f);
      int w=getFontMetrics(f).stringWidth(title);

      // The title breaks the top line of the frame. The line resumes 2 pixels after the text ends.
      g.drawLine(8,8,16,8);
      g.drawString(title,18,12);
      g.drawLine(20+w,8,d.width-8,8);

      g.drawLine(d.width-8,8,d.width-8,d.height-8);

      g.drawLine(d.width-8,d.height-8,8,d.height-8);

      g.drawLine(8,d.height-8,8,8);
    }

    public void doLayout()
    {
      Dimension d=getSize();
      textArea.setBounds(16,16,d.width-32,d.height-32);
    }

    /**
      * @return the content
      */
    public String getContent()
    {
      return textArea.getText();
    }

    /**
      * Set the content.
      *
      * @param s the content
      */
    public void setContent(String s)
    {
      textArea.setText(s);
    }
  }

  /*
   * Display the SplashPage.
   */
  private static class ImageContent extends SplashPage
  {
    private Image im;
    private byte[] jpg;
    private Dimension preferredSize;
    private Vector set;
    private final MailComposer composer;

    public ImageContent(MailComposer composer,Image im,byte[] jpeg)
    {
      super();
      this.composer=composer;
      this.im=im;
      this.jpg=jpeg;
      setBackground(Color.white);
    }

    public ImageContent(MailComposer composer,Vector set)
    {
      super();
      this.composer=composer;
      this.set=set;
      setDataSet(set,Study.isOneStudy(set),null,true);
    }

    public void setImage(Image im,byte[] jpg)
    {
      // Dropping the data set before storing the image stops the splash page from drawing the old
      // set under it.
      set=null;
      setDataSet(null);
      this.im=im;
      this.jpg=jpg;
    }

    public void setImage(Vector set2)
    {
      im=null;
      jpg=null;
      set=set2;
      setDataSet(set,Study.isOneStudy(set),null,true);
    }

    public Object getContent()
    {
      // Encoded JPEG bytes take priority over the data set. setImage clears whichever one is not
      // in use.
      if (jpg!=null)
      {
        return jpg;
      }
      return set;
    }

    public void paint(Graphics g)
    {
      super.paint(g);
      if (im!=null)
      {
        Dimension d=getSize();
        d=ImageData.getBestFit(new Dimension(im.getWidth(null),
                                             im.getHeight(null)),
                               d);

        // The best-fit image is drawn centred in the panel.
        int x=(getSize().width-d.width)/2;
        int y=(getSize().height-d.height)/2;
        g.drawImage(im,x,y,d.width,d.height,null);
      }
    }

    public void setPreferredSize(Dimension d)
    {
      preferredSize=d;
    }

    public Dimension getPreferredSize()
    {
      if (preferredSize!=null)
      {
        return preferredSize;
      }
      else if (im!=null)
      {
        return new Dimension(im.getWidth(null),im.getHeight(null));
      }
      // Falls back to 512x512 when there is neither a set size nor an image.
      return new Dimension(512,512);
    }
  }

  /**
   * ImageTab displays the image or data set to be mailed.
   */
  private static class ImageTab extends SplashPage
  {
    private Image im;
    private final MailComposer composer;

    public ImageTab(MailComposer composer)
    {
      super();
      this.composer=composer;
      setBackground(Color.white);
    }

    public void setImage(Image im)
    {
      // The tv and its data are cleared only when an image was already shown. The tv is then
      // detached, so that paint draws only the image.
      if (this.im!=null)
      {
        tv.setDragMode(0,null);
        super.setDataSet(null);
      }
      if (tv.getParent()!=null)
      {
        remove(tv);
      }
      this.im=im;
      RepaintManager.currentManager(this).markCompletelyDirty(this);
      repaint();
    }

    public void setDataSet(Vector data,
                           boolean oneStudy,
                           Vector profiles,
                           boolean refresh)
    {
      this.im=null;
      // The tv is put back, since setImage may have removed it.
      if (tv.getParent()==null)
      {
        add(tv);
      }
      tv.setDragMode(dragMode,dragType);
      super.setDataSet(data,oneStudy,profiles,refresh);
    }

    public void paint(Graphics g)
    {
      super.paint(g);
      if (im!=null)
      {
        Dimension d=getSize();
        d=ImageData.getBestFit(new Dimension(im.getWidth(null),
                                             im.getHeight(null)),
                               d);
        int x=(getSize().width-d.width)/2;
        int y=(getSize().height-d.height)/2;
        g.drawImage(im,x,y,d.width,d.height,null);
      }
    }
  }

  /**
    * ReportsTab contains fields for entering reports.
    */
  private static class ReportsTab extends JPanel
  {
    private TextContent historyArea;
    private TextContent diagnosisArea;
    private TextContent consultantArea;
    private TextContent adviceArea;
    private final MailComposer composer;

    public ReportsTab(MailComposer composer)
    {
      super();
      this.composer=composer;
      historyArea=
         new TextContent(composer,"Clinical History","");
      add(historyArea);

      diagnosisArea=
         new TextContent(composer,"Diagnosis","");
      add(diagnosisArea);

      consultantArea=
         new TextContent(composer,"Consultant's Report","");
      add(consultantArea);

      adviceArea=
         new TextContent(composer,"Technical Advice","");
      add(adviceArea);
    }

    public void doLayout()
    {
      Dimension d=getSize();
      // Lays the four reports out in a 2x2 grid of equal quarters.
      int w=d.width/2;
      int h=d.height/2;
      historyArea.setBounds(0,0,w,h);
      diagnosisArea.setBounds(w,0,w,h);
      consultantArea.setBounds(0,h,w,h);
      adviceArea.setBounds(w,h,w,h);
    }

    /**
      * Set the history report.
      *
      * @param text String
      */
    public void setHistory(String text)
    {
      historyArea.setContent(text);
    }

    /**
      * Set the diagnosis report.
      *
      * @param text String
      */
    public void setDiagnosis(String text)
    {
      diagnosisArea.setContent(text);
    }

    /**
      * Set the consultant's report.
      *
      * @param text String
      */
    public void setConsultantsReport(String text)
    {
      consultantArea.setContent(text);
    }

    /**
      * Set the technical advice report.
      *
      * @param text String
      */
    public void setAdvice(String text)
    {
      adviceArea.setContent(text);
    }

    /**
      * Get the history report.
      *
      * @return text String
      */
    public String getHistory()
    {
      return historyArea.getContent();
    }

    /**
      * Get the diagnosis report.
      *
      * @return text String
      */
    public String getDiagnosis()
    {
      return diagnosisArea.getContent();
    }

    /**
      * Get the consultant's report.
      *
      * @return text String
      */
    public String getConsultantsReport()
    {
      return consultantArea.getContent();
    }

    /**
      * Get the technical advice report.
      *
      * @return text String
      */
    public String getAdvice()
    {
      return adviceArea.getContent();
    }
  }

  /**
    * PatientTab contains fields for entering patient details.
    */
  private static class PatientTab extends JPanel
  {
    private HeaderContent demographics;
    private TextContent history;
    private TextContent diagnosis;
    private final MailComposer composer;

    public PatientTab(MailComposer composer)
    {
      super();
      this.composer=composer;
      setLayout(null);
      demographics=new HeaderContent(null);
      add(demographics);
      history=
        new TextContent(composer,"Clinical History","");
      add(history);
      diagnosis=
        new TextContent(composer,"Diagnosis","");
      add(diagnosis);
    }

    /**
    * Set the header.
    *
    * @param h Hdr
    */
    public void setHeader(Hdr h)
    {
      demographics.setHdr(h);
      if (isShowing())
      {
        repaint();
      }
    }

    /**
    * Update the header content.
    */
    public void updateHdr()
    {
      demographics.updateHdr();
    }

    /**
    * Update the header content.
    */
    public void updateDemographics()
    {
      demographics.updateContent();
    }

    public void doLayout()
    {
      Dimension d=getSize();
      int w=d.width/2;
      int h=d.height/2;
      // Demographics take the left half at full height. History and diagnosis share the right
      // half.
      demographics.setBounds(0,0,d.width/2,d.height);
      history.setBounds(w,0,w,h);
      diagnosis.setBounds(w,h,w,h);
    }

    /**
      * Set the history report.
      *
      * @param text String
      */
    public void setHistory(String text)
    {
      history.setContent(text);
    }

    /**
      * Set the diagnosis report.
      *
      * @param text String
      */
    public void setDiagnosis(String text)
    {
      diagnosis.setContent(text);
    }

    /**
      * Get the history report.
      *
      * @return text String
      */
    public String getHistory()
    {
      return history.getContent();
    }

    /**
      * Get the diagnosis report.
      *
      * @return text String
      */
    public String getDiagnosis()
    {
      return diagnosis.getContent();
    }
  }

  /**
   * AttachmentsTab contains main mail format input component
   */
  private static class AttachmentsTab extends JScrollPane
  {
    private final MailComposer composer;

    public AttachmentsTab(MailComposer composer,ActionListener al)
    {
      super();
      this.composer=composer;
      setBackground(Color.white);
      getViewport().setBackground(Color.white);
      getViewport().setView(new MailAttachments(composer,al));
    }

    public MailAttachment getAttachment(int n)
    {
      return ((MailAttachments)getViewport().getView()).getAttachment(n);
    }

    /**
      * Return the demographics field (if it exists).
      *
      * @return HeaderContent
      */
    public HeaderContent getDemographics()
    {
      // Returns the first header fold found in any attachment, or null if there is none.
      MailAttachments ma=(MailAttachments)getViewport().getView();
      int nAttachments=ma.getAttachmentCount();
      for (int a=0;a<nAttachments;a++)
      {
        MailAttachment msd=ma.getAttachment(a);
        int nFolds=msd.getFoldCount();
        for (int f=0;f<nFolds;f++)
        {
          Component c=msd.getFold(f);
          if (c instanceof HeaderContent)
          {
            return (HeaderContent)c;
          }
        }
      }
      return null;
    }

    public String getTitle()
    {
      HeaderContent hc=getDemographics();
      if (hc!=null)
      {
        return hc.getTitle();
      }
      // Used as the title when no demographics fold exists.
      return "Reading Request";
    }

    public void encryptDetails(boolean b)
    {
      HeaderContent hc=getDemographics();
      if (hc!=null)
      {
        hc.hidePatientID(!b);
      }
    }

    public MailedImageContent getContent()
    {
      MailedImageContent m=new MailedImageContent();
      MailAttachments ma=(MailAttachments)getViewport().getView();
      int nAttachments=ma.getAttachmentCount();
      for (int a=0;a<nAttachments;a++)
      {
        MailAttachment ca=ma.getAttachment(a);
        // Attachment index a is used directly as the chapter, and the fold index f gives the order
        // within it.
        int chapter=a; // 1 to 1 mapping
        int nFolds=ca.getFoldCount();
        for (int f=0;f<nFolds;f++)
        {
          Object h=ca.getFold(f);
          String foldName=ca.getFoldName(f);
          if (h instanceof HeaderContent)
          {
            m.addContent(foldName,
                         ((HeaderContent)h).getContent(),
                         1,
                         chapter,f);
          }
          else if (h instanceof ImageContent)
          {
            Object o=((ImageContent)h).getContent();
            if (o instanceof byte[])
            {
              m.addContent(foldName,
                           o,
                           2,
                           chapter,f);
            }
            else if (o instanceof Vector && !NCaseUI.getBoolean("Mail.to.classes"))
            {
              Vector v=(Vector)o;
              byte[][] b=new byte[v.size()][];
              for (int q=0;q<v.size();q++)
              {
                try
                {
                  ByteArrayOutputStream baos=new ByteArrayOutputStream();
                  GZIPOutputStream gzop=new GZIPOutputStream(baos);
                  DicomFile df=null;
                  if (v.elementAt(q) instanceof DicomFile)
                  {
                    df=(DicomFile)v.elementAt(q);
                  }
                  else
                  {
                    df=new DicomFile((DataFile)v.elementAt(q));
                  }
                  byte[] serialState=df.serializeIOD(true); // serialise only minimal IOD
                  gzop.write(serialState,0,serialState.length);
                  gzop.close();
                  b[q]=baos.toByteArray();
                }
                catch (Exception e)
                {
                  // The failure is printed and that file's entry stays empty.
                  e.printStackTrace();
                }
              }
              m.addContent(foldName,
                           b,
                           4,
                           chapter,f);
            }
            else if (o instanceof Vector)
            {
              // serialise the data
              try
              {
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                ObjectOutputStream oop=new ObjectOutputStream(new GZIPOutputStream(baos));
                oop.writeObject(o);
                oop.close();
                m.addContent(foldName,
                             baos.toByteArray(),
                             3,
                             chapter,f);
              }
              catch (Exception e)
              {
                // If serialization fails, this fold is left out of the mail.
                NCaseUI.trace("MailComposer",
                              "Failed to serialize content: "+e,
                              2);
              }
            }
            else
            {
              NCaseUI.trace("MailComposer",
                            "unknown content encoding: "+o,
                            2);
            }
          }
          else if (h instanceof TextContent)
          {
            m.addContent(foldName,
                         ((TextContent)h).getContent(),
                         0,
                         chapter,f);
          }
        }
      }
      return m;
    }

    /**
      * Update the image
      *
      * @param page int the folder
      * @param image Image the image
      * @param jpeg byte[] the image
      */
    public void setImage(int page,Image image,byte[] jpeg)
    {
      MailAttachment msd=((MailAttachments)getViewport().getView()).getAttachment(page);
      msd.setImage(image,jpeg);
      RepaintManager.currentManager(this).markCompletelyDirty(this);
      repaint();
    }

    /**
      * Update the image if an uncompressable data set.
      *
      * @param page int the folder
      * @param v Vector dataset
      */
    public void setImage(int page,Vector v)
    {
      MailAttachment msd=
            ((MailAttachments)getViewport().getView()).getAttachment(page);
      msd.setImage(v);
      RepaintManager.currentManager(this).markCompletelyDirty(this);
      repaint();
    }
  }

  /**
    * Send MailServer within a thread.
    */
  private static class MailQ extends Thread
  {
    private MailServer ms;
    private MailHeaderDisplay mh;
    private MailedImageContent mic;
    private MailListener ml;
    private final MailComposer composer;

    public MailQ(MailComposer composer,MailServer ms,MailListener ml)
    {
      super("MailComposer.MailQ");
      this.composer=composer;
      this.ms=ms;
      this.ml=ml;
    }

    public void send(MailHeaderDisplay mh,MailedImageContent mic)
    {
      this.mh=mh;
      this.mic=mic;
      mh.setPostEnabled(false);
      // Posting is disabled before the thread starts so a second send cannot begin. run re-enables
      // it on both success and failure.
      start();
    }

    public void run()
    {
      // send
      try
      {
        ms.send(mh.getSubject(),
                mh.getTo(),
                mh.getCC(),
                mh.getBCC(),
                mic);
        // Event 13 reports success and event 8 reports failure. Both let mailUpdate close the
        // progress alert.
        ml.mailUpdate(new MailEvent(13,ms,mic));
      }
      catch (Exception e)
      {
        mh.setPostEnabled(true);
        NCaseUI.trace("MailComposer","sendmail send=>"+e,2);
        ml.mailUpdate(new MailEvent(8,ms,e));
        return;
      }
      mh.setPostEnabled(true);
      // Listeners hear pageRemoved and the desktop gets "dispose" only after a successful send.
      composer.informMailSent();

      // shut dialog
      if (composer.desktop!=null)
      {
        composer.desktop.actionPerformed(
                           new ActionEvent(this,
                                           ActionEvent.ACTION_PERFORMED,
                                           "dispose"));
      }
    }
  }
}
