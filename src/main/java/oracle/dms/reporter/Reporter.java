/*
 * Turns one spy request into a response. The constructor reads the query parameters. printResponse
 * either hands a reset to the agency, or selects the requested part of the agency's tree and
 * prints it as PDML, TBML or tab-separated text. The same name and type selection drives both
 * reports and resets, and all XML is built by hand with escaping.
 */
package oracle.dms.reporter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

import oracle.dms.reporter.Noun.Metric;

/**
 * Answers one request to a spy: a report of its agency's metric tree in the format asked for
 * (raw, pdml or xml, tbml), or a reset of the metrics selected by name and table.
 */
public class Reporter
{
  private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  private final Agency m_agency;
  private final String m_format;
  private final boolean m_value;
  private final boolean m_units;
  private final boolean m_description;
  private final List<String> m_names;
  private final List<String> m_tables;
  private final boolean m_reset;
  private final boolean m_pretty;

  Reporter(Agency agency, ServletRequest req)
  {
    m_agency = agency;
    // Without parameters the report is raw text, with values shown and units and descriptions
    // hidden.
    m_format = param(req, "format", "raw");
    m_value = Boolean.parseBoolean(param(req, "value", "true"));
    m_units = Boolean.parseBoolean(param(req, "units", "false"));
    m_description = Boolean.parseBoolean(param(req, "description", "false"));
    m_names = values(req, "name");
    m_tables = values(req, "table");
    // Any other operation, or none, means a report.
    m_reset = "reset".equals(req.getParameter("operation"));
    m_pretty = true;
  }

  /**
   * A reporter of every field in PDML, for a dump; indented when pretty.
   */
  public Reporter(boolean pretty)
  {
    // A dump shows every field and, with both lists empty, selects everything. It has no agency,
    // so it serves printPdml and not printResponse.
    m_agency = null;
    m_format = "pdml";
    m_value = m_units = m_description = true;
    m_names = m_tables = new ArrayList<>();
    m_reset = false;
    m_pretty = pretty;
  }

  private static String param(ServletRequest req, String name, String defaultValue)
  {
    String value = req.getParameter(name);
    return (value == null) ? defaultValue : value;
  }

  private static List<String> values(ServletRequest req, String name)
  {
    String[] values = req.getParameterValues(name);
    return (values == null) ? new ArrayList<>() : Arrays.asList(values);
  }

  private boolean isXml()
  {
    // Formats are matched exactly; any other value, including a different case, prints raw text.
    return m_format.equals("pdml") || m_format.equals("xml") || m_format.equals("tbml");
  }

  public String getContentType()
  {
    // A reset answers with plain lines whatever the format.
    return (!m_reset && isXml()) ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8";
  }

  public void printResponse(PrintWriter out)
  {
    if (m_reset)
    {
      m_agency.reset(this, out);
      return;
    }
    Noun tree = select(m_agency.getTree(), "");
    // pdml and xml both print PDML. raw prints one line per metric, such as /JVM/freeMemory, a tab
    // and its value, with units and description as further tab fields when asked for.
    if (m_format.equals("tbml"))
      printTbml(out, tree);
    else if (isXml())
      printPdml(out, tree);
    else
      tree.walkMetrics("", '/', (name, metric) ->
        out.println(name + field(m_value, metric.m_value) + field(m_units, metric.m_units)
                    + field(m_description, metric.m_description)));
  }

  /**
   * Nothing outlives a report, so there is nothing to release.
   */
  public void clear()
  {
  }

  /**
   * A copy of the noun with only the metrics that the request selects: those whose full name is
   * a requested name or lies under it, and those of nouns whose type is a requested table; all
   * when neither is given. Nouns left empty are dropped.
   */
  Noun select(Noun noun, String path)
  {
    // Every noun is copied rather than trimmed in place, so the agency's tree is untouched; the
    // metric objects themselves are shared.
    Noun copy = new Noun(noun.m_name, noun.m_type);
    for (Metric metric : noun.m_metrics)
    {
      // Full names start with '/' from the empty root path, as walk builds them: metric freeMemory
      // of noun JVM is /JVM/freeMemory.
      if (selects(path + "/" + metric.m_name, noun.m_type))
        copy.m_metrics.add(metric);
    }
    for (Noun child : noun.m_nouns)
    {
      Noun selected = select(child, path + "/" + child.m_name);
      // A child is dropped once nothing under it is selected. The root copy is returned even when
      // empty.
      if (!selected.m_metrics.isEmpty() || !selected.m_nouns.isEmpty())
        copy.add(selected);
    }
    return copy;
  }

  private boolean selects(String name, String type)
  {
    // Names and tables add up: a metric is kept when any name covers it or when its noun's type is
    // a listed table. With name /JVM and table GC, both /JVM/freeMemory and every GC noun's
    // metrics stay.
    if (m_names.isEmpty() && m_tables.isEmpty())
      return true;
    for (String selected : m_names)
    {
      if (isUnder(name, selected, '/'))
        return true;
    }
    return m_tables.contains(type);
  }

  /**
   * True when the name is the prefix or lies under it.
   */
  public static boolean isUnder(String name, String prefix, char delimiter)
  {
    // The delimiter check keeps sibling prefixes apart: /JVM covers /JVM and /JVM/x but not /JVMX.
    return name.equals(prefix) || name.startsWith(prefix + delimiter);
  }

  /**
   * The query that passes this reset on to another spy.
   */
  String getResetQuery()
  {
    // Names and tables are added unencoded; getConnector encodes each value before sending.
    StringBuilder query = new StringBuilder("operation=reset");
    for (String name : m_names)
      query.append("&name=").append(name);
    for (String table : m_tables)
      query.append("&table=").append(table);
    return query.toString();
  }

  public void printPdml(PrintWriter out, Noun tree)
  {
    // The header has no newline of its own. When pretty, line starts the root on a new line;
    // otherwise the whole document is one line.
    out.print(XML_HEADER);
    line(out, 0, "<pdml>");
    // The root noun itself is not written; its children are the top nouns.
    printNouns(out, tree, 1);
    line(out, 0, "</pdml>");
    out.println();
  }

  private void printNouns(PrintWriter out, Noun parent, int depth)
  {
    for (Noun noun : parent.m_nouns)
    {
      line(out, depth, "<noun name=\"" + escape(noun.m_name) + "\" type=\""
                       + escape(noun.m_type) + "\">");
      for (Metric metric : noun.m_metrics)
      {
        line(out, depth + 1, "<metric name=\"" + escape(metric.m_name) + "\">");
        element(out, depth + 2, m_value, "value", metric.m_value);
        element(out, depth + 2, m_units, "units", metric.m_units);
        element(out, depth + 2, m_description, "description", metric.m_description);
        line(out, depth + 1, "</metric>");
      }
      printNouns(out, noun, depth + 1);
      line(out, depth, "</noun>");
    }
  }

  /**
   * A table per noun type, a row per noun that has metrics: its full name, then the values.
   */
  private void printTbml(PrintWriter out, Noun tree)
  {
    Map<String, List<String>> tables = new LinkedHashMap<>();
    tree.walk("", '/', (name, noun) ->
    {
      // Nouns without metrics give no row, such as a spy noun holding only child nouns.
      if (noun.m_metrics.isEmpty())
        return;
      StringBuilder row = new StringBuilder("<row>").append(column("Name", name));
      for (Metric metric : noun.m_metrics)
        row.append(column(metric.m_name, metric.m_value));
      // Rows hold values only, and tables appear in the order their type is first met.
      tables.computeIfAbsent(noun.m_type, type -> new ArrayList<>()).add(row + "</row>");
    });
    out.print(XML_HEADER);
    line(out, 0, "<tbml>");
    for (Map.Entry<String, List<String>> table : tables.entrySet())
    {
      line(out, 1, "<table name=\"" + escape(table.getKey()) + "\">");
      for (String row : table.getValue())
        line(out, 2, row);
      line(out, 1, "</table>");
    }
    line(out, 0, "</tbml>");
    out.println();
  }

  private static String column(String name, String value)
  {
    return "<column name=\"" + escape(name) + "\">" + escape(value) + "</column>";
  }

  private void element(PrintWriter out, int depth, boolean shown, String tag, String text)
  {
    if (shown && text != null)
      line(out, depth, "<" + tag + ">" + escape(text) + "</" + tag + ">");
  }

  /**
   * Prints the text on a line of its own, indented by depth, when pretty.
   */
  private void line(PrintWriter out, int depth, String text)
  {
    // The break goes before the text, so nothing trails the last tag; the callers add the final
    // newline.
    if (m_pretty)
      out.print("\n" + "  ".repeat(depth));
    out.print(text);
  }

  private static String field(boolean shown, String text)
  {
    // A shown but missing field still prints its tab, keeping the columns of raw lines aligned.
    return shown ? "\t" + ((text == null) ? "" : text) : "";
  }

  private static String escape(String text)
  {
    // & is replaced first so that the & of entities added later is not escaped again.
    return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;")
                                     .replace(">", "&gt;").replace("\"", "&quot;");
  }
}
