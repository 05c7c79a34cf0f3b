/*
 * A DefaultShowProtocol whose only change is the title "Show DICOM Study".
 */
package ncase.protocols;

public class ShowDicomStudy extends DefaultShowProtocol
{
   private static final String protocolID = "ShowDicomStudy V1.0";

   public String getTitle()
   {
      return "Show DICOM Study";
   }
}
