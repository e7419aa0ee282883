/* Stand-in for the cluster software's CHAFactory. */
package oracle.cluster.cha;

public class CHAFactory
{
  private static final CHAFactory s_instance = new CHAFactory();

  public static CHAFactory getInstance()
  {
    return s_instance;
  }

  public CHA getCHA() throws CHAException
  {
    return new CHA();
  }
}
