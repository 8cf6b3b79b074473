import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.dms.reporter.Agency;
import oracle.dms.reporter.AggreAgency;
import oracle.dms.reporter.CollectorAgency;
import oracle.dms.util.DMSNLSupport;
import oracle.dms.util.NetUtil;

/**
 * A Spy servlet that reports through an aggregating agency, or through a
 * collector agency when running in an IAS instance.
 */
public class AggreSpy extends Spy
{
  /**
   * Initializes the servlet.
   *
   * @exception ServletException thrown if an error occurs during init.
   */
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
  }

  /**
   * Gets the servlet information.
   *
   * @return a String containing information about this servlet.
   */
  public String getServletInfo()
  {
    return DMSNLSupport.getString("AGGRE_INFO");
  }

  /**
   * Gets the Agency from which to retrieve the data to be formatted
   * as a report.
   *
   * @param req the request
   * @return The agency to be used to generate this report.
   * @exception ServletException if an exception occurs that interferes
   *                             with the servlet's normal operation.
   */
  Agency getAgency(HttpServletRequest req)
    throws ServletException
  {
    // Creates an HTTP session for the caller if none exists yet; the returned session is not used
    // here.
    req.getSession(true);

    Agency agency = m_agency;
    if(agency != null)
    {
      return agency;
    }
    else
      synchronized(this)
      {
        // Checked again under the lock so that concurrent first requests create only one agency.
        if(m_agency != null)
          return m_agency;
        else
        {
          // Inside an IAS instance the data comes from a collector agency; otherwise it comes from
          // an aggregating agency.
          if(NetUtil.isIASInstance())
            m_agency = agency = new CollectorAgency();
          else
          m_agency = agency = new AggreAgency();
        }
      }
    return agency;
  }
}//end of AggreSpy.java
