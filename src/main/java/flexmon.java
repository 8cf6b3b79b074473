import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dms.address.AddressBook;
import oracle.dms.address.AddressEntry;
import oracle.dms.collector.DMSConnector;
import oracle.dms.collector.PdmlSpy;
import oracle.dms.collector.TbmlSpy;
import oracle.dms.util.DMSNLSupport;
import oracle.dms.util.DMSProperties;

/**
 * This is a class for flexible retrival of DMS data through commandline.
 */
public class flexmon
{
  private static final String RAW_QUERY        =
    "format=raw&units=true&description=true&value=true";
  private static final String PDML_QUERY       =
    "format=pdml&units=true&description=true&value=true";
  private static final String RESET_QUERY      = "operation=reset";

  private static final char DEFAULT_DELIMITER  = '/';
  
  static final String COMP_PREFIX     = "DMS-";

  /**
   * Interval in milliseconds; 5000 is 5 seconds.
   */
  private static int                 s_interval     = 5000;
  /**
   * Short.MAX_VALUE also marks "no -c given", which lets -du lower the count to 1.
   */
  private static short               s_count        = Short.MAX_VALUE;
  private static boolean             s_doListing    = false;
  private static String              s_spyAddrs     = null;
  private static boolean             s_doGrab       = false;
  private static boolean             s_doReset      = false;
  private static boolean             s_doHelp       = false;
  private static boolean             s_verbose      = false;
  private static String              s_oracleHome   = null;
  private static String              s_logfile      = null;

  /**
   * Metric or table names, or for -dump the query in the first entry. Duplicates are never added.
   */
  private static ArrayList  s_tokenVect      = new ArrayList();

  private static final Logger LOGGER = Logger.getLogger("oracle.dms.flexmon");

  private static boolean             s_doTable      = false;
  private static AddressBook         s_addressBook  = null;
  private static char                s_delimiter    = DEFAULT_DELIMITER;
  private static String              s_delimiterString = "" + s_delimiter;
  private static String              s_query        = null;

  private static PrintWriter s_out;
  private static PrintWriter s_outUTF8;
  private static PrintWriter s_outLocal;
  private static boolean     s_doUTF8 = false;
  
  // Writers for UTF-8 output and for the platform default encoding
  static
  {
    // Falls back to the platform encoding if UTF-8 is not available. s_out starts on the platform
    // writer, so usage printed during parsing never uses UTF-8.
    PrintWriter out;

    try
    {
      out = new PrintWriter(
               new BufferedWriter(
                  new OutputStreamWriter(System.out,"UTF-8")));
    }
    catch (UnsupportedEncodingException uee)
    {
      out = new PrintWriter(
               new BufferedWriter(
                  new OutputStreamWriter(System.out)));
    }
      
    s_outUTF8 = out;
    s_outLocal = new PrintWriter(
                    new BufferedWriter(
                       new OutputStreamWriter(System.out)));
    s_out = s_outLocal;
  }
  
  /**
   * The main of flexmon accepts command line arguments.
   */
  public static void main(String argv[])
  {
    short remainingCount;

    if (argv.length < 1)
    {
      _usage(1);
      return;
    }

    _parseCommandLine(argv);
    if (s_doHelp)
    {
      return;
    }

    // At least one mode or one token is required.
    if (!s_doListing && !s_doTable && !s_doGrab && !s_doReset
        && s_tokenVect.size() == 0)
    {
      // Problem with command line options, print usage
      _usage(1);
      return;
    }

    // Normal metrics listing options do not support token specification
    if (s_doListing && s_tokenVect.size() != 0)
    {
      _usage(1);
      return;
    }

    // Chosen only after parsing so that -u applies to all report output.
    if (s_doUTF8)
    {
      s_out = s_outUTF8;
    }
    else
    {
      s_out = s_outLocal;
    }
    
    // Use explicit spy addresses if given, otherwise the oracle home
    if (s_spyAddrs != null && s_spyAddrs.length() > 0)
    {
      DMSProperties.setProperty("oracle.dms.spy.addresses", s_spyAddrs);
    }
    else
    {
      if (s_oracleHome != null && s_oracleHome.length() > 0)
      {
        DMSProperties.setProperty("oracle.home", s_oracleHome);
        DMSProperties.setProperty("oracle.dms.spy.addresses",
                                  "opmnlocal://" + s_oracleHome);
      }
      else
      {
        _error("00102");
        System.exit(1);
        return;
      }
    }

    // Sends FINEST logging of the "oracle" logger to the file; a failure to open it is ignored.
    if(s_logfile != null && s_logfile.length() > 0)
    {
      Logger logger = Logger.getLogger("oracle");
      try
      {
        FileHandler handler= new FileHandler(s_logfile);
        handler.setLevel(Level.FINEST);
        logger.setLevel(Level.FINEST);
        logger.addHandler(handler);

      }
      catch (Exception er) {}

    }
    // Get the addresses of DMS spies
    s_addressBook = AddressBook.getAddressBook();

    _prepareQueryString();
    // Decremented in the loop test: a count of 3 runs three passes and leaves 0 after the last,
    // which skips the final wait.
    remainingCount = s_count;
    while (remainingCount-- > 0)
    {
      long start = System.currentTimeMillis();
      // Addresses are rediscovered on every pass.
      s_addressBook.discoverAddresses(true);
      AddressEntry[] addresses = s_addressBook.getAddresses();
      if (addresses == null || addresses.length == 0)
      {
        _error("00102");
        break;
      }
      if (LOGGER.isLoggable(Level.FINEST))
        LOGGER.logp(Level.FINEST, flexmon.class.getName(), "main",
                    "spy addresses " + Arrays.asList(addresses));

      // Print a blank line and timestamp each time through the loop...
      s_out.print('\n');
      s_out.println(new Date(start));
      s_out.print('\n');
      
      // Mode precedence when several are given: dump, then reset, then table, then metrics.
      if (s_doGrab)             // Get complete dump of spies
      {
        _grabSpies(addresses);
      }
      else if (s_doReset)       // Reset of spies
      {
        // Reset and both listings run a single pass whatever the count.
        _resetSpies(addresses); // Will print back errored reads
        break;
      }
      else if (s_doTable)       // Table palette
      {
        if (s_doListing)        // Print the available tables
        {
          new TbmlSpy(addresses, null, /* printError */ true, /* utf8 */ false)
            .printTableNames(s_out);
          break;
        }
        int tcnt = s_tokenVect.size();
        String[] tables = null;
        if (tcnt > 0)
        {
          tables = new String[tcnt];
          s_tokenVect.toArray(tables);
        }

        TbmlSpy spy =
          new TbmlSpy(addresses,
                      tables,
                      /* printError */ true,
                      /* utf8 */ true);
        spy.printTables(s_out);
        // Spies that failed this pass are removed from the address book.
        AddressEntry[] badAddrs = spy.getBadAddresses();
        for (int i = 0; i < badAddrs.length; i++)
        {
          s_addressBook.removeAddress(badAddrs[i]);
        }

        // Names that match no table are dropped and reported once. The tables array was already
        // built, so the change applies from the next pass.
        for(Iterator it = s_tokenVect.iterator(); it.hasNext();)
        {
          String token = (String)it.next();
          if (!spy.containsTable(token))
          {
            it.remove();
            _error("00103", new Object[]{token});
          }
        }

        spy.clear();
      }
      else                      // Metric listing and snapshot
      {
        if (s_doListing)        // Print the available metrics
        {
          new PdmlSpy(addresses,
                      /* metrics */ null,
                      s_delimiter).printMetricNames(s_out);
          break;
        }
        int mcnt = s_tokenVect.size();
        String[] metrics = null;
        if (mcnt > 0)
        {
          metrics = new String[mcnt];
          s_tokenVect.toArray(metrics);
        }

        PdmlSpy spy = new PdmlSpy(addresses, metrics, s_delimiter);
        spy.printMetrics(s_out);
        AddressEntry[] badAddrs = spy.getBadAddresses();
        for (int i = 0; i < badAddrs.length; i++)
        {
          s_addressBook.removeAddress(badAddrs[i]);
        }
        spy.clear();
      }          
      
      s_out.flush();

      // Cleanup discovered addresses in case services went away
      s_addressBook.cleanupAddresses();

      // Waits out the rest of the interval. With 5000 ms and a 1200 ms pass it waits 3800 ms; a
      // pass longer than the interval starts the next at once.
      long elapsed = System.currentTimeMillis() - start;
      long remaining = s_interval - elapsed;
      if (remaining > 0 && remainingCount > 0)
      {
        // Don't wait around if the count is already finished...
        try
        {
          synchronized (flexmon.class)
          {
            flexmon.class.wait(remaining);
          }
        }
        catch (InterruptedException ie)
        {
          // An interrupt ends the program with status 1.
          System.err.println(ie);
          System.exit(1);
          return;
        }

      }

    }

    s_out.flush();
    s_addressBook.close();
  }

  /**
   * This method parses the command line arguments.
   */
  private static void _parseCommandLine(String[] argv)
  {
    try
    {
      // Options match by prefix, so "-list" and "-l" are the same. Any argument matching no
      // option, including unknown dash options, becomes a token.
      for (int i = 0; i < argv.length; i++)
      {
        if (argv[i].startsWith("-l"))
        {
          s_doListing = true;
        }
        else if (argv[i].startsWith("-t"))
        {
          s_doTable = true;
        }
        else if (argv[i].startsWith("-h"))
        {
          s_doHelp = true;
          _usage(0);
          return;
        }
        else if (argv[i].startsWith("-c"))
        {
          // An option missing its value hits the array bound and ends in usage with status 1.
          i++;
          // Must be 1 to 32767; larger or non-numeric values throw NumberFormatException.
          s_count = Short.parseShort(argv[i]);
          if (s_count <= 0)
          {
            // Flag as abnormal usage since the count Short is invalid
            _usage(1);
            return;
          }
        }
        else if (argv[i].startsWith("-i"))
        {
          i++;
          // Seconds to milliseconds: -i 10 gives 10000. The product is int arithmetic, so values
          // above 2147483 seconds overflow.
          s_interval = Integer.parseInt(argv[i]) * 1000;
          if (s_interval <= 0)
          {
            // Flag as abnormal usage since the interval is 0
            _usage(1);
            return;
          }
        }
        else if (argv[i].startsWith("-du"))
        {
          s_doGrab = true;
          // Applies only when no -c came before -du. A later -c still overrides it.
          if (s_count == Short.MAX_VALUE)
          {
            s_count = 1;        // Only need one snap of metrics
          }
        }
        else if (argv[i].startsWith("-r"))
        {
          s_doReset = true;
        }
        else if (argv[i].startsWith("-v"))
        {
          s_verbose = true;
        }
        else if (argv[i].startsWith("-de"))
        {
          i++;
          String delparam = argv[i];
          // Only the first character is used; an empty value keeps '/'.
          if (delparam != null && delparam.length() > 0)
          {
            s_delimiter = delparam.charAt(0);
            s_delimiterString = "" + s_delimiter;
          }
        }
        else if (argv[i].startsWith("-o"))
        {
          i++;
          s_oracleHome = argv[i];
        }
        else if (argv[i].startsWith("-a"))
        {
          // Repeated -a options are joined: "-a h1 -a h2" gives "h1,h2".
          if (s_spyAddrs == null)
          {
            i++;
            s_spyAddrs = argv[i];
          }                     // append to previous entry
          else
          {
            s_spyAddrs = s_spyAddrs + "," + argv[++i];
          }
        }
        else if (argv[i].startsWith("-w"))
        {
          i++;
          s_logfile = argv[i];
        }
        else if (argv[i].startsWith("-u"))
        {
          s_doUTF8 = true;
        }
        else if (!s_tokenVect.contains(argv[i]))
        {
          s_tokenVect.add(argv[i]);
        }
      }
    }
    catch (NumberFormatException e)
    {
      // _usage exits the JVM, so parsing never resumes.
      _usage(1);
      return;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      _usage(1);
      return;
    }
  }

  /**
   * Prepares the query string used when querying the DMS spies for the
   * dump or reset options.  For a dump, the first token is used as the
   * query, otherwise default dump metrics are to be collected.
   */
  private static void _prepareQueryString()
  {
    if (s_doGrab)
    {
      // If any token, use first one as the query string,
      // otherwise get a complete snap of metrics by default
      if (s_tokenVect.size() > 0)
      {
        // Only the first token is used for a dump. RAW_QUERY is appended when the token names no
        // format.
        s_query = (String)s_tokenVect.get(0);
        if (s_query.indexOf("format=") == -1)
        {
          s_query = s_query + "&" + RAW_QUERY;
        }
      }
      else                      // No query string, use default
      {
        s_query = RAW_QUERY;
      }
    }
    else if (s_doReset)
    {
      // Tokens a and b give "operation=reset&name=a&name=b", or table= instead of name= with -t.
      s_query = RESET_QUERY;
      String param = (s_doTable ? "table=" : "name=");
      
      if (s_tokenVect.size() > 0)
      {
        for (Iterator i = s_tokenVect.iterator(); i.hasNext();)
        {
          s_query += '&' + param + i.next();
        }
      }
    }
    else if (s_doTable)
    {
    }
  }

  /**
   * Get dump of all spies associated with <code>AddressEntry</code>s.
   */
  private static void _grabSpies(AddressEntry[] addresses)
  {
    for (int i = 0; i < addresses.length; i++)
    {
      // Responses go straight to System.out, bypassing the s_out writer.
      if (!_grabSpy(addresses[i], System.out))
      {
        // Error occurred while reading from the spy, remove address.
        s_addressBook.removeAddress(addresses[i]);
      }
    }
  }

  /**
   * Get dump of a particular spy associated with a <code>AddressEntry</code>.
   *
   * @return   the <code>false</code> if an error occurs that might warrant
   *           removing the entry
   */
  private static boolean _grabSpy(AddressEntry addr, PrintStream out)
  {
    s_out.print(addr.toString(false));
    s_out.print('?');
    s_out.println(s_query);

    DMSConnector con = DMSConnector.getConnector(addr, s_query);
    try
    {
      // A null response counts as success and prints nothing.
      String resp = con.getContents();
      if (resp != null)
      {
        // Flushed first so the header line appears before the response on the shared standard
        // output.
        s_out.flush();
        out.println(resp);
        out.flush();
      }
    }
    catch (Exception e)
    {
      _error("00101", new String[] { addr.toString(false) }, e);
      LOGGER.logp(Level.FINE, flexmon.class.getName(),"_grabSpy",addr.toString(false), e);

      return false;
    }

    return true;
  }

  /**
   * Reset listed metrics/tables in each spy by getting a dump of all spies
   * associated with <code>AddressEntry</code>s and collecting the results
   * into a buffer that is only written out to <code>System.out</code> if
   * some error results or the verbose option was given.
   */
  private static void _resetSpies(AddressEntry[] addresses)
  {
    // Buffer the reset output in case of errors
    ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
    // Only response bodies are buffered; each spy's header line still goes straight to s_out.
    PrintStream out = new PrintStream(outBuffer);
    boolean noErrors = true;
    for (int i = 0; i < addresses.length; i++)
    {
      // Uses &= rather than && so every spy is reset even after one fails.
      noErrors &= _grabSpy(addresses[i], out);
    }

    // Buffered output is shown only when some spy failed or -v was given.
    if (!noErrors || s_verbose)
    {
      // Write out the buffered results
      try
      {
        outBuffer.writeTo(System.out);
        outBuffer.flush();
        System.out.flush();
      }
      catch (IOException e)
      {
        LOGGER.logp(Level.FINE, flexmon.class.getName(),"_resetSpies","caught", e);
      }
    }
  }

  private static void _error(String number, Object[] args, Throwable throwable)
  {
    System.err.print(COMP_PREFIX);
    System.err.print(number);
    System.err.print(": ");
    System.err.println(DMSNLSupport.getMessage(number, args));
    // Prints the cause's stack trace when there is one, else its own; throwable must not
    // be null.
    Throwable cause = throwable.getCause();
    if (cause == null)
    {
      throwable.printStackTrace();
    }
    else
    {
      cause.printStackTrace();
    }
  }

  private static void _error(String number)
  {
    System.err.print(COMP_PREFIX);
    System.err.print(number);
    System.err.print(": ");
    System.err.println(DMSNLSupport.getString(number));
  }

  private static void _error(String number, Object[] args)
  {
    System.err.print(COMP_PREFIX);
    System.err.print(number);
    System.err.print(": ");
    System.err.println(DMSNLSupport.getMessage(number, args));
  }

  private static void _usage(int returnCode)
  {
    s_out.println("Usage: java -jar dms.jar -list [-table] [-delimitor <delimitor>]\n"
                + "                         [-oracleHome <oraclehome> |\n"
                + "                         -address <[opmn://]host[:port][path],...>]\n"
                + "       java -jar dms.jar [-interval <secs>] [-count <num>]\n"
                + "                         [-delimitor <delimitor>]\n"
                + "                         [-oracleHome <oraclehome> |\n"
                + "                          -address <[opmn://]host[:port][path],...>]\n"
                + "                         <metric> <metric> ...\n"
                + "       java -jar dms.jar -table [-interval <secs>] [-count <num>]\n"
                + "                        [-oracleHome <oraclehome> |\n"
                + "                         -address <[opmn://]host[:port][path],...>]\n"
                + "                        [<table> <table> ...]\n"
                + "       java -jar dms.jar -reset [-table] [-verbo] <metric|table> ...\n"
                + "       java -jar dms.jar -dump [-interval <secs>] [-count <num>]\n"
                + "                        [-oracleHome <oraclehome> |\n"
                + "                         -address <[opmn://]host[:port][path],...>]\n"
                + "                        [format=xml|<query>]"
        );
    s_out.flush();
    // Exits the JVM, so the return statements after each call are never reached.
    System.exit(returnCode);
  }
}
