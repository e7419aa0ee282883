/* Stand-in for the modelling engine's InsufficientDataPointsException: too few points to calibrate. */
package com.phm.embedded.process;

import com.phm.core.PHMException;

public class InsufficientDataPointsException extends PHMException
{
  private static final long serialVersionUID = 1L;

  private final int m_numDataPoints;

  public InsufficientDataPointsException(int numDataPoints)
  {
    super("insufficient data points: " + numDataPoints, null);
    m_numDataPoints = numDataPoints;
  }

  public int getNumDataPoints()
  {
    return m_numDataPoints;
  }
}
