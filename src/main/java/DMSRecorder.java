import oracle.dms.spy.Authorizer;
import oracle.dms.spy.Publisher;
import oracle.dms.util.DMSProperties;

  /**
   * Description: A publisher that uses the dump facility to periodically
   * capture the MetricTree to a file on a daemon thread.
   * <p>
   * The following properties are supported to configure the recorder.
   * <ul>
   * <li><code>oracle.dms.DMSRecorder.file</code> -
   *  The file where the dms metric tree gets dumped. 
   *  Default file name is dmsDump.txt.
   * <li><code>oracle.dms.DMSRecorder.interval</code>-
   * The frequency of capturing the MetricTree. The interval is 
   * provided in seconds. Default is 60 seconds.
   * <li><code>oracle.dms.DMSRecorder.pretty</code> -  
   * Indicates if the dump should be pretty-formatted or unformatted. 
   * Default is to pretify the output.
   * <li><code>oracle.dms.DMSRecorder.append</code> -  
   * Indicates if the dump should be appended to the file. 
   * Default is true.
   * </ul>
   */

  public class DMSRecorder implements Publisher
  {
    protected static final String KEY_PREFIX = "oracle.dms.DMSRecorder.";
    protected static final String DMSRECORDER_FILE_KEY
      = KEY_PREFIX + "file";
    protected static final String DMSRECORDER_INTERVAL_KEY
      = KEY_PREFIX +"interval";
    protected static final String DMSRECORDER_PRETTY_KEY
      = KEY_PREFIX + "pretty";
    protected static final String DMSRECORDER_APPEND_KEY
      = KEY_PREFIX + "append";
    private Thread _theThread = null;

    public DMSRecorder()
    {
      String file = DMSProperties.getProperty(DMSRECORDER_FILE_KEY,"dmsDump.txt");
      String interval = DMSProperties.getProperty(DMSRECORDER_INTERVAL_KEY,"60");
      // The interval is in seconds. A non-numeric value throws NumberFormatException out of the
      // constructor before any thread is started.
      int _interval = Integer.parseInt(interval);
      String pretty = DMSProperties.getProperty(DMSRECORDER_PRETTY_KEY,"true");
      // Any value other than "true", in any case, gives false.
      boolean _pretty = Boolean.parseBoolean(pretty);
      String append = DMSProperties.getProperty(DMSRECORDER_APPEND_KEY,"true");
      boolean _append = Boolean.parseBoolean(append);

      _theThread =  new DMSRecorderThread(file,_interval,_pretty,_append);
      // As a daemon, the recorder never keeps the JVM alive on its own.
      _theThread.setDaemon(true);
      _theThread.start();
    }

    public void publisherExit()
    {
      try
      {
        // Interrupting ends the thread's sleep with an exception, which ends its run loop, so join
        // returns.
        _theThread.interrupt();
        _theThread.join();
      }
      catch (final Exception e)
      {
        // Ignores exceptions
      }
    }

    /**
     * No authorizer; callers receive null.
     */
    public Authorizer getAuthorizer()
    {
      return null;
    }
  }
