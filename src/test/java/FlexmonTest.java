/*
 * Runs the flexmon command in a separate java process on this test's classpath, against the one
 * Spy that ServletTest serves from Jetty, and checks its printed text and exit status for listing,
 * printing, resetting, dumping and finding spies. start builds the shared fixture once per class:
 * the Jetty spy, a temporary oracle home, and an Opmn server in this JVM that answers the spy's
 * address and writes its port file into that home. The last test drives AddressBook directly
 * against the same home.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import oracle.dms.address.AddressBook;
import oracle.dms.address.AddressEntry;

/**
 * flexmon run as its users run it, in a child java, against a spy in an embedded Jetty; then the
 * address book's rules.
 */
public class FlexmonTest
{
  /**
   * Spy address as host:port/dms/Spy with no scheme, copied from ServletTest; tests look for it in
   * flexmon's output.
   */
  private static String s_spy;
  private static String s_home;
  /**
   * Overwritten by every flexmon call, so a test must read it straight after the call it belongs
   * to.
   */
  private static int s_status;

  @BeforeClass
  public static void start() throws Exception
  {
    // Returns at once if Jetty is already up, so both test classes share one server and one spy
    // address.
    ServletTest.start();
    s_spy = ServletTest.s_spy;
    s_home = Files.createTempDirectory("home").toString();
    // Port 0 lets Opmn bind a free port; main returns after writing the port file while its server
    // keeps answering in this JVM.
    Opmn.main(new String[] { s_home, "0", s_spy });
  }

  /** flexmon's output and errors; its exit status in s_status */
  private static String flexmon(String... args) throws Exception
  {
    // The child loads the same flexmon and DMS classes through this JVM's classpath; the java
    // command must be on PATH.
    List<String> command = new ArrayList<>(Arrays.asList("java", "-cp",
      System.getProperty("java.class.path"), "flexmon"));
    command.addAll(Arrays.asList(args));
    // Errors are merged into the output so DMS error codes appear in the returned string, and the
    // output is read to its end before waitFor, so a child that fills the pipe cannot hang.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), "UTF-8");
    s_status = process.waitFor();
    return out;
  }

  @Test
  public void usageAndNoSpy() throws Exception
  {
    // -help exits 0, while -count 0 gets usage with status 1; with no -a, -list finds no spy and
    // reports DMS-00102.
    assertTrue(flexmon("-help").startsWith("Usage:") && s_status == 0);
    assertTrue(flexmon("-count", "0").startsWith("Usage:") && s_status == 1);
    assertTrue(flexmon("-list").startsWith("DMS-00102: ") && s_status == 1);
  }

  @Test
  public void listsMetricAndTableNames() throws Exception
  {
    String names = flexmon("-a", s_spy, "-list");
    // Equal only if the first full-line match is also the last occurrence, so the name is listed
    // exactly once: a name at offset 40 has its newline at 39 in both.
    assertEquals(names, names.indexOf("\n/JVM/freeMemory\n"), names.lastIndexOf("/JVM/freeMemory") - 1);
    // -de replaces the / separator with |.
    assertTrue(flexmon("-a", s_spy, "-de", "|", "-list").contains("\n|JVM|upTime\n"));
    // With -table, -list prints table names, ending with JVM then GC.
    assertTrue(flexmon("-a", s_spy, "-list", "-table").endsWith("\nJVM\nGC\n"));
  }

  @Test
  public void printsMetricsEachPass() throws Exception
  {
    // Two passes a second apart; split with limit -1 gives one more piece than matches, so 3
    // pieces means exactly two upTime lines.
    String out = flexmon("-a", s_spy, "-c", "2", "-i", "1", "/JVM/upTime", "/JVM/freeMemory");
    assertEquals(out, 3, out.split("/JVM/upTime\t\\d+ msecs\n", -1).length);
    // Units are printed, and only the named metrics are fetched.
    assertTrue(out, out.contains(" kbytes\n") && !out.contains("totalMemory"));
  }

  @Test
  public void printsTablesAndReportsAnUnknownOne() throws Exception
  {
    // GC prints a header row of Spy, Name and its columns; the unknown NoSuch gives DMS-00103, and
    // no other table is printed.
    String out = flexmon("-a", s_spy, "-table", "GC", "NoSuch", "-c", "1");
    assertTrue(out, out.contains("GC\nSpy\tName\tcount\ttime\n" + s_spy + "\t/JVM/"));
    assertTrue(out, out.contains("DMS-00103: ") && !out.contains("\nJVM\n"));
  }

  @Test
  public void resetsQuietlyOrVerbosely() throws Exception
  {
    // Without -verbose only the reset URL requested is printed; with it the spy's reply line and a
    // blank line follow.
    String out = flexmon("-a", s_spy, "-reset", "-table", "GC");
    assertTrue(out, out.endsWith(s_spy + "?operation=reset&table=GC\n"));
    assertTrue(flexmon("-a", s_spy, "-reset", "-verbose", "/JVM/upTime").endsWith("\n/JVM/upTime reset\n\n"));
  }

  @Test
  public void dumpsTheSpyWithTheQuery() throws Exception
  {
    // The query gets format=raw appended, and the raw reply shows name, value and units separated
    // by tabs.
    String out = flexmon("-a", s_spy, "-dump", "name=/JVM/upTime");
    assertTrue(out, out.contains("&format=raw") && out.matches("(?s).*\n/JVM/upTime\t\\d+\tmsecs\t.*"));
    assertFalse(out, out.contains("freeMemory"));
    // A query with format=xml gets PDML back.
    assertTrue(flexmon("-a", s_spy, "-dump", "format=xml").contains("<pdml>"));
  }

  @Test
  public void reportsAFailedSpyThenNoSpy() throws Exception
  {
    // Nothing answers on port 9: the address is reported with DMS-00101, then DMS-00102 once no
    // spy remains.
    String out = flexmon("-a", "localhost:9/dms/Spy", "-c", "2", "-i", "1", "/JVM/upTime");
    assertTrue(out, out.contains("DMS-00101: ") && out.contains("localhost:9/dms/Spy"));
    assertTrue(out, out.contains("DMS-00102: "));
  }

  @Test
  public void findsSpiesThroughOpmnAndLogs() throws Exception
  {
    String port = Files.readString(Paths.get(s_home, AddressBook.OPMN_PORT_FILE));
    assertTrue(flexmon("-a", "opmn://localhost:" + port, "-list", "-table").endsWith("\nGC\n"));
    File log = File.createTempFile("flexmon", ".log");
    // -o finds the spy through the home's port file, and the -w log must record the addresses
    // found.
    String out = flexmon("-o", s_home, "-w", log.getPath(), "-table", "-c", "1");
    // -table with no names prints every table; the spy followed by /JVM is a row of the JVM table.
    assertTrue(out, out.contains(s_spy + "\t/JVM\t"));
    assertTrue(Files.readString(log.toPath()).contains("spy addresses [" + s_spy + "]"));
  }

  @Test
  public void addressBookKeepsConfiguredAndRediscoversSpies() throws Exception
  {
    // One configured address, then the home whose Opmn reports the spy, which discovery appends
    // after it.
    AddressBook book = new AddressBook("localhost:1/a, opmnlocal://" + s_home);
    book.discoverAddresses(false);
    AddressEntry[] found = book.getAddresses();
    assertEquals("[localhost:1/a, " + s_spy + "]", Arrays.toString(found));
    // A second discovery adds no duplicates and keeps the order.
    book.discoverAddresses(false);
    assertArrayEquals(found, book.getAddresses());
    book.removeAddress(found[0]);
    book.removeAddress(found[1]);
    assertEquals(0, book.getAddresses().length);
    // After both removals and cleanup, discovery brings back only the discovered spy, not the
    // removed configured one.
    book.cleanupAddresses();
    book.discoverAddresses(false);
    assertEquals("[" + s_spy + "]", Arrays.toString(book.getAddresses()));
  }
}
