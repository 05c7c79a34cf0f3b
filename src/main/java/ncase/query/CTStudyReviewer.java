/*
 * A CT reviewer whose local grammar puts one spoken phrase per CT window preset ahead of the
 * inherited SLICE_GRAMMAR entries. When no presets exist, it falls back to the parent's grammar.
 */
package ncase.query;

import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

/** <p>A simplified CT version of a study reviewer.</p>
  */
public class CTStudyReviewer extends SliceReviewer {

  public CTStudyReviewer() {
    super("ct");
    splash.setPrimaryModality("CT");
  }

  /** <p>The local grammar for window presets and names.</p>
    */
  protected String[][] makeLocalGrammar() {
    WindowPreset[] presets = NCaseUI.getAllPresetWindows("CT");
    if (presets == null || presets.length < 1) return super.makeLocalGrammar();
    // Preset rows come first, then the slice rows. For example, 3 presets and 10 slice entries
    // give 13 rows, with the presets at indexes 0 to 2.
    String[][] se = new String[SLICE_GRAMMAR.length+presets.length][];
    int j = 0;
    for (int i = 0; i < presets.length; i++) {
      se[j] = new String[2];
      se[j][0] = "preset=" + presets[i].name;
      se[j][1] = "[ preset | window ] " + presets[i].name + " [ preset | window ]";
      j++;
    }
    for (int i = 0; i < SLICE_GRAMMAR.length; i++) {
      // The slice rows are shared by reference, not copied, so changing one changes SLICE_GRAMMAR
      // itself.
      se[j++] = SLICE_GRAMMAR[i];
    }

    return se;
  }
}
