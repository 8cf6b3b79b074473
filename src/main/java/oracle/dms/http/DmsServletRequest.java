/*
 * Wraps a servlet request so a spy can read the caller's instance id from a header.
 */
package oracle.dms.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.core.ojdl.LogMessage;

/**
 * A request to a spy.
 */
public class DmsServletRequest extends HttpServletRequestWrapper
{
  /** the header that names the caller's instance id */
  public static final String INSTANCE_ID_HEADER = "InstanceId";

  public DmsServletRequest(HttpServletRequest req)
  {
    super(req);
  }

  /**
   * The instance id named by the request's header, or null without one.
   */
  public LogMessage.InstanceId getInstanceID()
  {
    String id = getHeader(INSTANCE_ID_HEADER);
    // A missing header gives null rather than an id built from nothing.
    return (id == null) ? null : new LogMessage.InstanceId(id);
  }
}
