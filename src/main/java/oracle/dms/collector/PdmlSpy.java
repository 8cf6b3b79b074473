/*
 * Reads every given spy's PDML report once, at construction, and keeps each parsed tree by address
 * in the order given. Spies that fail are recorded through SpyReader and left out. Both print
 * methods then walk the stored trees, building names with the delimiter.
 */
package oracle.dms.collector;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dms.address.AddressEntry;
import oracle.dms.reporter.Noun;
import oracle.dms.reporter.Reporter;

/**
 * The metrics of several spies, read as PDML; metric names are built with the delimiter.
 */
public class PdmlSpy extends SpyReader
{
  private static final String QUERY = "format=pdml&units=true";

  private final String[] m_metrics;
  private final char m_delimiter;
  /** each spy's tree that was read, by address */
  private final Map<AddressEntry, Noun> m_spies = new LinkedHashMap<>();

  /**
   * Reads the spies; metrics names those to print, and null all.
   */
  public PdmlSpy(AddressEntry[] addresses, String[] metrics, char delimiter)
  {
    m_metrics = metrics;
    m_delimiter = delimiter;
    for (AddressEntry address : addresses)
    {
      try
      {
        String pdml = DMSConnector.getConnector(address, QUERY).getContents();
        // The root noun takes the address as its name, but walks start below it. Printed names
        // therefore begin with the delimiter and the first noun, not the address.
        m_spies.put(address, Noun.parsePdml(pdml, address.toString(false), null));
      }
      catch (Exception e)
      {
        fail(address, e, true);
      }
    }
  }

  /**
   * Prints each metric name once.
   */
  public void printMetricNames(PrintWriter out)
  {
    // A linked set keeps first-seen order and drops names that several spies share.
    Set<String> names = new LinkedHashSet<>();
    for (Noun spy : m_spies.values())
      spy.walkMetrics("", m_delimiter, (name, metric) -> names.add(name));
    for (String name : names)
      out.println(name);
  }

  /**
   * Prints the chosen metrics with their values and units, a spy at a time.
   */
  public void printMetrics(PrintWriter out)
  {
    for (Map.Entry<AddressEntry, Noun> spy : m_spies.entrySet())
    {
      out.println(spy.getKey().toString(false));
      spy.getValue().walkMetrics("", m_delimiter, (name, metric) ->
      {
        if (isChosen(name))
          out.println("  " + name + "\t" + metric.m_value
                      + ((metric.m_units == null) ? "" : " " + metric.m_units));
      });
    }
  }

  /**
   * A metric is chosen when its name equals a requested one or lies under it. With delimiter '/',
   * /JVM chooses /JVM/freeMemory but not /JVMX/a.
   */
  private boolean isChosen(String name)
  {
    if (m_metrics == null)
      return true;
    for (String metric : m_metrics)
    {
      if (Reporter.isUnder(name, metric, m_delimiter))
        return true;
    }
    return false;
  }

  public void clear()
  {
    m_spies.clear();
  }
}
