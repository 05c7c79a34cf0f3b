/*
 * Keeps a marker string for a TaskManagerThread subclass in the shared NCaseUI properties, where
 * loadMarker reads it with a default of "*" and updateMarker writes it and saves the local props.
 * It also holds two flags that callers set and resolves the database URL from configuration.
 */
package ncase.util;

public class Monitor extends TaskManagerThread
{
   protected String marker = null;

   protected boolean includeMessage = true;
   protected boolean includePatientDetails = true;
   
   
   /**
    * A failed save is traced and swallowed, so the new value stays in the in-memory properties
    * even if it was not written.
    */
   protected void updateMarker (String key, String value) {
      NCaseUI.addProperty (key, value);
     
      try {
         NCaseUI.saveLocalProps();
      } catch (Exception x) {
         NCaseUI.trace (this.getName(), "Unable to save local props", 0);
      }
   }
   
   
   protected void loadMarker (String key) {
      // An absent, null or empty stored value all end up as "*".
      this.marker = NCaseUI.getString (key, "*");
      if (null == marker || "".equals (marker))
         this.marker = "*";
   }


   /**
    * The RIS setting wins, then the DICOM setting, then a built-in local URL.
    */
   protected String getDB() {
      return NCaseUI.getString ("RisService.db" , 
                                 NCaseUI.getString ("DicomService.db", 
                                                  "jdbc:mysql://127.0.0.1:3306/dicom"));
   }
   
   
   public void includeMessage (boolean include) {
      this.includeMessage = include;
   }
   
   
   public void includePatientDetails (boolean include) {
      this.includePatientDetails = include;
   }

}
