package ncase.swing;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Zoom, pan, rotation and mask operations on displayed image data, with lookup of pixel
 * descriptions.
 */
public interface AccessibleData
{
  Rectangle getDataBounds();
  
  Dimension getDataSize();
  
  AccessibleData getImageOwner();
  
  void setUpdating(boolean b);
  
  // sets the zoom at the specified center point
  boolean setZoom(double zoom, Point center);
  
  double getZoom();
  
  boolean setPan(Point p);
  
  Point getPan();
  
  void setRotation(double angle);
  
  double getRotation();
  
  String getModality();
  
  void addMask(Mask mask);
  
  void updateMask(Mask mask);
  
  void removeMask(Mask mask);
  
  RoiStatistics measureMask(Mask mask);
  
  // return a description for the value at that point
  String getPixelDescription(int x, int y);
}
