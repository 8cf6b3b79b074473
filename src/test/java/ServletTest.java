/*
 * Serves Spy and AggreSpy from an embedded Jetty on a free port and queries them over plain HTTP,
 * checking raw, PDML and TBML reports, name and table selection, resets, the recorder started
 * through system properties, and aggregation over several spies. start runs once per JVM, also for
 * FlexmonTest, which reuses s_spy. All tests share the JVM's system properties, so any property a
 * test sets and does not clear reaches every later request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.dms.reporter.Noun;

/**
 * The Spy and AggreSpy servlets in an embedded Jetty, mapped as web.xml maps them, and the
 * recorder that the spy's agency starts.
 */
public class ServletTest
{
  /**
   * Address host:port/dms/Spy with no scheme, package-visible so FlexmonTest can read it, and null
   * until start has run.
   */
  static String s_spy;
  /**
   * Context root host:port/dms, used to reach the AggreSpy and Collector mappings.
   */
  private static String s_context;

  @BeforeClass
  public static void start() throws Exception
  {
    // A second call, from the other test class, keeps the first server instead of starting
    // another.
    if (s_spy != null)
      return;
    // Port 0 binds a free port, which is read back from the connector after start.
    Server server = new Server(0);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/dms");
    context.addServlet(Spy.class, "/Spy");
    context.addServlet(AggreSpy.class, "/AggreSpy");
    // The same servlet answers under a second name; the Collector test reaches it with oracle.home
    // set.
    context.addServlet(AggreSpy.class, "/Collector");
    server.setHandler(context);
    server.start();
    s_context = "localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/dms";
    s_spy = s_context + "/Spy";
  }

  static String get(String url, String method) throws Exception
  {
    HttpURLConnection con = (HttpURLConnection)new URL("http://" + url).openConnection();
    con.setRequestMethod(method);
    return new String(con.getInputStream().readAllBytes(), "UTF-8");
  }

  @Test
  public void spyReportsTheTreeInEachFormat() throws Exception
  {
    // POST with no parameters returns the whole tree as raw lines of name, tab and value.
    String raw = get(s_spy, "POST");
    for (String name : new String[] { "freeMemory", "totalMemory", "activeThreads", "upTime" })
      assertTrue(raw, raw.contains("/JVM/" + name + "\t"));
    // Some noun directly under /JVM must carry a count metric.
    assertTrue(raw, raw.matches("(?s).*/JVM/[^/\n]+/count\t\\d+\n.*"));
    // With units=true the first JVM metric must carry kbytes and JVM's first child noun must be of
    // type GC.
    Noun jvm = Noun.parsePdml(get(s_spy + "?format=pdml&units=true", "GET"), "", null)
      .m_nouns.get(0);
    assertEquals("kbytes", jvm.m_metrics.get(0).m_units);
    assertEquals("GC", jvm.m_nouns.get(0).m_type);
    String tbml = get(s_spy + "?format=tbml&table=GC", "GET");
    // table=GC limits TBML to that table, leaving out JVM.
    assertTrue(tbml, tbml.contains("<table name=\"GC\">") && !tbml.contains("\"JVM\""));
  }

  @Test
  public void selectionAndReset() throws Exception
  {
    // Reset by name answers one line per metric reset.
    assertEquals("/JVM/upTime reset\n", get(s_spy + "?operation=reset&name=/JVM/upTime", "GET"));
    assertTrue(get(s_spy + "?name=/JVM/upTime", "GET").matches("/JVM/upTime\t\\d+\n"));
    // Two collections ensure the GC counts are above zero, so the reset below has something to
    // lower.
    System.gc();
    System.gc();
    long before = countCollections();
    String reset = get(s_spy + "?operation=reset&table=GC", "GET");
    assertTrue(reset, reset.contains("/count reset\n") && !reset.contains("JVM/upTime"));
    assertTrue(countCollections() < before);
  }

  private static long countCollections() throws Exception
  {
    long count = 0;
    // Sums the second tab field of every count line, for example lines holding 3 and 5 give 8.
    for (String line : get(s_spy + "?table=GC", "GET").split("\n"))
      count += line.contains("/count\t") ? Long.parseLong(line.split("\t")[1]) : 0;
    return count;
  }

  @Test
  public void recorderDumpsUntilTheSpyIsDestroyed() throws Exception
  {
    File file = File.createTempFile("dump", ".xml");
    // DMSRecorder is named as publisher, writing PDML to the temporary file at an interval of 1.
    System.setProperty("oracle.dms.publishers", "DMSRecorder");
    System.setProperty("oracle.dms.DMSRecorder.file", file.getPath());
    System.setProperty("oracle.dms.DMSRecorder.interval", "1");
    Spy spy = new Spy();
    spy.getAgency(null);
    // Cleared once getAgency has returned, so the property does not reach later tests.
    System.clearProperty("oracle.dms.publishers");
    Thread.sleep(1500);
    // 1.5 s at an interval of 1 must yield at least two pdml documents, hence a split length of 3
    // or more.
    spy.destroy();
    String dump = Files.readString(file.toPath());
    // Another full interval with the file unchanged shows destroy stopped the recorder.
    Thread.sleep(1200);
    assertEquals(dump, Files.readString(file.toPath()));
    assertTrue(dump, dump.split("<pdml>").length >= 3 && dump.contains("\n  <noun name=\"JVM\""));
  }

  @Test
  public void aggreSpyReportsItsSpiesAndLeavesOutOneThatFails() throws Exception
  {
    // Port 9 gives no answer, so AggreSpy must drop it and report the live spy alone, each name
    // prefixed with / and the spy address.
    System.setProperty("oracle.dms.spy.addresses", "localhost:9/dms/Spy," + s_spy);
    String raw = get(s_context + "/AggreSpy", "GET");
    assertTrue(raw, raw.startsWith("/" + s_spy + "/JVM/freeMemory\t"));
    assertFalse(raw, raw.contains("localhost:9"));
    String reset = get(s_context + "/AggreSpy?operation=reset&table=GC", "GET");
    // Reset output puts each spy's address on its own line before that spy's metric lines.
    assertTrue(reset, reset.contains(s_spy + "\n/JVM/"));
  }

  @Test
  public void collectorReportsTheSpiesOfTheOracleHome() throws Exception
  {
    File home = Files.createTempDirectory("home").toFile();
    // A second Opmn server on a new home reports the same spy.
    Opmn.main(new String[] { home.getPath(), "0", s_spy });
    System.setProperty("oracle.home", home.getPath());
    String tbml = get(s_context + "/Collector?format=tbml&table=GC", "GET");
    // Cleared after the request; while it is set, NetUtil.isIASInstance is true throughout this
    // JVM.
    System.clearProperty("oracle.home");
    assertTrue(tbml, tbml.contains("<column name=\"Name\">/" + s_spy + "/JVM/"));
  }
}
