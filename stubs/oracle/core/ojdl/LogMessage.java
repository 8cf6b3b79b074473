/*
 * InstanceId keeps the string it is given and returns it unchanged from toString.
 */
package oracle.core.ojdl;

/**
 * Stand-in for the logging library's LogMessage, which no registry serves: only the nested
 * InstanceId that the spy uses.
 */
public class LogMessage
{
  public static class InstanceId
  {
    private final String m_id;

    public InstanceId(String id)
    {
      m_id = id;
    }

    public String toString()
    {
      return m_id;
    }
  }
}
