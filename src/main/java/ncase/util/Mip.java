package ncase.util;

import java.awt.Point;
import java.util.Vector;

/**
 * Extension of ImageFile that creates a maximum intensity projection.
 */
public class Mip extends ImageFile implements Runnable {
   private ImageFile axials;
   private double fromAngle, angularStep;
   private int angles, anglesCalculated=0;
   private Vector listeners=new Vector();
   private Thread frameMaker;
   private boolean aborted;
   private short[] distance;
   private Mip overlayedMip;
   private ImageFile surface;

   
   /**
    * Set up for creating a projection from a series of axial images aligned
    * along the z axis of the supplied ImageFile. An instance must be created
    * before the calculate() method is called.
    *
    * @param axials The axial slices.
    * @param fromAngle The initial projection angle
    * @param angularStep The step between each angle.
    * @param angles The number of angles for which to calculate.
    *
    * @exception DataFileException If the axials are not valid.
    */
   public Mip (ImageFile axials, double fromAngle, double angularStep, int angles)
                                                throws DataFileException {
      this (axials, fromAngle, angularStep, angles, true);
   }
   
   
   /**
    * Set up for creating a projection from a series of axial images aligned
    * along the z axis of the supplied ImageFile. An instance must be created
    * before the calculate() method is called.
    *
    * @param axials The axial slices.
    * @param fromAngle The initial projection angle
    * @param angularStep The step between each angle.
    * @param angles The number of angles for which to calculate.
    * @param recordDistance True if the distance of the max intensity pixel should be recorded for each angle.
    *
    * @exception DataFileException If the axials are not valid.
    */
   public Mip (ImageFile axials, double fromAngle, double angularStep, int angles, boolean recordDistance) throws DataFileException {
      super();

      // Only subtypes 5 and 9 are accepted; subtype 9 is the one makeFrames treats as gated, with
      // several cardiac phases interleaved in the stack.
      if (axials.subtype != 5   && 
          axials.subtype != 9   ) 
         throw new DataFileException ("Mip - Cannot be created from non-axial data");

      // Inherit most of the properties from the source data

      this.copyNonIndexedKeys (axials);

      // Also inherit the per-slice properties
      for (int nSlice=0; nSlice < axials.dimension[2]; nSlice++) {
         // Builds an indexed key such as "[0x0020][0x1041][3]" for slice 3; the loop stops at the
         // first slice without a value, so later slices are never copied even if they have one.
         String slicePosKey = new StringBuffer()
                                           .append ("[0x0020][0x1041][")
                                           .append (nSlice)
                                           .append ("]")
                                           .toString();

         String sliceLoc = axials.getString (slicePosKey);
         if (sliceLoc == null) break;
         put (slicePosKey, sliceLoc);
      }

      // These keys are dropped after the bulk copy, so the projection does not carry the source
      // values for them.
      remove ("[0x0028][0x1051]");
      remove ("[0x0028][0x1050]");
      remove ("[0x0020][0x0020]"); // Patient Orientation .
      remove ("[0x0020][0x0037]");

      put("label", "MIP" );
      this.setImageType  (1);
      this.put ("[0x0008][0x0008]", "ORIGINAL\\SECONDARY\\DYNAMIC\\MIP");

      this.axials = axials;

      this.fromAngle = fromAngle;
      this.angularStep = angularStep;
      this.angles = angles;

      // Create a buffer to store the data. Use a fixed window - this may not
      // be the size of the source image data.

      int nDim0 = axials.dimension[0];
      int nDim1 = axials.dimension[1];
      // The width is the larger of the two in-slice dimensions, so a rotated ray never falls off
      // the end of the buffer; e.g. 256x192 slices give a width of 256.
      int nXSize = (nDim0 > nDim1) ? nDim0 : nDim1;
      int nYSize = axials.getStackHeight();
      // One frame per angle per phase, so the depth is angles * phases; e.g. 36 angles of 4 phases
      // give 144 frames.
      this.createData (nXSize, nYSize, angles * axials.getNumPhases());

      // The distance buffer matches the image buffer index for index, so the same counter fills
      // both in makeFrames.
      if (recordDistance) {
         this.distance = new short[this.dimension[0] * this.dimension[1] * this.dimension[2]];
      }
   }



   /**
    * Add a listener to be notified when a data slice has been processed.
    * Adding the same listener twice has no effect.
    *
    * @param listener The listener to add.
    */
   public void addMipListener (DataFileListener listener) {
      // Null listeners are ignored, so the dispatch loop never sees a null entry.
      if (listener == null) return;
      if (!this.listeners.contains (listener)) this.listeners.addElement (listener);
   }



   /**
    * Remove a listener from the list to be notified when a data slice has
    * completed processing.
    *
    * @param listener The listener to remove. <Br>
    *  If the listener is not on the list this has no effect.
    */
   public void removeMipListener (DataFileListener listener) {
      if (listener == null) return;
      if (this.listeners.contains (listener)) this.listeners.remove (listener);
   }



   /**
    * Tell registered listeners that the data has been updated for a new angle.
    *
    * @param percentComplete A value from 0 to 100 to represent the percentage
    * of data that has been processed.
    */
   protected void updateListeners (int percentComplete) {
      // Every listener gets the same event; one that throws is traced and skipped, so the rest are
      // still notified.
      DataFileEvent event = new DataFileEvent (this, null, percentComplete, 0);
      for (int nCount=0; nCount < this.listeners.size(); nCount++) {
         DataFileListener listener = (DataFileListener) this.listeners.elementAt (nCount);
         try {
            listener.dataUpdate (event);
         } catch (Exception ex) {
            NCaseUI.trace ("Mip", "updateListeners crashed " + ex, 2);
         }
      }
   }
  

   /**
    * Start the creation of the projections.
    *
    * The calling thread is not blocked while the operation executes,
    * notification of progress is via the optional argument.
    *
    * Note that this method adds the supplied listener each time it
    * is called.
    *
    * @param listener Listener that is notified at each angle added
    * to the projection. May be null.
    */
   public void calculate (DataFileListener listener) {

      // Register the listener first

      if (listener != null) this.addMipListener (listener);

      // Create a thread to do the actual work.
      frameMaker = new Thread (this, "Mip framemaker");

      // Set it to just below the priority that created it

      frameMaker.setPriority (Thread.currentThread().getPriority()-1);

      // And start it going
      frameMaker.start();
   }

  
  
   /**
    * Entry point for the projection frame maker thread.
    *
    * The thread terminates when all the data has been processed.
    */
   public void run() {
      // Any failure ends the thread after a trace; callers only see progress stop, never an
      // exception.
      try {
         makeFrames();
      } catch (Exception ex) {
         NCaseUI.trace ("Mip", "run crashed " + ex, 2); 
      }
   }


   /**
    * Range comes from the source volume, since every projected value is a copied source (or
    * colour) value.
    */
   public int getMaximum() {
      return axials.getMaximum();
   }


   public int getMinimum() {
      return axials.getMinimum();
   }


   /**
    * Create the projection planes at each angle and add them to the
    * projection buffer.
    *
    * The calculation goes slice by slice through the axial data stack for
    * each projection angle and cardiac phase.
    */
   private void makeFrames() throws DataFileException {
        
      int nDim0 = this.axials.dimension[0];
      int nDim1 = this.axials.dimension[1];
      int nXMax = this.axials.dimension[0];
      int nYMax = this.axials.getStackHeight();
      int nZMax = this.axials.dimension[1];
      int nPhases = 1, nStep = 1;
      ImageFile srcBuff = this.axials;
      int nSubtype = this.axials.subtype;

      ImageFile colourBuff = this.axials;

      // Only gated data uses the phase count and slice order; otherwise the whole stack is one
      // phase stepped one slice at a time.
      if (nSubtype == 9) {
         nPhases = this.axials.getNumPhases();
         nStep = this.axials.getGatedSliceOrder();
      }
      int nTotalSlices = this.axials.dimension[2];
      // Slices per phase; e.g. 120 slices over 4 phases give 30.
      int nSlices = nTotalSlices / nPhases;

      // Use the bigger dimension of the 2d axial slice, otherwise rotating the
      // x axis takes data off the end.
      if (nXMax > nZMax) nZMax = nXMax;
      else nXMax = nZMax;

      int nSliceSize = this.axials.dimension[0] * this.axials.dimension[1];
      int nSlice=0, nStart, nAngle=0, phase=0, nSourceOffset, nDest;
      int nTranslatedX, nTranslatedZ, nYOffset, nCount=0, nPixel=0, nRay=0, nDistance, nTargetOffset;
      short nMaxValue, nColour;
      
      short[] data = (short[])this.data;
      short[] srcData = (short[])this.axials.getData();
      short[] colourData = (this.surface != null) ? (short[])this.surface.getData() : srcData;

      double dXOrig, dYOrig, dXTrans, dZTrans, dRayOff, dFracX, dFracZ;
      double dSlicePosInc;
      double dAngle, dXOff;
      double dFracPixel;
      double dSinAngle, dCosAngle;

      dXOrig = nDim0 / 2.0;
      dYOrig = nDim1 / 2.0;

      try {

         // The main loop must correspond to the one inside getReferencedPoint()
         dSlicePosInc = (double)this.axials.dimension[2] / (nYMax * this.axials.getNumPhases());

         for (nAngle=0; nAngle < this.angles; nAngle++) {
            for (phase=0; phase < nPhases; phase++) {
               // Angles are in degrees and converted to radians; e.g. fromAngle 0 with step 10
               // gives 30 degrees at index 3.
               dAngle = Math.PI * (this.fromAngle + nAngle * this.angularStep) / 180.0;
               dSinAngle = Math.sin(dAngle);
               dCosAngle = Math.cos(dAngle);

               // Optimisation: The previous slice source position is used to
               // avoid re-calculation as the same axial can be referenced in
               // many consecutive projection slices.

               int nOldPos = -1, nOldSlice = -1;
               
               for (nSlice=0; nSlice < nYMax; nSlice++) {

                  // Checked once per output row so dispose() can stop the thread quickly.
                  if (aborted) return;

                  // Slice order 0 means phases interleave slice by slice; otherwise each phase is
                  // a contiguous block of nSlices slices.
                  if (nStep == 0) nSourceOffset = ((int)(nSlice * dSlicePosInc) * nPhases + phase) * nSliceSize;
                  else nSourceOffset = (int)(nSlice * dSlicePosInc) * nSliceSize + phase * nSliceSize * nSlices;

                  // When the row maps to the same source slice as the previous row, nCount moves
                  // on a full row without writing. That row keeps whatever was there until the gap
                  // fill below overwrites it.
                  if (nSourceOffset == nOldPos) {
                     nCount += nXMax;
                  }
                  else {
                     nOldPos = nSourceOffset;

                     // Pixels run right to left, so the image is mirrored; getReferencedPoint
                     // undoes this with (1 - x).
                     for (nPixel=nXMax-1; nPixel >= 0; nPixel--) {
                        dXOff = nPixel - dXOrig + 0.5;
                        dXTrans = dXOff * dCosAngle + dXOrig;
                        dZTrans = dXOff * dSinAngle - dYOrig;
                        nMaxValue = 0; nColour = 0;
                        // If no voxel beats zero, the distance stays at the full ray length and
                        // the colour stays 0.
                        nDistance = nZMax;
                        // nRay stops at 1, so ray step 0 is never sampled.
                        for (nRay=nZMax-1; nRay > 0; nRay--) {

                           dRayOff = nRay - dYOrig + 0.5;

                           nTranslatedX = (int)(dXTrans + dRayOff * dSinAngle);
                           if (nTranslatedX < 0 || nTranslatedX >= nDim0) continue;

                           // The depth axis is flipped, so ray step nZMax-1 reads the first source
                           // row.
                           nTranslatedZ = nZMax - 1 - (int)(dRayOff * dCosAngle - dZTrans);
                           if (nTranslatedZ < 0 || nTranslatedZ >= nDim1) continue;

                           nYOffset = nSourceOffset + nTranslatedZ * nDim0 + nTranslatedX;
                           // Strictly greater keeps the first maximum found from the far end on
                           // ties; negative source values never win over the starting zero.
                           if (srcData[nYOffset] > nMaxValue) {
                              nMaxValue = srcData[nYOffset];
                              // The colour is read at the winning voxel, from the surface volume
                              // when one is set, otherwise from the source itself.
                              nColour = colourData[nYOffset];
                              nDistance = nRay;
                           }
                        }
                        if (this.distance != null) {
                           this.distance[nCount] = (short)nDistance;
                        }
                        data[nCount++] = nColour;
                     }

                     // Handle any gaps: Interpolate skipped slices from the previous and current rows

                     if (nSlice > nOldSlice+1) {
                        // Start of the last computed row, counted back (1 + gap) rows from the end
                        // of the current one.
                        nStart = nCount - (1+nSlice-nOldSlice)*nXMax;
                        nTargetOffset = nCount - nXMax;
                        // For a gap of 3 rows, the two filled rows get weights 2/3 and 1/3 for the
                        // older row.
                        dFracPixel = 1 / (double)(nSlice - nOldSlice);
                        for (nRay=0; nRay < nSlice-nOldSlice-1; nRay++) {
                           nDest = nStart+(nRay+1)*nXMax+1;
                           dFracZ = dFracPixel * (nSlice - nOldSlice - 1 - nRay);
                           dFracX = 1 - dFracZ;
                           int a = nStart+1;
                           int b = nTargetOffset + 1;
                           if (this.distance != null) {
                              // The first and last pixel of each filled row are not written, so
                              // the kernel never reads past the row edge.
                              for (nPixel=2; nPixel < nXMax; nPixel++) {
                                 this.distance[nDest] = (short)((dFracZ * (this.distance[a - 1] + 2 * this.distance[a] + this.distance[a + 1]) +
                                    dFracX * (this.distance[b - 1] + 2 * this.distance[b] + this.distance[b + 1])) / 4 );
                                 data[nDest++] = (short)((dFracZ * (data[a - 1] + 2 * data[a] + data[a + 1]) +
                                    dFracX * (data[b - 1] + 2 * data[b] + data[b + 1])) / 4 );
                                 a++; b++;
                              }
                           }
                           else {
                              for (nPixel=2; nPixel < nXMax; nPixel++) {
                                 data[nDest++] = (short)((dFracZ * (data[a - 1] + 2 * data[a] + data[a + 1]) +
                                    dFracX * (data[b - 1] + 2 * data[b] + data[b + 1])) / 4 );
                                 a++; b++;
                              }
                           }
                        }
                     }

                     nOldSlice = nSlice;

                     // Pauses one second per computed row while the application asks for
                     // throttling.
                     if (NCaseUI.isThrottled()) {
                        try { Thread.sleep (1 * 1000); } catch (Exception x) {}
                     }
                  } // End else Optimisation
               } // End Data Slices Loop
            } // End Cardiac Phase Loop

            // Counted per angle after all its phases are done, so progress reaches 100 only when
            // every angle is complete.
            this.anglesCalculated++;
            this.updateListeners (100 * this.anglesCalculated / this.angles);

         } // End Projection Angles Loop
      } catch (Exception ex) {
         // Any failure, not only an index error, is reported with the loop indices at the time it
         // stopped.
         throw new DataFileException ("Mip: IndexOutOfRange[" + nAngle + "," + 
                                                               phase + "," +
                                                               nSlice + "," +
                                                               nPixel + "," +
                                                               nRay +
                                                               "]");
      }
   }



   /**
    * Returns the live buffer rather than a copy; it is null when distances were not recorded.
    */
   public short[] getDistances() {
      return this.distance;
   }



   public int getAnglesCalculated() {
      return this.anglesCalculated;
   }
   
   

   /**
    * Get the axial slices underlying the projection.
    */
   public ImageFile getAxials () {
      return this.axials;
   }



   /**
    * Get the axial data slices underlying the projection. This is used by the
    * GUI to determine the position of the threshold within the underlying data.
    *
    * @return The data of the underlying axial slices.
    */
   public Object getAxialData() {
      return this.axials.getData();
   }



   /**
    * Map a point on the projection at the given frame back onto the
    * underlying source volume. Frames run by angle, then by phase for gated data.
    *
    * The in-slice position of the maximum intensity along the ray is
    * returned, or the projection indices if no maximum is found.
    *
    *  (x,y) in the range 0 to 1.
    */
   public Point getReferencedPoint (int nViewAngle, double x, double y) {

      int nDim0 = this.axials.dimension[0];
      int nDim1 = this.axials.dimension[1];
      int nXMax = this.axials.dimension[0];
      int nYMax = this.axials.getStackHeight();
      int nZMax = this.axials.dimension[1];

      if (nXMax > nZMax) nZMax = nXMax;
      else nXMax = nZMax;

      int nSliceSize = this.axials.dimension[0] * this.axials.dimension[1];
      short nMaxValue;
      int nTranslatedX, nTranslatedZ, nYOffset;
      short[] srcData = (short[])this.axials.getData();

      double dXOrig, dYOrig, dXTrans, dZTrans, dRayOff;
      double dSlicePos, dSlicePosInc;
      double dAngle, dXOff;
      double dSinAngle, dCosAngle;

      dXOrig = nDim0 / 2.0;
      dYOrig = nDim1 / 2.0;

      // The frame holds one phase of one angle, in the order and slice layout makeFrames uses
      int nPhases = this.axials.getNumPhases(), nPhase = nViewAngle % nPhases;
      dSlicePosInc = (double)this.axials.dimension[2] / (nYMax * nPhases);
      dAngle = Math.PI * (this.fromAngle + nViewAngle / nPhases * this.angularStep) / 180.0;
      dSinAngle = Math.sin(dAngle);
      dCosAngle = Math.cos(dAngle); 

      // y is the fraction of the slice stack

      int nYIndex = (int)(y * nYMax);
      if (nYIndex < 0) nYIndex = 0;
      else if (nYIndex >= nYMax) nYIndex = nYMax-1;

      dSlicePos = nYIndex * dSlicePosInc;
      int nSliceIndex;
      if (this.axials.getGatedSliceOrder() == 0) nSliceIndex = ((int)dSlicePos * nPhases + nPhase) * nSliceSize;
      else nSliceIndex = (int)dSlicePos * nSliceSize + nPhase * nSliceSize * (this.axials.dimension[2] / nPhases);

      // Offset the descent of each ray cast by the specified fraction of the width of the Z axis

      nMaxValue = 0;
      // x is inverted because makeFrames fills its rows right to left.
      int nXIndex = (int)((1-x) * nXMax);
      if (nXIndex < 0) nXIndex = 0;
      else if (nXIndex >= nXMax) nXIndex = nXMax-1;
      dXOff = nXIndex - dXOrig + 0.5;
      dXTrans = dXOff * dCosAngle + dXOrig;
      dZTrans = dXOff * dSinAngle - dYOrig;
      Point pt = new Point(nXIndex, nYIndex);

      for (int nRay=nZMax-1; nRay > 0; nRay--) {
         dRayOff = nRay - dYOrig + 0.5;

         nTranslatedX = (int)(dXTrans + dRayOff * dSinAngle);
         if (nTranslatedX < 0 || nTranslatedX >= nDim0) continue;
         nTranslatedZ = nZMax - 1 - (int)(dRayOff * dCosAngle - dZTrans);
         if (nTranslatedZ < 0 || nTranslatedZ >= nDim1) continue;

         nYOffset = nSliceIndex + nTranslatedZ * nDim0 + nTranslatedX;

         // Unlike makeFrames, out-of-range offsets are skipped here instead of throwing.
         if (nYOffset < 0 || nYOffset >= srcData.length) continue;
         if (srcData[nYOffset] > nMaxValue) {
            nMaxValue = srcData[nYOffset];
            pt.x=nTranslatedX; pt.y=nTranslatedZ;
         }
      }
      return pt;
   }
   
   
   /**
    * Return the byte mask that represents the points on this mip that are
    * further away from the camera than the supplied mip.
    * 
    * If both mips recorded their distances these are compared directly,
    * otherwise the source rays are re-calculated from the axial data of both
    * mips and the positions of the maximum points are compared.
    */
   public byte[] getFrontMask (Mip gridMask, int nAngleIndex) {

      int nDim0 = this.axials.dimension[0];
      int nDim1 = this.axials.dimension[1];
      int nXMax = this.axials.dimension[0];
      int nHeight = this.axials.getStackHeight(), nGridHeight=gridMask.getAxials().getStackHeight();
      int nYMax = nHeight;
      if (nGridHeight < nHeight) nYMax = nGridHeight;
      
      int nZMax = this.axials.dimension[1];
      
      // Widened to the bigger in-slice dimension, the width of the projection rows, before the
      // mask is sized, so the mask and the loop below both use that width.
      if (nXMax > nZMax) nZMax = nXMax;
      else nXMax = nZMax;

      // When both sides have recorded distances, the stored values are compared and no rays are
      // cast.
      if (this.distance != null && gridMask.getDistances() != null) 
         return getFrontMask (this.distance, gridMask.getDistances(), nXMax, nHeight, nGridHeight, nAngleIndex);
      
      byte[] mask = new byte[nXMax*nYMax];

      int nSliceSize = this.axials.dimension[0] * this.axials.dimension[1];
      int nSlice, nSliceIndex, nGridIndex, nPixel, nRay;
      int nTranslatedX, nTranslatedZ, nYOffset, nGridYOffset;
      
      short[] srcData = (short[])this.axials.getData();
      short[] gridData = (short[])gridMask.getAxialData();

      double dXOrig, dYOrig, dXTrans, dZTrans, dRayOff;
      double dStackRatio, dGridStackRatio;
      double dAngle, dXOff;
      double dSinAngle, dCosAngle;

      int nLeft;
      
      dXOrig = nDim0 / 2.0;
      dYOrig = nDim1 / 2.0;

      dStackRatio = (double)this.axials.dimension[2] / (nYMax);
      dGridStackRatio = (double)gridMask.getAxials().dimension[2] / (nYMax);
      
      dAngle=Math.PI*(this.fromAngle+nAngleIndex*this.angularStep)/180.0;
      dSinAngle = Math.sin (dAngle); dCosAngle = Math.cos (dAngle);

      nLeft=0;

      for (nSlice=0; nSlice < nYMax; nSlice++) {
         // Each stack is scaled separately onto the common row count, so stacks of different depth
         // line up by fraction of their height.
         nSliceIndex = (int)(nSlice*dStackRatio)*nSliceSize;
         nGridIndex = (int)(nSlice*dGridStackRatio)*nSliceSize;

         for (nPixel=nXMax-1; nPixel >= 0; nPixel--) {
            dXOff = nPixel - dXOrig + 0.5;
            dXTrans = dXOff * dCosAngle + dXOrig;
            dZTrans = dXOff * dSinAngle - dYOrig;

            short nMaxValue=0, nGridMaxValue=0;
            int nGridDistance=0, nDistance=0;

            for (nRay=nZMax-1; nRay > 0; nRay--) {
               dRayOff = nRay - dYOrig + 0.5;

               nTranslatedX = (int)(dXTrans + dRayOff * dSinAngle);
               if (nTranslatedX < 0 || nTranslatedX >= nDim0) continue;

               nTranslatedZ = nZMax - 1 - (int)(dRayOff * dCosAngle - dZTrans);
               if (nTranslatedZ < 0 || nTranslatedZ >= nDim1) continue;

               nYOffset = nSliceIndex + nTranslatedZ * nDim0 + nTranslatedX;
               if (srcData[nYOffset] > nMaxValue) {
                  nMaxValue = srcData[nYOffset];
                  nDistance = nRay;
               }
               nGridYOffset = nGridIndex + nTranslatedZ * nDim0 + nTranslatedX;
               if (gridData[nGridYOffset] > nGridMaxValue) {
                  nGridMaxValue = gridData[nGridYOffset];
                  nGridDistance = nRay;
               }
            }
            // A ray with no positive voxel keeps distance 0, so it counts as nearest.
            if (nGridDistance < nDistance) mask[nLeft] = 1;
            nLeft++;
         }
      }
      return mask;
   }
   
   
   
   /**
    * Return a mask of points that are further away than the supplied
    * distances for a specific angle.
    * Use the distances stored instead of a data walk.
    */
   public byte[] getFrontMask (short[] distance, short[] ghostDistance, int nRows, int nHeight, int nGhostHeight, int nSlice) {
      
      int nExtent = (nHeight > nGhostHeight) ? nGhostHeight : nHeight;
      int nWidth1 = nRows * nHeight,
          nWidth2 = nRows * nGhostHeight,
             nSize = nRows * nExtent;
      byte[] mask = new byte[nSize];
      
      int nLeft=0;
         
      int nDistance1Index = nWidth1 * nSlice,
          nDistance2Index = nWidth2 * nSlice;

      for (int i=0; i < nSize; i++) {
         if (ghostDistance[nDistance2Index] < distance[nDistance1Index]) mask[nLeft] = 1;
         nLeft++;
         nDistance1Index++;
         nDistance2Index++;
      }
      return mask;
   }
   
   
   
   public void setOverlayedMip (Mip ghost) {
      this.overlayedMip = ghost;
   }
   
   
   
   public Mip getOverlayedMip() {
      return this.overlayedMip;
   }


   public void setSurfaceColour (ImageFile colourSrc) {
      this.surface = colourSrc;
   }

   
   /**
    * Terminate asynchronous frame processing if in progress and release
    * the referenced data.
    */
   public void dispose() {
      this.listeners.clear();
      this.aborted = true;
      
      // Waits at most one second for the worker; it may still be running when the data is released
      // below.
      try { this.frameMaker.join (1000); } catch (Exception ex) { }
      this.frameMaker = null;
      this.axials = null;
      this.surface = null;
      
      // The reference is cleared before the overlay is disposed, so a loop of overlays referring
      // back to each other stops instead of recursing forever.
      if (this.overlayedMip != null) {
         Mip mip = this.overlayedMip;
         this.overlayedMip = null;
         try { mip.dispose(); } catch (Exception x) {}
         
      }
      super.dispose();
   }
}
