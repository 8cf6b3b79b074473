/*
 * Decides whether the process runs in an oracle home from the oracle.home property alone.
 */
package oracle.dms.util;

public class NetUtil
{
  /**
   * True inside an IAS instance, that is when oracle.home is set.
   */
  public static boolean isIASInstance()
  {
    return DMSProperties.getProperty("oracle.home", null) != null;
  }
}
