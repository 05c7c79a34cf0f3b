/*
 * A DefaultShowProtocol whose only change is the title "Show Thyroid".
 */
package ncase.protocols;

public class ThyroidProtocol extends DefaultShowProtocol {
   private static final String protocolID = "ThyroidProtocol V1.0";

   public String getTitle() { return("Show Thyroid"); }
}
