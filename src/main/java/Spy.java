import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.core.ojdl.LogMessage;
import oracle.dms.http.DmsServletRequest;
import oracle.dms.instrument.CorrelationContext;
import oracle.dms.reporter.Agency;
import oracle.dms.reporter.Reporter;
import oracle.dms.reporter.SpyAgency;
import oracle.dms.util.DMSNLSupport;

/**
 * A Servlet for DMS data presentation.
 *
 */
public class Spy extends HttpServlet
{
  /**
   * Created lazily by getAgency and closed and cleared by destroy; the next request after that
   * creates a new one. Volatile so that a request outside the lock sees it whole.
   */
  volatile Agency m_agency = null;

  /** the Logger */
  static final Logger             LOGGER    =
    Logger.getLogger("oracle.dms.aggregator");

  /**
   * Initializes the servlet.
   */
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
  }

  /**
   * Cleans up resources used by the servlet upon unload.
   */
  public synchronized void destroy()
  {
    if (m_agency != null)
    {
      m_agency.close();
      m_agency = null;
    }  
  }

  /**
   * Processes a Get request.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse rsp)
    throws ServletException, IOException
  {
    // GET and POST produce the same report.
    doPost(req, rsp);
  }

  /**
   * Processes a Post request.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse rsp)
    throws ServletException, IOException
  {
    Agency agency = getAgency(req);
    Reporter reporter = null;
    PrintWriter writer = null;
    DmsServletRequest dmsReq = new DmsServletRequest(req);

    // The correlation context uses the request's instance id when present. It is exited in the
    // finally block below.
    LogMessage.InstanceId instanceID = dmsReq.getInstanceID();
    if (instanceID != null)
    {
      CorrelationContext.enter("Collector", getClass().getName(),
                               instanceID);
    }
    else
    {
      CorrelationContext.enter(getClass().getName());
    }

    try
    {
      reporter = agency.getReporter(dmsReq);
      rsp.setContentType(reporter.getContentType());

      // Expires 0 and no-cache make every request fetch current data rather than a cached page.
      rsp.setIntHeader("Expires", 0);
      rsp.setHeader("Cache-Control", "no-cache");

      writer = rsp.getWriter();
      reporter.printResponse(writer);
    }
    catch (IOException e)
    {
      // The IOException is rethrown unchanged; the finally block still clears the reporter and
      // closes the writer.
      throw e;
    }
    finally
    {
      // Runs whether or not the report succeeded, so the context is exited on every request and a
      // reporter, once got, is cleared.
      if (reporter != null)
        reporter.clear();
      if (writer != null)
        writer.close();
      CorrelationContext.exit();
    }
  }

  /**
   * Gets the servlet information.
   *
   * @return A String containing information about this servlet.
   */
  public String getServletInfo()
  {
    return DMSNLSupport.getString("SPY_INFO");
  }

  /**
   * Gets the agency to generate the response report
   *
   * @param req the HTTP request
   * @return the spy agency.
   */
  Agency getAgency(HttpServletRequest req) throws ServletException
  {
    // Double-checked creation: the second test inside the lock keeps concurrent first requests
    // from creating two agencies.
    // The agency is read once, so a destroy in between can't turn it to null.
    Agency agency = m_agency;
    if(agency != null)
    {
      return agency;
    }
    else
     synchronized(this)
      {
        if(m_agency != null)
          return m_agency;
        else
          m_agency = agency = new SpyAgency();
      }
    return agency;
  }
}
