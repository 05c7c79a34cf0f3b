package ncase.util;

/** Marker interface for ROI objects */

public interface Roi
{
}
