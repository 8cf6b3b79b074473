/*
 * Base of the collectors that read several spies. It keeps, in order, the addresses that failed,
 * so callers can fetch them with getBadAddresses after construction.
 */
package oracle.dms.collector;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dms.address.AddressEntry;
import oracle.dms.util.DMSNLSupport;

/**
 * Reads the reports of several spies, keeping those that failed.
 */
abstract class SpyReader
{
  private static final Logger LOGGER = Logger.getLogger("oracle.dms.collector");

  private final List<AddressEntry> m_badAddresses = new ArrayList<>();

  /**
   * Notes a spy that failed, and prints DMS-00101 naming it when printError.
   */
  void fail(AddressEntry address, Exception e, boolean printError)
  {
    // The failure is always logged at FINE with its exception. The printed message carries only
    // the address.
    m_badAddresses.add(address);
    LOGGER.log(Level.FINE, address.toString(false), e);
    if (printError)
      System.err.println("DMS-00101: " + DMSNLSupport.getMessage(
                           "00101", new Object[] { address.toString(false) }));
  }

  public AddressEntry[] getBadAddresses()
  {
    return m_badAddresses.toArray(new AddressEntry[0]);
  }
}
