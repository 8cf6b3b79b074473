/*
 * Builds an HTTP URL from a spy address and an optional query, then reads the whole answer as one
 * string.
 */
package oracle.dms.collector;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import oracle.dms.address.AddressEntry;

/**
 * Reads a spy's answer to a query over HTTP.
 */
public class DMSConnector
{
  private final String m_url;

  private DMSConnector(String url)
  {
    m_url = url;
  }

  /**
   * A connector to the spy with that query, whose values are URL-encoded here.
   */
  public static DMSConnector getConnector(AddressEntry entry, String query)
  {
    if (query == null)
      return new DMSConnector(entry.toString(true));
    StringBuilder url = new StringBuilder(entry.toString(true)).append('?');
    for (String pair : query.split("&"))
    {
      // This is one past the '=', so the name and '=' are kept as they are and only the value is
      // encoded. For format=pdml it is 7, giving format= followed by the encoded pdml. A pair
      // without '=' gets 0 and is encoded whole.
      int equals = pair.indexOf('=') + 1;
      url.append(pair, 0, equals)
         .append(URLEncoder.encode(pair.substring(equals), StandardCharsets.UTF_8)).append('&');
    }
    // Drops the '&' left after the last pair.
    return new DMSConnector(url.substring(0, url.length() - 1));
  }

  /**
   * The body of the answer, read as UTF-8; an exception when the spy can't be read.
   */
  public String getContents() throws IOException
  {
    return getContents(StandardCharsets.UTF_8);
  }

  String getContents(Charset charset) throws IOException
  {
    // The stream is closed even when reading fails.
    try (InputStream in = new URL(m_url).openStream())
    {
      return new String(in.readAllBytes(), charset);
    }
  }
}
