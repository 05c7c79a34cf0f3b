/*
 * Holds summary values for a region of interest as public fields with unit and scale defaults.
 * Static helpers compute the mean and sample standard deviation of the first length entries.
 */
package ncase.swing;

public class RoiStatistics {

  public String identifier;

  public String sizeUnits = "pixels";
  public String pixelUnits = "cnts";
  public double pixelWidth = 1;
  public double pixelHeight = 1;
  public double area = 1;
  public double total = 0;
  public double average = 0;
  public double min = 0;
  public double max = 0;
  public double sd = 0;

  /**
   * Divides by length minus 1: {2,4,6} gives mean 4, squared deviations summing to 8, and
   * sqrt(8/2)=2.
   */
  public static double getStandardDeviation(
      final double[] value, final int length) {
    if (length < 2) {
      return (0);
    }

    final double average = getAverage(value, length);
    double sd = 0;

    for (int i = 0; i < length; i++) {
      final double v = value[i] - average;
      sd += v * v;
    }

    sd = Math.sqrt(sd / (length - 1));

    return (sd);
  }

  public static double getAverage(
      final double[] value, final int length) {
    if (length < 1) {
      return (0);
    }

    double total = 0;
    for (int i = 0; i < length; i++) {
      total += value[i];
    }

    return (total / length);
  }
}
