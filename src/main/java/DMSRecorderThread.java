import java.util.logging.Level;
import java.util.logging.Logger;

  class DMSRecorderThread extends Thread
  {
    private String _theFile = "DMSdump.txt";
    private int _interval = 60;
    private boolean _pretty = true;
    private boolean _append = true;

    DMSRecorderThread(String file, int interval, boolean pretty, boolean append)
    {
      _theFile = file;
      _interval = interval;
      _pretty = pretty;
      _append = append;
    }

    /**
     * Dumps, then sleeps the interval; 60 seconds gives 60000 ms. A failed dump is logged and
     * tried again after the interval; the interrupt from publisherExit ends the loop and thread.
     */
    public void run()
    {
      try
      {
        while (true)
        {
          // Store the Metric Data.
          try
          {
            oracle.dms.spy.Spy.dump(_theFile, _pretty, _append);
          }
          catch (Exception e)
          {
            Logger.getLogger("oracle.dms.DMSRecorder").log(Level.WARNING, _theFile, e);
          }
          // Sleep for some interval
          Thread.sleep(_interval * 1000);
        } // End of while(true)
      }
      catch(Exception e)
      {
        // Ignores any exceptions
      }
    }
  }
