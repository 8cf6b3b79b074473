/*
 * Models the metric tree as nouns holding metrics and child nouns, builds it from a PDML document,
 * and walks it to give every noun and metric a full path name. Reporters and collectors rely on
 * these names to select, print and reset metrics.
 */
package oracle.dms.reporter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A noun of the metric tree: its name, type, metrics and child nouns.
 */
public class Noun
{
  public final String m_name;
  public final String m_type;
  public final List<Metric> m_metrics = new ArrayList<>();
  public final List<Noun> m_nouns = new ArrayList<>();

  /**
   * A metric: its name, value, units and description.
   */
  public static class Metric
  {
    public final String m_name;
    public final String m_value;
    public final String m_units;
    public final String m_description;

    public Metric(String name, String value, String units, String description)
    {
      m_name = name;
      m_value = value;
      m_units = units;
      m_description = description;
    }
  }

  public Noun(String name, String type)
  {
    m_name = name;
    m_type = type;
  }

  /**
   * Returns the added child so calls can chain when building a subtree.
   */
  public Noun add(Noun noun)
  {
    m_nouns.add(noun);
    return noun;
  }

  /**
   * Stores a numeric value as its decimal string, the same form PDML parsing gives.
   */
  public void add(String name, long value, String units, String description)
  {
    m_metrics.add(new Metric(name, String.valueOf(value), units, description));
  }

  /**
   * Calls the visitor with each noun below this one and its full name: the delimiter before each
   * noun name, starting from path.
   */
  public void walk(String path, char delimiter, BiConsumer<String, Noun> visitor)
  {
    for (Noun noun : m_nouns)
    {
      // Walks depth first, visiting a noun before its children. With delimiter '/', a root child
      // JVM holding a child GC gives /JVM, then /JVM/GC.
      String name = path + delimiter + noun.m_name;
      visitor.accept(name, noun);
      noun.walk(name, delimiter, visitor);
    }
  }

  /**
   * Calls the visitor with each metric below this noun and its full name.
   */
  public void walkMetrics(String path, char delimiter, BiConsumer<String, Metric> visitor)
  {
    // Only metrics of nouns below this one are visited, and the starting noun's own metrics are
    // skipped. Metric freeMemory of noun JVM gives /JVM/freeMemory.
    walk(path, delimiter, (name, noun) ->
    {
      for (Metric metric : noun.m_metrics)
        visitor.accept(name + delimiter + metric.m_name, metric);
    });
  }

  /**
   * Parses a PDML report into a noun of that name and type holding the report's nouns.
   */
  public static Noun parsePdml(String pdml, String name, String type) throws Exception
  {
    Noun noun = new Noun(name, type);
    noun.read(DocumentBuilderFactory.newInstance().newDocumentBuilder()
              .parse(new InputSource(new StringReader(pdml))).getDocumentElement());
    return noun;
  }

  private void read(Element element)
  {
    // Only direct child elements are read. Text, comments and tags other than noun and metric are
    // skipped, and nouns recurse into their own children.
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (!(node instanceof Element))
        continue;
      Element child = (Element)node;
      if (child.getTagName().equals("noun"))
        add(new Noun(child.getAttribute("name"), child.getAttribute("type"))).read(child);
      else if (child.getTagName().equals("metric"))
        m_metrics.add(new Metric(child.getAttribute("name"), text(child, "value"),
                                 text(child, "units"), text(child, "description")));
    }
  }

  private static String text(Element element, String tag)
  {
    // The first descendant with the tag is used. A missing one gives null, which the printers
    // treat as absent.
    Node node = element.getElementsByTagName(tag).item(0);
    return (node == null) ? null : node.getTextContent();
  }
}
