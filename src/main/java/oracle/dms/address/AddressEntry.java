package oracle.dms.address;

/**
 * The address of a spy: host[:port][path].
 */
public class AddressEntry
{
  private final String m_address;

  public AddressEntry(String address)
  {
    m_address = address;
  }

  /**
   * The address, as a URL when url.
   */
  public String toString(boolean url)
  {
    return url ? "http://" + m_address : m_address;
  }

  public String toString()
  {
    return toString(false);
  }
}
