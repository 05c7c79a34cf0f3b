/*
 * A MapsProtocol that runs the "Renal" protocol through a ProtocolPeer on the local copy of the
 * study and releases that peer before the superclass on dispose.
 */
package ncase.protocols;

import ncase.maps.ProtocolPeer;

public class RenalProtocol extends MapsProtocol {

   private ProtocolPeer pp;

   public RenalProtocol() {
      protocolID = "RenalProtocol V1.0";
   }

   public void startProtocol(String studyURL) {

     String realURL = getLocalStudy( studyURL );

      // Any failure leaves pp null, so dispose's peer call throws and is swallowed.
      try {
         pp = new ProtocolPeer();
         pp.init(dspec.getHandle());
         pp.runProtocol("Renal", realURL);
      } catch(Exception ex) { pp = null; }
   }


   public void dispose() {
      try {
         pp.dispose();
         pp = null;
      } catch (Exception ex1) { }

      super.dispose();
   }
}
