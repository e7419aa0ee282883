/*
 * Stand-in for the cluster software's MessageBundle: formats the message of a ResourceBundle by id
 * with java.text.MessageFormat, prefixed with "<FACILITY>-<id>: " when asked. Ids are unique
 * across the bundles made, so the static getMessage finds the bundle of any id.
 */
package oracle.ops.mgmt.nls;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class MessageBundle
{
  public static final String PRKF_FACILITY = "PRKF";
  public static final String PRKF_BUNDLE = "oracle.ops.mgmt.nls.PrkfMsg";

  private static final List<MessageBundle> s_bundles = new ArrayList<MessageBundle>();

  private final String m_facility;
  private final ResourceBundle m_bundle;

  private MessageBundle(String bundleName, String facility)
  {
    m_facility = facility;
    m_bundle = ResourceBundle.getBundle(bundleName);
  }

  public static synchronized MessageBundle getBundle(String bundleName, String facility)
  {
    for (MessageBundle mb : s_bundles)
      if (mb.m_facility.equals(facility))
        return mb;
    MessageBundle mb = new MessageBundle(bundleName, facility);
    s_bundles.add(mb);
    return mb;
  }

  public static synchronized String getMessage(String id, boolean withPrefix, Object... args)
  {
    for (MessageBundle mb : s_bundles)
    {
      if (mb.m_bundle.containsKey(id))
      {
        String text = MessageFormat.format(mb.m_bundle.getString(id), args);
        return withPrefix ? mb.m_facility + "-" + id + ": " + text : text;
      }
    }
    return id;
  }
}
