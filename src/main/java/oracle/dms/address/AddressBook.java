/*
 * Holds the spies to read from two sources: addresses given directly, and those learned by asking
 * each OPMN address for the spies it manages. The constructor sorts a comma-separated list into
 * the two kinds. discoverAddresses fills the discovered list, getAddresses joins both lists into
 * one array, and the other methods prune them. Every instance method after the constructor is
 * synchronized on the book.
 */
package oracle.dms.address;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dms.collector.DMSConnector;
import oracle.dms.util.DMSProperties;

/**
 * The spies to read: those configured, and those that each OPMN named (opmn://host:port, or
 * opmnlocal://HOME for the OPMN of that oracle home) says it manages.
 */
public class AddressBook
{
  public static final String ADDRESSES_KEY = "oracle.dms.spy.addresses";
  public static final String OPMN = "opmn://";
  public static final String OPMNLOCAL = "opmnlocal://";
  /** the file under an oracle home where its OPMN records its port */
  public static final String OPMN_PORT_FILE = "opmn.port";

  private static final Logger LOGGER = Logger.getLogger("oracle.dms.address");

  private final List<AddressEntry> m_configured = new ArrayList<>();
  private final List<String> m_opmns = new ArrayList<>();
  private final List<AddressEntry> m_discovered = new ArrayList<>();

  /**
   * A book of the comma-separated addresses.
   */
  public AddressBook(String addresses)
  {
    // Blank entries are skipped after trimming, such as those from an empty property or a trailing
    // comma. OPMN addresses are kept as strings to be asked later.
    for (String address : addresses.split(","))
    {
      address = address.trim();
      if (address.startsWith(OPMN) || address.startsWith(OPMNLOCAL))
        m_opmns.add(address);
      else if (address.length() > 0)
        m_configured.add(new AddressEntry(address));
    }
  }

  public static AddressBook getAddressBook()
  {
    return new AddressBook(DMSProperties.getProperty(ADDRESSES_KEY, ""));
  }

  /**
   * Asks each OPMN for its spies, when forced or when none is known from them yet.
   */
  public synchronized void discoverAddresses(boolean force)
  {
    // Without force, a non-empty discovered list is reused. An empty one is asked for again, as
    // after cleanupAddresses or when every OPMN failed.
    if (!force && !m_discovered.isEmpty())
      return;
    m_discovered.clear();
    for (String opmn : m_opmns)
    {
      try
      {
        String host = opmn.startsWith(OPMN) ? opmn.substring(OPMN.length())
          : "localhost:" + Files.readString(
              Paths.get(opmn.substring(OPMNLOCAL.length()), OPMN_PORT_FILE)).trim();
        // Each non-blank line of the OPMN's answer becomes one spy address, so a repeated line
        // gives two entries.
        for (String line : DMSConnector.getConnector(new AddressEntry(host), null)
                                       .getContents().split("\n"))
        {
          if (line.trim().length() > 0)
            m_discovered.add(new AddressEntry(line.trim()));
        }
      }
      catch (Exception e)
      {
        // A failing OPMN is only logged, so the rest are still asked.
        LOGGER.log(Level.WARNING, "cannot ask " + opmn + ": " + e);
      }
    }
  }

  public synchronized AddressEntry[] getAddresses()
  {
    List<AddressEntry> addresses = new ArrayList<>(m_configured);
    addresses.addAll(m_discovered);
    return addresses.toArray(new AddressEntry[0]);
  }

  /**
   * Drops a spy that failed; a configured one stays dropped, a discovered one is back when an
   * OPMN names it again.
   */
  public synchronized void removeAddress(AddressEntry address)
  {
    // Removal matches by equals, which AddressEntry does not override, so the argument must be an
    // object that getAddresses returned.
    m_configured.remove(address);
    m_discovered.remove(address);
  }

  /**
   * Forgets the discovered spies, so that the next discovery asks again.
   */
  public synchronized void cleanupAddresses()
  {
    m_discovered.clear();
  }

  public synchronized void close()
  {
    m_configured.clear();
    m_discovered.clear();
  }
}
