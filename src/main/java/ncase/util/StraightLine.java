package ncase.util;

// straight line, quick and dirty
public class StraightLine
{
  /**
   * y = x : default constructor
   */
  public StraightLine()
  {
  }

  /**
   * Sets y = inGradient * x + inIntercept; without this constructor the fields stay at gradient 1
   * and intercept 0.
   */
  public StraightLine(double inGradient, double inIntercept)
  {
    gradient  = inGradient;
    intercept = inIntercept;
  }

  public String toString()
  {
    return "Y = " + gradient + "* X+" + intercept ;
  }

  public double gradient  = (double)1;
  public double intercept = (double)0;
}
