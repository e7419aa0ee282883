/*
 * Carries one chactl request to ochad and back over Java serialization, collecting one Result per
 * target. The server side sets the number of targets with expect; each target adds its Result and
 * calls notifyCompletion, and waitCompletion blocks until the count falls to zero. All of these
 * share the object's monitor.
 */
package oracle.cha.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A request of chactl to ochad. ochad runs it on its targets, each of which adds its result and
 * notifies completion, and sends it back once all have.
 */
public class CHAAgentRequest implements Serializable
{
  private static final long serialVersionUID = 1L;

  public enum Action
  {
    MONITOR, UNMONITOR, STATUS
  }

  /** The answer of one target. */
  public static class Result implements Serializable
  {
    private static final long serialVersionUID = 1L;

    public final int status;
    public final String message;
    public final String compType;
    public final String container;
    public final String host;
    public final String instance;
    public final String model;
    public final String targetStatus;

    public Result(int status, String message, String compType, String container, String host, String instance,
                  String model, String targetStatus)
    {
      this.status = status;
      this.message = message;
      this.compType = compType;
      this.container = container;
      this.host = host;
      this.instance = instance;
      this.model = model;
      this.targetStatus = targetStatus;
    }
  }

  private final Action m_action;
  private final String m_compType;
  private final String m_container;
  private final String m_model;
  private final List<Result> m_results = new ArrayList<Result>();
  /**
   * Transient, so the count is not serialized and a deserialized request starts at 0; expect must
   * be called before waitCompletion for it to block.
   */
  private transient int m_pending = 0;

  public CHAAgentRequest(Action action, String compType, String container, String model)
  {
    m_action = action;
    m_compType = compType;
    m_container = container;
    m_model = model;
  }

  public Action getAction()
  {
    return m_action;
  }

  public String getCompType()
  {
    return m_compType;
  }

  public String getContainer()
  {
    return m_container;
  }

  public String getModel()
  {
    return m_model;
  }

  public synchronized List<Result> getResults()
  {
    // Returns a copy, so a caller can iterate while targets are still adding results.
    return new ArrayList<Result>(m_results);
  }

  public synchronized void addResult(Result result)
  {
    m_results.add(result);
  }

  /** The number of completions to wait for. */
  public synchronized void expect(int count)
  {
    m_pending = count;
  }

  public synchronized void notifyCompletion()
  {
    m_pending--;
    notifyAll();
  }

  public synchronized void waitCompletion() throws InterruptedException
  {
    // Loops rather than waiting once, so a wakeup that leaves the count positive waits again; e.g.
    // after expect(3) and two completions the count is 1 and it keeps waiting.
    while (m_pending > 0)
      wait();
  }
}
