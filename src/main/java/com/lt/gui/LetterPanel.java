/*
 * Builds the letter editor's main Swing panel and routes every command from its toolbar, page
 * browser and pages. The constructor wires a LetterToolBar and a LetterPageBrowser to this panel
 * as their LetterPanelListener, and gives the panel's LetterUndoManager to the LetterPageBase that
 * holds the pages. Insert and style commands act on the page and part last reported by
 * gainFocusAction, then refresh the browser labels. Loading reads an .ltx file into a Letter and
 * rebuilds the page base and browser from it; saving fills a new Letter from the pages, and
 * exportLetter writes its XML to the chosen file.
 */
package com.lt.gui;

import com.lt.DataBag;
import com.lt.Letter;
import com.lt.LetterListener;
import com.lt.Page;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

// User control part panels

/** User control panel */
public class LetterPanel extends JPanel implements LetterListener, LetterPanelListener
{
  private static final long serialVersionUID = 20080917153101L;

  /**
   * Directory remembered from the last save or image selection and preset in the file dialogs that
   * follow.
   */
  private File currentDir = null;
  /**
   * Accessory shown in the file chooser; it also receives the chooser's property changes.
   */
  private FileChooserAccessory fca = null;
  /** 
   * For file chooser 
   */
  private FileExtFilter imgFilter = null;
  private FileExtFilter ltxFilter = null;      // For file chooser
  /**
   * Single chooser reused by the open, save and image dialogs; each dialog removes the other
   * kind's filter and adds its own before showing, so only images or only .ltx letters are
   * offered.
   */
  private JFileChooser fileChooser = null;
  private JScrollPane browScrollPane = null;
  private JScrollPane pageScrollPane = null;

  /**
   * Letter last loaded or saved; it is cleaned with cleanObject before being replaced.
   */
  private Letter letter = null;
  private LetterPageBase pageBase = null;       // Letter page base
  private LetterPageBrowser pageBrowser = null; // Letter page label list
  private LetterToolBar toolBar = null;         // Menu and button toolbars
  private LetterUndoManager undoManager = null; // Unified management undo/redo

  /**
   * Both focus fields are set by gainFocusAction and cast to PagePanel and PagePart by the insert
   * helpers; lostFocusAction leaves them set, so the last focused part stays the target.
   */
  private Object pageObj = null;                // Focus PagePanel object
  private Object partObj = null;                // Focus PagePart object
  /**
   * Target of file-mode saves; exportLetter writes to it only while saveAsFile is true, which
   * saveLetterAction sets for file mode and clears for server mode.
   */
  private File saveFile = null;
  private boolean saveAsFile = false;

  /**
   * Private; instances come from newPanel. With no layout manager set, the doLayout override
   * places the toolbar and both scroll panes.
   */
  private LetterPanel()
  {    
    // The letter parsing class configured before constructing the interface.
    DataBag.initialLetterParser();

    // Settings
    Dimension dim = new Dimension(1024, 768);  // Newly created, the interface on this size
    setSize(dim);
    setPreferredSize(dim);
    setMaximumSize(dim);
    setMinimumSize(dim);
    setLayout( null ); // Always use absolute layout
    
    // Undo/Redo management
    undoManager = new LetterUndoManager();
    
    String[] imgExt = { "gif", "jpg", "png"};
    imgFilter = new FileExtFilter (imgExt, "*.gif;*.jpg;*.png"); 
    ltxFilter = new FileExtFilter("ltx"); 
    
    // Initialize the file selector
    fileChooser = new JFileChooser();
    fca = new FileChooserAccessory(fileChooser);
    fileChooser.setMultiSelectionEnabled(false);  // Does not support multiple selection
    fileChooser.addPropertyChangeListener(fca);
    fileChooser.setAccessory(fca);

    // Create a LetterToolBar
    toolBar = LetterToolBar.newToolBar();
    toolBar.addLetterPanelListener(this);
    toolBar.setPageBrowserOn(true);
    add(toolBar);

    // Create the LetterPageBrowser
    pageBrowser = new LetterPageBrowser();
    pageBrowser.addLetterPanelListener(this);
    browScrollPane = new JScrollPane(pageBrowser);
    add(browScrollPane);

    // Create the LetterPageBase holding the composition pages
    Dimension baseDim = new Dimension(1016, 1424);
    // The page base gets this panel as its listener and shares the panel's undo manager.
    pageBase = LetterPageBase.newPanel(baseDim, this, undoManager);
    pageScrollPane = new JScrollPane(pageBase);
    add(pageScrollPane);
    
    addPage(); // At least a page
  }
  
  /**
   * Undo and redo check canUndo and canRedo first, so an empty history makes the action do
   * nothing.
   */
  private void undo()
  {
    if(undoManager.canUndo())
      undoManager.undo();
  }
  
  private void redo()
  {
    if(undoManager.canRedo())
      undoManager.redo();
  }
  
  private void addImage(File imgFile, boolean replace)
  {
    ComImage comImage = new ComImage(imgFile);
    // A file that could not be read as an image gives a ComImage without a size; it is left out.
    if (!comImage.isPreferredSizeSet()) return;
    ((PagePanel)pageObj).insertImage(partObj, comImage, replace);
  }
  
  /**
   * Creates a text area part whose id comes from the focused part's getNextAreaID; x and y serve
   * both as the new part's size and as the insert arguments.
   */
  private void addTextArea(String text, int x, int y)
  {
    Dimension dim = new Dimension(x, y);
    String pid = ((PagePart)partObj).getNextAreaID();
    PagePart part = new PagePart(pid, 3, dim, this, undoManager);
    part.setText(text);
    ((PagePanel)pageObj).insertTextArea(partObj, part, x, y);
  }
  
  /**
   * Builds a table part of bordered, fixed-size cells, each x/rows wide and y/columns high. The
   * outer loop runs over columns and the inner over rows, so with rows 3, columns 2, x 300 and y
   * 200 the cells pid[0] to pid[2] sit at (0,0), (100,0), (200,0) and pid[3] to pid[5] at (0,100),
   * (100,100), (200,100), each 100x100. Zero rows or columns throws ArithmeticException at the
   * division.
   */
  private void addTable(int rows, int columns, int x, int y)
  {
    Dimension dim = new Dimension(x, y);
    String pid = ((PagePart)partObj).getNextAreaID();
    PagePart part = new PagePart(pid, 3, dim, this, undoManager);
    part.setTableLayout(true, rows, columns);
    Dimension partDim = new Dimension(x/rows, y/columns);
    for(int i = 0, id = 0; i < columns; i++)
      for(int j = 0; j < rows; j++)
      {
        String aid = pid + "[" + (id++) + "]";
        PagePart pagePart = new PagePart(aid, 3, partDim, this, undoManager);
        pagePart.setShowBorder(true);
        pagePart.setResizable(false);
        part.insertTextArea(pagePart, j * partDim.width, i * partDim.height, partDim.width, partDim.height);
      }
    ((PagePanel)pageObj).insertTextArea(partObj, part, x, y);
  }
    
  private void addCheckBox(String imgName, boolean selected, int h, int w)
  {
    ((PagePanel)pageObj).insertCheckBox(partObj, imgName, selected, h, w);    
  }
  
  private void addTextField(String name, String defText, int h, int w)
  {
    ((PagePanel)pageObj).insertTextField(partObj, name, defText, h, w);    
  }
  
  /**
   * imgSizeParam must hold at least two values; its first two give the replace image's size.
   */
  private void addReplaceImage(String replaceTag, int[] imgSizeParam, int x, int y)
  {
    ComReplaceImage comImg = new ComReplaceImage(replaceTag, imgSizeParam[0], imgSizeParam[1]);
    ((PagePanel)pageObj).insertReplaceImage(partObj, comImg, x, y);
  }
  
  private void addReplaceText(String regex, String replacement, int x, int y)
  {
    ComReplaceText comText = new ComReplaceText(regex, replacement);
    ((PagePanel)pageObj).insertReplaceText(partObj, comText, x, y);
  }
  
  private void setTextFont(String family, int size, Color color, boolean bold, boolean italic, boolean under)
  {
    ((PagePanel)pageObj).setTextStyle(partObj, family, size, color, bold, italic, under);    
  }
  
  ///////////////////////////////////////////////////////////////////////////////
  // Swing overrides
  
  public void doLayout()
  {
    // The toolbar spans the full width at its preferred height; the browser pane sits below it on
    // the left at its preferred width, and the page pane fills the rest. For a 1024x768 panel, a
    // 60-high toolbar and a 150-wide browser give the page pane (150, 60, 874, 708); with the
    // browser hidden it starts at x 0 and is 1024 wide.
    Dimension dim = getSize();
    int x = 0;
    int y = 0;
    // Menu and toolbar
    if(toolBar != null)
    {
      Dimension toolBarPreferred = toolBar.getPreferredSize();
      toolBar.setBounds(0, 0, dim.width, toolBarPreferred.height);
      y += toolBarPreferred.height;
    }
    Dimension browPreferred = browScrollPane.getPreferredSize();
    browScrollPane.setBounds(0, y, browPreferred.width, dim.height - y);
    if(browScrollPane.isVisible())
      x += browPreferred.width;
    if(pageScrollPane != null)
      pageScrollPane.setBounds(x, y, dim.width - x, dim.height - y);
  }
  
  ///////////////////////////////////////////////////////////////////////////////
  // Menu bar and toolbar action
  
  public void newLetterAction()
  {
    // Clears the old letter, resets the page base to fresh pages and lists only the new first page
    // in the browser.
    if(letter != null)
      letter.cleanObject();

    PagePanel pp = pageBase.newPages();
    pageBrowser.cleanPages();
    pageBrowser.addPageLabel(pp);
    browScrollPane.doLayout();
    repaint();
  }
  
  public void saveLetterAction(String mode, String acc)
  {
    // Server mode only clears saveAsFile, so exportLetter then writes nothing.
    if(mode.equals("server"))
    {
      saveAsFile = false;
    } else if(mode.equals("file"))
    {
      saveAsFile = true;
      fileChooser.removeChoosableFileFilter(imgFilter);
      fileChooser.addChoosableFileFilter(ltxFilter);
      fileChooser.setDialogTitle("Save letter");
      if(currentDir != null)
        fileChooser.setCurrentDirectory(currentDir);
      // Suggests acc as the file name, adding .ltx unless present: "memo" becomes "memo.ltx".
      String loadName = acc.endsWith(".ltx") ? acc : acc + ".ltx";
      File f = new File(loadName);
      fileChooser.setSelectedFile(f);
      if(fileChooser.showSaveDialog(
          this)==JFileChooser.APPROVE_OPTION)
      {
        saveFile = fileChooser.getSelectedFile();
        // saveFile must be set before saveLetterFile runs, since exportLetter writes to it; acc is
        // passed on as the letter's id.
        saveLetterFile(acc);
        currentDir = saveFile.getParentFile();
      }
      f = null;
    }
  }
  
  public void loadLetterAction(String mode)
  {
    if(mode.equals("server"))
    {
      
    } else if(mode.equals("file"))
    {
      fileChooser.removeChoosableFileFilter(imgFilter);
      fileChooser.addChoosableFileFilter(ltxFilter);
      fileChooser.setDialogTitle("Open letter");
      if(currentDir != null)
        fileChooser.setCurrentDirectory(currentDir);      
      fileChooser.setSelectedFile(null);
      if(fileChooser.showOpenDialog(
          this)==JFileChooser.APPROVE_OPTION)
      {
        File loadFile = fileChooser.getSelectedFile();
        StringBuffer ltxContent = null;
        try
        {
          FileReader fr = new FileReader(loadFile);
          BufferedReader br = new BufferedReader(fr);
          ltxContent = new StringBuffer();
          
          while(br.ready()) ltxContent.append(br.readLine()).append('\n');
          br.close();
          br = null;
          fr.close();
          fr = null;
          loadLetter(ltxContent.toString());
        } catch (FileNotFoundException e)
        {
          // A missing or unreadable file is only printed; loadLetter is skipped and the current
          // pages stay.
          e.printStackTrace();
        } catch (IOException e)
        {
          e.printStackTrace();
        }
        ltxContent = null;
      }
    }
  }
  
  public void pageBwrAction(boolean pageBrowse) 
  {
    // Hiding the browser and laying out again lets doLayout widen the page pane to the left edge.
    browScrollPane.setVisible(pageBrowse);
    doLayout();
  }
  
  public void undoAction()
  {
    undo();
  }
  
  public void redoAction()
  {
    redo();
  }

  public void cuteAction() {}
  public void pasteAction() {}
  
  public void addHeaderAction(boolean header)
  {    
    // The browser labels are refreshed after the header or footer changes so they match the pages.
    pageBase.setHeader(header);
    pageBrowser.updatePageLabel();
  }
  public void addFooterAction(boolean footer)
  {
    pageBase.setFooter(footer);    
    pageBrowser.updatePageLabel();
  }

  
  //////////////////////////////////////////////////////////////////////////////
  // Content operation
  
  public void addImageAction(boolean replace)
  {
    // Insert actions need a focused page and part; without them the request is ignored.
    if(pageObj != null && partObj != null)
    {
      fileChooser.removeChoosableFileFilter(ltxFilter);
      fileChooser.addChoosableFileFilter(imgFilter);
      fileChooser.setDialogTitle("Select image");
      if(currentDir != null)
        fileChooser.setCurrentDirectory(currentDir);

      if(fileChooser.showOpenDialog(
          this)==JFileChooser.APPROVE_OPTION)
      {
        File imgFile = fileChooser.getSelectedFile();
        // The image's folder becomes the start directory for later dialogs.
        currentDir = imgFile.getParentFile();
        addImage(imgFile, replace);
        pageBrowser.updatePageLabel();
        imgFile = null;
      }
    }
  }
  
  public void addCheckBoxLetterAction(String name, boolean selected, int x, int y)
  {
    if(pageObj != null && partObj != null)
    {
      addCheckBox(name, selected, x, y);      
      pageBrowser.updatePageLabel();
    }
  }
  
  public void addTextFieldLetterAction(String name, String defText, int x, int y)
  {
    if(pageObj != null && partObj != null)
    {
      addTextField(name, defText, x, y);      
      pageBrowser.updatePageLabel();
    }
  }
  
  public void addTextAreaAction(String text, int x, int y)
  {
    if(pageObj != null && partObj != null)
    {
      addTextArea(text, x, y);    
      pageBrowser.updatePageLabel();
    }
  }
  
  public void addTableAction(int x, int y, int h, int w)
  {
    // Only opens the table dialog; tableAction builds the table.
    if(pageObj != null && partObj != null)
      toolBar.openTableDialog();
  }
  
  public void tableAction(int x, int y, int h, int w)
  {
    if(pageObj != null && partObj != null)
    {
      // Passes x and y on as the row and column counts and h and w as the table's overall size.
      addTable(x, y, h, w);   
      pageBrowser.updatePageLabel();
    }
  }
  
  public void addReplaceAction()
  {
    if(pageObj != null && partObj != null)
    {
      PagePanel pp = (PagePanel)pageObj;
      // Preloads the replace dialog with the focused part's selected text and its length values.
      String text = pp.getSelectText(partObj);
      int[] selectTextLen = pp.getSelectTextLen(partObj);
      toolBar.openReplaceDialog(text, selectTextLen);    
      pageBrowser.updatePageLabel();
    }
  }
  
  public void replaceTextAction(String replaceTag, String replacement, int begin, int len)
  {
    if(pageObj != null && partObj != null)
    {
      addReplaceText(replaceTag, replacement, begin, len);      
      pageBrowser.updatePageLabel();
    }
  }
  
  public void replaceImageAction(String replaceTag, int[] imgSizeParam, int h, int w)
  {
    if(pageObj != null && partObj != null)
    {
      addReplaceImage(replaceTag, imgSizeParam, h, w);
      pageBrowser.updatePageLabel();
    }
  }
  
  public void changeTextAction(String font, int size, Color fore, boolean bold, boolean italic, boolean under)
  {
    if(pageObj != null && partObj != null)
    {
      setTextFont(font, size, fore, bold, italic, under);
      pageBrowser.updatePageLabel();
    }
  }
  
  public void gainFocusAction(Object page, Object part)
  {
    // Records the page and part that later insert and style actions target.
    pageObj = page;
    partObj = part;
  }
  
  public void lostFocusAction(Object page, Object part) {}
  
  public void getTextInfo(String font, int size, Color fore, boolean bold, boolean italic, boolean come)
  {
    // Shows the focused text's style in the toolbar controls.
    toolBar.setFont(font, size, fore, bold, italic, come);
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // LetterListener interface
  
  public boolean addLetterListener(LetterListener the_listener) 
  { 
    // With no letter present the listener is not stored and false is returned.
    if(letter != null)
      return letter.addLetterListener(the_listener);
    return false;
  }   
  public boolean removeLetterListener(LetterListener the_listener){
    if(letter != null)
      return letter.removeLetterListener(the_listener);
    return false;  
  }         
  
  /////////////////////////////////////////////////////////////////////////////
  // Letter process
  public void loadLetter(String ltxDefine)
  {
    // A null definition leaves everything unchanged apart from the cursor. The old letter is
    // cleaned before a new one imports the text, and pages are rebuilt only when the import
    // succeeds.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    if(ltxDefine != null)
    {
      if(letter != null)
        letter.cleanObject();
      
      letter = Letter.newInstance();
      if(letter.importLetter(ltxDefine))
        loadPages(letter);
    }
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }
  
  public boolean loadPages(Letter mLetter)
  {
    // Empties the browser and base, then adds one page panel per non-null page at its letter
    // index, loads it and adds its text areas. The first page that fails to load ends the rebuild
    // with false, leaving earlier pages in place and the browser pane not laid out again.
    pageBrowser.cleanPages();
    pageBase.clear();
    int len = mLetter.getPageNumber();
    for(int i = 0; i < len; i++)
    {
      Page page = mLetter.getPage(i);
      if(page != null)
      {
        PagePanel cpp = pageBase.addPage(i);
        if(!cpp.loadPage(page))
        {
          System.out.println("LetterPanel page "+i+" not loaded");
          return false;
        }
        
        cpp.addTextAreas(mLetter.getTextAreas(i));
        pageBrowser.addPageLabel(cpp);
      }
    }
    browScrollPane.doLayout();
    return true;
  }
  
  public void saveLetterFile(String xmlId)
  {
    // Builds a new Letter from xmlId and the page count as a string, registers this panel as its
    // listener, fills it from the pages and exports it only if savePages succeeds. With no pages
    // nothing is saved.
    if(pageBase.hasPage())
    {
      if(letter != null)
        letter.cleanObject();

      int pageLen = pageBase.getPageSize();
      if(pageLen == 0) return;
      letter = Letter.newInstance(xmlId, ""+pageLen);
      letter.addLetterListener(this);
      if(pageBase.savePages(letter))
        letter.exportLetter();
    }
  }
  
  public void exportLetter(String xmlContent)
  {
    // Only file mode writes here. A write failure is printed and shown to the user, and may leave a
    // partial or empty file.
    if(saveAsFile)
    {
      try
      {
        FileWriter fw = new FileWriter(saveFile);
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(xmlContent);
        bw.close();
        bw = null;
        fw.close();
        fw = null;
      } catch (IOException e)
      {
        e.printStackTrace();
        JOptionPane.showMessageDialog(this, "The letter could not be saved: " + e.getMessage(),
            "Save letter", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  public void letterReplacementGroup(HashMap infos) { }
  
  /////////////////////////////////////////////////////////////////////////////////
  // Page control part
  public void getReplaceTextInfo(String match, String replace)
  {
    toolBar.addReplaceText(match, replace);
  }
  
  public void getReplaceImageInfo(String replace, int height, int width)
  {
    toolBar.addReplaceImage(replace, height, width);
  }
  
  public void addPage() 
  { 
    PagePanel pp = pageBase.addPage();
    pageBrowser.addPageLabel(pp);
    browScrollPane.doLayout();
    repaint();
  }
  public void removePage() 
  {   
    if(pageBase.removeCurrentPage())
    {
      pageBrowser.removePageLabel();
      repaint();
    }
  }
  
  public void changePage(Object src, int pageIndex)
  {
    // Keeps base and browser on the same page: a change from one side updates only the other, and
    // any other source updates both.
    if(src.equals(pageBase))
      pageBrowser.selectPage(pageIndex);
    else if(src.equals(pageBrowser))
      pageBase.scrollTo(pageIndex);
    else
    {
      pageBrowser.selectPage(pageIndex);
      pageBase.scrollTo(pageIndex);
    }
  }
  public int getNumPages()
  {
    return pageBase.getPageSize();
  }
  
  public void updatePage(Object src)
  {
    pageBrowser.updatePageLabel();
  }
  
  public void scrollBack() 
  {
    pageBase.scrollBack();
  }      
  public void scrollNext() 
  {
    pageBase.scrollNext();
  }

  public BufferedImage[] generatePageImages()
  {
    return pageBase.generatePageImages();
  }
  
  public void printAction()
  {
    print();
  }
  
  public void print()
  {
    // Every printable page is appended with the printer's default page format; printing runs only
    // if the user confirms the dialog, and a PrinterException is only printed.
    PrinterJob job = PrinterJob.getPrinterJob();
    Book lBook = new Book();
    PageFormat page = job.defaultPage();
    Printable[]lPageList = pageBase.getPrintablePages();

    for(int i = 0; i < lPageList.length; i++)
      lBook.append(lPageList[i], page);

    job.setPageable(lBook);
    if(job.printDialog())
      try 
      {
        job.print();
      } catch (PrinterException e) 
      {
        e.printStackTrace();
      }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Replacement and replacement image
  
  public HashMap getReplaceText()
  {
    return toolBar.getReplaceText();
  }
  
  public HashMap getReplaceImage()
  {
    return toolBar.getReplaceImage();
  }

  public boolean setReplaceText(HashMap texts)
  {
    // A null or empty map returns false without touching the page base.
    if(texts != null && !texts.isEmpty())
      return pageBase.setReplaceText(texts);
    else 
      return false;
  }
  
  public boolean setReplaceImage(HashMap images)
  {
    // Same rule as setReplaceText: a null or empty map returns false.
    if(images != null && !images.isEmpty())
      return pageBase.setReplaceImage(images);
    else
      return false;
  }
  
  public static LetterPanel newPanel()
  {
    return new LetterPanel();
  }
  
  public static BufferedImage[] getLetterImages(LetterPanel lp)
  {
    JDialog dialog = new JDialog();
    dialog.getContentPane().add(lp);
    // pack() makes the panel displayable and lays it out, so the page images can be generated
    // without showing the dialog.
    dialog.pack();
    dialog = null;
    return lp.generatePageImages();
  }
  
  /**
   * Returns the bounds of the templatable components of the page base.
   * @param sort flag passed on to the page base
   * @return the bounds array
   */
  public Rectangle[] getTemplatableBounds(boolean sort)
  {
    return pageBase.getTemplatableBounds(sort);
  }
  
  public Component[] getActiveComponents()
  {
    return pageBase.getActiveComponents();
  }
}
