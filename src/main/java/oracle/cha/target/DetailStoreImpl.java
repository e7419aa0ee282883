/*
 * Keeps the three kinds of data in maps and guards each write and keyed read with the one lock on
 * the detail map, including writes to the top lists and resources maps. Merging copies entries
 * with putAll, so a key already present is replaced by the incoming value rather than combined
 * with it.
 */
package oracle.cha.target;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;

public class DetailStoreImpl implements DetailStore
{
  static private final Logger logger = Logger.getLogger(DetailStoreImpl.class.getPackage().getName());

  /**
   * Keyed by signal name; each value is that signal's own map of detail name to value.
   */
  final private Map<String,Map<String,Object>> detailStore = new HashMap<String, Map<String,Object>>();
  final private Map<CauseSignal,ArrayList<TopTargetBySignal>> topPdbLists =
    new EnumMap<CauseSignal,ArrayList<TopTargetBySignal>>(CauseSignal.class);
  final private Map<CauseSignal, Double> instanceResources = new EnumMap<CauseSignal, Double>(CauseSignal.class);
  private int flags = 0;

  @Override
  public void addAllFrom( DetailStore fromDetails ) {
    // Reads the other store through its accessors, and each map is copied under its own lock, so
    // the three copies do not happen as one atomic step.
    addDetails(fromDetails.allDetails());
    addPdbTopLists(fromDetails.pdbTopLists());
    addInstanceResources(fromDetails.allInstanceResources());
  }

  @Override
  public void addDetails( Map<String,Map<String,Object>> details ) {
    synchronized (detailStore) {
      logger.log(Level.FINEST, "Adding details");
      detailStore.putAll(details);
    }
  }

  @Override
  public Set<String> signals() {
    synchronized (detailStore) {
      // Returns the map's live key view, so later additions show through it.
      return detailStore.keySet();
    }
  }

  @Override
  public Map<String,Map<String,Object>> allDetails() {
    // Returns the map itself rather than a copy, and takes no lock.
    return detailStore;
  }

  @Override
  public Map<String,Object> detailMapForSignal( String signal ) {
    synchronized (detailStore) {
      return detailStore.get(signal);
    }
  }

  @Override
  public Object detailForSignal( String signal, String detail ) {
    // Stays null when either the signal or the detail name is absent.
    Object ret = null;
    synchronized ( detailStore ) {
      final Map<String, Object> details = detailStore.get(signal);
      if (details != null)
        ret = details.get(detail);
    }
    return ret;
  }

  @Override
  public void addPdbTopLists( Map<CauseSignal, ArrayList<TopTargetBySignal>> topLists ) {
    synchronized (detailStore) {
      logger.log(Level.FINEST, "Adding PDB top lists");
      topPdbLists.putAll(topLists);
    }
  }

  @Override
  public Map<CauseSignal,ArrayList<TopTargetBySignal>> pdbTopLists() {
    return topPdbLists;
  }

  @Override
  public void addInstanceResources( Map<CauseSignal, Double> res ) {
    synchronized (detailStore) {
      logger.log(Level.FINEST, "Adding instance resources");
      instanceResources.putAll(res);
    }
  }

  @Override
  public Map<CauseSignal, Double> allInstanceResources() {
    return instanceResources;
  }

  @Override
  public void setFlags( int f ) {
    // Example: flags 1 with setFlags(2) gives 3; clearFlags(1) then leaves 2.
    flags |= f;
  }

  @Override
  public void clearFlags( int f ) {
    flags &= ~f;
  }

  @Override
  public boolean isFlagSet( int f ) {
    return (flags & f) != 0;
  }

}
