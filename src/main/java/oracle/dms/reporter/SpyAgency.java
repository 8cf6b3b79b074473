/*
 * Serves this JVM's own tree from Spy and resets it locally. Publishers are created by class name
 * from a comma-separated property at construction and ended on close.
 */
package oracle.dms.reporter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dms.spy.Publisher;
import oracle.dms.spy.Spy;
import oracle.dms.util.DMSProperties;

/**
 * The agency of this JVM's metric tree. It starts the publishers named in oracle.dms.publishers
 * and ends them when closed.
 */
public class SpyAgency extends Agency
{
  public static final String PUBLISHERS_KEY = "oracle.dms.publishers";

  private static final Logger LOGGER = Logger.getLogger("oracle.dms.reporter");

  private final List<Publisher> m_publishers = new ArrayList<>();

  public SpyAgency()
  {
    for (String name : DMSProperties.getProperty(PUBLISHERS_KEY, "").split(","))
    {
      if (name.trim().length() == 0)
        continue;
      try
      {
        // Each publisher needs a public no-argument constructor. One that fails to load or
        // construct is logged and skipped, and the rest still start.
        m_publishers.add((Publisher)Class.forName(name.trim()).getConstructor().newInstance());
      }
      catch (Exception e)
      {
        LOGGER.log(Level.WARNING, "cannot start publisher " + name, e);
      }
    }
  }

  Noun getTree()
  {
    return Spy.getTree();
  }

  void reset(Reporter reporter, PrintWriter out)
  {
    // Only the metrics the request selects are reset, each with its current value, and each gets a
    // line naming it.
    reporter.select(Spy.getTree(), "").walkMetrics("", '/', (name, metric) ->
    {
      Spy.reset(name, metric);
      out.println(name + " reset");
    });
  }

  public void close()
  {
    for (Publisher publisher : m_publishers)
      publisher.publisherExit();
    m_publishers.clear();
  }
}
