/*
 * Builds one GifPage per image listed in settings keyed by the protocol name and an index, and
 * disposes those pages on shutdown.
 */
package ncase.protocols;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import ncase.protocol.ProtocolEvent;
import ncase.util.NCaseUI;

public class TemplateProtocol extends BasicProtocol {

   protected static String protocolID = "TemplateProtocol V1.0";

   public JComponent[] getPages() {
      // one page per configured "<name>[i].gif" entry, until one is missing
      String tmpl = protocolName();
      int i = 0;
      String gif1;
      ImageIcon ii = null;
      while(true) {
         // With "<name>[0].gif" and "<name>[1].gif" set and "<name>[2].gif" absent, two pages are
         // added; an entry whose icon does not load also ends the run.
         gif1 = NCaseUI.getString(tmpl + "[" + (i) + "].gif");
         if(gif1 == null || gif1.length() <= 0 || (ii = NCaseUI.getIcon(gif1)) == null)
            break;
         System.out.println("template prot add page = "+gif1);
         addPage(new GifPage(this, ii));
         i++;
      }
      return(pages);
   }

   protected void updateListeners(ProtocolEvent pe) {
      // nothing to do
   }

   public void dispose() {
      try {
         // Ends when the index passes the array or an entry is not a GifPage; the exception is
         // swallowed so the superclass still disposes.
         int i = 0;
         while(true) ((GifPage)pages[i++]).dispose();
      } catch(Exception ex) { }
      super.dispose();
   }
}
