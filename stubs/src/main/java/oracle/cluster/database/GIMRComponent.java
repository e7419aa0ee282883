/* Stand-in for the cluster software's GIMRComponent: the MGMTDB's users. */
package oracle.cluster.database;

public enum GIMRComponent
{
  CHA, PCMRADMIN
}
