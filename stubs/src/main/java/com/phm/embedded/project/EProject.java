/*
 * Stand-in for the modelling engine's embedded project: calibrates a Project on data points (a
 * point maps signal names to values) and evaluates points against it. A signal is abnormal when
 * it is more than three standard deviations above its mean.
 */
package com.phm.embedded.project;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.phm.embedded.process.InsufficientDataPointsException;
import com.phm.project.model.Project;

public class EProject
{
  public static final String VERSION = "1";
  public static final int MIN_DATA_POINTS = 720;
  private static final double ABNORMAL_STDDEVS = 3.0;
  private static final byte[] KEY = "cha-stand-in-key".getBytes(StandardCharsets.US_ASCII);

  private final Project m_project;

  public EProject(Project project)
  {
    m_project = project;
  }

  public static byte[] getKey()
  {
    return KEY.clone();
  }

  public Project getProject()
  {
    return m_project;
  }

  /**
   * Merges the points into each signal's mean and standard deviation; a signal the points lack
   * keeps its values.
   */
  public void calibrate(List<Map<String, Double>> points) throws InsufficientDataPointsException
  {
    if (points.size() < MIN_DATA_POINTS)
      throw new InsufficientDataPointsException(points.size());
    for (Map.Entry<String, double[]> sig : m_project.getSignals().entrySet())
    {
      double n = sig.getValue()[2];
      double mean = sig.getValue()[0];
      double m2 = sig.getValue()[1] * sig.getValue()[1] * n;
      for (Map<String, Double> point : points)
      {
        Double val = point.get(sig.getKey());
        if (val == null)
          continue;
        n++;
        double delta = val - mean;
        mean += delta / n;
        m2 += delta * (val - mean);
      }
      if (n > 0)
        sig.setValue(new double[] {mean, Math.sqrt(m2 / n), n});
    }
  }

  /** The signals of the point that are abnormal. */
  public Set<String> evaluate(Map<String, Double> point)
  {
    Set<String> ret = new LinkedHashSet<String>();
    for (Map.Entry<String, Double> val : point.entrySet())
    {
      double[] sig = m_project.getSignals().get(val.getKey());
      if (sig != null && val.getValue() > sig[0] + ABNORMAL_STDDEVS * sig[1])
        ret.add(val.getKey());
    }
    return ret;
  }
}
