/*
 * Extends the superclass viewer so that, once a dataset is set, its first two image files are
 * serialized slice by slice into in-memory byte arrays. These are passed with fixed constants to
 * RenvolixLoader.createFusedImages. A conversion failure or a set with fewer than 20 slices is
 * traced and ends the method early, while exceptions from the fusion call are only printed.
 */
package ncase.swing;

import com.renvolix.RenvolixLoader;

import java.io.IOException;
import java.util.Vector;

import ncase.util.DicomFile;
import ncase.util.ImageFile;
import ncase.util.NCaseUI;

public class RegistrationTv extends PetCTTv {

  private DicomFilesInMemory ctData;
  private DicomFilesInMemory funData;

  public RegistrationTv(){
  }

  /**
   * Relies on super.setDataSet to fill this.dataset. Index 0 feeds ctData and index 1 feeds
   * funData, so the dataset needs at least two entries.
   */
  public void setDataSet( Vector dataset, boolean lock, Vector opView ){
    super.setDataSet( dataset, lock, opView );

    //  if the dataset isn't valid just bail
    if( this.dataset == null )
      return;
    
    try {
      ctData = new DicomFilesInMemory(this.dataset[ 0 ]);
      funData = new DicomFilesInMemory(this.dataset[ 1 ]);
    }catch (Exception e) {
      NCaseUI.trace(
          "RegistrationTv",
          "Data not reformatted:" + e,
          2 );
      return;
    }

    // Either set having fewer than 20 slices stops here, before any fusion call is made.
    if (ctData.getFileCount() < 20 || funData.getFileCount() < 20) {
      NCaseUI.trace(
          "RegistrationTv",
          "Insufficient data",
          2 );
      return;
    }

    System.out.println("Registration tv is ready to rock...");
    try {
        // Renvolix stuff
        final int foreground = 6;
        final int windowCenter= 3;
        final int windowWidth = 1;

        final int intensityScale = 2;
        final int mRS = 1;
        final float mMFPTumor = 0.3f;
        final float fDelta = -100f;

        final float fGamma = 300f;
        final int spatialIndex = 8;
        final float fDeformWeight = 0f;
        final float fDeformTolerance = 12f;

        // Each set is passed as its count, its per-slice lengths and the byte arrays themselves,
        // with the second set after the first. The result is only logged.
        byte  fusedImages[][] = RenvolixLoader.createFusedImages(
                                        ctData.getFileCount(),
                                        ctData.getFileLengths(),
                                        ctData.getFiles(),
                                        funData.getFileCount(),
                                        funData.getFileLengths(),
                                        funData.getFiles(),
                                        foreground,
                                        windowCenter,
                                        windowWidth,
                                        intensityScale,
                                        mRS,
                                        mMFPTumor,
                                        fDelta,
                                        fGamma,
                                        spatialIndex,
                                        fDeformWeight,
                                        fDeformTolerance);
        System.out.println("Renvolix returned " + fusedImages );
    } catch (Exception e) {
        e.printStackTrace();
    }


  }

  /**
   * Holds one serialized byte array per slice of an image file, so files.length equals the slice
   * count read from dimension[2].
   */
  private class DicomFilesInMemory {
    private byte[][] files;

    /**
     * For each slice it sets that slice's defaults on the source, copies the single slice into a
     * new ImageFile, wraps it in a DicomFile and stores the bytes from serializeIOD. Slice 0 is
     * also dumped and its frame value printed. Failures propagate to setDataSet's catch.
     */
    public DicomFilesInMemory(final ImageFile ifile) throws IOException {
      final int fc = ifile.dimension[2];
      files = new byte[fc][];

      for (int i = 0; i < fc; i++) {
        ifile.setDefaultsForNonIndexedKeys(i);

        //  extract the image at that slice
        final ImageFile tempFile = new ImageFile(ifile, i, 1);
        tempFile.setDefaultsForNonIndexedKeys(0);

        final DicomFile dFile = new DicomFile(tempFile);

        if (i == 0) {
          dFile.dump();
        }

        if (i == 0) {
          System.out.println("Frames=" + dFile.getString("[0x0028][0x0008]"));
        }

        files[i] = dFile.serializeIOD();
      }
    }

    public int getFileCount() {
      return (files.length);
    }

    /**
     * Builds a parallel array so that lengths[i] is the size of files[i]; for example, slices of
     * 512 and 600 bytes give {512, 600}.
     */
    public int[] getFileLengths() {
      final int[] lengths = new int[files.length];

      for (int i = 0; i < lengths.length; i++) {
        lengths[i] = files[i].length;
      }

      return (lengths);
    }

    public byte[][] getFiles() {
      return (files);
    }
  }
}
