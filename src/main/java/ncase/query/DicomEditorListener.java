package ncase.query;

import ncase.util.Hdr;

/**
 * DicomEditor Listener Interface
 */
public interface DicomEditorListener {
  /**
   * DicomEditor fire dicom header data to its listeners and listeners will pick up the data for
   * further using
   * @param newDicom the new Hdr dicom file with modified data
   */
  void dicomHeaderUpdated(Object source, int editLevel, Hdr newDicom);

  /**
   * DicomEditor call it when the cancel button is clicked
   * @param source
   */
  void dicomEditingCancelled(Object source, int editLevel);
}
