/* Stand-in for the cluster software's Version: a dotted release number such as 19.0.0.0.0. */
package oracle.ops.mgmt.cluster;

public class Version
{
  private static final int[] RELEASE_11204 = {11, 2, 0, 4};

  private final int[] m_parts;

  public Version(String version)
  {
    String[] str = version.split("\\.");
    m_parts = new int[str.length];
    for (int i = 0; i < str.length; i++)
      m_parts[i] = Integer.parseInt(str[i].trim());
  }

  public static boolean isPre11204(Version version)
  {
    for (int i = 0; i < RELEASE_11204.length; i++)
    {
      int part = i < version.m_parts.length ? version.m_parts[i] : 0;
      if (part != RELEASE_11204[i])
        return part < RELEASE_11204[i];
    }
    return false;
  }
}
