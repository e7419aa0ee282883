/*
 * Defines a store of per-signal detail maps, PDB top lists and instance resource values, plus a
 * set of bit flags, and lets one store merge in the contents of another.
 */
package oracle.cha.target;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;

public interface DetailStore
{
  public void addAllFrom( DetailStore fromDetails );
  public void addDetails( Map<String, Map<String,Object>> details );

  public Set<String> signals();
  public Map<String, Map<String,Object>> allDetails();

  public Map<String,Object> detailMapForSignal( String signal );
  public Object detailForSignal( String signal, String detail );

  public void addPdbTopLists( Map<CauseSignal,ArrayList<TopTargetBySignal>> topPdbLists );
  public Map<CauseSignal,ArrayList<TopTargetBySignal>> pdbTopLists();

  public void addInstanceResources( Map<CauseSignal, Double> instanceResources );
  public Map<CauseSignal, Double> allInstanceResources();

  /**
   * Flags are bit masks such as FLAG_STORE_DETAILS and FLAG_STORE_TOPLISTS; setFlags and
   * clearFlags change only the given bits, and isFlagSet is true if any of them is set.
   */
  public void setFlags( int f );
  public void clearFlags( int f );
  public boolean isFlagSet( int f );

  final static public int FLAG_STORE_DETAILS = 1;
  final static public int FLAG_STORE_TOPLISTS = 2;
}
