/*
 * Builds a tool bar with two button bars: one for edit, insert and page commands, and one for text
 * style controls. Every button and combo box reports to one actionPerformed, which matches most
 * events by their action command string. Simple commands are broadcast to each registered
 * LetterPanelListener through the fire methods, and the rest open dialogs that this toolbar owns.
 * A listener added here is also registered with each owned dialog, so dialog results reach the
 * same listeners. Style changes gather font, size, colour, bold, italic and underline into a
 * single changeTextAction, and setFont pushes style in from outside without echoing it back.
 */
package com.lt.gui;

import com.lt.DataBag;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ncase.swing.ButtonBar;
import ncase.swing.ButtonBarContainer;
import ncase.util.NCaseUI;

/**
 * handles the actions from a range of front end buttons.
 */
public class LetterToolBar extends ButtonBarContainer

  implements ActionListener {

  /**
   * Each dialog below is created once in the constructor and reused on every open, so any state it
   * holds carries over between openings.
   */
  private SaveDialog saveDialog = null;

  private OpenDialog openDialog = null;

  private ImageDialog imgDialog = null;

  private CheckBoxDialog checkBoxDialog = null;

  private TextFieldDialog textFieldDialog = null;

  private ReplaceDialog replaceDialog = null;

  private TableDialog tableDialog = null;

  /**
   * Listeners for the fire methods. It stays null until the first addLetterPanelListener, and
   * every fire method does nothing while it is null.
   */
  private Vector listeners = null;

  /**
   * Built in the field initializer, before the constructor body runs, so it exists when the
   * constructor adds it as bar 0. Its pressed states are the toggle state for browser, header and
   * footer.
   */
  private EditButtons editButtons = new EditButtons(this, this);

  /**
   * Holds the font and size combo boxes, the colour and the bold, italic and underline pressed
   * states that every changeTextAction reads.
   */
  private TextButtons textButtons;

  /**
   * True only while setFont copies outside values into the controls, so the action events those
   * updates cause are not broadcast again as changeTextAction.
   */
  private boolean externalFontSelection;

  /**
   * hidden constructor
   */
  private LetterToolBar() {

    addButtonBar(editButtons, "Edit", 0);
    textButtons = new TextButtons(this, this);
    addButtonBar(textButtons, "Text", 1);
    // The dialogs are created after both bars, and addLetterPanelListener and actionPerformed rely
    // on all seven being non-null.
    saveDialog = new SaveDialog();
    openDialog = new OpenDialog();
    imgDialog = new ImageDialog();
    checkBoxDialog = new CheckBoxDialog();
    textFieldDialog = new TextFieldDialog();
    tableDialog = new TableDialog();
    replaceDialog = new ReplaceDialog(new Dimension(480, 250));
  }

  /**
   * Size choices for FontSize, held as strings for display and parsed back by getSelectedSize. A
   * value missing from this list, such as 17, cannot be selected on this non-editable combo box,
   * so the previous size stays.
   */
  private static final String[] FontSizes = { "6", "7", "8", "9", "10", "11",
      "12", "13", "14", "15", "16", "18", "20", "22", "24", "26", "28", "32",
      "36", "40", "44", "48", "54", "60", "66", "72", "80", "88", "96" };

  // add letter
  private void fireNewLetterAction() {

    // Same pattern as every fire method below: read the size once, then call each listener in
    // order of registration.
    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.newLetterAction();
      }
    }
  }

  // undo
  private void fireUndoLetterAction() {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.undoAction();
      }
    }
  }

  // redo
  private void fireRedoLetterAction() {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.redoAction();
      }
    }
  }

  // page browse
  private void fireBrowserLetterAction(boolean pressed) {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        // Receives the browser toggle's new pressed state, as set in actionPerformed just before
        // this call.
        la.pageBwrAction(pressed);
      }
    }
  }

  // cut
  private void fireCutLetterAction() {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.cuteAction();
      }
    }
  }

  // paste
  private void firePasteLetterAction() {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.pasteAction();
      }
    }
  }

  // print
  private void firePrintLetterAction() {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.printAction();
      }
    }
  }

  // add replace
  private void fireReplaceLetterAction() {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.addReplaceAction();
      }

    }
  }

  // add textarea
  private void fireAddTextAreaAction() {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        // The text and the 200, 200 position are fixed here and do not come from any toolbar
        // control.
        la.addTextAreaAction("Text Area\nWith Multiple\nLines", 200, 200);
      }

    }
  }

  // add table
  private void fireAddTableAction(int rows, int columns) {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        // Rows and columns come from the caller, which is 3 and 2 for the Insert Table button,
        // while the position is fixed at 200, 200.
        la.addTableAction(rows, columns, 200, 200);
      }
    }
  }

  // header letter
  private void fireHeaderLetterAction(boolean pressed) {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.addHeaderAction(pressed);
      }
    }
  }

  // footer letter
  private void fireFooterLetterAction(boolean pressed) {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.addFooterAction(pressed);
      }
    }
  }

  // Text Styles

  private void fireTextLetterAction(String font, int size, Color fontColor,
      boolean bold, boolean italic, boolean underline) {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.changeTextAction(font, size, fontColor, bold, italic, underline);
      }

    }
  }

  // ADD PAGE

  private void fireAddPageAction() {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.addPage();
      }

    }
  }

  // DELETE PAGE

  private void fireDelPageAction() {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.removePage();
      }
    }
  }

  // PAGE CHANGE
  private void firePageChangeAction(int pno) {
    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        // Passes this toolbar along with the page number.
        la.changePage(this, pno);
      }
    }
  }

  // PAGE UP

  private void firePageUpAction() {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        // The Page Forward button sends "up" and so reaches scrollNext, while Page Back sends
        // "down" and reaches scrollBack.
        la.scrollNext();
      }

    }
  }

  // PAGE DOWN

  private void firePageDownAction() {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        la.scrollBack();
      }
    }
  }

  /**
   * ACTION EVENTS
   */
  public void actionPerformed(ActionEvent ae) {
    Object source = ae.getSource();
    // Owner for any dialog opened here: the nearest enclosing Dialog, or null when the toolbar is
    // not inside one.
    Dialog parent = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);

    // A combo box's default command is "comboBoxChanged", which matches none of these strings, so
    // font and size changes fall through to the instanceof checks further down.
    String cs = ae.getActionCommand();

    if ("new".equals(cs)) {

      fireNewLetterAction();

    } else if ("save".equals(cs)) {

      saveDialog.openDialog(parent);

    } else if ("load".equals(cs)) {

      openDialog.openDialog(parent);

    } else if ("undo".equals(cs)) {

      fireUndoLetterAction();

    } else if ("redo".equals(cs)) {

      fireRedoLetterAction();

    } else if ("browser".equals(cs)) {

      // Toggle: flip the pressed state first, then send the new value, so switching the browser on
      // sends true.
      editButtons.setButtonPressed("browser", !editButtons
          .getButtonPressed("browser"));

      fireBrowserLetterAction(editButtons.getButtonPressed("browser"));

    } else if ("cut".equals(cs)) {

      fireCutLetterAction();

    } else if ("print".equals(cs)) {
      firePrintLetterAction();

    } else if ("paste".equals(cs)) {

      firePasteLetterAction();

    } else if ("addimage".equals(cs)) {
      imgDialog.openDialog(parent);

    } else if ("addcheckbox".equals(cs)) {
      checkBoxDialog.openDialog(parent);

    } else if ("addtextfield".equals(cs)) {

      textFieldDialog.openDialog(parent);

    } else if ("addtextarea".equals(cs)) {

      fireAddTextAreaAction();

    } else if ("addtable".equals(cs)) {

      // The Insert Table button always asks for 3 rows and 2 columns.
      fireAddTableAction(3, 2);

    } else if ("addrep".equals(cs)) {

      fireReplaceLetterAction();

    } else if ("addpage".equals(cs)) {
      fireAddPageAction();

    } else if ("delpage".equals(cs)) {
      fireDelPageAction();

    } else if ("up".equals(cs)) {
      firePageUpAction();

    } else if ("down".equals(cs)) {
      firePageDownAction();

    } else if ("addheader".equals(cs)) {

      // Same flip-then-send toggle as the browser, applied to the header and below to the footer.
      editButtons.setButtonPressed("addheader", !editButtons
          .getButtonPressed("addheader"));
      fireHeaderLetterAction(editButtons.getButtonPressed("addheader"));

    } else if ("addfooter".equals(cs)) {
      editButtons.setButtonPressed("addfooter", !editButtons
          .getButtonPressed("addfooter"));
      fireFooterLetterAction(editButtons.getButtonPressed("addfooter"));

    } else if (source instanceof FontSelector) {
      // Only changes not caused by setFont are broadcast. The font is read from the event source
      // and the other five values from textButtons.
      if (!externalFontSelection) {
        fireTextLetterAction(((FontSelector) source).getSelectedFont(),
            textButtons.getFontSize(), textButtons.getFontColor(), textButtons
                .getButtonPressed("bold"), textButtons
                .getButtonPressed("italic"), textButtons
                .getButtonPressed("underline"));
      }
    } else if (source instanceof FontSize) {
      if (!externalFontSelection) {
        fireTextLetterAction(textButtons.getSelectedFont(), textButtons
            .getFontSize(), textButtons.getFontColor(), textButtons
            .getButtonPressed("bold"), textButtons.getButtonPressed("italic"),
            textButtons.getButtonPressed("underline"));
      }

    } else if ("bold".equals(cs)) {
      if (!externalFontSelection) {
        // The flip happens only outside setFont, and the fire call then reads the state back.
        // Pressing Bold while it is off therefore sends bold=true with the current italic and
        // underline.
        textButtons.setButtonPressed("bold", !textButtons
            .getButtonPressed("bold"));
        fireTextLetterAction(textButtons.getSelectedFont(), textButtons
            .getFontSize(), textButtons.getFontColor(), textButtons
            .getButtonPressed("bold"), textButtons.getButtonPressed("italic"),
            textButtons.getButtonPressed("underline"));
      }

    } else if ("italic".equals(cs)) {
      if (!externalFontSelection) {
        textButtons.setButtonPressed("italic", !textButtons
            .getButtonPressed("italic"));
        fireTextLetterAction(textButtons.getSelectedFont(), textButtons
            .getFontSize(), textButtons.getFontColor(), textButtons
            .getButtonPressed("bold"), textButtons.getButtonPressed("italic"),
            textButtons.getButtonPressed("underline"));
      }

    } else if ("underline".equals(cs)) {
      if (!externalFontSelection) {
        textButtons.setButtonPressed("underline", !textButtons
            .getButtonPressed("underline"));
        fireTextLetterAction(textButtons.getSelectedFont(), textButtons
            .getFontSize(), textButtons.getFontColor(), textButtons
            .getButtonPressed("bold"), textButtons.getButtonPressed("italic"),
            textButtons.getButtonPressed("underline"));
      }
    } else if ("fontcolor".equals(cs)) {
      if (!externalFontSelection) {
        // A modal colour chooser starts at the current colour. It returns null on cancel, and then
        // neither the stored colour nor the listeners change.
        Color col = JColorChooser
            .showDialog((JComponent) source, NCaseUI
                .getTranslation("Select text colour"), textButtons
                .getFontColor());
        if (col != null) {
          textButtons.setFontColor(col);
          fireTextLetterAction(textButtons.getSelectedFont(), textButtons
              .getFontSize(), col, textButtons.getButtonPressed("bold"),
              textButtons.getButtonPressed("italic"), textButtons
                  .getButtonPressed("underline"));
        }
      }
    }
  }

  /**
   * event listener
   */
  public boolean addLetterPanelListener(LetterPanelListener l) {

    if (listeners == null) {
      listeners = new Vector();
    }
    // Registers l here and then with each of the seven dialogs. The result is true only if every
    // add returns true, and && stops at the first false, so the dialogs after that one do not
    // receive l.
    return listeners.add(l)
        && saveDialog.addLetterPanelListener(l)
        && openDialog.addLetterPanelListener(l)
        && imgDialog.addLetterPanelListener(l)
        && checkBoxDialog.addLetterPanelListener(l)
        && textFieldDialog.addLetterPanelListener(l)
        && replaceDialog.addLetterPanelListener(l)
        && tableDialog.addLetterPanelListener(l);
  }

  public boolean removeLetterPanelListener(LetterPanelListener l) {

    if (listeners == null) {
      return false;
    }
    // Removal follows the same chain. If l is not in this toolbar's list, remove returns false and
    // no dialog is touched.
    return listeners.remove(l)
        && saveDialog.removeLetterPanelListener(l)
        && openDialog.removeLetterPanelListener(l)
        && imgDialog.removeLetterPanelListener(l)
        && checkBoxDialog.removeLetterPanelListener(l)
        && textFieldDialog.removeLetterPanelListener(l)
        && replaceDialog.removeLetterPanelListener(l)
        && tableDialog.removeLetterPanelListener(l);
  }

  /**
   * Sets the bold pressed state without calling fireTextLetterAction.
   */
  public void setBoldValue(boolean newvalue) {
    textButtons.setButtonPressed("bold", newvalue);

  }

  public void setItalicValue(boolean newvalue) {
    textButtons.setButtonPressed("italic", newvalue);

  }

  public void setUnderlineValue(boolean newvalue) {
    textButtons.setButtonPressed("underline", newvalue);

  }

  public void setColorvalue(Color newvalue) {
    textButtons.setFontColor(newvalue);
  }

  /**
   * setSelectedItem fires an action event back into actionPerformed. Because externalFontSelection
   * is false here, the current style is then broadcast as changeTextAction, which setFont avoids.
   */
  public void setFontValue(String newvalue) {
    textButtons.setSelectedFont(newvalue);
  }

  /**
   * Like setFontValue, this fires a combo box action that is broadcast as changeTextAction. An
   * unlisted size fires it with the unchanged previous size.
   */
  public void setSizeValue(int newvalue) {

    textButtons.setFontSize(newvalue);
  }

  public void openReplaceDialog(String name, int[] index) {
    // Uses the nearest Dialog ancestor as owner and passes name and index to the replace dialog
    // unchanged.
    Dialog parent = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
    replaceDialog.openDialog(parent, name, index);
  }

  public void openTableDialog() {
    Dialog parent = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
    tableDialog.openDialog(parent);
  }

  public void setFont(String selectedfont, int fontSize, Color color,
      boolean bold, boolean italic, boolean underline) {
    // Set before the updates and cleared after them, because the two combo box updates fire action
    // events into actionPerformed. The flag makes those events skip their broadcast.
    externalFontSelection = true;

    textButtons.setSelectedFont(selectedfont);
    textButtons.setFontSize(fontSize);
    textButtons.setFontColor(color);
    textButtons.setButtonPressed("bold", bold);
    textButtons.setButtonPressed("italic", italic);
    textButtons.setButtonPressed("underline", underline);
    externalFontSelection = false;
  }

  public void addReplaceText(String name, String data) {
    replaceDialog.addReplaceText(name, data);
  }

  public void addReplaceImage(String name, int width, int height) {
    replaceDialog.addReplaceImage(name, width, height);
  }

  /**
   * Returns the map the replace dialog keeps, as it comes from getReplaceText.
   */
  public HashMap getReplaceText() {
    return replaceDialog.getReplaceText();
  }

  public HashMap getReplaceImage() {
    return replaceDialog.getReplaceImage();
  }

  /**
   * creates a new tool bar
   */
  public static LetterToolBar newToolBar() {
    // The only way to get an instance, since the constructor is private.
    return new LetterToolBar();
  }

  public void setPageBrowserOn(boolean newvalue) {
    // Sets the browser toggle without calling fireBrowserLetterAction, so listeners are not told
    // of this change.
    editButtons.setButtonPressed("browser", newvalue);
  }

  // Inner Class

  private static class EditButtons extends ButtonBar {
    private final LetterToolBar toolBar;

    /**
     * For each BarButton, the fourth argument is the command string matched in actionPerformed,
     * and the last argument to addButton groups the buttons under Edit, Insert or Page. For
     * example, Page Back sends "down".
     */
    public EditButtons(LetterToolBar parent, ActionListener listener) {
      super(listener);
      toolBar = parent;

      addButton(new BarButton(this, "New Template", "newdoc", "new", listener,
          true), "Edit");
      addButton(new BarButton(this, "Save Template", "save", "save", listener,
          true), "Edit");
      addButton(new BarButton(this, "Load Template", "file", "load", listener,
          true), "Edit");
      addButton(new BarButton(this, "Undo", "back", "undo", listener, true),
          "Edit");
      addButton(new BarButton(this, "Redo", "forward", "redo", listener, true),
          "Edit");
      addButton(new BarButton(this, "Page Browser", "book", "browser",
          listener, true), "Edit");
      addButton(new BarButton(this, "Cut", "cut", "cut", listener, true),
          "Edit");
      addButton(new BarButton(this, "Paste", "paste", "paste", listener, true),
          "Edit");

      addButton(new BarButton(this, "Insert Picture", "addimage", "addimage",
          listener, true), "Insert");
      addButton(new BarButton(this, "Insert TextField", "addtextfield",
          "addtextfield", listener, true), "Insert");
      addButton(new BarButton(this, "Insert Checkbox", "addcheckbox",
          "addcheckbox", listener, true), "Insert");
      addButton(new BarButton(this, "Insert Replacement Object",
          "addreplacement", "addrep", listener, true), "Insert");
      addButton(new BarButton(this, "Insert Text Area", "addarea",
          "addtextarea", listener, true), "Insert");
      addButton(new BarButton(this, "Insert Table", "addtable", "addtable",
          listener, true), "Insert");

      addButton(
          new BarButton(this, "Header", "addheader", "addheader", listener,
              true), "Page");

      addButton(
          new BarButton(this, "Footer", "addfooter", "addfooter", listener,
              true), "Page");
      addButton(new BarButton(this, "Add Page", "addpage", "addpage", listener,
          true), "Page");
      addButton(new BarButton(this, "Delete Page", "delpage", "delpage",
          listener, true), "Page");
      addButton(new BarButton(this, "Page Back", "back", "down", listener,
          true), "Page");
      addButton(new BarButton(this, "Page Forward", "forward", "up", listener,
          true), "Page");
      addButton(new BarButton(this, "Print Page", "print", "print", listener,
          true), "Page");

      selectSmallButtons(true);
    }

  }

  /**
   * Holds the style controls: font and size combo boxes, four style buttons, and the current
   * colour. The colour is kept in a field rather than in a control.
   */
  private static class TextButtons extends ButtonBar {
    private final LetterToolBar toolBar;

    private FontSelector fontList;

    private FontSize sizeList;

    private Color fontColor;

    public TextButtons(LetterToolBar parent, ActionListener listener) {
      super(listener);
      toolBar = parent;
      // The colour starts at the DataBag default until the chooser or setFontColor replaces it.
      fontColor = DataBag.F_DEF_COLOR;
      // The family names come from the fonts installed on the running machine, so the list differs
      // between systems.
      String[] fontList2 = GraphicsEnvironment.getLocalGraphicsEnvironment()
          .getAvailableFontFamilyNames();
      fontList = new FontSelector(parent, fontList2);
      // Each listener is attached after its combo box is built, so the default selection made in
      // that combo box's constructor reaches no listener.
      fontList.addActionListener(listener);
      add(fontList);
      sizeList = new FontSize(parent, FontSizes);
      sizeList.addActionListener(listener);
      add(sizeList);
      addButton(new BarButton(this, "Bold", "bold", "bold", listener, true),
          "Style");
      addButton(new BarButton(this, "Italic", "italic", "italic", listener,
          true), "Style");
      addButton(new BarButton(this, "Underline", "underline", "underline",
          listener, true), "Style");
      addButton(new BarButton(this, "Font Colour", "fontcolor", "fontcolor",
          listener, true), "Style");

      selectSmallButtons(true);
    }

    public String getSelectedFont() {

      return fontList.getSelectedFont();
    }

    public void setSelectedFont(String font) {
      fontList.setSelectedItem(font);
    }

    public void setFontSize(int size) {
      // Selects by string, so 14 becomes "14". A value absent from FontSizes leaves the selection
      // as it was.
      sizeList.setSelectedItem(size + "");
    }

    public int getFontSize() {
      return sizeList.getSelectedSize();
    }

    public Color getFontColor() {
      return fontColor;
    }

    public void setFontColor(Color color) {
      fontColor = color;
    }
  }

  /**
   * Combo box of size strings. The prototype "20" sets its display width, and 20 is the starting
   * size.
   */
  private static class FontSize extends JComboBox {
    private final LetterToolBar toolBar;

    public FontSize(LetterToolBar parent, String[] fontSize) {
      super(fontSize);
      toolBar = parent;
      setPrototypeDisplayValue("20");
      setSelectedItem("20");
    }

    public int getSelectedSize() {

      // The items are the numeric strings from FontSizes, so the parse yields one of those sizes.
      return Integer.parseInt((String) getSelectedItem());
    }
  }

  /**
   * Combo box of family names that starts on DataBag.F_DEF_FAMILY and uses it as the width
   * prototype. If that family is not installed, the non-editable box keeps its first entry
   * selected.
   */
  private static class FontSelector extends JComboBox {
    private final LetterToolBar toolBar;

    public FontSelector(LetterToolBar parent, String[] fontStyles) {
      super(fontStyles);
      toolBar = parent;
      String def = DataBag.F_DEF_FAMILY;
      setPrototypeDisplayValue(def);
      setSelectedItem(def);
    }

    public String getSelectedFont() {

      return (String) getSelectedItem();
    }

  }

}
