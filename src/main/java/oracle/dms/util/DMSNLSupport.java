/*
 * Loads the DMS message bundle once, when the class is first used, and formats messages from it.
 */
package oracle.dms.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The DMS messages, read from the DMSMessages resource.
 */
public class DMSNLSupport
{
  private static final ResourceBundle s_bundle =
    ResourceBundle.getBundle("oracle.dms.util.DMSMessages");

  public static String getString(String key)
  {
    return s_bundle.getString(key);
  }

  /**
   * The message with its {0}-style arguments filled in.
   */
  public static String getMessage(String key, Object[] args)
  {
    // MessageFormat fills {0} with the first argument, {1} with the second, and so on.
    return MessageFormat.format(getString(key), args);
  }
}
