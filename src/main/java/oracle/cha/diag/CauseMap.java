package oracle.cha.diag;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.cha.resources.diag.ChaDiagnosisMsgKey;

/**
 * For each problem, the signals that show it and the problems that may cause it, each with the
 * scope in which it applies. Host problems are shown by signals of NODE scope, instance problems
 * by signals of INSTANCE scope.
 */
public class CauseMap
{
  public enum Scope
  {
    /** anywhere in the cluster */
    CLUSTER,
    /** the same database */
    DB,
    /** the same database on another host */
    DB_REMOTE,
    /** the same host */
    NODE,
    /** the same instance */
    INSTANCE
  }

  static class Cause<T>
  {
    final T m_cause;
    private final Scope m_scope;

    Cause(T cause, Scope scope)
    {
      m_cause = cause;
      m_scope = scope;
    }

    public Scope getScope()
    {
      return m_scope;
    }
  }

  public static class CauseBySignal extends Cause<CauseSignal>
  {
    CauseBySignal(CauseSignal signal, Scope scope)
    {
      super(signal, scope);
    }

    public CauseSignal getCauseSignal()
    {
      return m_cause;
    }
  }

  public static class CauseByProblem extends Cause<ChaDiagnosisMsgKey>
  {
    CauseByProblem(ChaDiagnosisMsgKey problem, Scope scope)
    {
      super(problem, scope);
    }

    public ChaDiagnosisMsgKey getProblem()
    {
      return m_cause;
    }
  }

  private static final CauseMap s_instance = new CauseMap();

  private final Map<ChaDiagnosisMsgKey, List<CauseBySignal>> m_signals =
    new EnumMap<ChaDiagnosisMsgKey, List<CauseBySignal>>(ChaDiagnosisMsgKey.class);
  private final Map<ChaDiagnosisMsgKey, List<CauseByProblem>> m_problems =
    new EnumMap<ChaDiagnosisMsgKey, List<CauseByProblem>>(ChaDiagnosisMsgKey.class);

  private CauseMap()
  {
    signals(ChaDiagnosisMsgKey.HOST_CPU_HIGH, Scope.NODE, CauseSignal.CPU);
    signals(ChaDiagnosisMsgKey.HOST_IO_HIGH, Scope.NODE, CauseSignal.IO_READ, CauseSignal.IO_WRITE,
            CauseSignal.IO_THROUGHPUT);
    signals(ChaDiagnosisMsgKey.DB_CPU_HIGH, Scope.INSTANCE, CauseSignal.CPU);
    signals(ChaDiagnosisMsgKey.DB_IO_HIGH, Scope.INSTANCE, CauseSignal.IO_READ, CauseSignal.IO_WRITE,
            CauseSignal.IO_THROUGHPUT);
    signals(ChaDiagnosisMsgKey.DB_TIME_HIGH, Scope.INSTANCE, CauseSignal.DB_TIME);
    problem(ChaDiagnosisMsgKey.HOST_CPU_HIGH, ChaDiagnosisMsgKey.DB_CPU_HIGH, Scope.CLUSTER);
    problem(ChaDiagnosisMsgKey.HOST_IO_HIGH, ChaDiagnosisMsgKey.DB_IO_HIGH, Scope.CLUSTER);
    problem(ChaDiagnosisMsgKey.DB_CPU_HIGH, ChaDiagnosisMsgKey.HOST_CPU_HIGH, Scope.CLUSTER);
    problem(ChaDiagnosisMsgKey.DB_IO_HIGH, ChaDiagnosisMsgKey.HOST_IO_HIGH, Scope.CLUSTER);
    problem(ChaDiagnosisMsgKey.DB_IO_HIGH, ChaDiagnosisMsgKey.DB_IO_HIGH, Scope.DB_REMOTE);
    problem(ChaDiagnosisMsgKey.DB_TIME_HIGH, ChaDiagnosisMsgKey.DB_CPU_HIGH, Scope.DB);
    problem(ChaDiagnosisMsgKey.DB_TIME_HIGH, ChaDiagnosisMsgKey.DB_IO_HIGH, Scope.DB);
  }

  private void signals(ChaDiagnosisMsgKey problem, Scope scope, CauseSignal... signals)
  {
    List<CauseBySignal> list = new ArrayList<CauseBySignal>();
    for (CauseSignal signal : signals)
      list.add(new CauseBySignal(signal, scope));
    m_signals.put(problem, list);
  }

  private void problem(ChaDiagnosisMsgKey problem, ChaDiagnosisMsgKey cause, Scope scope)
  {
    m_problems.computeIfAbsent(problem, k -> new ArrayList<CauseByProblem>()).add(new CauseByProblem(cause, scope));
  }

  public static CauseMap getInstance()
  {
    return s_instance;
  }

  /** Null when no signal shows this key. */
  public List<CauseBySignal> getCauseBySignals(ChaDiagnosisMsgKey problem)
  {
    return m_signals.get(problem);
  }

  /**
   * Updates the problems open on a target of the scope (NODE for a host, INSTANCE for an
   * instance) from the signals found abnormal, and returns the problems detected or cleared.
   */
  public List<ChaDiagnosisMsgKey> updateProblems(Scope scope, Set<String> abnormal, Set<ChaDiagnosisMsgKey> open)
  {
    List<ChaDiagnosisMsgKey> ret = new ArrayList<ChaDiagnosisMsgKey>();
    for (Map.Entry<ChaDiagnosisMsgKey, List<CauseBySignal>> problem : m_signals.entrySet())
    {
      boolean detected = false;
      for (CauseBySignal cause : problem.getValue())
        detected |= cause.getScope() == scope && abnormal.contains(cause.getCauseSignal().getSignal());
      if (detected != open.contains(problem.getKey()))
      {
        ret.add(problem.getKey());
        if (detected)
          open.add(problem.getKey());
        else
          open.remove(problem.getKey());
      }
    }
    return ret;
  }

  /** Null when no problem causes this key. */
  public List<CauseByProblem> getCauseByProblems(ChaDiagnosisMsgKey problem)
  {
    return m_problems.get(problem);
  }
}
