/*
 * Shows an editable JTextField inside a JLabel that sizes it, and keeps any number of detached
 * copies of that field in step with it. getActiveClone hands out a new JTextField with the same
 * text and font, registers this object as its document listener and records it. Typing in any
 * clone copies the whole text back into the inner field through the DocumentListener methods, and
 * resizeClones then pushes that text and a fitted size to every recorded clone. The style values
 * and the size given at construction are kept for the getCtf getters, and setStyle updates both
 * them and the inner field's font.
 */
package com.lt.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Caret;
import javax.swing.text.Position;

public class ComTextField extends JLabel implements MouseListener, MouseMotionListener, ActiveComponent, DocumentListener{


    private Cursor cursor=new Cursor(Cursor.HAND_CURSOR);
    private Dimension dimension=null;
    private JTextField textField=null;
    private Position position=null;
    private String font=null;
    private Color color=null;
    private int    fSize=-1;
    private boolean bold=false;
    private boolean italic=false;
    private String id=null;
    /**
     * Every field returned by getActiveClone, in creation order; entries are never removed, so
     * each clone stays synced for the life of this object.
     */
    private Vector clones=new Vector();

    public ComTextField (String id, String text,
                         String font, Color color, int fSize, boolean bold, boolean italic,
                         int    width, int    height) {
        this(id,text,font,color,fSize,bold,italic,
             null,width,height,null);
    }

    public ComTextField (String id, String text,
                         String font, Color color, int fSize, boolean bold, boolean italic,
                         Position position, int width, int height) {
        this(id,text,font,color,fSize,bold,italic,
                 position,width,height,null);
        }

    /**
     * The shorter constructors pass null for the caret, and the first also passes null for
     * position, so on such objects getPosition and getPositionStr need setPosition first.
     */
    public ComTextField (String id, String text,
                         String font, Color color, int fSize, boolean bold, boolean italic,
                         Position position, int width, int height, Caret caret) {


        this.dimension     =new Dimension(width,height);
        // With no layout manager, doLayout alone sizes the inner field to fill the label.
        this.setLayout(null);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        this.position=position;

        this.setupLabel(caret, id,text,font,color,fSize,bold,italic);
        }

    private void setupLabel(Caret caret, String id,String text,String font,Color color,int fSize,boolean bold,boolean italic) {

        this.id=id;
        this.font=font;
        this.color=color;
        this.fSize=fSize;
        this.bold=bold;
        this.italic=italic;

        // Maps the two flags to the Font style constants: 0 plain, 1 bold, 2 italic, and 3 for
        // both, the sum of Font.BOLD and Font.ITALIC.
        int styl=0;

        if (bold&&italic) styl=3;
        else if (bold) styl=1;
        else if (italic) styl=2;

        this.setCursor(this.cursor);
        Font ft  =new Font(font,styl,fSize);

        this.textField=new JTextField(text);

        // A null caret keeps the JTextField's own caret; the printed message says which case
        // applied.
        if (caret!=null) {
            System.out.println("ComTextField - set caret");
            this.textField.setCaret(caret);
            }
        else {
            System.out.println("ComTextField - default caret");
            }

        this.textField.setOpaque(true);
        this.textField.setBorder(null);
        this.textField.setFont(new Font(font,styl,fSize));



        // Fixed light background for the field in the label; clones get a pale blue one in
        // getActiveClone.
        Color col=new Color(255,248,232,255);

        this.textField.setForeground(color);
        this.textField.setBackground(col);

        this.add(this.textField);
        }

    public void setCaret(Caret caret) {
        this.textField.setCaret(caret);
        }

    public void doLayout() {

        Dimension dim=this.getSize();
        this.textField.setBounds(0,0,dim.width,dim.height);
        }

    /**
     * Width is the measured text plus 4 pixels, raised to the construction width if that is
     * larger; height is the field's own preferred height but at least 8. For example, with a
     * construction width of 120, text measuring 150 pixels gives 154, while text of 50 pixels
     * gives 120.
     */
    public Dimension getPreferredSize() {

        Dimension disp=this.textField.getPreferredSize();


        String     lText=this.textField.getText();
        Font       lFont=this.textField.getFont();
        FontMetrics  fm =this.textField.getFontMetrics(lFont);

        disp.width =fm.stringWidth(lText)+4;

        if (this.dimension!=null && this.dimension.width>disp.width) {
            disp.width=this.dimension.width;
            }

        if (disp.height<8) disp.height=8;

        return disp;
        }

    /**
     * Minimum and maximum both equal the preferred size, so layouts that honour them keep the
     * label at the text-fitted size.
     */
    public Dimension getMinimumSize() {
        return this.getPreferredSize();
        }

    public Dimension getMaximumSize() {
        return this.getPreferredSize();
        }

    public void setSelected(boolean sel) {
        }

    /**
     * Each call builds and records a new clone, starting at this label's preferred size. The
     * client property CloneOf lets code holding only the clone find this label.
     */
    public Component getActiveClone() {

        JTextField fieldClone=new JTextField(this.textField.getText());
        fieldClone.setBounds(this.getBounds());
        fieldClone.setBorder(null);
        Color col=new Color(220,220,255);
        fieldClone.setOpaque(true);
        fieldClone.setBackground(col);
        fieldClone.setForeground(this.textField.getForeground());
        fieldClone.setFont(this.textField.getFont());
        fieldClone.getDocument().addDocumentListener(this);
        fieldClone.putClientProperty("CloneOf",this);

        fieldClone.setPreferredSize(this.getPreferredSize());
        fieldClone.setMinimumSize(this.getPreferredSize());
        fieldClone.setSize(this.getPreferredSize());

        this.clones.addElement(fieldClone);

        return fieldClone;
        }

    /**
     * Clone size here comes from font metrics alone, text width plus 4 by font height plus 4,
     * without the construction minimum used by getPreferredSize. The clone whose edit started this
     * call already holds the text and is skipped, since Swing does not allow a document to be
     * changed from inside its own listener notification.
     */
    private void resizeClones() {

        String     lText=this.textField.getText();
        Font       lFont=this.textField.getFont();
        FontMetrics  fm =this.textField.getFontMetrics(lFont);

        Dimension newDim=new Dimension(fm.stringWidth(lText)+4,fm.getHeight()+4);

        JTextField fieldClone=null;

        for(int i=0;i<this.clones.size();i++) {
            fieldClone=(JTextField)this.clones.elementAt(i);

            if (!fieldClone.getText().equals(lText)) {
                fieldClone.setText(lText);
                }
            fieldClone.setPreferredSize(newDim);
            fieldClone.setMinimumSize(newDim);
            fieldClone.setSize(newDim);
            }
        }

    /**
     * Reads the full text of the changed clone's document into the inner field, then resyncs every
     * clone; unlike the other two handlers it does nothing when the text already matches. An
     * exception while reading leaves everything as it was.
     */
    public void removeUpdate(DocumentEvent ev) {

        String tFieldText=null;

        try {
            tFieldText=ev.getDocument().getText(0,ev.getDocument().getLength());
            if (!this.textField.getText().equals(tFieldText)) {
                this.textField.setText(tFieldText);
                this.resizeClones();
                }
            }

        catch(Exception e1) {}
        }

    /**
     * Copies without comparing, so every insertion in a clone rewrites the inner field and resizes
     * all clones.
     */
    public void insertUpdate(DocumentEvent ev) {

        String tFieldText=null;

        try {
            tFieldText=ev.getDocument().getText(0,ev.getDocument().getLength());
            this.textField.setText(tFieldText);
            this.resizeClones();
            }

        catch(Exception e1) {}
        }

    public void changedUpdate(DocumentEvent ev) {

        String tFieldText=null;

        try {
            tFieldText=ev.getDocument().getText(0,ev.getDocument().getLength());
            this.textField.setText(tFieldText);
            this.resizeClones();
            }

        catch(Exception e1) {}
        }

    /**
     * Focus listeners are attached to the inner field, so focus events come from the text field
     * rather than the label.
     */
    public void addFocusListener(FocusListener fl) {
        this.textField.addFocusListener(fl);
        }

    public void setPosition(Position pos) {
        this.position=pos;
        }

    /**
     * Returns the current offset of the stored Position, which moves as its document is edited; it
     * throws a NullPointerException if no position was ever set.
     */
    public int getPosition() {
        return this.position.getOffset();
        }

    public String getPositionStr() {
        return this.position.getOffset()+"";
        }

    public int getCtfWidth() {
        return this.dimension.width;
        }

    public int getCtfHeight() {
        return this.dimension.height;
        }

    public Color getCtfColor() {
        return this.color;
        }

    /**
     * Returns the id given at construction, not the displayed text; getCtfField returns that.
     */
    public String getCtfText() {
        return this.id;
        }

    public String getCtfFont() {
        return this.font;
        }

    public int getCtfSize() {
        return this.fSize;
        }

    public boolean getCtfBold() {
        return this.bold;
        }

    public boolean getCtfItalic() {
        return this.italic;
        }

    public String getCtfField() {
        return this.textField.getText();
        }

    /**
     * String forms of the construction size, not the label's current size.
     */
    public String getCtfWidthStr() {
        return this.dimension.width+"";
        }

    public String getCtfHeightStr() {
        return this.dimension.height+"";
        }

    /**
     * Mouse events are received, but all these handlers are empty.
     */
    public void mouseEntered(MouseEvent me) {};
    public void mouseExited(MouseEvent me) {};
    public void mousePressed(MouseEvent me) {};
    public void mouseReleased(MouseEvent me) {};
    public void mouseMoved(MouseEvent me) {};
    public void mouseDragged(MouseEvent me) {};
    public void mouseClicked(MouseEvent me) {};

    /**
     * Stores the new style for the getters, applies it to the inner field and resizes the label to
     * its new preferred size; existing clones keep their old font.
     */
    public void setStyle(String font, Color color, int fSize, boolean bold, boolean italic) {

        this.font=font;
        this.fSize=fSize;
        this.bold=bold;
        this.italic=italic;
        this.color=color;

        int styl=0;

        if (bold&&italic) styl=3;
        else if (bold) styl=1;
        else if (italic) styl=2;

        this.textField.setFont(new Font(font,styl,fSize));
        this.textField.setForeground(color);

        this.setSize(this.getPreferredSize());
        }

    }
