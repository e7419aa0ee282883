/* Stand-in for the modelling engine's UserToolkit: writes a project library as XML. */
package com.phm.core;

import java.util.Map;

import com.phm.project.ProjectLibrary;

public class UserToolkit
{
  public static String encodeXMLDoc(ProjectLibrary lib)
  {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<projectLibrary appVersion=\"").append(lib.getAppVersion()).append("\">\n");
    for (Map.Entry<String, double[]> sig : lib.getProject().getSignals().entrySet())
      sb.append("  <signal name=\"").append(sig.getKey()).append("\" mean=\"").append(sig.getValue()[0])
        .append("\" stddev=\"").append(sig.getValue()[1]).append("\" points=\"").append((long) sig.getValue()[2])
        .append("\"/>\n");
    return sb.append("</projectLibrary>\n").toString();
  }
}
