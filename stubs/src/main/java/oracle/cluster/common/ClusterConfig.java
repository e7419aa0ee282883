/*
 * Stand-in for the cluster software's configuration store: its whole state is one properties file,
 * named by the setting oracle.cha.cluster.config (see stubs/cluster.properties).
 */
package oracle.cluster.common;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class ClusterConfig
{
  private static final String PROPERTY_FILE = "oracle.cha.cluster.config";

  public static synchronized Properties load() throws SoftwareModuleException
  {
    Properties props = new Properties();
    String file = System.getProperty(PROPERTY_FILE);
    if (file == null)
      throw new SoftwareModuleException(PROPERTY_FILE + " is not set");
    try (FileReader in = new FileReader(file))
    {
      props.load(in);
    }
    catch (IOException e)
    {
      throw new SoftwareModuleException("cannot read " + file + ": " + e.getMessage());
    }
    return props;
  }

  public static String get(String key) throws SoftwareModuleException
  {
    String val = load().getProperty(key);
    if (val == null)
      throw new SoftwareModuleException("no " + key + " in the cluster configuration");
    return val.trim();
  }

  /** A comma separated value as a list; an absent key gives an empty list. */
  public static List<String> list(Properties props, String key)
  {
    List<String> ret = new ArrayList<String>();
    for (String item : props.getProperty(key, "").split(","))
      if (!item.trim().isEmpty())
        ret.add(item.trim());
    return ret;
  }

  /** Adds or removes one item of a comma separated value and writes the file back. */
  public static synchronized void update(String key, String item, boolean add) throws SoftwareModuleException
  {
    Properties props = load();
    Set<String> items = new LinkedHashSet<String>(list(props, key));
    if (add)
      items.add(item);
    else
      items.remove(item);
    props.setProperty(key, String.join(",", items));
    try (FileWriter out = new FileWriter(System.getProperty(PROPERTY_FILE)))
    {
      props.store(out, "cluster software stand-in state");
    }
    catch (IOException e)
    {
      throw new SoftwareModuleException("cannot write the cluster configuration: " + e.getMessage());
    }
  }
}
