/*
 * Reads TBML tables from each spy at construction and merges them by table name, so the rows of
 * one table from several spies sit together, each tagged with its spy's address. Failing spies are
 * recorded through SpyReader and skipped. printTables then lays out each table as tab-separated
 * text over the union of its rows' columns.
 */
package oracle.dms.collector;

import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import oracle.dms.address.AddressEntry;

/**
 * The tables of several spies, read as TBML: a row per noun of every spy.
 */
public class TbmlSpy extends SpyReader
{
  /** the rows of each table by its name; a row's columns by name, the spy's address first */
  private final Map<String, List<Map<String, String>>> m_tables = new LinkedHashMap<>();

  /**
   * Reads the named tables of the spies, or all when tables is null; prints DMS-00101 for a spy
   * that fails when printError, and reads the spies' answers as UTF-8 when utf8, else in the
   * platform's encoding.
   */
  public TbmlSpy(AddressEntry[] addresses, String[] tables, boolean printError, boolean utf8)
  {
    StringBuilder query = new StringBuilder("format=tbml");
    // Table names go into the query unencoded here; getConnector encodes each value.
    for (int i = 0; tables != null && i < tables.length; i++)
      query.append("&table=").append(tables[i]);
    for (AddressEntry address : addresses)
    {
      try
      {
        // A spy whose answer can't be read or parsed adds no rows.
        String tbml = DMSConnector.getConnector(address, query.toString())
          .getContents(utf8 ? StandardCharsets.UTF_8 : Charset.defaultCharset());
        NodeList tableList = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(tbml))).getElementsByTagName("table");
        for (int i = 0; i < tableList.getLength(); i++)
        {
          Element table = (Element)tableList.item(i);
          // getElementsByTagName searches all descendants, not only direct children.
          NodeList rows = table.getElementsByTagName("row");
          for (int j = 0; j < rows.getLength(); j++)
          {
            Map<String, String> row = new LinkedHashMap<>();
            // The Spy column is put first so it leads each row. A column named Spy replaces its
            // value but keeps that first place.
            row.put("Spy", address.toString(false));
            NodeList columns = ((Element)rows.item(j)).getElementsByTagName("column");
            for (int k = 0; k < columns.getLength(); k++)
              row.put(((Element)columns.item(k)).getAttribute("name"),
                      columns.item(k).getTextContent());
            // Tables are kept in the order first met, across all spies.
            m_tables.computeIfAbsent(table.getAttribute("name"), name -> new ArrayList<>())
              .add(row);
          }
        }
      }
      catch (Exception e)
      {
        fail(address, e, printError);
      }
    }
  }

  public void printTableNames(PrintWriter out)
  {
    for (String name : m_tables.keySet())
      out.println(name);
  }

  /**
   * Prints each table: its name, its columns' names, then a line a row.
   */
  public void printTables(PrintWriter out)
  {
    for (Map.Entry<String, List<Map<String, String>>> table : m_tables.entrySet())
    {
      // The header is the union of all rows' columns in first-seen order, since spies may send
      // different columns.
      Set<String> columns = new LinkedHashSet<>();
      for (Map<String, String> row : table.getValue())
        columns.addAll(row.keySet());
      out.println(table.getKey());
      out.println(String.join("\t", columns));
      for (Map<String, String> row : table.getValue())
      {
        List<String> values = new ArrayList<>();
        for (String column : columns)
          values.add(row.getOrDefault(column, ""));
        out.println(String.join("\t", values));
      }
      // A blank line separates tables.
      out.println();
    }
  }

  public boolean containsTable(String name)
  {
    return m_tables.containsKey(name);
  }

  public void clear()
  {
    m_tables.clear();
  }
}
