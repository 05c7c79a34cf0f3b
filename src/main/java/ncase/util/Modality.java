package ncase.util;

import java.util.StringTokenizer;

/**
 * Provide common modality names and the capabilities of the modality (eg can
 * it be used as the primary source modality).
 */
public class Modality
{
   /**
    * The modality for which information is being reported.
    */
   private String modality;
   
   
   
   /**
    * Define the capabilities of an imaging modality.
    *
    * primary Whether the modality can be used as a primary view type.
    * units Description of the result units of the modality.
    * active False if the modality prefers the mono colour scale.
    */
   static private final String[][] knownModalities = {
      /*modality, common,            primary, units, active*/
      {"BMD",    "Dexa",                "true",  "",    "true"},
      {"CR",     "X-ray",               "true",  "",    "false"},  // Computed radiography
      {"CT",     "CT",                  "true",  "HU",  "false"},
      {"DX",     "Digital X-ray",       "true",  "",    "false"},  // Digital X-Ray
      {"EC",     "Echo Cardiology",     "true",  "",    "true"},
      {"EN",     "Endoscopy",           "true",  "",    "false"},
      {"KO",     "Key Object",          "false", "",    "true"},
      {"MG",     "Mammography",         "true",  "",    "false"}, // Mammography
      {"MR",     "MRI",                 "true",  "",    "false"},
      {"NM",     "Nuclear Medicine",    "true",  "Cnts", "true"},
      {"OT",     "Other",               "false", "",    "true"}, // Otherwise not classifiable
      {"PR",     "Presentation State",  "false", "",    ""}, // PS
      {"PT",     "PET",                 "true",  "Cnts", "true"},
      {"PT\\CT", "PET CT",              "true",  "",    "true"},
      {"SC",     "Secondary Capture",   "false", "",    "true"},
      {"SR",     "Report",              "false", "",    "true"},
      {"US",     "Ultra Sound",         "true",  "",    "false"},
      {"VL",     "Optical",             "true",  "",    "true"}, // Optical imaging.
      {"XA",     "Angio",               "true",  "",    "false"}, // X-Ray Angiography
      {"XF",     "Fluoroscopy",         "true",  "",    "false"}, // Fluoroscopic-guided Procedure
   };
   
   
   
   /**
    * @param modality The modality code.
    */
   public Modality (String modality) {
      this.modality = modality;
   }
   
   
   
   /**
    * Whether the modality prefers to have the Mono colour scale applied to it.
    */
   public boolean getPrefersMono() {
      return Modality.getPrefersMono (this.modality);
   }
   
   
   
   public boolean getPrefersAbsolute() {
      return Modality.getPrefersAbsolute (this.modality);
   }
   
   
   
   /**
    * The default unit of measurement of the modality.
    *
    * @return The units of measurement, or an empty string if not known.
    */
   public String getUnits() {
      return Modality.getDefaultUnits (this.modality);
   }
   
   
   
   /**
    * Return whether this modality can be used as a primary modality view type.
    *
    * @return true if this modality is suitable for use as a view type, false
    *         otherwise.
    */
   public boolean isPrimary() {
      return Modality.isPrimary (this.modality);
   }
   
   
   
   public String toString() {
      return this.modality;
   }
   
   
   
   static public String getCommonName (String modality) {
      for (int i=0; i < knownModalities.length; i++) {
         String[] mod = knownModalities[i];
         if (mod[0].equals(modality)) return mod[1];
      }
      return modality;
   }
   
   
   
   static public String getDefaultUnits (String modality) {
      for (int i=0; i < knownModalities.length; i++) {
         String[] mod = knownModalities[i];
         if (mod[0].equals(modality)) return mod[3];
      }
      return "";
   }
   
   
   
   static public boolean getPrefersMono (String modality) {
      for (int i=0; i < knownModalities.length; i++) {
         String[] mod = knownModalities[i];
         if (mod[0].equals(modality)) {
            try {
               // An empty active flag parses as false, so "PR" prefers mono.
               return !new Boolean(mod[4]).booleanValue();
            }
            catch (Exception x) {
            }
         }
      }
      return false;
   }
   
   
   
   static public boolean isPrimary (String modality) {
      for (int i=0; i < knownModalities.length; i++) {
         String[] mod = knownModalities[i];
         if (mod[0].equals(modality)) return new Boolean(mod[2]).booleanValue();
      }
      return false;
   }
   
   
   
   /**
    * Only "Cnts" units, ignoring case, turn absolute values off; unknown codes prefer absolute.
    */
   static public boolean getPrefersAbsolute (String modality) {
      for (int i=0; i < knownModalities.length; i++) {
         String[] mod = knownModalities[i];
         if (mod[0].equals(modality))
            return !"cnts".equalsIgnoreCase(mod[3]);
      }
      return true;
   }
   
   
   
   /**
    * Get all known modality information.
    */
   static public String[][] getAllModalities() {
      return knownModalities;
   }
   
   
   
   /**
    * Get the codes of all known modalities that can be used as an initial
    * view type.
    */
   static public String[] getPrimaryModalities() {
      // Sized by a first pass over the same flag, so the array has no empty slots.
      String[] primaryModalities = new String[Modality.primaryModalitiesSize()];
      int index = 0;
      for (int i=0; i < knownModalities.length; i++) {
         String[] mod = knownModalities[i];
         if ("true".equals(mod[2])) primaryModalities[index++] = mod[0];
      }
      return primaryModalities;
   }
   
   
   
   /**
    * Reduce a list of modality codes separated by ',' or '\' to the
    * primary ones, separated by ','.
    */
   static public String filterPrimaryModalities (String classes) {
      StringTokenizer codes;
      String code, result="";
      try {
         // Tokens are split on ',' and '\', which also splits "PT\CT" into "PT" and "CT". A null
         // input is caught and yields "".
         codes = new StringTokenizer (classes, ",\\");
         while (codes.hasMoreTokens()) {
            code = codes.nextToken();
            if (Modality.isPrimary (code)) {
               if (result.length() > 0) result += ",";
               result += code;
            }
         }
      }
      catch (Exception x) {}
      return result;
   }
   
   
   
   /**
    * Number of modalities flagged as 'Primary'.
    */
   static private int primaryModalitiesSize() {
      int size = 0;
      for (int i=0; i < knownModalities.length; i++) {
         String[] mod = knownModalities[i];
         if ("true".equals(mod[2])) size++;
      }
      return size;
   }
}
