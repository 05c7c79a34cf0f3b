/*
 * Builds the Swing header strip of a mail composer or reply view, laid out by hand with null
 * layouts throughout. MailHeaderDisplay stacks a MailDeliveryButtons row on top, holding the
 * subject field and send buttons, over a TabbedLists pane whose three tabs hold addressing or
 * sender details, attachment fields and priority options. Recipient getters, listener registration
 * and subject access are all forwarded to those two children. The send buttons start disabled and
 * are switched on when a default recipient is set, either from the "Mail.to[0]" setting for new
 * mail or from a header passed to setFrom.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import ncase.tree.Thumbnail;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class MailHeaderDisplay extends JPanel {
  private TabbedLists address;
  private MailDeliveryButtons buttons;
  private boolean isReply; // otherwise new mail
  /**
   * Read by doLayout and getPreferredSize; showAddress only stores the flag and does not
   * revalidate, so a change shows at the next layout pass.
   */
  private boolean addressShowing = true;

  public MailHeaderDisplay() {
    this(false);
  }

  public MailHeaderDisplay(boolean mailReply) {
    isReply = mailReply;
    setLayout(null);
    buttons = new MailDeliveryButtons(this, mailReply);
    add(buttons);
    address = new TabbedLists(this, mailReply);
    add(address);
    if (!mailReply) {
      String defaultTo = NCaseUI.getString("Mail.to[0]");
      if (defaultTo != null) {
        address.setDefaultAddress(defaultTo);
        buttons.setPostEnabled(true);
      }
    }
  }

  public void showAddress(boolean addressShown) {
    addressShowing = addressShown;
  }

  public int getToCount() {
    return address.getToCount();
  }

  public String[] getTo() {
    return address.getTo();
  }

  public String[] getCC() {
    return address.getCC();
  }

  public String[] getBCC() {
    return address.getBCC();
  }

  public void addActionListener(ActionListener listener) {
    buttons.addActionListener(listener);
  }

  /**
   * The buttons take the full width at their preferred height, and the tabs get whatever height is
   * left. For example, a 400x120 panel with 36-pixel buttons puts the tabs at y=36 with height 84.
   * If the panel is 36 pixels high or less, the tabs are hidden.
   */
  public void doLayout() {
    Dimension size = getSize();
    Dimension bdSize = buttons.getPreferredSize();
    buttons.setBounds(0, 0, size.width, bdSize.height);
    if (addressShowing) {
      if (bdSize.height < size.height) {
        address.setBounds(0, bdSize.height, size.width,
                size.height - bdSize.height);
        address.setVisible(true);
      } else {
        address.setVisible(false);
      }
    } else {
      address.setVisible(false);
    }
  }

  public void addMailListener(MailListener l) {
    address.addMailListener(l);
  }

  public void setPostEnabled(boolean isEnabled) {
    buttons.setPostEnabled(isEnabled);
  }

  /**
   * The subject falls back from "mailheader.subject" to "subject" to "No Subject", and the reply
   * target from "mailheader.replyto" to "MailedFrom". Only a non-null target enables posting, so a
   * header with neither leaves the send buttons as they were.
   */
  public void setFrom(Hdr hdr) {
    address.setFrom(hdr);
    String subject = hdr.getString("mailheader.subject");
    if (subject == null) {
      subject = hdr.getString("subject");
      if (subject == null) {
        subject = "No Subject";
      }
    }
    setSubject(subject);
    String to = hdr.getString("mailheader.replyto");
    if (to == null) {
      to = hdr.getString("MailedFrom");
    }
    if (to != null) {
      address.setDefaultAddress(to);
      buttons.setPostEnabled(true);
    }
  }

  public void setSubject(String subject) {
    buttons.setSubject(subject);
  }

  public String getSubject() {
    return buttons.getSubject();
  }

  /**
   * When the tabs are showing, the width comes from the tabs alone and the buttons row's width is
   * ignored; the height is the sum of both.
   */
  public Dimension getPreferredSize() {
    Dimension bdSize = buttons.getPreferredSize();
    if (addressShowing) {
      Dimension adSize = address.getPreferredSize();
      return new Dimension(adSize.width, bdSize.height + adSize.height);
    } else {
      return bdSize;
    }
  }

  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  private static class TabbedLists extends JTabbedPane {
    final private MailHeaderDisplay owner;
    private MailAddressPanel address;
    private FromPanel fromDetails;

    /**
     * Tabs are added in a fixed order: addressee at index 0, attachments at 1 and options at 2.
     * The setBackgroundAt calls rely on those indices. A reply shows the sender details in the
     * first tab, while the MailAddressPanel is still built and keeps serving the recipient getters
     * and setDefaultAddress without being displayed.
     */
    public TabbedLists(MailHeaderDisplay mh, boolean isReply) {
      owner = mh;
      setTabPlacement(SwingConstants.LEFT);
      Color back = NCaseUI.getColor("Splash.backgroundColor", new Color(0xA5B5F3));
      setBackground(back);
      // The To: window is here as part of address (a small tab)
      address = new MailAddressPanel();
      // The From: window is here as part of address (a small tab)
      fromDetails = new FromPanel(mh);
      Dimension d = new Dimension(24, 24);
      Thumbnail addressee = new Thumbnail(NCaseUI.getIcon("addressee.gif"));
      addressee.setPreferredSize(d);
      if (isReply) {
        addTab("", addressee, fromDetails);
      } else {
        addTab("", addressee, address);
      }
      setBackgroundAt(0, back);
      // The Attachment window is here as part of address (a small tab)
      Thumbnail clip = new Thumbnail(NCaseUI.getIcon("clip.gif"));
      clip.setPreferredSize(d);
      addTab("", clip, new Attachments(mh));
      setBackgroundAt(1, back);
      // The access window is here as part of address (a small tab)
      Thumbnail access = new Thumbnail(NCaseUI.getIcon("access.gif"));
      access.setPreferredSize(d);
      addTab("", access, new PriorityPanel(mh));
      setBackgroundAt(2, back);
    }

    public int getToCount() {
      return address.getToCount();
    }

    public String[] getTo() {
      return address.getTo();
    }

    public String[] getCC() {
      return address.getCC();
    }

    public String[] getBCC() {
      return address.getBCC();
    }

    public void addMailListener(MailListener l) {
      address.addMailListener(l);
    }

    public void setFrom(Hdr hdr) {
      fromDetails.setFrom(hdr);
    }

    public void setDefaultAddress(String adr) {
      address.setDefaultAddress(adr);
    }

    /**
     * Height is pinned to 74 pixels whatever the tab contents need, so taller content has to
     * scroll inside its own tab; only the width comes from the tabbed pane itself.
     */
    public Dimension getPreferredSize() {
      Dimension size = super.getPreferredSize();
      size.height = 74;
      return size;
    }

    public void setPostEnabled(boolean isEnabled) {
      // Nested classes may read the owner's private field directly, which lets this call go
      // straight to the shared buttons row.
      owner.buttons.setPostEnabled(isEnabled);
    }

  }

  // The FromPanel in the MailHeaderDisplay
  private static class FromPanel extends JScrollPane {
    final private MailHeaderDisplay owner;
    private FromDetails details;

    public FromPanel(MailHeaderDisplay mh) {
      owner = mh;
      details = new FromDetails(mh);
      setViewportView(details);
    }

    /**
     * The view is resized to its new preferred size before revalidate, so the scroll pane sees the
     * new extent and can update its scroll bars.
     */
    public void setFrom(Hdr hdr) {
      details.setFrom(hdr);
      details.setSize(details.getPreferredSize());
      revalidate();
    }

    public void setDetail(int level) {
      // Is not called

      details.setDetail(level);
      details.setSize(details.getPreferredSize());
      revalidate();
    }
  }

  // The FromDetails Panel in the MailHeaderDisplay
  private static class FromDetails extends JPanel implements MouseListener,
          ActionListener {
    final private MailHeaderDisplay owner;
    private Hdr from;
    private Font keyFont, valFont;
    /**
     * Detail level: 0 shows brief headers, 1 shows all except keys starting with "pj", and 2 shows
     * every header.
     */
    private int level;
    private String[] levelName;
    private String[] brief;

    public FromDetails(MailHeaderDisplay mh) {
      owner = mh;
      level = 0;
      levelName = new String[]{"Brief Mail Header",
                               "Normal Mail Header",
                               "Full Mail Header"};
      // Keys treated as primary: they are painted first and in this order, and they are the only
      // ones shown at level 0.
      brief = new String[]{"from", "to", "date", "received"};
      setBackground(Color.white);
      setForeground(Color.black);
      keyFont = new Font("Arial", Font.BOLD, 14);
      valFont = new Font("Arial", Font.PLAIN, 12);
      addMouseListener(this);
    }

    public void setDetail(int level) {
      // Wraps the value into the popup's three levels, so for example 4 becomes 1.
      this.level = level % 3;
    }

    public void setFrom(Hdr hdr) {
      // Only the "mailheader" sub-header is kept; all other entries of the given header are
      // ignored when sizing and painting.
      from = hdr.getSubHdr("mailheader");
    }

    /**
     * Only a right press opens the menu. The popup is rebuilt on every press so the "on" icon
     * marks the current level, and each item's action command is its index, which actionPerformed
     * parses back.
     */
    public void mousePressed(MouseEvent e) {
      if (!SwingUtilities.isRightMouseButton(e)) {
        return;
      }
      JPopupMenu popup = new JPopupMenu();
      Color c = NCaseUI.getColor("TvMenu.colour", Color.lightGray);
      popup.setBackground(c);
      ImageIcon on = NCaseUI.getIcon("on.gif");
      ImageIcon off = NCaseUI.getIcon("off.gif");
      ImageIcon icon;
      for (int i = 0; i < 3; i++) {
        if (i == level) {
          icon = on;
        } else {
          icon = off;
        }
        JMenuItem item = new JMenuItem(levelName[i], icon);
        item.setBackground(c);
        item.addActionListener(this);
        item.setActionCommand("" + i);
        popup.add(item);
      }
      popup.show(this, e.getX(), e.getY());
    }

    public void actionPerformed(ActionEvent e) {
      // The grandparent is revalidated because this panel is the viewport view: its parent is the
      // viewport and the viewport's parent is the scroll pane.
      level = Integer.parseInt(e.getActionCommand());
      ((JComponent) getParent().getParent()).revalidate();
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Walks the keys and values in parallel, relying on keys() and elements() of the header
     * returning them in the same order. Each newline-separated value line adds one key-font line
     * height, and one more line is added at the end. The width is the widest key plus value line
     * plus 8. For example, a value "a\nb" adds two lines, and a value with no text between
     * newlines adds none. With no header the size is 0x0.
     */
    public Dimension getPreferredSize() {
      Dimension size = new Dimension();
      if (from == null) {
        return size;
      }
      Enumeration keys = from.keys();
      Enumeration elements = from.elements();
      FontMetrics fmKey = getFontMetrics(keyFont);
      FontMetrics fmValue = getFontMetrics(valFont);
      String key, value;
      StringTokenizer st;
      while (elements.hasMoreElements()) {
        key = (String) keys.nextElement();
        value = (String) elements.nextElement();
        // This filter matches the one in paint, so the measured size tracks what is drawn at the
        // same level.
        if (level == 0) {
          if (!isPrimaryKey(key)) {
            continue;
          }
        } else {
          if (level == 1) {
            if (key.startsWith("pj")) {
              continue;
            }
          }
        }
        st = new StringTokenizer(value, "\n");
        size.height += fmKey.getHeight() * st.countTokens();
        while (st.hasMoreTokens()) {
          int w = fmKey.stringWidth(key) + fmValue.stringWidth(st.nextToken())
                  + 8;
          if (w > size.width) {
            size.width = w;
          }
        }
      }
      size.height += fmKey.getHeight();
      return size;
    }

    /**
     * Case-insensitive match, so "From" and "from" both count as primary here even though paint
     * looks the brief values up under the lower-case names.
     */
    private boolean isPrimaryKey(String key) {
      for (int i = 0; i < brief.length; i++) {
        if (brief[i].equalsIgnoreCase(key)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Primary headers are drawn first in the fixed brief order, each looked up by name. At higher
     * levels the remaining keys follow in enumeration order, skipping primaries so none is drawn
     * twice. The first baseline sits one key-font line below the top.
     */
    public void paint(Graphics g) {
      int x = 6;
      int y;
      Dimension size = getSize();
      g.setColor(getBackground());
      g.fillRect(0, 0, size.width, size.height);
      if (from == null) {
        return;
      }
      g.setColor(getForeground());
      y = getFontMetrics(keyFont).getHeight();
      for (int i = 0; i < brief.length; i++) {
        String value = from.getString(brief[i]);
        if (value != null) {
          y = drawHeader(g, brief[i], value, x, y);
        }
      }
      if (level > 0) {
        Enumeration keys = from.keys();
        Enumeration elements = from.elements();
        String key, value;
        while (elements.hasMoreElements()) {
          key = (String) keys.nextElement();
          value = (String) elements.nextElement();
          if (isPrimaryKey(key)) {
            continue;
          }
          if (level == 1) {
            if (key.startsWith("pj")) {
              continue;
            }
          }
          y = drawHeader(g, key, value, x, y);
        }
      }
    }

    /**
     * Draws the key with a colon in bold, then each trimmed value line starting 2 pixels past it.
     * Each line advances by the key font's height and the next baseline is returned. For example,
     * key "to" with value "a\nb" draws at y and y+h and returns y+2h, where h is the key font's
     * height.
     */
    private int drawHeader(Graphics g, String key, String value, int x, int y) {
      FontMetrics fmKey = getFontMetrics(keyFont);
      StringTokenizer st;
      g.setFont(keyFont);
      g.drawString(key + ":", x, y);
      g.setFont(valFont);
      st = new StringTokenizer(value, "\n");
      x += 2 + fmKey.stringWidth(key + ":");
      while (st.hasMoreTokens()) {
        g.drawString(st.nextToken().trim(), x, y);
        y += fmKey.getHeight();
      }
      return y;
    }
  }

  // The Priority Panel in the MailHeaderDisplay
  private static class PriorityPanel extends JPanel {
    final private MailHeaderDisplay owner;
    private VerticalTickOptions priority, signature, reply;

    /**
     * Each box group is a VerticalTickOptions whose ButtonGroup keeps one box ticked. Priority
     * defaults to "Normal" at index 1. The signature boxes are disabled. The receipt group holds a
     * single box selected at construction, and setSelected must come after the boxes are added
     * because it fetches them by component index.
     */
    public PriorityPanel(MailHeaderDisplay mh) {
      owner = mh;
      String[] priorityNames = {"High", "Normal", "Low"};
      // Tick Options : Sending Signature
      String[] signatureNames = {"Encrypt in s/mime envelope", "Send Digital Signature"};
      setLayout(null);
      Color back = NCaseUI.getColor("Splash.backgroundColor", new Color(0xA5B5F3));
      setBackground(back);
      Font font = new Font("Arial", Font.PLAIN, 10);
      setFont(font);
      // Options : Priority
      priority = new VerticalTickOptions(mh, 2);
      priority.setBackground(back);
      JCheckBox box;
      for (int i = 0; i < priorityNames.length; i++) {
        box = new JCheckBox(priorityNames[i]);
        box.setBackground(back);
        box.setFont(font);
        priority.add(box);
      }
      add(priority);
      priority.setSelected(1);
      // Options : Signature
      signature = new VerticalTickOptions(mh, 2);
      signature.setBackground(back);
      for (int i = 0; i < signatureNames.length; i++) {
        box = new JCheckBox(signatureNames[i]);
        box.setBackground(back);
        box.setFont(font);
        box.setEnabled(false);
        signature.add(box);
      }
      add(signature);
      // Options : RequestReceipt
      reply = new VerticalTickOptions(mh, 2);
      reply.setBackground(back);
      // There is only one thing to come back
      box = new JCheckBox("Request Receipt");
      box.setBackground(back);
      box.setFont(font);
      reply.add(box);
      add(reply);
      reply.setSelected(0);

    }

    /**
     * Splits the width into three equal columns, each inset 4 pixels on both sides and placed
     * below a title row of one font height. For example, width 300 with h=13 gives columns at x=4,
     * 104 and 204, each 92 wide and starting at y=15. Too small a panel returns early and leaves
     * the previous bounds.
     */
    public void doLayout() {
      Dimension size = getSize();
      if (size.width <= 24) {
        return;
      }
      int h = getFontMetrics(getFont()).getHeight();
      if (size.height < h + 6) {
        return;
      }
      int width = size.width / 3;
      if (width <= 8) {
        return;
      }
      // Set bounds here
      priority.setBounds(4, h + 2, width - 8, size.height - (h + 6));
      priority.doLayout();
      // Set bounds here
      signature.setBounds(4 + width, h + 2, width - 8, size.height - (h + 6));
      signature.doLayout();
      // Set bounds here
      reply.setBounds(4 + 2 * width, h + 2, width - 8, size.height - (h + 6));
      reply.doLayout();
    }

    /**
     * Draws one framed box per column: a short stub, the title, a line to the column's right edge,
     * then both sides and the bottom. The top line sits at half the font height, so the title
     * appears to break the frame. Because paint is overridden without calling super, paintChildren
     * is needed to draw the tick boxes at all.
     */
    public void paint(Graphics g) {
      // Tittles are set here
      String[] tittle = {"Priority", "Signature", "Reply"};
      FontMetrics fm = getFontMetrics(getFont());
      g.setFont(getFont());
      Dimension size = getSize();
      g.setColor(getBackground());
      g.fillRect(0, 0, size.width, size.height);
      int x = 1;
      int y = fm.getHeight() / 2 + 0;
      g.setColor(Color.black);
      int width = size.width / tittle.length;
      for (int i = 0; i < 3; i++) {
        g.drawLine(x + 1, y, x + 4, y);
        int tw = fm.stringWidth(tittle[i]);
        g.drawString(tittle[i], x + 6, fm.getAscent());
        g.drawLine(x + 8 + tw, y, x + width - 2, y);
        g.drawLine(x + 1, y, x + 1, size.height - 2);
        g.drawLine(x + width - 2, y, x + width - 2, size.height - 2);
        g.drawLine(x + 1, size.height - 2, x + width - 2, size.height - 2);
        x += width;
      }
      // This paints the 3 tick boxes
      paintChildren(g);
    }
  }

  // The entire Attachment Panel in MailHeaderDisplay
  private static class Attachments extends JScrollPane {
    final private MailHeaderDisplay owner;

    public Attachments(MailHeaderDisplay mh) {
      owner = mh;
      // Attachment : number of attachments it has
      // It is hard-coded to be 5. It cannot take in a String Array though
      setViewportView(new AttachmentList(mh, 5));
    }
  }

  // The AttachmentList which are the additional windows in Attachments
  // In the Attachment Tab of MailHeaderDisplay
  private static class AttachmentList extends JPanel {
    final private MailHeaderDisplay owner;

    public AttachmentList(MailHeaderDisplay mh, int number) {
      owner = mh;
      setLayout(null);
      for (int i = 0; i < number; i++) {
        AttachmentEntry entry = new AttachmentEntry(mh);
        entry.setBackground(Color.white);
        entry.setForeground(Color.black);
        // This method call on the next line adds the entry to the attachment panel
        add(entry);
      }
    }

    /**
     * Stacks the children vertically: the widest child's width and the sum of heights, matching
     * doLayout so the scroll pane gets the full extent.
     */
    public Dimension getPreferredSize() {
      Dimension size = new Dimension(0, 0);
      for (int i = 0; i < getComponentCount(); i++) {
        Dimension s = getComponent(i).getPreferredSize();
        if (s.width > size.width) {
          size.width = s.width;
        }
        size.height += s.height;
      }
      return size;
    }

    /**
     * Each child fills the full width at its own preferred height, placed top to bottom in the
     * order added.
     */
    public void doLayout() {
      Dimension size = getSize();
      int y = 0;
      // These will set the layout of the various components(eg: attchment boxes)
      for (int i = 0; i < getComponentCount(); i++) {
        Component c = getComponent(i);
        Dimension s = c.getPreferredSize();
        c.setBounds(0, y, size.width, s.height);
        y += s.height;
      }
    }
  }

  // A element/entry box in attachment list
  private static class AttachmentEntry extends JTextField {
    final private MailHeaderDisplay owner;

    public AttachmentEntry(MailHeaderDisplay mh) {
      owner = mh;
      setBorder(null);
    }

    /**
     * Draws a dashed underline after the normal text field painting. Here n is the dash count,
     * dashes are half the pitch, and the remainder centres the row. For example, width 105 gives
     * n=10, dashSize=5 and x starting at 2. Widths under 10 draw nothing, which also keeps n above
     * zero for the division.
     */
    public void paint(Graphics g) {
      super.paint(g);
      Dimension size = getSize();
      if (size.width < 10) {
        return;
      }
      int n = size.width / 10;
      int dashSize = size.width / (n * 2);
      int x = (size.width % n) / 2;
      g.setColor(Color.black);
      int y = size.height - 1;
      for (int j = 0; j < n; j++) {
        g.drawLine(x, y, x + dashSize, y);
        x += 2 * dashSize;
      }
    }
  }

  // A vertical group of tick boxes, of which one can be selected
  private static class VerticalTickOptions extends JPanel {
    final private MailHeaderDisplay owner;
    private int leftMargin;
    private ButtonGroup group;

    public VerticalTickOptions(MailHeaderDisplay mh, int lm) {
      owner = mh;
      leftMargin = lm;
      setLayout(null);
      group = new ButtonGroup();
    }

    // Add : Add will set the margins and everything for these tick boxes
    public void add(JCheckBox box) {
      box.setMargin(new Insets(0, 0, 0, 0));
      box.setFocusPainted(false);
      group.add(box);
      super.add(box);
    }

    /**
     * The index refers to add order, and the component there must be a JCheckBox or the cast
     * fails.
     */
    public void setSelected(int i) {
      JCheckBox box = (JCheckBox) getComponent(i);
      group.setSelected(box.getModel(), true);
    }

    /**
     * Gives each child an equal slot of height/n, with the last child taking whatever height
     * remains. Children are clipped to their slot and to the width left of the margin, and y
     * advances by the clipped height. For example, height 40 with three 18-pixel boxes gives slots
     * at y=0, 13 and 26 with heights 13, 13 and 14.
     */
    public void doLayout() {
      Dimension size = getSize();
      int n = getComponentCount();
      int h = size.height / n;
      int w = size.width - leftMargin;
      Dimension preferred;
      int y = 0;
      for (int i = 0; i < n; i++) {
        Component c = getComponent(i);
        preferred = c.getPreferredSize();
        if (i == n - 1) {
          h = size.height - y;
        }
        if (preferred.height > h) {
          preferred.height = h;
        }
        if (preferred.width > w) {
          preferred.width = w;
        }
        // Setting the bounds here
        c.setBounds(leftMargin, y, preferred.width, preferred.height);
        y += preferred.height;
      }
    }
  }

  // The Mail Buttons : the one on top most of the MailHeaderDisplay
  protected static class MailDeliveryButtons extends JPanel {
    final private MailHeaderDisplay owner;
    private DeliveryButton sendNow, sendLater, aBook, attach;
    private JTextField subject;
    private Font bf;
    private boolean isReply;

    /**
     * Components are added in the order sendNow, sendLater, then attach and aBook for new mail,
     * and last the subject field. doLayout places buttons from the right edge in this order, so
     * sendNow ends up rightmost. Replies omit the attach and address buttons.
     */
    public MailDeliveryButtons(MailHeaderDisplay mh, boolean isReply) {
      owner = mh;
      this.isReply = isReply;
      setLayout(null);
      Font smallFont = new Font("Arial", Font.PLAIN, 10);
      bf = new Font("Arial", Font.BOLD, 14);
      setFont(bf);
      Font bBold = NCaseUI.getFont("MailSubject.font",
              new Font("Arial", Font.PLAIN, 12));
      Color back = NCaseUI.getColor("Splash.backgroundColor", new Color(0xA5B5F3));
      setBackground(back);
      // Create the buttons here and set their parameters
      if (isReply) {
        sendNow = new DeliveryButton(mh, "Reply Now...", "mailbox", "sendmail");
      } else {
        sendNow = new DeliveryButton(mh, "Send Now...", "mailbox", "sendmail");
      }
      sendNow.setBackground(back);
      sendNow.setFont(smallFont);
      // This adds the button to this panel
      add(sendNow);
      if (isReply) {
        sendLater = new DeliveryButton(mh, "Reply Later...", "inbox", "sendlater");
      } else {
        sendLater = new DeliveryButton(mh, "Send Later...", "inbox", "sendlater");
      }
      sendLater.setBackground(back);
      sendLater.setFont(smallFont);
      add(sendLater);
      if (!isReply) {
        attach = new DeliveryButton(mh, "Attach...    ", "attach", "attach");
        attach.setBackground(back);
        attach.setFont(smallFont);
        add(attach);
        aBook = new DeliveryButton(mh, "Address...    ", "home", "abook");
        aBook.setBackground(back);
        aBook.setFont(smallFont);
        add(aBook);
      }
      subject = new JTextField();
      subject.setBackground(Color.white);
      subject.setForeground(Color.black);
      subject.setFont(bBold);
      subject.setBorder(null);
      add(subject);
      subject.setText("Referral");
    }

    public void setSubject(String newSubject) {
      subject.setText(newSubject);
    }

    public String getSubject() {
      return subject.getText();
    }

    /**
     * Only the two send buttons are toggled here; every DeliveryButton is created disabled.
     */
    public void setPostEnabled(boolean isEnabled) {
      sendNow.setEnabled(isEnabled);
      sendLater.setEnabled(isEnabled);
    }

    /**
     * Fills the background, then draws a gray rounded box and a white one offset by a pixel to
     * make a shadowed frame from the title to the leftmost button, where the subject field sits.
     * The title text is roughly centred vertically using a third of the font height.
     */
    public void paint(Graphics g) {
      Dimension size = getSize();
      g.setColor(getBackground());
      g.fillRect(0, 0, size.width, size.height);
      int w = getLeftMostButtonX() - (getTitleWidth() + 4);
      g.setColor(Color.gray);
      g.fillRoundRect(getTitleWidth() + 2, 4, w, size.height - 8,
              size.height / 3, size.height / 3);
      g.setColor(Color.white);
      g.fillRoundRect(getTitleWidth() + 3, 5, w, size.height - 8,
              size.height / 3, size.height / 3);
      g.setColor(Color.black);
      g.setFont(bf);
      if (isReply) {
        g.drawString("Re:",
                4, (size.height / 2) + getFontMetrics(getFont()).getHeight() / 3);
      } else {
        // Draws the "Subject:" title
        g.drawString("Subject:",
                4, (size.height / 2) + getFontMetrics(getFont()).getHeight() / 3);
      }
      paintChildren(g);
    }

    /**
     * Horizontal space reserved on the left for the "Re:" or "Subject:" title.
     */
    private int getTitleWidth() {
      if (isReply) {
        return 32;
      }
      return 64;
    }

    /**
     * Sums the preferred widths of every child, the subject field included, then adds the title
     * space plus 4. The height is the tallest child plus 4.
     */
    public Dimension getPreferredSize() {
      Dimension size = new Dimension(0, 0);
      for (int i = 0; i < getComponentCount(); i++) {
        Dimension s = ((JComponent) getComponent(i)).getPreferredSize();
        if (s.height > size.height) {
          size.height = s.height;
        }
        size.width += s.width;
      }
      size.width += getTitleWidth() + 4;
      size.height += 4;
      return size;
    }

    /**
     * Only DeliveryButtons get the listener; their action commands ("sendmail", "sendlater",
     * "attach", "abook") tell the events apart.
     */
    public void addActionListener(ActionListener l) {
      for (int i = 0; i < getComponentCount(); i++) {
        JComponent c = (JComponent) getComponent(i);
        if (c instanceof DeliveryButton) {
          ((DeliveryButton) c).addActionListener(l);
        }
      }
    }

    /**
     * Starts at 4 and adds each button's width plus a 4-pixel gap. For example, two 90-pixel
     * buttons give 192.
     */
    private int getButtonsWidth() {
      int w = 4;
      for (int i = 0; i < getComponentCount(); i++) {
        JComponent c = (JComponent) getComponent(i);
        if (c instanceof DeliveryButton) {
          Dimension s = c.getPreferredSize();
          w += s.width + 4;
        }
      }
      return w;
    }

    /**
     * With a 500-pixel row and those two buttons this is 500-1-192=307, so a new-mail subject
     * field gets 307-68=239 pixels.
     */
    private int getLeftMostButtonX() {
      Dimension size = getSize();
      return size.width - 1 - getButtonsWidth();
    }

    /**
     * Buttons are right-aligned starting 3 pixels from the edge and moving left by width plus 4,
     * each centred vertically. The subject field fills the gap between the title and the leftmost
     * button and is hidden when that gap is not positive.
     */
    public void doLayout() {
      Dimension size = getSize();
      int x = size.width - 3;
      for (int i = 0; i < getComponentCount(); i++) {
        JComponent c = (JComponent) getComponent(i);
        Dimension s = c.getPreferredSize();
        int y = (size.height - s.height) / 2;
        if (c instanceof DeliveryButton) {
          c.setBounds(x - s.width, y, s.width, s.height);
          x -= (s.width + 4);
        } else {
          int w = getLeftMostButtonX() - (getTitleWidth() + 4);
          if (w > 0) {
            c.setBounds(getTitleWidth() + 4, y, w, s.height);
            c.setVisible(true);
          } else {
            c.setVisible(false);
          }
        }
      }
    }
  }

  // These are some of the buttons in the Delivery Buttons
  protected static class DeliveryButton extends JButton {
    final private MailHeaderDisplay owner;

    /**
     * The icon comes from "nick.gif" and the rollover icon from "nickro.gif", both shown as 28x28
     * thumbnails. The button starts disabled and depends on setPostEnabled for the send commands.
     */
    public DeliveryButton(MailHeaderDisplay mh, String label,String nick, String cmd) {
      super(label); // This sets the label
      owner = mh;
      // This sets the icon for each button
      Thumbnail t = new Thumbnail(NCaseUI.getIcon(nick + ".gif"));
      t.setPreferredSize(new Dimension(28, 28));
      setIcon(t);
      // Set the button command
      setActionCommand(cmd);
      setBorder(BorderFactory.createEtchedBorder(Color.white, Color.gray));
      setMargin(new Insets(0, 0, 0, 0));
      setHorizontalAlignment(SwingConstants.LEFT);
      setFocusPainted(false);
      setRolloverEnabled(true);
      t = new Thumbnail(NCaseUI.getIcon(nick + "ro.gif"));
      t.setPreferredSize(new Dimension(28, 28));
      setRolloverIcon(t);
      setEnabled(false);
    }
  }

}
