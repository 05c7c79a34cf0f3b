package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.Border;

import ncase.util.NCaseUI;

/**
 A rounded read/write field used in the DicomEditor for content fields.
 */
public class EditorField extends JLabel {
  private Color background = Color.WHITE;
  private Color border = Color.DARK_GRAY;
  private JTextField textField = null;
  private Font preferredFont = null;

  /// creates and initializes editor field
  public EditorField() {
    setLayout(null);
    textField = new JTextField();
    textField.setBorder(null);
    // The inner field is inset by 5 pixels left and 1 top, leaving room for the rounded border,
    // matching the 10 and 2 removed in setSize.
    textField.setSize(190, 23);
    textField.setBackground(background);
    textField.setLocation(5, 1);
    add(textField, 0);
    setSize(200, 25);
  }

  /// sets the editing state of this field
  public void setEditable(boolean editable) {
    // textField is null while the JLabel superclass constructor runs and calls overridden setters,
    // so each one checks it.
    if (textField != null) {
      textField.setEditable(editable);
    }
  }

  /// Sets the color of the selected text
  public void setSelectedTextColor(Color c) {
    if (textField != null) {
      textField.setSelectedTextColor(c);
    }
  }

  /// Sets the selection color for the text on the inside of the text cell
  public void setSelectionColor(Color c) {
    if (textField != null) {
      textField.setSelectionColor(c);
    }
  }

  /// sets the color of the rounded border
  public void setBorder(Color c) {
    border = c;
    repaint();
  }

  /// get any selected inner text
  public String getSelectedText() {
    if (textField != null) {
      return textField.getSelectedText();
    }
    return null;
  }

  /// enable/disable status
  public void setEnabled(boolean enabled) {
    if (textField != null) {
      textField.setEnabled(enabled);
    }
  }

  // checks current text font and upgrades if necessary
  private void checkFont() {
    if (textField == null) {
      return;
    }

    // check the font -- see if it needs upgrading.
    Font f = preferredFont;
    if (f == null) {
      f = textField.getFont();
    }
    String s = textField.getText();
    // canDisplayUpTo returns -1 when every character can be shown, so a replacement font is sought
    // only when some cannot.
    if (f.canDisplayUpTo(s) >= 0) {
      f = NCaseUI.getCapableFont("DicomEditor.font", s, f);
    }

    // set the font in the text field itself
    textField.setFont(f);
  }

  /// set font for internal field
  public void setFont(Font f) {
    // The caller's font is kept as the preferred one so later text can fall back to it before any
    // upgrade.
    preferredFont = f;
    checkFont();
  }

  /// set foreground for internal field
  public void setForeground(Color c) {
    if (textField != null) {
      textField.setForeground(c);
    }
  }

  /// set background for us and the internal field
  public void setBackground(Color c) {
    background = c;
    if (textField != null) {
      textField.setBackground(c);
    }
    repaint();
  }

  /// borders are ignored; the rounded border is painted instead
  public void setBorder(Border b) {
  }

  /// sets the size of the cell
  public void setSize(Dimension dim) {
    super.setSize(dim);
    if (textField != null) {
      // Keeps the 10-pixel horizontal and 2-pixel vertical inset; a 200x25 cell gives a 190x23
      // field.
      textField.setSize(dim.width - 10, dim.height - 2);
    }
  }

  /// sets the size of the cell
  public void setSize(int w, int h) {
    super.setSize(w, h);
    if (textField != null) {
      textField.setSize(w - 10, h - 2);
    }
  }

  /// sets the content of the EditField
  public void setText(String s) {
    if (textField == null) {
      return;
    }
    textField.setText(s);

    // check the font -- see if it needs upgrading.
    checkFont();
  }

  /// returns the content of the EditField
  public String getText() {
    if (textField == null) {
      return "";
    }
    return textField.getText();
  }

  /// paints us
  public void paintComponent(Graphics gg) {
    Graphics2D gr = (Graphics2D) gg;

    // draw rounded background
    gr.setColor(background);
    // The background is filled here rather than by the label, so the corners outside the rounding
    // stay unpainted.
    gr.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);

    // draw border
    gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    gr.setColor(border);
    gr.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
  }

  /// delegate to internal JTextField.addFocusListener
  public void addFocusListener(FocusListener l) {
    if (textField == null || l == null) {
      return;
    }
    // Focus listeners go to the inner field, since it is the part that receives keyboard focus.
    textField.addFocusListener(l);
  }

  /// delegate to internal JTextField.requestFocusInWindow
  public boolean requestFocusInWindow() {
    if (textField == null) {
      return false;
    }
    return textField.requestFocusInWindow();
  }
}
