/*
 * Holds one editable, nestable styled-text area of a letter page. It loads text runs, images,
 * check boxes, text fields and replacement placeholders from header, body or footer data into its
 * document, lets the user insert more at the caret, and writes everything back into a Letter
 * through savePagePart. Nested areas are further PageParts wrapped in the inner TextArea container
 * and found by the "[n]" suffix of their pageID; removeText, splitText, setReplaceText and the
 * templatable lookups visit those areas before this part's own data. Replacement texts live in
 * textMap with document offsets that have to be shifted whenever text in front of them changes
 * length. activeArea, updated from caret, mouse and focus events, routes insert and style commands
 * to the part the user is working in.
 */
package com.lt.gui;

import com.lt.DataBag;
import com.lt.Letter;
import com.lt.LetterCheckBox;
import com.lt.LetterImage;
import com.lt.LetterReplacement;
import com.lt.LetterText;
import com.lt.LetterTextField;
import com.lt.PageBody;
import com.lt.PageFooter;
import com.lt.PageHeader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import ncase.swing.HiddenCaret;
import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * 可嵌套的文本面板PagePart,可以在其中插入图像,复选框,文本框,替换内容以及
 * 嵌套的文本区域.
 */
public class PagePart extends JTextPane implements CaretListener,
        MouseListener,FocusListener,ActionListener,MouseMotionListener {
    /**
     * Page type given to the constructor; savePagePart writes it into every text, image, check
     * box, text field and replacement record.
     */
    private int type = -1; // 页面类型
    /**
     * Nested area IDs are built from this value plus "[n]" (see getNextAreaID), and getArea and
     * getTableCell locate areas only by that suffix.
     */
    private String pageID = "0";

    /**
     * Maps a replacement ID to its ComReplaceText. It is created lazily, so null means no
     * replacement was registered yet, and putting a duplicate ID replaces the earlier entry.
     */
    private HashMap textMap = null; // for keeping track of the positions of substitutions

    // contents to be loaded into the PagePart by loadPart
    private ArrayList textList = null; // 文本组
    /**
     * Like textList, these lists are overwritten by loadHeader, loadBody or loadFooter just before
     * loadPart reads them, and a null list is skipped.
     */
    private ArrayList imgList = null; // 图像组
    private ArrayList checkList = null; // 复选框组
    private ArrayList fieldList = null; // 文本框组
    private ArrayList repList = null; // 换词组

    // 需要在应用程序中设置的属性
    private Vector listeners = null;

    /**
     * Inline check boxes and text fields in insertion order; getActiveComponents turns each entry
     * into a positioned clone.
     */
    private Vector activeComponents = new Vector();
    /**
     * Colour of the outline that paint draws while isActive is set by the mouse hovering over this
     * part.
     */
    private Color cornflower = new Color(200,200,255,255);
    /**
     * The part whose caret moved or which owns focus. Insert and style calls are forwarded to it
     * when it is a different part.
     */
    private PagePart activeArea = null; // 当前活动区域
    /**
     * Set by focusGained only to a check box or text field, otherwise null; setDocTextStyle then
     * styles the enclosing ComCheckBox or ComTextField instead of the document.
     */
    private Component lastFocusOwner; // 最后焦点拥有者

    // 面板的属性
    private boolean isFilled = false; // 填充背景
    private boolean isLined = false; // 直线
    private boolean showBorder = false; // 框线
    private boolean isActive = false; // 活动

    // 表格布局
    private boolean isTable = false; // 表格
    /**
     * Parsed from a "table=columns,rows" style or set by setTableLayout; doLayout divides the part
     * size by both, so when isTable is true neither may be zero.
     */
    private int tableColumns = 0;
    private int tableRows = 0;
    /**
     * Read by insertTextArea when this part is wrapped in a TextArea; it is ignored when the
     * enclosing part is a table.
     */
    private boolean isResizable = true; // 重新设置大小

    // 光标
    private Caret caret;

    /**
     * 创建指定页面ID,类型,尺寸大小,LetterPanelListener,LetterUndoManager对象的PagePart.
     * @param pageID 页面ID
     * @param type 类型 通过DataBag类型설정
     * @param dimension 大小
     * @param listener LetterPanelListener
     * @param manager LetterUndoManager
     */
    public PagePart(String pageID, int type, Dimension dimension, LetterPanelListener listener, LetterUndoManager manager) {
        // Passes a null caret, so the full constructor registers the caret, focus, mouse and undo
        // listeners.
        this(pageID, type, dimension, listener, manager, null);
    }

    /**
     * 创建指定页面ID,类型,尺寸大小,LetterPanelListener,LetterUndoManager,Caret对象的PagePart.
     * @param pageID 页面ID
     * @param type 类型 通过DataBag类型설정
     * @param dimension 尺寸大小
     * @param listener LetterPanelListener
     * @param manager LetterUndoManager
     * @param caret Caret
     */
    public PagePart(String pageID, int type, Dimension dimension, LetterPanelListener listener, LetterUndoManager manager, Caret caret) {
        super();

        // A supplied HiddenCaret is cloned and installed; any other caret, null included, leaves
        // this.caret null. A non-null this.caret also decides below that no listeners and no undo
        // manager are attached.
        if(caret instanceof HiddenCaret){
            this.caret = ((HiddenCaret)caret).makeClone();
            setCaret(this.caret);
        }

        // Without a display, double buffering is turned off; paint then draws the child components
        // by hand.
        if( GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadless() ){
            setDoubleBuffered(false);
        }

        this.pageID = pageID;
        this.type = type;
        // The part is transparent, so the fill, lines and border painted in paint show behind the
        // text.
        setSize(dimension);
        setBorder(null);
        setOpaque(false);

        // we need to set the look of the input text
        setFontStyle();

        // Only a part without a hidden caret reacts to its own caret, focus and mouse events and
        // reports document edits to the undo manager.
        if( this.caret==null ){
            addCaretListener(this);
            addFocusListener(this);
            addMouseListener(this);
            addMouseMotionListener(this);
            this.getDocument().addUndoableEditListener(manager);
        }

        // Added even when null; the fire methods skip null entries.
        addLetterPanelListener(listener);
    }

    // update the FontStyle for what will be entered next
    private void setFontStyle() {
        // Builds the DataBag default style and, through the true flag below, replaces the input
        // attributes with it; getCA returns the same defaults at the end of the document.
        SimpleAttributeSet tempInputAttributeSet = new SimpleAttributeSet();
        StyleConstants.setFontFamily(tempInputAttributeSet,DataBag.F_DEF_FAMILY );
        StyleConstants.setForeground(tempInputAttributeSet, DataBag.F_DEF_COLOR );
        StyleConstants.setBold(tempInputAttributeSet, false);
        StyleConstants.setItalic(tempInputAttributeSet, false);
        StyleConstants.setUnderline(tempInputAttributeSet, false);
        StyleConstants.setFontSize(tempInputAttributeSet, DataBag.F_DEF_SIZE );
        // the true replaces the current attributes with the ones given here.
        setCharacterAttributes(tempInputAttributeSet,true);
    }

    /**
     * 通知监听器获得焦点
     * @param panel1 Object
     * @param panel2 Object
     */
    private void fireGainFocusAction(Object panel1,Object panel2) {
        // Listeners are called in the order they were added. A listener added twice is called
        // twice, and null entries are skipped.
        if( this.listeners!=null ){
            int len = this.listeners.size();
            for( int i=0; i<len; i++ ){
                LetterPanelListener ll = (LetterPanelListener)(listeners.get(i));
                if( ll!=null )
                    ll.gainFocusAction(panel1,panel2);
            }
        }
    }

    /**
     * Called from TextArea.mouseReleased so listeners learn that a nested area was moved or
     * resized.
     */
    private void firePageUpdate(){
        if( this.listeners!=null ){
            int len = this.listeners.size();
            for( int i=0; i<len; i++ ){
                LetterPanelListener ll = (LetterPanelListener)(listeners.get(i));
                if( ll!=null )
                    ll.updatePage(this);
            }
        }
    }

    /**
     * 通知监听器失去焦点
     */
    private void fireLostFocusAction(Object panel1,Object panel2) {
        if( this.listeners!=null ){
            int len = this.listeners.size();
            for( int i=0; i<len; i++ ){
                LetterPanelListener ll = (LetterPanelListener)(listeners.get(i));
                if( ll!=null )
                    ll.lostFocusAction(panel1,panel2);
                ll = null;
            }
        }
    }

    /**
     * Reports the style at the caret, as computed in caretUpdate, to every listener.
     */
    private void fireTextInfoAction(String fontFamily,int fontSize,Color foreColor,boolean bold,boolean italic,boolean underline) {
        if( this.listeners!=null ){
            int len = this.listeners.size();
            for( int i=0; i<len; i++ ){
                LetterPanelListener ll = (LetterPanelListener)(listeners.get(i));
                if( ll!=null )
                    ll.getTextInfo(fontFamily,fontSize,foreColor,bold,italic,underline);
                ll = null;
            }
        }
    }

    /**
     * Called by loadPart for each loaded replacement text whose document content matched.
     */
    private void fireTextReplaceInfoAction(String ID,String context) {
        if( this.listeners!=null ){
            int len = this.listeners.size();
            for( int i=0; i<len; i++ ){
                LetterPanelListener ll = (LetterPanelListener)(listeners.get(i));
                if( ll!=null )
                    ll.getReplaceTextInfo(ID,context);
                ll = null;
            }
        }
    }

    /**
     * Called by loadPart for each replaceable image, with its saved width and height.
     */
    private void fireImageReplaceInfoAction(String ID,int width,int height) {
        if( this.listeners!=null ){
            int len = this.listeners.size();
            for( int i=0; i<len; i++ ){
                LetterPanelListener ll = (LetterPanelListener)(listeners.get(i));
                if( ll!=null )
                    ll.getReplaceImageInfo(ID,width,height);
                ll = null;
            }
        }
    }

    /**
     * Retrieves the character attribute set to be used for an insertion.  This
     * is the current character attribute set, or the defaults (as in setFontStyle)
     * when the caret is at the end of the document.
     */
    private AttributeSet getCA() {
        // With a 10-character document and the caret at 4 the current input attributes are
        // returned; with the caret at 10 a fresh default set is built, so new content at the end
        // does not inherit the style of the last run.
        if( getCaretPosition()!=getDocument().getLength() )
            return getCharacterAttributes();
        // do the default
        SimpleAttributeSet as = new SimpleAttributeSet();
        StyleConstants.setFontFamily(as,DataBag.F_DEF_FAMILY);
        StyleConstants.setForeground(as,DataBag.F_DEF_COLOR);
        StyleConstants.setBold(as,false);
        StyleConstants.setItalic(as,false);
        StyleConstants.setUnderline(as,false);
        StyleConstants.setFontSize(as,DataBag.F_DEF_SIZE);
        return as;
    }

    // 将文本,图像,复选框,文本框和换词加载到PagePart中
    private void loadPart() throws BadLocationException {
        // 传递文本
        if( this.textList!=null ){
            // Text runs go in at their saved offsets, so a run whose offset lies beyond the
            // current document length throws; the failure is printed and the remaining runs are
            // still loaded.
            int len = this.textList.size();
            for( int i=0;i<len;i++ ){
                try{
                    this.loadText((LetterText)(textList.get(i)));
                }catch(Exception e){
                    System.out.println("PagePart"+this.pageID+"] loadText failed:"+e);
                }
            }
        }
        // 传递图像
        if( this.imgList!=null ){
            // X and Y both -1 mark an inline image. The one character saved at its offset is
            // removed and the component is inserted at the caret there, so the offsets of later
            // items stay as saved. Any other location places the image absolutely on the panel.
            int len = this.imgList.size();
            for( int i=0;i<len;i++ ){
                LetterImage li = (LetterImage)(imgList.get(i));
                ComImage im = new ComImage(li.getImageBytes(),li.getX(),li.getY(),li.getWidth(),li.getHeight());
                if( li.getX()==-1 && li.getY()==-1 ){
                    int caret = li.getPosition();
                    this.setCaretPosition(caret);
                    AttributeSet as = getCA();
                    // Image loading has no try here, so a BadLocationException leaves loadPart and
                    // the later lists are not loaded; the load methods catch and print it.
                    this.getDocument().remove(caret,1);
                    this.insertComponent(im);
                    // Restores the attributes read before insertComponent, so text typed after the
                    // component keeps the surrounding style.
                    this.setCharacterAttributes(as,true);
                    // A Position follows its offset as text before it is inserted or removed,
                    // which keeps the saved position current.
                    im.setPosition(this.getDocument().createPosition(caret));
                    li = null;
                    as = null;
                }else{
                    im.setLocation(li.getX(),li.getY());
                    this.add(im);
                }
                im = null;
                li = null;
            }
        }
        // 传递复选框
        if( this.checkList!=null ){
            // Check boxes go through the same remove-and-insert step. Each also gets this part as
            // focus listener and an entry in activeComponents, and a failure of one item is
            // printed without stopping the others.
            int len = this.checkList.size();
            for( int i=0;i<len;i++ ){
                try{
                    LetterCheckBox bp = (LetterCheckBox)(checkList.get(i));
                    ComCheckBox ccb = new ComCheckBox(
                            bp.getText(),bp.getFont(),bp.getColor(),bp.getSize(),
                            bp.getBold(),bp.getItalic(),bp.getCheck(),null,
                            bp.getWidth(),bp.getHeight());
                    ccb.addFocusListener(this);
                    int caret = bp.getPosition();
                    this.setCaretPosition(caret);
                    AttributeSet as = getCA();
                    this.getDocument().remove(caret,1);
                    this.insertComponent(ccb);
                    this.setCharacterAttributes(as,true);
                    ccb.setPosition(this.getDocument().createPosition(caret));
                    this.activeComponents.addElement(ccb);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        // 传递文本框
        if( this.fieldList!=null ){
            // Text fields are built with this part's hidden caret, or null, and go through the
            // same remove-and-insert step; this loop has no try, so an exception ends loadPart.
            int len = this.fieldList.size();
            for( int i=0;i<len;i++ ){
                LetterTextField tf = (LetterTextField)(fieldList.get(i));
                ComTextField ctf = new ComTextField(
                    tf.getText(),tf.getField(),tf.getFont(),tf.getColor(),
                    tf.getSize(),tf.getBold(),tf.getItalic(),null,
                    tf.getWidth(),tf.getHeight(),this.caret);
                ctf.addFocusListener(this);
                int caret = tf.getPosition();
                this.setCaretPosition(caret);
                AttributeSet as = getCA();
                this.getDocument().remove(caret,1);
                this.insertComponent(ctf);
                this.setCharacterAttributes(as,true);
                ctf.setPosition(this.getDocument().createPosition(caret));
                this.activeComponents.addElement(ctf);
                tf = null;
                ctf = null;
            }
        }
        // 传递换词
        if( this.repList!=null ){
            // Replacement texts are not inserted: the text must already be in the document. Only
            // when the len2 characters at pos equal the content is the entry registered and
            // reported. For example, pos 5, length 4 and content "NAME" need "NAME" at offsets 5
            // to 8; anything else is skipped silently.
            int len = this.repList.size();
            for( int i=0;i<len;i++ ){
                LetterReplacement lr = (LetterReplacement)(repList.get(i));
                if( lr.getType().equals("text") ){ // it is a text string
                    int pos = lr.getPosition();
                    int len2 = lr.getLength();
                    String id = lr.getID();
                    String cnt = lr.getContent();
                    ComReplaceText crt = new ComReplaceText(id,cnt);
                    Document doc = this.getDocument();
                    try{
                        String nowcnt = doc.getText(pos,len2);
                        if( nowcnt.equals(cnt) ){
                            crt.setPosition(doc.createPosition(pos));
                            if( this.textMap==null )
                                this.textMap = new HashMap();
                            this.textMap.put(id,crt);
                            fireTextReplaceInfoAction(id,cnt);
                        }
                    }catch(Exception e){
                        System.out.println("PagePart"+this.pageID+"] loadReplacementText failed:"+e+" @ "+pos+","+len2+","+cnt+"=>"+doc.getLength());
                    }
                }else if( lr.getType().equals("image") ){ // it is an image
                    String id = lr.getID();
                    int w = lr.getWidth();
                    int h = lr.getHeight();
                    if( lr.getX()==-1 && lr.getY()==-1 ){
                        ComReplaceImage cri = new ComReplaceImage(id,w,h);
                        int pos = lr.getPosition();
                        this.setCaretPosition(pos);
                        AttributeSet as = getCA();
                        this.getDocument().remove(pos,1);
                        this.insertComponent(cri);
                        this.setCharacterAttributes(as,true);
                        cri.setPosition(this.getDocument().createPosition(pos));
                        this.fireImageReplaceInfoAction(id,w,h);
                        as = null;
                        cri = null;
                    }else{ // the image is not inserted but placed
                        ComReplaceImage cri = new ComReplaceImage(lr.getID(),lr.getX(),lr.getY(),lr.getWidth(),lr.getHeight());
                        int pos = lr.getPosition();
                        this.setCaretPosition(pos);
                        AttributeSet as = this.getCA();
                        this.add(cri);
                        cri.setPosition(this.getDocument().createPosition(pos));
                        this.setCharacterAttributes(as,true);
                        this.fireImageReplaceInfoAction(id,w,h);
                        as = null;
                        cri = null;
                    }
                    id = null;
                }
                lr = null;
            }
        }
    }

    // 向PagePart加载文本
    private void loadText(LetterText lt) throws BadLocationException {
        // The character references for tab and line feed stored in saved text become real tab and
        // newline characters again before insertion.
        String text = lt.getText();
        text = text.replaceAll("&#9;","\t");
        text = text.replaceAll("&#10;","\n");
        SimpleAttributeSet as = new SimpleAttributeSet();
        StyleConstants.setFontFamily(as,lt.getFont());
        StyleConstants.setForeground(as,lt.getColor());
        StyleConstants.setBold(as,lt.getBold());
        StyleConstants.setItalic(as,lt.getItalic());
        StyleConstants.setUnderline(as,lt.getUnderline());
        StyleConstants.setFontSize(as,lt.getSize());
        Document doc = this.getDocument();
        // Inserted at the run's own offset with its own style, independent of the caret.
        doc.insertString(lt.getPosition(),text,as);
        doc = null;
        as = null;
        lt = null;
    }

    // PagePart接口部分
    public void insertImage(ComImage com,boolean inline) {
        // Insertions are forwarded to the active nested area; while activeArea is still null, as
        // it is only set by caret and mouse events, the insertion goes into this part.
        if (activeArea!=null && activeArea!=this) {
            activeArea.insertImage(com, inline);
            return;
        }

        // Inline images become one-character elements at the caret. Non-inline images are placed
        // at the top-left corner but still record the caret offset, which savePagePart writes out.
        try{
            if( inline ){ // if is inline
                // 插入到光标前
                int pos = getCaretPosition();
                AttributeSet as = getCA();
                this.insertComponent(com);
                this.setCharacterAttributes(as,true);
                com.setPosition(getDocument().createPosition(pos));
                as = null;
            }else{ // not inline
                // 放在左上角
                int pos = getCaretPosition();
                com.setLocation(0,0);
                AttributeSet as = getCA();
                this.add(com);
                this.setCharacterAttributes(as,true);
                com.setPosition(getDocument().createPosition(pos));
                as = null;
            }
        }catch(BadLocationException be){
            be.printStackTrace();
        }
    }

    /**
     * 插入指定文本内容,是否被选中,宽,高 到PagePart CheckBox.
     * @param text 配置的文本内容
     * @param selected 是否被选中
     * @param width 宽度
     * @param height 设置高度
     */
    public void insertCheckBox(String text,boolean selected,int width,int height) {
        if (activeArea!=null && activeArea!=this) {
            activeArea.insertCheckBox(text, selected, width,height);
            return;
        }
        // 插入到光标前
        try{
            // The check box takes its font, colour, size, bold and italic from getCA, so at the
            // end of the document it uses the DataBag defaults.
            int pos = getCaretPosition();
            AttributeSet as = getCA();
            ComCheckBox acb = new ComCheckBox(
                    text,selected,StyleConstants.getFontFamily(as),
                    StyleConstants.getForeground(as),
                    StyleConstants.getFontSize(as),
                    StyleConstants.isBold(as),
                    StyleConstants.isItalic(as),width,height);

            this.insertComponent(acb);
            this.setCharacterAttributes(as,true);
            acb.setPosition(this.getDocument().createPosition(pos));
            acb.addFocusListener(this);
            this.activeComponents.addElement(acb);
            as = null;
            acb = null;
        }catch(BadLocationException be){
            be.printStackTrace();
        }
    }

    /**
     * 插入到文本区域
     * @param pagePart PagePart
     * @param width 宽度
     * @param height 高度
     */
    public void insertTextArea(PagePart pagePart,int width,int height) {
        // Places the new area at the top-left corner of this part.
        insertTextArea(pagePart,0,0,width,height);
    }

    /**
     * 插入到文本区域
     * @param pagePart PagePart
     * @param x 横坐标
     * @param y 纵坐标
     * @param width 宽度
     * @param height 高度
     */
    public void insertTextArea(PagePart pagePart,int x,int y,int width,int height) {
        // As in the other insert methods, a null activeArea is tolerated here and the area is
        // inserted into this part.
        if (activeArea != null && activeArea != this) {
            // Delegation keeps the area in whichever part is active, and that part then registers
            // itself as listener of the new area.
            activeArea.insertTextArea(pagePart, x, y, width, height);
            return;
        }
        // Listening to the nested part's mouse, caret and focus is how this part's caretUpdate,
        // mouseReleased and focus handlers follow work done inside the area. The nested part is
        // found later only through its pageID suffix, so the caller should give it an ID such as
        // getNextAreaID() first.
        pagePart.addMouseListener(this);
        pagePart.addCaretListener(this);
        pagePart.addFocusListener(this);
        boolean resize = pagePart.getResizable();

        // Table cells are never resizable, so they get no drag border or mouse handling and are
        // placed by doLayout.
        TextArea ta = new TextArea(this, pagePart, isTable? false : resize);
        // A width of zero or less gives a 0x0 area with a maximum size of 0x0, which table
        // doLayout treats as a merged cell. Otherwise 8 pixels are added to each dimension for the
        // 4-pixel drag border on each side, so 200x100 becomes 208x108.
        if (width <= 0) {
            ta.setBounds(x, y, 0, 0);
            ta.setMaximumSize(new Dimension(0, 0));
        } else {
            // leave room for the resize border
            ta.setBounds(x, y, width+8, height+8);
        }

        AttributeSet as = getCA();
        // Table cells are appended in order. Other areas go to index 0, the top of Swing's
        // stacking order, so the newest area is drawn over the older ones.
        if (isTable) {
            this.add(ta);
        } else {
            this.add(ta, 0);
        }

        // The nested part starts with the input style that was current at this part's caret.
        pagePart.setCharacterAttributes(as, true);
    }

    /**
     * This is an inline text Field
     * @param text field label
     * @param field name of the text field
     */
    public void insertTextField(String text,String field,int width,int height) {
        if (activeArea != null && activeArea != this) {
            activeArea.insertTextField(text, field, width,height);
            return;
        }

        // 插入到光标前
        try{
            // The field is inserted inline at the caret with the style from getCA and gets the
            // hidden caret of this part, if there is one.
            int pos = this.getCaretPosition();
            AttributeSet as = this.getCA();
            ComTextField atf = new ComTextField(text,field,
                    StyleConstants.getFontFamily(as),
                    StyleConstants.getForeground(as),
                    StyleConstants.getFontSize(as),
                    StyleConstants.isBold(as),
                    StyleConstants.isItalic(as),null,width,height,this.caret);

            this.insertComponent(atf);
            this.setCharacterAttributes(as,true);
            atf.setPosition(this.getDocument().createPosition(pos));
            atf.addFocusListener(this);
            this.activeComponents.addElement(atf);
            as = null;
            atf = null;
        }catch(BadLocationException be){
            be.printStackTrace();
        }
    }

    /**
     * Replaces the document range from start to end with a replaceable image.
     * @param cri the replaceable image
     * @param start start of the range
     * @param end end of the range
     */
    public void replaceImage(ComReplaceImage cri,int start,int end) {
        // When start equals end nothing is removed. For start 3 and end 7 the four characters 3 to
        // 6 are removed before the component is inserted, and the Position of cri is created at
        // start.
        try{
            Document doc = this.getDocument();
            AttributeSet as = getCA();
            if( start!=end ) // if it is not the same we are replacing
                doc.remove(start,end-start);
            this.insertComponent(cri);
            this.setCharacterAttributes(as,true);
            cri.setPosition(doc.createPosition(start));
            as = null;
            doc = null;
        }catch(BadLocationException be){
            be.printStackTrace();
        }
    }

    /**
     * For start 10 and end 14 the four characters 10 to 13 are removed, the replacement text is
     * inserted at 10 in the getCA style, and crt is registered under its ID. Other textMap entries
     * are not shifted here.
     */
    public void replaceText(ComReplaceText crt,int start,int end) {
        try{
            Document doc = this.getDocument();
            AttributeSet as = this.getCA();
            if( start!=end ) // if it is not the same we are replacing
                doc.remove(start,end-start);
            doc.insertString(start, crt.getText(), as);
            this.setCharacterAttributes(as, true);
            crt.setPosition(doc.createPosition(start));
            as = null;
            doc = null;
            if( this.textMap==null )
                this.textMap = new HashMap();
            this.textMap.put(crt.getID(),crt);
        }catch(BadLocationException be){
            be.printStackTrace();
        }
    }

    /**
     * they want to take words out of the document and make them normal text
     * @param remtext ComReplaceText
     * @return boolean
     */
    public boolean removeText(ComReplaceText remtext) {
        // Nested areas are asked first, and the first one holding remtext ends the search with
        // true.
        for (int i = 0; i < getNumAreas(); i++)
            if ((getArea(i)).removeText(remtext))
                return true;

        if (this.textMap==null)
            return false;

        // Entries are matched by identity. On a match the text's length is removed at its current
        // offset, and the entry is removed from the map only after the loop, so the iterator is
        // not disturbed.
        Iterator it = this.textMap.keySet().iterator();
        boolean found = false; // is it in the list?
        int len = remtext.getLength();
        Object foundObj = null;
        int offset = 0;
        while(it.hasNext()){
            Object obj = it.next();
            ComReplaceText crt = (ComReplaceText)this.textMap.get(obj);
            if( remtext == crt ){
                try{
                    Document doc = this.getDocument();
                    offset = crt.getOffset();
                    doc.remove(offset,len);
                    found = true;
                    foundObj = obj;// 循环结束后再从哈希表中删除,并调整其它偏移
                }catch(Exception e){
                    e.printStackTrace();
                    continue;
                }
                break;
            }
        }
        if (foundObj!=null){
            this.textMap.remove(foundObj);
            // Entries after the removed text move back by its length. Removing 4 characters at
            // offset 10 moves an entry at 20 to 16, while one at 10 or before stays put.
            for (Object obj: this.textMap.keySet()){
                ComReplaceText crt = (ComReplaceText)this.textMap.get(obj);
                if (crt.getOffset()>offset){
                    crt.deltaOffset(-len);
                }
            }
        }
        return found;
    }
    /**
     * Appends the replacement text to the end of the document.
     */
    public void addText(ComReplaceText rt) {
        // The offset is the current length, taken before the insert, so the text starts right
        // after the existing content; with 25 characters it starts at 25.
        Document doc = this.getDocument();
        try {
            rt.setOffset(doc.getLength());
            doc.insertString(doc.getLength(),
                             rt.getText(), this.getCA());

            if (this.textMap == null) {
                this.textMap = new HashMap();
            }
            this.textMap.put(rt.getID(), rt);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the replacement text within the height limit: the characters at the
     * end of the text that do not fit are removed from this part and moved into
     * a newly created ComReplaceText.
     * 
     * @param crt the replacementtext in question
     * @param height the height limit
     * @return a newly created ComReplaceText holding the moved characters
     */
     public ComReplaceText splitText(ComReplaceText crt,int height) {
       // Nested areas are tried first, and the first non-null result is returned unchanged.
       ComReplaceText tmp = null;

       //传递splitText命令的下级区域
       for (int i = 0; i < getNumAreas(); i++) {
         if ((tmp = getArea(i).splitText(crt, height)) !=null)
            return tmp;
       }

       if (this.textMap == null)
         return null;
       tmp = null;

       // Heights are measured in the coordinates of the enclosing PieceOfPaper, or failing that
       // LetterPageBase; without either nothing can be measured and null is returned.
       Object o = SwingUtilities.getAncestorOfClass(
                      pieceOfPaperClass==null? (pieceOfPaperClass = classForName("com.lt.gui.PieceOfPaper")): pieceOfPaperClass, this);
       if (o==null) {
         o = SwingUtilities.getAncestorOfClass(letterPageBaseClass==null? (letterPageBaseClass = classForName("com.lt.gui.LetterPageBase")): letterPageBaseClass, this);
         if (o==null)
           return null;
       }
       Component panel = (Component)o;

       int toMove = 0; // number of characters to move to the next document
       int off = 0; // offset and length of 'text' after the split
       String str = null; // the new text of crt
       Iterator it = this.textMap.keySet().iterator();
       while (it.hasNext()) {
         Object obj = it.next();
         ComReplaceText crt2 = (ComReplaceText) this.textMap.get(obj);
         if (crt == crt2) {
           // The view rectangle of the text's first character, converted to panel coordinates as
           // p, gives the top edge that the height limit is compared against.
           off = crt2.getLastOffset();
           Rectangle bounds;
           try {
             bounds = this.modelToView(off);
           }catch(Exception e) {
             e.printStackTrace();
             return null;
           }

           // adjust now
           Point p = SwingUtilities.convertPoint(this, new Point(bounds.x,bounds.y), panel);

           // scroll through  the characters in this string
           boolean done = false;
           str = crt2.getText();

           tmp = new ComReplaceText(crt2.getID(), "");

           // Each pass measures the last character still kept: its view rectangle moved right by
           // its width and down by its line height gives the bottom-right corner, which grows the
           // bounds. If the text does not end above the limit, that character moves to the front
           // of tmp. For "ABCD" with C and D too low, str becomes "AB", tmp "CD" and toMove 2.
           while (!done) {
             int len = str.length();
             if (len<1)
               break;

             int right = bounds.x,bottom = bounds.y;
             
             Rectangle r;
             try {
               r = this.modelToView(off + len - 1);
             }catch(Exception e) {
               e.printStackTrace();
               return null;
             }

             // The caret is moved onto the character so getCA reports its style; the width is
             // measured with a bold version of that font.
             this.setCaretPosition(off+len-1);
             AttributeSet as = this.getCA();
             Font f = new Font(StyleConstants.getFontFamily(as),Font.BOLD,StyleConstants.getFontSize(as));
             FontMetrics fm = this.getFontMetrics(f);
             r.x += fm.stringWidth(crt.getText().substring(len-1,len));
             r.y += r.height;

             if (r.x > right)
               right = r.x;
             if (r.y > bottom)
               bottom = r.y;

             bounds.width = right - bounds.x;
             bounds.height = bottom - bounds.y;

             // stop once the text fits within the height limit
             if ((p.y + bounds.height) < height)
               done = true;
             else { // move the last character in the string and adjust the static string
               String tomove = str.substring(len-1);
               str = str.substring(0, len-1);
               tmp.setText(tomove+tmp.getText());
               toMove++;
             }
           }
           break;
         } // if (crt == crt2)
       } // while it.hasNext()

       // The moved characters are the last toMove of the text's range: offset 40, length 10 and
       // toMove 3 remove offsets 47 to 49. crt.setText comes after the removal because the range
       // uses the old length.
       if (toMove > 0) {
         Document doc = this.getDocument();
         try{
           doc.remove(off + crt.getLength()-toMove, toMove);
         }catch(Exception e) {
           e.printStackTrace();

           return null;
         }
         crt.setText(str);

         // Entries behind the split text move back by the number of removed characters, as in
         // removeText.
         it = this.textMap.keySet().iterator();
         while (it.hasNext() ) {
           Object obj = it.next();
           ComReplaceText crt2 = (ComReplaceText) this.textMap.get(obj);
           if ((crt2 != crt) && (crt2.getOffset() >off)) {
        	 crt2.deltaOffset(-toMove);
           }
         }
       }

       // Null means crt is not registered in this part; a found text that already fits yields a
       // ComReplaceText with empty text.
       return tmp;
     }

     /**
      * Retrieves the Component of a table based on it's table position.
      * 
      * @param pos the table position, which is only valid if it is a table
      * @return the component or null
      */
     private Component getTableCell(int pos) {
       // Cells are matched by the "[pos]" suffix of their part's ID, not by child order, so table
       // order comes from the IDs.
       for (int i=0; i<getComponentCount(); i++) {
         Component c = getComponent(i);

         if (c instanceof TextArea) {
           TextArea ta = (TextArea)c;

           if (ta.getPagePart().getPageID().endsWith("["+pos+"]"))
             return ta;
         }
       }
       return null;
     }

    /**
     * This method relays out the sub-components one way for table components,
     * one way standard components.
     */
    public void doLayout() {
      // Each cell gets width divided by columns and height divided by rows; 300x200 with 3 columns
      // and 2 rows gives 100x100 cells. The last row takes the leftover height and the last column
      // the leftover width, so rounding remainders are not lost.
      if (!isTable) {
        super.doLayout();
        return;
      }
      
      // Tables have it really easy here..
      int pos = 0;
      int len = getComponentCount();

      Dimension d = getSize();
      int cellx = d.width / tableColumns;
      int celly = d.height / tableRows;

      int top = 0;
      
      for (int y=0; y<tableRows; y++) {
        int left = 0, max = cellx, off;

        off = cellx;
        
        if (y == tableRows-1)
          celly = d.height - top;
        
        for (int x=0; x<tableColumns; x++) {
          // Stops as soon as every child has been placed, even in the middle of a row.
          if (pos >= len)
            return;
          Component c = getTableCell(pos++);
          Dimension t = c.getMaximumSize();
          
          // A cell with a maximum width of 0 gets width 0 and passes its share to the next cell.
          // With cells A (merged) and B of width 100, A gets 0, max grows to 200, and B spans 200.
          if (t.width == 0) {
            max += cellx;
            off = 0;
          } else {
            off = max;
            max = cellx;

            if (x == tableColumns-1)
              off = d.width - left;
          }

          c.setBounds(left, top, off, celly);
          c.doLayout();
          
          left += off;
        }
        
        top += celly;
      }
    }

    /**
     * For the moment, just return the selection text, not part of this part at all
     */
    public String getSelectText() {
        // Only this pane's own selection is returned; text selected inside nested areas is not
        // included.
        return this.getSelectedText();
    }

    public int[] getSelectTextLen() {
        // Returns selection start and end as document offsets, both equal to the caret when
        // nothing is selected.
        return new int []{getSelectionStart(),getSelectionEnd()};
    }

    /**
     * 将本区域的内容保存到Letter中
     * @param letter Letter
     * @return boolean
     */
    public boolean savePagePart(Letter letter) {
      // Saves this part under its own ID at its location within its parent.
      return savePagePart(letter, this.pageID, this.getLocation());
    }

    /**
     * 返回文本区域的个数。
     * @return int
     */
    public int getNumAreas() {
      // Only direct TextArea children are counted, not the areas nested inside them.
      int i=0;

      for (int x=0; x<getComponentCount(); x++)
        if (getComponent(x) instanceof TextArea)
          i++;
      return i;
    }

    /**
     * 获得下一个区域的ID
     * @return String
     */
    public String getNextAreaID() {
      // With pageID "0" and two areas this gives "0[2]"; it relies on the areas being numbered 0
      // to n-1 without gaps, which delarea keeps up.
      return pageID+"["+getNumAreas()+"]";
    }
    
  /**
   * Adds the bounded save of a PagePart to the Letter, given an ID for the
   * PagePart, location, and size.  Nested areas are saved recursively.
   * 
   * @param letter Letter
   * @param id String
   * @param loc Point
   * @return boolean
   */
  public boolean savePagePart(Letter letter, String id, Point loc) {
    // First a page body record with the bounds and style string is written; text, components,
    // nested areas and replacements follow.
    Dimension size = this.getSize();

    letter.setPageBody(id,loc.x,loc.y,size.width,size.height,this.getStyle());
    Document doc = this.getDocument();
    AttributeSet as = null;
    AttributeSet tempas = null; // this is for reseting the documents attribute.
    AttributeSet newas = null;
    int i = 0,len = doc.getLength(),start = 0,dlen = -1;
    // An empty document still yields one text record: a single space at offset 0 in the current
    // input style.
    if (len==0) {
        tempas = this.getCharacterAttributes();
        letter.addText(id, this.type,
					   " ",0,1,
					   StyleConstants.getFontFamily(tempas),
					   StyleConstants.getForeground(tempas),
					   StyleConstants.getFontSize(tempas),
					   StyleConstants.isBold(tempas),
					   StyleConstants.isItalic(tempas),
					   StyleConstants.isUnderline(tempas));
    } else {
        // Every offset is visited by moving the caret there and reading the input attributes.
        // Equal attributes extend the current run, and a change writes the finished run and starts
        // a new one. Plain "ab" followed by bold "CD" gives runs (0,2) and (2,2). The caret is
        // left at the last offset afterwards.
        while (i<len) {
        setCaretPosition(i);
        if (as == null) {
            start = i; dlen = 1;
            as = this.getCharacterAttributes();
        } else {
            newas =  this.getCharacterAttributes();
            if (!as.equals(newas)) {
                try{
                    letter.addText(id, this.type,
                                   doc.getText(start,dlen),
                                   start,dlen,
                                   StyleConstants.getFontFamily(as),
                                   StyleConstants.getForeground(as),
                                   StyleConstants.getFontSize(as),
                                   StyleConstants.isBold(as),
                                   StyleConstants.isItalic(as),
                                   StyleConstants.isUnderline(as));
                    start = i; dlen = 1; as = newas;
                }catch(BadLocationException be){
                    be.printStackTrace();
                    return false;
                }
            } else
                dlen++;
        }
        i++;
        }
        try{
        // The run still open when the loop ends is written here.
        letter.addText(id,this.type,
                       doc.getText(start,dlen),
                       start,dlen,
                       StyleConstants.getFontFamily(as),
                       StyleConstants.getForeground(as),
                       StyleConstants.getFontSize(as),
                       StyleConstants.isBold(as),
                       StyleConstants.isItalic(as),
                       StyleConstants.isUnderline(as));
        }catch(BadLocationException be){
            be.printStackTrace();
            return false;
        }
    }
    // Components inserted with insertComponent are held by Swing in a wrapper container, so
    // childless children are handled directly and the others are searched one level down.
    if (this.getComponentCount()>0) {
        Component components[] = this.getComponents();
        for (i=0;i<components.length;i++) {
            Component c2[] = ((Container)components[i]).getComponents();
            if (c2.length==0) { // it is not a group of components
                if( components[i] instanceof ComImage ){ // it is a ComImage
                    ComImage im = (ComImage)(components[i]);
                    letter.addImage(id,this.type,im.getCiByteString(),
                                   im.getPositionStr(),im.getLocationXStr(),
                                   im.getLocationYStr(), im.getCiWidthStr(),im.getCiHeightStr());
                    im = null;
                }else if( components[i] instanceof ComReplaceImage ){ // ComReplaceImage
                    ComReplaceImage im = (ComReplaceImage)(components[i]);
                    letter.addReplacement(id,this.type,im.getID(),im.getPosition(),1,im.getLocationX(),im.getLocationY(),im.getCriWidth(),im.getCriHeight(),"image", null);
                    im = null;
                } else if (components[i] instanceof TextArea) { // a nested area
                    PagePart pp = ((TextArea)components[i]).getPagePart();
                    pp.savePagePart(letter, pp.getPageID(),components[i].getLocation());
                }
            }else {
                // The children found here are the inline components and the nested parts of
                // TextAreas; each kind is written with its own Letter call.
                for (int w=0;w<c2.length;w++) {
                    if( c2[w] instanceof ComImage ){ // it is a ComImage
                        ComImage im = (ComImage)(c2[w]);
                        letter.addImage(id,this.type,im.getCiByteString(),
                                        im.getPositionStr(),im.getLocationXStr(),
                                        im.getLocationYStr(), im.getCiWidthStr(),im.getCiHeightStr());
                        im = null;
                    }else if( c2[w] instanceof ComReplaceImage ){ // ComReplaceImage
                        ComReplaceImage im = (ComReplaceImage)(c2[w]);
                        letter.addReplacement(id,this.type,im.getID(),im.getPosition(),1,im.getLocationX(),im.getLocationY(),im.getCriWidth(),im.getCriHeight(),"image", null);
                        im = null;
                    }else if( c2[w] instanceof ComCheckBox ){ // ComCheckBox
                        ComCheckBox cb = (ComCheckBox)(c2[w]);
                        letter.addCheckBox(
                            id,
                            this.type,
                            cb.getCcbText(), // name of the check box
                            cb.getPosition(), // where to stick it in the doc model
                            cb.getCcbWidth(),cb.getCcbHeight(),
                            cb.getCcbFont(), // aka a text name
                            cb.getCcbSize(), // aka what size to set the text name
                            cb.getCcbColor(),
                            cb.getCcbBold(),
                            cb.getCcbItalic(),
                            cb.isSelected());
                        cb = null;
                    }else if( c2[w] instanceof ComTextField ){ // ComTextField
                        ComTextField tf = (ComTextField)(c2[w]);
                        letter.addTextField(id,this.type,tf.getCtfText(),tf.getCtfField(),tf.getPosition(),tf.getCtfWidth(),tf.getCtfHeight(),tf.getCtfFont(),tf.getCtfSize(),tf.getCtfColor(),tf.getCtfBold(),tf.getCtfItalic());
                        tf = null;
                    } else if (c2[w] instanceof TextArea) { // a nested area
                      // A TextArea found one level down is saved at the location of the outer
                      // child that holds it.
                      PagePart pp = ((TextArea)c2[w]).getPagePart();

                      pp.savePagePart(letter, pp.getPageID(),components[i].getLocation());
                    } else if (c2[w] instanceof PagePart) { // a nested part
                      PagePart pp = ((PagePart)c2[w]);

                      // A TextArea's child is its PagePart, so this is the usual path for nested
                      // areas: the part is saved at the location of its TextArea.
                      pp.savePagePart(letter, pp.getPageID(),c2[w].getParent().getLocation());
		    }
                    c2[w] = null;
                }
            }
            components[i] = null;
        }
        components = null;
    }

    // A replacement text is saved only if the document still holds its exact text at its offset;
    // otherwise it is dropped. Records are written under this part's pageID.
    if (this.textMap!=null) {
        Iterator it = this.textMap.keySet().iterator();
        while(it.hasNext()){
           Object obj = it.next();
           ComReplaceText crt = (ComReplaceText)this.textMap.get(obj);
           Document tmpdoc = this.getDocument();
           try{
               String str = tmpdoc.getText(crt.getOffset(),crt.getLength());
               if( str.equals(crt.getText()) ){
                   letter.addReplacement(this.pageID,this.type,crt.getID(),
                                         crt.getOffset(),crt.getLength(),-1,-1,-1,-1,
                                         "text", crt.getText());
               }
           }catch(BadLocationException be){
               be.printStackTrace();
           }
           crt = null;
        }
    }
    as = null;
    tempas = null;
    newas = null;
    // False is returned only when a text run cannot be read; all other failures are printed and
    // saving goes on.
    return true;
  }

    public void setDocTextStyle(String family,int size, Color color,boolean bold, boolean italic,boolean underline){
        // Style changes go down to the active part; only when activeArea is this part is anything
        // styled here.
        if( this.activeArea!=this ){ // not this one, delegate down the line
            activeArea.setDocTextStyle(family, size, color, bold, italic, underline);
            return;
        }
        //将属性加入到最后焦点拥有者的属性中
        if( this.lastFocusOwner!=null && this.lastFocusOwner instanceof Component ){
            Container c = this.lastFocusOwner.getParent();
            if( c instanceof ComCheckBox ){
                ((ComCheckBox)(c)).setStyle(family,color,size,bold,italic);
                return;
            }
            if( c instanceof ComTextField ){
                ((ComTextField)(c)).setStyle(family,color,size,bold,italic);
                return;
            }
        }
        // Otherwise DataBag applies the style to this part's document.
        DataBag.setDocumentStyle(this, false, family, size, color, bold, italic, underline);
    }

    /**
     * Clears the contents of the PagePart: the replacement texts, the listeners
     * and all child components.
     */
    public void cleanPart() {
        // Afterwards textMap and listeners are null. replaceText, addText and
        // addLetterPanelListener create them again when needed.
        if( this.textMap!=null )
            this.textMap.clear();
        if( this.listeners!=null )
            this.listeners.removeAllElements();
        this.removeAll();
        this.textMap = null;
        this.listeners = null;
    }

/****************************************************************************
 *
 *  SETTER/GETTER METHODS
 *
 ***************************************************************************/

    /** 添加Letter面板监听器 */
    public boolean addLetterPanelListener(LetterPanelListener listener) {
        // Duplicates are allowed; removing a listener takes away only its first occurrence.
        if( this.listeners==null )
            this.listeners = new Vector();
        return this.listeners.add(listener);
    }

    public boolean removeLetterPanelListener(LetterPanelListener listener) {
        if( this.listeners==null )
            return false;
        return this.listeners.remove(listener);
    }

    /**
     * Loads a header with it's contents into this PagePart
     */
    public void loadHeader(PageHeader header) {
        // The header's lists replace the current ones and are loaded on top of the existing
        // document; a location error ends the load and is printed.
        this.textList = header.getTextList();
        this.imgList = header.getImageList();
        this.checkList = header.getCheckBoxList();
        this.fieldList = header.getTextFieldList();
        this.repList = header.getReplaceList();
        try{
            this.loadPart();
        }catch(BadLocationException be){
            be.printStackTrace();
        }
    }

    /**
     * Loads a body with it's contents into this PagePart
     */
    public void loadBody(PageBody body) {
        // Same as loadHeader, using the body's lists.
        this.textList = body.getTextList();
        this.imgList = body.getImageList();
        this.checkList = body.getCheckBoxList();
        this.fieldList = body.getTextFieldList();
        this.repList = body.getReplaceList();
        try{
            this.loadPart();
        }catch(BadLocationException be){
            be.printStackTrace();
        }
    }

    /**
     * Loads a footer with it's contents into this PagePart
     */
    public void loadFooter(PageFooter footer) {
        // Same as loadHeader, using the footer's lists.
        this.textList = footer.getTextList();
        this.imgList = footer.getImageList();
        this.checkList = footer.getCheckBoxList();
        this.fieldList = footer.getTextFieldList();
        this.repList = footer.getReplaceList();
        try{
            this.loadPart();
        }catch(BadLocationException be){
            be.printStackTrace();
        }
    }

    /**
     * Shifts every replacement text after min by delta.
     */
    private void deltaAllPositions(Document doc,int min,int delta) {
      // With min 10 and delta +3, an entry whose last offset is 15 moves to 18 and gets a new
      // Position there. An entry at exactly 10 is not moved, so the text being replaced at min
      // keeps its start.
      if( textMap==null || textMap.isEmpty() )
        return;

      for( Object obj: textMap.keySet()) {
          ComReplaceText crt = (ComReplaceText)this.textMap.get(obj);
          if( crt.getLastOffset()>min ) {
              crt.deltaOffset(delta);
              try{
            	  //在新偏移处重新创建位置
                  crt.setPosition(doc.createPosition(crt.getLastOffset()));
              }catch(Exception e){
                  e.printStackTrace();
              }
          }
      }
    }

    /**
     * Replaces every replacement text whose ID is in the map with the mapped
     * string, also within the nested areas.
     */
    public boolean setReplaceText(HashMap map) {
        // Nested areas are updated first, and each one that reports an update counts.
        int update = 0,len = getNumAreas();

        for(int x=0;x<len;x++)
          if (getArea(x).setReplaceText(map))
            update++; // indicate update on recursion

    	if( this.textMap==null || this.textMap.isEmpty() )
    		return update>0;

        Document doc = this.getDocument();
        Iterator it = this.textMap.keySet().iterator();
        while(it.hasNext()){
        	Object obj = it.next();
        	// Every entry whose ID is in the map counts as updated, even if its text is not found
        	// below.
        	if( map.containsKey(obj) ){
                update++; // indicate update for this one
        		ComReplaceText crt = (ComReplaceText)this.textMap.get(obj);
        		int off = crt.getLastOffset();
        		len = crt.getLength();
        		String str = (String)map.get(obj);
        		int delta = str.length()-len;
        		try{
        			// Nothing is written unless the document still holds the old text. The new
        			// string is inserted in the style at its start. Replacing a 4-character text
        			// with a 7-character string gives delta 3, and later entries shift by 3 so
        			// entries handled after it in map order still find their text.
        			if( doc.getText(off,len).equals(crt.getText()) ){
        	                setCaretPosition(off);
        	                AttributeSet as = this.getCA();
				doc.remove(off, len);
				doc.insertString(off,str, as);
				crt.setText(str);
				deltaAllPositions(doc,off,delta);
        			}else{
                        System.out.println("PagePart["+getPageID()+"] "+crt.getText()+" text not found:"+doc.getText(off,len));
        			}
        		}catch(BadLocationException be){
        			be.printStackTrace();
        		}
        	}
        }
        return update>0;
    }

    /**
     * Sets the image of every replaceable image whose ID is in the given
     * ID/Image mapping.
     */
    public boolean setReplaceImage(HashMap map) {
        // Only the first child of each direct child container is examined, which is where inline
        // components and area parts sit. Values that are not Images are ignored, and true is
        // returned in every case.
        boolean resp = true;
        int len = this.getComponentCount();
        if( len>0 ){
            for(int i=0;i<len;i++){
                Component c = this.getComponent(i);
                if( c instanceof Container && ((Container)c).getComponentCount() >0 ){
                    c = ((Container)c).getComponent(0);
                    if( c instanceof ComReplaceImage ){
                        ComReplaceImage im = (ComReplaceImage)c;
                        String str = im.getID();
                        if( map.containsKey(str) ){
                            Object obj = map.get(str);
                            if( obj instanceof BufferedImage )
                                im.setImage((BufferedImage)obj);
                            else if( obj instanceof Image )
                                im.setImage((Image)obj);
                        }
                    }
                }
            }
        }
        return resp;
    }

    public void setPageID(String id) {
        // Renames only this part; setAreaID also renames nested areas.
        this.pageID = id;
    }

    /**
     * Gives this area a new ID and its nested areas the same new prefix, keeping their numbers.
     */
    private void setAreaID(String id) {
        // Nested areas keep their own number under the new prefix: with the new ID "0[1]", a child
        // "0[2][0]" becomes "0[1][0]", recursively.
        this.pageID = id;
        for (int x=0; x<getComponentCount(); x++)
          if (getComponent(x) instanceof TextArea) {
            PagePart area = ((TextArea)getComponent(x)).getPagePart();
            area.setAreaID(id + area.pageID.substring(area.pageID.lastIndexOf('[')));
          }
    }

/****************************************************************************
 *
 *  LISTENENR METHODS
 *
 ***************************************************************************/

     public void caretUpdate(CaretEvent caretEvent) {
       Object source = caretEvent.getSource();

       if (!(source instanceof PagePart)) {
         return;
       }

       // Caret events from nested parts reach this listener too, so activeArea follows whichever
       // part's caret moved; style is reported only for this part's own caret.
       activeArea = (PagePart) source;

       if (source!=this) {
         return;
       }

       String family = null;
       int size = -1;
       Color color = null;
       boolean bold = false,italic = false,underline = false;

       // At the end of the document the DataBag defaults with bold, italic and underline off are
       // reported, matching what getCA would insert there.
       if( caretEvent.getDot()!=this.getDocument().getLength() ) {
        AttributeSet as = this.getCharacterAttributes();
        family = StyleConstants.getFontFamily(as);
        size = StyleConstants.getFontSize(as);
        color = StyleConstants.getForeground(as);
        bold = StyleConstants.isBold(as);
        italic = StyleConstants.isItalic(as);
        underline = StyleConstants.isUnderline(as);
      }else{
        // Use the setting default
        family = DataBag.F_DEF_FAMILY;
        size = DataBag.F_DEF_SIZE;
        color = DataBag.F_DEF_COLOR;
      }

       fireTextInfoAction(family,size,color,bold,italic,underline);
     }


    /**
     * MouseMotionListener
     */
    public void mouseDragged(MouseEvent evt){
    }

    public void mouseMoved(MouseEvent evt){
        NCaseUI.notDead = true;
    }

    /**
     * MouseListener Event
     */
    public void mouseEntered(MouseEvent evt) {
        // isActive makes paint draw the cornflower outline.
        if( evt.getSource().equals(this) ){
            this.isActive = true;
            this.repaint();
        }
    }

    public void mouseExited(MouseEvent evt) {
        if( evt.getSource().equals(this) ){
            // Leaving the part hands activeArea back to the part that owns keyboard focus. Exit
            // events also arrive when the pointer moves onto a child, so the outline is cleared
            // only when the point is outside this part's bounds.
            activeArea = getPageFocusOwner();
            Dimension d = this.getSize();
            Rectangle r = new Rectangle(0,0,d.width,d.height);
            if( !r.contains(evt.getX(),evt.getY()) ){
                this.isActive = false;
                this.repaint();
            }
            r = null;
        }
    }

    public void mouseClicked(MouseEvent evt) {

    }

    public void mousePressed(MouseEvent evt) {
    	Object obj = evt.getSource();
    	if( !(obj instanceof PagePart) )
    		return;

    	// A right press on any PagePart this listens to opens a context menu. Each item carries
    	// the pressed part as the "area" client property, so actionPerformed acts on that part and
    	// not necessarily on this one.
    	if( SwingUtilities.isRightMouseButton(evt) ){
    		Color color = NCaseUI.getColor("TvMenu.colour", Color.white);
    		JPopupMenu menu = new JPopupMenu();
    		menu.setBackground(color);
    		Thumbnail thumb = new Thumbnail(NCaseUI.getIcon("areaprops.gif"));
    		thumb.setPreferredSize(new Dimension(24,24));
    		JMenuItem menuItem=new JMenuItem(NCaseUI.getTranslation("Area Properties")+"...",thumb);
    		menuItem.setActionCommand( "areaprops" );
    		menuItem.addActionListener(this);
    		menuItem.putClientProperty("area", obj);
    		menu.add(menuItem);

    		thumb = new Thumbnail(NCaseUI.getIcon("border.gif"));
    		thumb.setPreferredSize(new Dimension(24,24));
    		// The border and lines labels show the action that toggling the current state would
    		// perform.
    		if( ((PagePart)obj).getShowBorder() )
	    		menuItem=new JMenuItem(NCaseUI.getTranslation("Border off"),thumb);
    		else
	    		menuItem=new JMenuItem(NCaseUI.getTranslation("Border on"),thumb);
    		menuItem.setActionCommand( "border" );
    		menuItem.addActionListener(this);
    		menuItem.putClientProperty("area", obj);
    		menu.add(menuItem);

    		thumb = new Thumbnail(NCaseUI.getIcon("lines.gif"));
    		thumb.setPreferredSize(new Dimension(24,24));
    		if( ((PagePart)obj).getLinedPaper() )
	    		menuItem=new JMenuItem(NCaseUI.getTranslation("Lines off"),thumb);
    		else
	    		menuItem=new JMenuItem(NCaseUI.getTranslation("Lines on"),thumb);
    		menuItem.setActionCommand( "lined" );
    		menuItem.addActionListener(this);
    		menuItem.putClientProperty("area", obj);
    		menu.add(menuItem);

    		thumb = new Thumbnail(NCaseUI.getIcon("layerfront.gif"));
    		thumb.setPreferredSize(new Dimension(24,24));
    		menuItem=new JMenuItem(NCaseUI.getTranslation("Front"),thumb);
    		menuItem.setActionCommand( "front" );
    		menuItem.addActionListener(this);
    		menuItem.putClientProperty("area", obj);
    		menu.add(menuItem);

    		thumb = new Thumbnail(NCaseUI.getIcon("layerback.gif"));
    		thumb.setPreferredSize(new Dimension(24,24));
    		menuItem=new JMenuItem(NCaseUI.getTranslation("Back"),thumb);
    		menuItem.setActionCommand( "back" );
    		menuItem.addActionListener(this);
    		menuItem.putClientProperty("area", obj);
    		menu.add(menuItem);

    		thumb = new Thumbnail(NCaseUI.getIcon("delarea.gif"));
    		thumb.setPreferredSize(new Dimension(24,24));
    		menuItem=new JMenuItem(NCaseUI.getTranslation("Delete area"),thumb);
    		menuItem.setActionCommand( "delarea" );
    		menuItem.addActionListener(this);
    		menuItem.putClientProperty("area", obj);
    		menu.add(menuItem);

    		// The menu is shown at the press position inside the pressed part.
    		menu.show((PagePart) obj, evt.getX(), evt.getY());
    	}
    }

	public void mouseReleased(MouseEvent evt) {
        // After a press and release, activeArea follows keyboard focus, which may have moved into
        // another part.
        activeArea = getPageFocusOwner();
	}

    /**
     * Returns the focus owner if it is a PagePart, otherwise its nearest PagePart ancestor, so
     * focus in a check box inside a nested area selects that area. With no focus owner or no such
     * ancestor, this part is returned.
     */
    private PagePart getPageFocusOwner(){
        Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if( comp==null ){
            return this; // Just go back to the super PagePart
        } else if( comp instanceof PagePart ){
            return (PagePart)comp;
        } else{
            Object obj = SwingUtilities.getAncestorOfClass(
                pagePartClass==null? (pagePartClass = classForName("com.lt.gui.PagePart")): pagePartClass, comp);
            if (obj==null)
              return this;
            return (PagePart)obj;
        }
    }

    /**
     * FocusListener Event
     */
    public void focusGained(FocusEvent focusEvent) {
        // Listeners receive the enclosing PagePanel and the part that gained focus: the source
        // itself if it is a PagePart, else its nearest PagePart ancestor.
        Object obj = SwingUtilities.getAncestorOfClass(
            pagePanelClass==null? (pagePanelClass = classForName("com.lt.gui.PagePanel")): pagePanelClass,
            (Component)focusEvent.getSource());
        Object obj2 = SwingUtilities.getAncestorOfClass(
            pagePartClass==null? (pagePartClass = classForName("com.lt.gui.PagePart")): pagePartClass,
            (Component)focusEvent.getSource());

        if( focusEvent.getSource() instanceof JCheckBox) {
            this.lastFocusOwner = (Component)focusEvent.getSource();
        } else if( focusEvent.getSource() instanceof JTextField ) {
            this.lastFocusOwner = (Component)focusEvent.getSource();
        } else{
            this.lastFocusOwner = null;
        }

        if( focusEvent.getSource() instanceof PagePart )
            fireGainFocusAction(obj, focusEvent.getSource());
        else
            fireGainFocusAction(obj, obj2);
    }

    public void focusLost(FocusEvent focusEvent) {
        Object obj = SwingUtilities.getAncestorOfClass(
        		pagePanelClass==null? (pagePanelClass = classForName("com.lt.gui.PagePanel")): pagePanelClass,
        	(Component)focusEvent.getSource());
        // Unlike focusGained, the second argument is the focus source itself, even when it is a
        // check box or text field.
        fireLostFocusAction(obj, focusEvent.getSource());
    }

    public String toString() {
        return "PagePart[" +  this.getBounds() + "," + this.getText()+"]";
    }

    /**
     * 获得页面ID.
     */
    public String getPageID() {
    	return this.pageID;
    }

    /**
     * 获得页面框样式属性
     */
    public String getStyle() {
      // Lined paper with a 3x2 table gives "lined=true;table=3,2"; with no flags set the result is
      // empty.
      String s = "";

      if (isLined)
        s = "lined=true";
      if (showBorder)
        s += (s.length()>0? ";": "")+"border=true";
      if (isTable)
    	s += (s.length()>0? ";": "")+"table="+tableColumns+","+tableRows;

      return s;
    }

    /**
     * This method only turns flags on; a flag missing from the string keeps its current value.
     */
    public void setStyle(String s) {
      if (s.indexOf("lined=true")>=0)
  	    isLined = true;
      if (s.indexOf("border=true")>=0)
      	showBorder = true;

      int t;

	  if ((t = s.indexOf("table="))>=0) {
        // The text after "table=" is split at commas and semicolons, so "border=true;table=3,2"
        // gives 3 columns and 2 rows. A missing or non-numeric value throws.
        StringTokenizer st = new StringTokenizer(s.substring(t+6), ",;");

        tableColumns = Integer.parseInt(st.nextToken());
        tableRows = Integer.parseInt(st.nextToken());
        isTable = true;
      }
    }

    /**
     * Only direct children are scanned, so the "[i]" suffix identifies an area one level down;
     * null when there is none.
     */
    public PagePart getArea(int i) {
      for (int x=0; x<getComponentCount(); x++) {
        Component c = getComponent(x);

        if (c instanceof TextArea) {
          if (((TextArea)c).getPagePart().getPageID().endsWith("["+i+"]"))
            return ((TextArea)c).getPagePart();
        }
      }
      return null;
    }

    /**
     * 绘制PagePart.
     */
    public void paint(Graphics g) {
    	Dimension preferredSize = this.getSize();
    	// Parts of 2 pixels or less in either dimension are not painted at all. Fill, outline,
    	// border and lines come first, then super.paint draws the text over them.
    	if( preferredSize.width>2 && preferredSize.height>2 ){
			//背景绘图处理
			if( this.isFilled ){
			    g.setColor(Color.pink);
			    g.fillRoundRect(0,0,preferredSize.width,preferredSize.height,20,20);
			}
			//活动窗口
			if( this.isActive ){
			    g.setColor(cornflower);
			    g.drawRect(0,0,preferredSize.width-1,preferredSize.height-1);
      }
          g.setColor(Color.black);
          // Put on the rectengular border before the text so it can be overriden
          if (showBorder)
            g.drawRect(0, 0, preferredSize.width-1, preferredSize.height-1);

      	  int lastY = 0;

      	  if (isLined) {
            // draw a line under every line of text
      	    int len = this.getDocument().getLength();

            // A line is drawn each time a character's bottom edge differs from the last one, which
            // yields one line per visual text line; characters ending at y 15 and 30 give lines at
            // 15 and 30. Painting of lines stops at the first offset that cannot be mapped.
            for (int pos = 0; pos < len; pos++) {
        	try {
                  Rectangle r = this.modelToView(pos);
                  int ry = (r.y + r.height);

                  // Only do the newline indicator
                  if (ry != lastY) {
                    int ryd = ry-lastY;

                    lastY = ry;
                    g.drawLine(0, lastY, preferredSize.width-1, lastY);
                  }
        	}catch(Exception e) {
        	  break;
        	}
            }
      	  }
      	  //执行父对象的绘制方法
    	  super.paint(g);

          // when headless, paint the child components directly
          if( GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadless() ){
            // Headless painting draws each child into a graphics context clipped and translated to
            // its bounds.
            for (int i = 0; i <this.getComponentCount(); i++) {
              Component c = this.getComponent(i);
              Rectangle r = c.getBounds();
              Graphics gc = g.create(r.x, r.y, r.width, r.height);
              c.paint(gc);
              gc.dispose();
            }
	      }
    	}
    }

    /**
     * 设置表格布局
     * @param tableLayout boolean
     * @param tableColumns int
     * @param tableRows int
     */
    public void setTableLayout(boolean tableLayout,int tableColumns,int tableRows) {
        // Neither lays out nor repaints; doLayout divides by both counts when tableLayout is true.
        this.isTable = tableLayout;
        this.tableColumns = tableColumns;
        this.tableRows = tableRows;
    }

    public boolean isTableLayout() {
        return this.isTable;
    }

    public void setResizable(boolean b) {
        isResizable = b;
    }

    // 是否可以改变尺寸大小
    public boolean getResizable() {
        return isResizable;
    }

    /**
     * 设置是否显示横线
     * @param lined boolean
     */
    public void setLinedPaper(boolean lined) {
        this.isLined = lined;
	// Repaints so the lines appear or vanish at once.
	repaint();
    }

    public boolean getLinedPaper() {
       return this.isLined;
    }

    public void setShowBorder(boolean border) {
        this.showBorder = border;
	// Repaints so the border appears or vanishes at once.
	repaint();
    }

    public boolean getShowBorder() {
        return this.showBorder;
    }

    /**
     * 动作事件应对处理
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
    	String eventName = e.getActionCommand();
        // The target part is the one stored in the menu item by mousePressed.
        PagePart pp = (PagePart)(((JComponent)e.getSource()).getClientProperty("area"));

        if( "lined".equals(eventName) ){
            // 切换横线
            if( pp!=null )
                pp.setLinedPaper(!pp.getLinedPaper());
        }else if( "border".equals(eventName) ){
            // 切换显示边框
            if( pp!=null )
                pp.setShowBorder(!pp.getShowBorder());
        }else if( "delarea".equals(eventName) ){
            // 删除当前选中区域
        	Container c1 = pp.getParent();
        	if( c1 instanceof TextArea ){
        		TextArea ta = (TextArea)c1;
        		Container c2 = ta.getParent();
        		if( c2 instanceof PagePart ){
        			PagePart pp2 = (PagePart)c2;

        			// In a table the cell is hidden by giving it a 0x0 maximum size and relaying
        			// the table, so cell numbering stays intact.
        			if (pp2.isTableLayout()) {
        				ta.setMaximumSize(new Dimension(0,0));
        				pp2.doLayout();
        			} else {
        			  c2.remove(ta);
        			  // The later areas move down one number, so the areas stay numbered 0 to n-1.
        			  String id = pp.getPageID();
        			  // After the removal the later areas move down one number. Deleting "0[1]" of
        			  // areas 0 to 3 leaves 3 areas; the loop renames "0[2]" to "0[1]" and then
        			  // "0[3]" to "0[2]", each number being freed before it is reused.
        			  for (int x = Integer.parseInt(id.substring(id.lastIndexOf('[')+1, id.length()-1))+1; x <= pp2.getNumAreas(); x++) {
        			    id = pp2.getArea(x).getPageID();
        			    pp2.getArea(x).setAreaID(id.substring(0, id.lastIndexOf('['))+"["+(x-1)+"]");
        			  }
        			}
        		}
        		c1 = null;
        		c2 = null;
        	}
        } else if( "front".equals(eventName) ){
        	Container c1 = pp.getParent();

        	if( c1 instanceof TextArea ){
        		TextArea ta = (TextArea)c1; // 文本区域
        		Container c2 = ta.getParent();
        		// Index 0 is drawn on top, so this brings the area to the front.
        		c2.add(ta, 0);
        		c1 = null;
        	}
        } else if( "back".equals(eventName) ){
        	Container c1 = pp.getParent();

        	if( c1 instanceof TextArea ){
        		TextArea ta = (TextArea)c1;
        		Container c2 = ta.getParent();
        		// The last index is drawn first, behind its siblings.
        		c2.add(ta, c2.getComponentCount()-1);
        		c1 = null;
        	}
        } else if( "areaprops".equals(eventName) ){
        }
        pp = null;
    }

    /**
     * Indexes cover nested areas' items first, in area order, then this part's replacement texts
     * in map order, matching getTemplatableBounds. If area 0 has 2 items and area 1 has 3, index 4
     * becomes index 2 inside area 1.
     */
    public Object getTemplatableObject(int pos, boolean showVariables) {
      int cur=0;

      for (int x=0; x<getNumAreas(); x++) {
        PagePart area = getArea(x);
        Vector hits = area.getTemplatableBounds(showVariables);

        if (hits==null)
          continue;
        if (cur+hits.size() > pos)
          return area.getTemplatableObject(pos-cur, showVariables);
        cur += hits.size();
      }

      // Also, it can be part of our doc model
      if (this.textMap == null)
        return null;
      Iterator it = this.textMap.keySet().iterator();
      while(it.hasNext()){
        Object obj = it.next();
        ComReplaceText crt = (ComReplaceText)this.textMap.get(obj);
        if( pos==cur )
          return crt;
        cur++;
      }
      return null;
    }

    /**
     * Walks the same order as getTemplatableObject but returns the part that owns the indexed
     * item.
     */
    public PagePart getTemplatableParent(int pos, boolean showVariables) {
      int cur=0;

      for (int x=0; x<getNumAreas(); x++) {
        PagePart area = getArea(x);
        Vector hits = area.getTemplatableBounds(showVariables);

        if (hits==null)
          continue;
        if (cur+hits.size() > pos)
          return area;
        cur += hits.size();
      }

      // Also, it can be part of our doc model
      if (this.textMap == null)
        return null;
      Iterator it = this.textMap.keySet().iterator();
      while(it.hasNext()){
        Object obj = it.next();
        ComReplaceText crt = (ComReplaceText)this.textMap.get(obj);
        if( pos==cur )
          return this;
        cur++;
      }
      return null;
    }

    /**
     * Return a bunch of Rectangles for all of the substitutable items.  Very similar
     * to the getBounds method of ComReplaceText, but has to be looked up here because
     * it is inside of a string only accessible by the document.  Also used for the
     * pure text replacements and lets people identify them easier when making a
     * template.
     */
    public Vector getTemplatableBounds(boolean showVariables) {
      // Nested areas' rectangles come first, then one per replacement text of this part, in panel
      // coordinates. Without a PieceOfPaper or LetterPageBase ancestor only the nested results are
      // returned.
      Vector v = new Vector();

      // Also, it can be part of our doc model
      for (int x=0; x<getNumAreas(); x++) {
        PagePart area = getArea(x);

        // A missing area is traced and ends the scan of nested areas.
        if (area == null) {
          NCaseUI.trace("PagePart","getTemplatableBounds: getArea["+x+"] is null, max is "+getComponentCount(),3);
          break;
        }
        Vector hits = area.getTemplatableBounds(showVariables);

        if (hits != null) {
            for (int i=0; i<hits.size(); i++) {
                v.addElement(hits.elementAt(i));
            }
        }
      }

      if (this.textMap == null)
        return v;

      Object o = SwingUtilities.getAncestorOfClass(
		                          pieceOfPaperClass==null? (pieceOfPaperClass = classForName("com.lt.gui.PieceOfPaper")): pieceOfPaperClass, this);
      if (o==null) {
        o = SwingUtilities.getAncestorOfClass(letterPageBaseClass==null? (letterPageBaseClass = classForName("com.lt.gui.LetterPageBase")): letterPageBaseClass, this);
        if (o==null)
          return v;
      }
      Component panel = (Component)o;

      // Because Replacement Text is a little tricker, we need to work through
      // each of the characters individually to find the bounds for this.
      Iterator it = this.textMap.keySet().iterator();
      while(it.hasNext()){
    	Object obj = it.next();
        ComReplaceText crt = (ComReplaceText)this.textMap.get(obj);

        try {
          // The rectangle starts at the first character and grows by each following character's
          // right edge and bottom edge, as in splitText. Because the loop starts at the second
          // character, a one-character text yields width and height 0. The caret is moved as a
          // side effect.
          int off = crt.getLastOffset();
          Rectangle bounds = this.modelToView(off);
          int len = crt.getLength();

          // scroll through  the characters in this string
          int right = bounds.x, bottom = bounds.y;
          for (int i=1; i<len; i++) {
            Rectangle r = this.modelToView(off+i);

            setCaretPosition(off+i);
            AttributeSet as = getCA();
       	    Font f = new Font(StyleConstants.getFontFamily(as),Font.BOLD,StyleConstants.getFontSize(as));
            FontMetrics fm = this.getFontMetrics(f);
            r.x += fm.stringWidth(crt.getText().substring(i,i+1));
            r.y += r.height;

            if (r.x > right)
              right = r.x;
            if (r.y > bottom)
              bottom = r.y;
          }

          bounds.width = right - bounds.x;
          bounds.height = bottom - bounds.y;

          // adjust the rectangle to the panel for the offset
          Point p = SwingUtilities.convertPoint(this, new Point(bounds.x,bounds.y), panel);
          bounds.x = p.x;
          bounds.y = p.y;

          v.addElement(bounds);

        }catch(Exception e) {
          e.printStackTrace();
          NCaseUI.trace("PagePart","getTemplatableBounds: "+e,3);
        }
     }
     return v;
    }

    /**
     * Without a PieceOfPaper ancestor there are no coordinates to place clones in, and null is
     * returned.
     */
    public Component [] getActiveComponents() {
      // Find the parent PieceOfPaper...

      Object o = SwingUtilities.getAncestorOfClass(pieceOfPaperClass==null? (pieceOfPaperClass = classForName("com.lt.gui.PieceOfPaper")): pieceOfPaperClass, this);
      if (o==null)
        // If there is no PieceOfPaper, then probably it is not added yet.
        return null;

      PieceOfPaper pp = (PieceOfPaper)o;
      Vector v = new Vector();

      // Also, it can be part of our doc model
      for (int x=0; x<getNumAreas(); x++) {
        PagePart area = getArea(x);
        Component comps [] = area.getActiveComponents();

        if (comps != null) {
          for (int i=0; i<comps.length; i++) {
            v.addElement(comps[i]);
          }
        }
      }

      // Each active component yields a clone at its document offset, bottom-aligned with the line:
      // a line rectangle at y 100 with height 20 and a clone 16 high puts the clone at y 104.
      for (int x=0; x<this.activeComponents.size(); x++) {
        ActiveComponent ac = (ActiveComponent)this.activeComponents.elementAt(x);
        int off = ac.getPosition();

        try {
          Rectangle bounds = this.modelToView(off);
          int len = 1,height=0;

          Component csub = ac.getActiveClone();

          Dimension d = csub.getPreferredSize();

          height = bounds.height - d.height;

          Point p2 = SwingUtilities.convertPoint(this, new Point(bounds.x, bounds.y+height), (Component)pp);

          csub.setLocation(p2);
          v.addElement(csub);
        }catch(Exception e) {
          e.printStackTrace();
        }
      }

      Component comp [] = new Component[v.size()];

      for (int i=0; i<comp.length; i++)
        comp[i] = (Component)v.elementAt(i);

      return comp;
    }

    /**
     * Filled lazily by classForName on first use and then reused.
     */
    static Class pieceOfPaperClass, letterPageBaseClass, pagePartClass, pagePanelClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so the lookup can be
     * used inside expressions.
     */
    static Class classForName(String x) throws NoClassDefFoundError{
      Class a;
      try {
        a = Class.forName(x);
      }catch(ClassNotFoundException cnfe) {
        throw new NoClassDefFoundError(cnfe.getMessage());
      }
      return a;
    }

    /**
     * 包含一个PagePart的区域容器,可拖拽移动和调整大小.
     */
    private static class TextArea extends JComponent implements MouseListener, MouseMotionListener {
      /**
       * Press point in the parent's coordinates, updated after every drag event so each move
       * applies only the newest delta.
       */
      private Point startDrag;
      private boolean dragging;
      private boolean highlight;
      private Dimension maxSize;
      /**
       * 0 moves the area; 1 to 8 resize from N, NE, E, SE, S, SW, W and NW, set by selectCursor.
       */
      private int dragAction;
      private boolean resizable;

      /**
       * The part holding this area; its listeners are notified when a drag ends.
       */
      private final PagePart outerPart;

      public TextArea(PagePart pagePart, PagePart surrogatePart) {
        // Areas built this way are resizable.
        this(pagePart, surrogatePart, true);
      }

      public TextArea(PagePart pagePart, PagePart surrogatePart, boolean resizable) {
    	this.outerPart = pagePart;
        maxSize = null;
        dragAction = 0;
        this.resizable = resizable;
        // Null layout with a single child, the nested part; getPagePart relies on it being at
        // index 0.
        setLayout(null);
        add(surrogatePart);

        // Only resizable areas react to the mouse, so table cells cannot be moved or resized.
        if (resizable) {
          addMouseListener(this);
          addMouseMotionListener(this);
        }
      }

      public PagePart getPagePart() {
        return (PagePart)getComponent(0);
      }

      /**
       * The largest preferred size of the children, with 100 in place of a zero dimension, plus 8
       * for a resizable border. A child preferring 0x50 gives 100x50, and 108x58 when resizable.
       */
      public Dimension getPreferredSize() {
        if (this.getComponentCount()<1) {
    	  return super.getPreferredSize();
        }
        Dimension d = new Dimension(0,0);
        for (int i=0; i<this.getComponentCount(); i++) {
          Dimension p = this.getComponent(i).getPreferredSize();
          if (p.width > d.width)
        	d.width = p.width;
          if (p.height > d.height)
        	d.height = p.height;
        }
        if (d.width<1)
        	d.width = 100;
        if (d.height<1)
        	d.height = 100;
        if (resizable) {
          d.width += 8;
          d.height += 8;
        }
        return d;
      }

      public Dimension getMinimumSize() {
    	  // The area never asks to be smaller than its preferred size.
    	  return getPreferredSize();
      }

      public void setMaximumSize(Dimension d) {
        maxSize = d;
      }

      public Dimension getMaximumSize() {
        // A 0x0 maximum marks a hidden or merged table cell; otherwise the preferred size is used.
        return (maxSize!=null)? maxSize: getPreferredSize();
      }

      public void doLayout() {
    	Dimension d = getSize();
    	int off = 0;

    	// A resizable area insets its child by 4 pixels on each side: 208x108 puts the child at
    	// 4,4 with size 200x100.
    	if (resizable) {
    	  off = 4;
    	}
        for (int i=0; i<this.getComponentCount(); i++) {
          this.getComponent(i).setBounds(off, off, d.width-2*off, d.height-2*off);
          this.getComponent(i).doLayout();
        }
      }

      /**
       * Accepts a document position and keeps nothing.
       */
      public void setPosition(Position pos) {
      }

      public void paint(Graphics g) {
        // While hovered or dragged, a resizable area draws its 4-pixel border, gray on top and
        // left and light gray on right and bottom.
        if (resizable && (highlight || dragging)) {
          Dimension d = getSize();

          g.setColor(Color.gray);
          g.fillRect(0, 0, 4, d.height);
          g.fillRect(0, 0, d.width, 4);
          g.setColor(Color.lightGray);
          g.fillRect(d.width - 4, 0, 4, d.height);
          g.fillRect(0, d.height - 4, d.width, 4);
        }

        // when headless, paint the child components directly
        if (GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadless()) {
          for (int i = 0; i <this.getComponentCount(); i++) {
            Component c = this.getComponent(i);
            Rectangle r = c.getBounds();
            Graphics gc = g.create(r.x, r.y, r.width, r.height);
            c.paint(gc);
            gc.dispose();
          }
        } else {
          super.paint(g);
        }
      }

      /**
       * Corners need the pointer within 4 pixels of both edges. N, S, E and W need it in the
       * middle third of the edge, while NE and E use the rightmost sixth; the checks run in order,
       * so NE wins over E. For a 120x120 area, (50,2) is N, (110,2) is NE and (110,60) is E.
       */
      private void selectCursor(MouseEvent me) {
        // If we are already dragging, don't allow
    	// false positives
    	if (dragging)
    	  return;

    	int x = me.getX(), y=me.getY();

    	Dimension d = getSize();
    	int mx = d.width/2, rx = d.width/6;
    	int my = d.height/2, ry = d.height/6;

    	if (x<4 && y<4) { // NW
    	   dragAction = 8;
    	   setCursor(DataBag.NWRC);
    	} else if (x>mx-rx && x<mx+rx && y<4) { // N
    	   dragAction = 1;
    	   setCursor(DataBag.NRC);
    	} else if (x>d.width-rx && y<4) { // NE
    	   dragAction = 2;
    	   setCursor(DataBag.NERC);
    	} else if (x>d.width-rx && y>my-ry && y<my+ry) { // E
    	   dragAction = 3;
    	   setCursor(DataBag.ERC);
    	} else if (x>d.width-4 && y>d.height-4) { // SE
    	   dragAction = 4;
    	   setCursor(DataBag.SERC);
    	} else if (x>mx-rx && x<mx+rx && y>d.height-4) { // S
    	   dragAction = 5;
    	   setCursor(DataBag.SRC);
    	} else if (x<4 && y>d.height-4) { // SW
    	   dragAction = 6;
    	   setCursor(DataBag.SWRC);
    	} else if (x<4 && y>my-ry && y<my+ry) { // W
    	   dragAction = 7;
    	   setCursor(DataBag.WRC);
    	} else { // The center: move
    	   dragAction = 0;
    	   setCursor(DataBag.HAND);
        }
      }

      public void mouseClicked(MouseEvent me) {}

      public void mousePressed(MouseEvent me) {
    	dragging = true;
        startDrag = new Point(me.getX(),me.getY());
        // Stored in parent coordinates because the area itself moves during the drag.
        startDrag = SwingUtilities.convertPoint(this, startDrag, getParent());
      }

      public void mouseReleased(MouseEvent me) {
    	// Ends the drag, refreshes the cursor and border, and lets the outer part's listeners know
    	// the page changed.
    	dragging = false;
    	selectCursor(me);
    	repaint();
        outerPart.firePageUpdate();
      }

      public void mouseEntered(MouseEvent me) {
        highlight = true;
    	selectCursor(me);
    	repaint();
      }

      public void mouseExited(MouseEvent me) {
        // Only resets highlight and cursor; the border stays painted until the next repaint.
        highlight = false;
        setCursor(DataBag.DEFAULT);
      }

      public void mouseMoved(MouseEvent me) {
    	selectCursor(me);
      }

      /**
       * Each event applies the change since the previous one. Moving from (50,50) to (55,48)
       * shifts the bounds by +5 and -2. Top and left resizes change position and size in opposite
       * directions, so the opposite edge stays in place.
       */
      public void mouseDragged(MouseEvent me) {
        Point p = new Point(me.getX(), me.getY());
        p = SwingUtilities.convertPoint(this, p, getParent());

        Rectangle bounds = getBounds();

        switch(dragAction) {
          case 0: // move
            bounds.x += p.x - startDrag.x;
            bounds.y += p.y - startDrag.y;
            break;
          case 1: // N
            bounds.y += p.y - startDrag.y;
            bounds.height -= p.y - startDrag.y;
            break;
          case 2: // NE
            bounds.width += p.x - startDrag.x;
            bounds.y += p.y - startDrag.y;
            bounds.height -= p.y - startDrag.y;
            break;
          case 3: // E
     	    bounds.width += p.x-startDrag.x;
            break;
          case 4: // SE
     	    bounds.width += p.x-startDrag.x;
     	    bounds.height+= p.y-startDrag.y;
            break;
          case 5: // S
    	    bounds.height+= p.y-startDrag.y;
            break;
          case 6: // SW
            bounds.x += p.x - startDrag.x;
            bounds.width -= p.x - startDrag.x;
     	    bounds.height+= p.y-startDrag.y;
            break;
          case 7: // W
            bounds.x += p.x - startDrag.x;
            bounds.width -= p.x - startDrag.x;
            break;
          case 8: // NW
            bounds.x += p.x - startDrag.x;
            bounds.width -= p.x - startDrag.x;
            bounds.y += p.y - startDrag.y;
            bounds.height -= p.y - startDrag.y;
            break;
          default:
            break;
        }

        startDrag = p;
        setBounds(bounds);

        // Re-lays out the nested part to the new size right away.
        doLayout();
      }
   }
}
