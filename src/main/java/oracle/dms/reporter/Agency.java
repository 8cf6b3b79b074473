/*
 * Base of what a spy servlet reports from. getReporter binds a request to this agency, and the
 * Reporter then calls getTree or reset on it.
 */
package oracle.dms.reporter;

import java.io.PrintWriter;

import oracle.dms.http.DmsServletRequest;

/**
 * The source of the metric tree that a spy servlet reports.
 */
public abstract class Agency
{
  public Reporter getReporter(DmsServletRequest req)
  {
    return new Reporter(this, req);
  }

  /**
   * The metric tree, read anew for each report.
   */
  abstract Noun getTree();

  /**
   * Resets the metrics that the reporter selects, a line an answer.
   */
  abstract void reset(Reporter reporter, PrintWriter out);

  public void close()
  {
  }
}
