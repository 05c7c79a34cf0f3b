/*
 * Shows a banner holding a patient-details text area near the right edge and up to nine prompt
 * labels, all placed by explicit bounds because the layout is null. createPrompt creates or
 * updates the label for an id and makes it the current one. setPrompt then writes text into that
 * current label, so a prompt must be created before text can appear. Prompt labels live in a
 * Vector indexed by id minus one.
 */
package ncase.maps;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import ncase.swing.Banner;
import ncase.util.NCaseUI;

public class MapsControlBar extends Banner
{
   public static final int PREFERRED_BAR_HEIGHT = 64;
   
   private Vector prompts;
   private JTextArea patientDetails;
   /**
    * Zero-based index into prompts of the label that setPrompt writes to.
    */
   int currentPrompt;
   
   public MapsControlBar() {
      super();
      setLayout(null);
      setBackground(NCaseUI.getColor("Protocol.backgroundColor", Color.white));
      patientDetails = new JTextArea();
      patientDetails.setOpaque(false);
      patientDetails.setForeground(Color.black);
      patientDetails.setFont(Font.decode("times-bold-14"));
      this.add(patientDetails);
      
      prompts = new Vector();
   }
   
   public void setDetails(String details) {
      patientDetails.setText(details);
   }
   
   public void createPrompt(int promptID, 
                            int x, int y, 
                            int color, 
                            String fontName) {
      // Only ids 1 to 9 are accepted; others are logged and ignored.
      if (promptID < 1 || promptID > 9) {
          System.out.println("MapsControlBar: prompt id out of range");
          return;
      }

      // Growing the vector pads it with nulls, so ids may be created in any order.
      if (prompts.size() < promptID) {
          prompts.setSize(promptID);
      }

         // Set the current prompt index
      currentPrompt = promptID - 1;

      // This local label shadows the field of the same name, which holds the index.
      JLabel currentPrompt = (JLabel)prompts.elementAt(this.currentPrompt);
      if (currentPrompt == null) {
         currentPrompt = new JLabel();
         this.add(currentPrompt);
      }

      // A negative coordinate keeps the label's previous position, which is 0 for a newly created
      // label.
      if (x < 0) {
         x = currentPrompt.getLocation().x;
      }
      if (y < 0) {
         y = currentPrompt.getLocation().y;
      }
      currentPrompt.setLocation(x, y);

      // A negative color leaves the foreground unchanged; 5 gives red, and any other value gives
      // black.
      if (color >= 0) {
         if (color == 5) {
            currentPrompt.setForeground(Color.red);
         }
         else {
            currentPrompt.setForeground(Color.black);
         }
      }

         // Check if the requested font is valid
      if (fontName != null && fontName.length() > 0) {

            // Check the point size
         try {
            if (Integer.parseInt(fontName) > 0) {
            }
         } catch (Exception e) {
         }

         // Check if the client's font is available
         try {
            // Font.decode falls back to a default font for names it cannot resolve, so a bad name
            // rarely leaves the old font in place.
            Font font = Font.decode(fontName);
            if (font != null) {
               currentPrompt.setFont(font);
            }
         } catch (Exception e) {
         }
      }

      // Set prompt to a fixed size
      currentPrompt.setSize(400, 24);

      // Stores the label, replacing the null padding the first time an id is used.
      prompts.setElementAt(currentPrompt, this.currentPrompt);
   }
  
   public void setPrompt(String text) {
      JLabel currentPrompt;
      try {
        // Any exception, such as an empty vector before the first createPrompt or a null text, is
        // swallowed and leaves the prompt unchanged.
        currentPrompt = (JLabel)prompts.elementAt(this.currentPrompt);
        currentPrompt.setVisible(false);

        // Leave the current prompt hidden if the new prompt is blank
        if ("".equals(text.trim())) return;

        // Figure out how big this prompt will be
        FontMetrics fm = this.getFontMetrics(currentPrompt.getFont());
        // The size only grows. A text 100 pixels wide gives 102, but the label keeps the width of
        // 400 that createPrompt set.
        int width = fm.stringWidth(text) + 2;
        int height = fm.getHeight() + 2;

        Dimension currentSize = currentPrompt.getSize();
        if (currentSize.width > width) {
          width = currentSize.width;
        }
        if (currentSize.height > height) {
          height = currentSize.height;
        }

      
        currentPrompt.setSize(width, height);
        currentPrompt.setText(text);
        currentPrompt.setVisible(true);
      }
      catch (Exception e) {}
   }

   public void doLayout() {
      Dimension max = this.getSize();
      Dimension size = patientDetails.getPreferredSize();
      // Right-aligns the area with a margin of a tenth of the width: a bar 1000 wide with a
      // preferred width of 200 puts it at x 700.
      patientDetails.setBounds(max.width-(max.width/10)-size.width, 4, 
         size.width, max.height-8);
   }

   public void paint(Graphics g) {
      Dimension max = this.getSize();
      g.setColor(this.getBackground());
      g.fillRect(0,0, max.width, max.height);
      super.paint(g);
      this.paintChildren(g);
   }

   /**
    * Releases the prompts and the patient details area.
    */
   public void dispose() {
      prompts.removeAllElements();
      prompts = null;
      patientDetails = null;
   }

   /**
    * The minimum height is always the defined PREFERRED_BAR_HEIGHT, 
    * but any width is allowed.
    */
   public Dimension getMinimumSize() {
      // A width of -1 leaves the width to the enclosing layout.
      return new Dimension(-1, PREFERRED_BAR_HEIGHT);
   }

   /**
    * The desired height is always the defined PREFERRED_BAR_HEIGHT, 
    * but any width is allowed.
    */
   public Dimension getPreferredSize() {
      return new Dimension(-1, PREFERRED_BAR_HEIGHT);
   }  
}
