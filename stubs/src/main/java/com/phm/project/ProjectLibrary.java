/* Stand-in for the modelling engine's ProjectLibrary: a project with the version of the application. */
package com.phm.project;

import com.phm.project.model.Project;

public class ProjectLibrary
{
  private final Project m_project;
  private final String m_appVersion;

  public ProjectLibrary(Project project, String appVersion)
  {
    m_project = project;
    m_appVersion = appVersion;
  }

  public Project getProject()
  {
    return m_project;
  }

  public String getAppVersion()
  {
    return m_appVersion;
  }
}
