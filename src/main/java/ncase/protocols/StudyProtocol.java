/*
 * A DefaultShowProtocol whose only change is the title "Show Study".
 */
package ncase.protocols;

public class StudyProtocol extends DefaultShowProtocol {
   private static final String protocolID = "StudyProtocol V1.0";

   public String getTitle() { return("Show Study"); }
}
