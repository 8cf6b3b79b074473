/*
 * Gathers the metric trees of many spies into one, fetching each spy's PDML on every getTree and
 * passing resets on to each spy. Addresses come from an AddressBook, with OPMN discovery run
 * lazily before each use.
 */
package oracle.dms.reporter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import oracle.dms.address.AddressBook;
import oracle.dms.address.AddressEntry;
import oracle.dms.collector.DMSConnector;

/**
 * The agency of several spies: a noun per spy, named by its address, holding the nouns of that
 * spy's PDML report.
 */
public class AggreAgency extends Agency
{
  private static final String QUERY = "format=pdml&units=true&description=true";

  private static final Logger LOGGER = Logger.getLogger("oracle.dms.reporter");

  private final AddressBook m_addressBook;

  /**
   * The agency of the spies in oracle.dms.spy.addresses.
   */
  public AggreAgency()
  {
    this(AddressBook.getAddressBook());
  }

  AggreAgency(AddressBook addressBook)
  {
    m_addressBook = addressBook;
  }

  private AddressEntry[] getAddresses()
  {
    // Discovers only when nothing has been discovered yet, so repeated reports reuse the list.
    m_addressBook.discoverAddresses(false);
    return m_addressBook.getAddresses();
  }

  /**
   * A spy that can't be read is left out.
   */
  Noun getTree()
  {
    Noun tree = new Noun("", null);
    for (AddressEntry address : getAddresses())
    {
      try
      {
        String pdml = DMSConnector.getConnector(address, QUERY).getContents();
        // Each spy becomes a top noun typed Spy and named by its address, so full names start with
        // the address.
        tree.add(Noun.parsePdml(pdml, address.toString(false), "Spy"));
      }
      catch (Exception e)
      {
        LOGGER.warning("left out the spy at " + address.toString(false) + ": " + e);
      }
    }
    return tree;
  }

  /**
   * Passes the reset on to every spy and prints each one's answer after its address.
   */
  void reset(Reporter reporter, PrintWriter out)
  {
    for (AddressEntry address : getAddresses())
    {
      out.println(address.toString(false));
      try
      {
        // The reset's names and tables are passed on unchanged, and the spy's answer is copied as
        // is. A spy that can't be read prints its exception instead.
        out.print(DMSConnector.getConnector(address, reporter.getResetQuery()).getContents());
      }
      catch (IOException e)
      {
        out.println(e);
      }
    }
  }

  public void close()
  {
    m_addressBook.close();
  }
}
