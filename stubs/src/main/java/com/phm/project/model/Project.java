/*
 * Stand-in for the modelling engine's Project: for each signal, its mean and standard deviation
 * and the number of data points they were computed from.
 */
package com.phm.project.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Project
{
  private final Map<String, double[]> m_signals = new LinkedHashMap<String, double[]>();

  /** Signal to mean, standard deviation and number of points; a live view. */
  public Map<String, double[]> getSignals()
  {
    return m_signals;
  }
}
