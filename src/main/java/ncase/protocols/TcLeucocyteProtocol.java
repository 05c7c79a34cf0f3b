/*
 * A DefaultShowProtocol whose only change is the title "Show Leucocyte".
 */
package ncase.protocols;

public class TcLeucocyteProtocol extends DefaultShowProtocol {
   private static final String protocolID = "TcLeucocyteProtocol V1.0";

   public String getTitle() { return("Show Leucocyte"); }
}
