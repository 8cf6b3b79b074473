/*
 * Reads and writes DMS settings directly as JVM system properties, so a -D flag or setProperty
 * reaches every later getProperty.
 */
package oracle.dms.util;

/**
 * The DMS settings: the JVM's system properties, so that -D sets them.
 */
public class DMSProperties
{
  public static String getProperty(String key, String defaultValue)
  {
    return System.getProperty(key, defaultValue);
  }

  public static void setProperty(String key, String value)
  {
    System.setProperty(key, value);
  }
}
