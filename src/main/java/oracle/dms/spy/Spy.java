/*
 * Builds a fresh metric tree from the running JVM on every call. It keeps reset bases so GC
 * counters can restart from zero without touching the JVM's own counts.
 */
package oracle.dms.spy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dms.reporter.Noun;
import oracle.dms.reporter.Reporter;

/**
 * This JVM's metric tree, read from the live JVM.
 */
public class Spy
{
  /** what each counter had counted at its last reset, by full metric name */
  private static final Map<String, Long> s_base = new ConcurrentHashMap<>();

  /**
   * The tree: noun JVM, and under it a noun per garbage collector.
   */
  public static Noun getTree()
  {
    Runtime runtime = Runtime.getRuntime();
    Noun root = new Noun("", null);
    Noun jvm = root.add(new Noun("JVM", "JVM"));
    // Memory is in kbytes by integer division: 1,500,000 free bytes report as 1464.
    jvm.add("freeMemory", runtime.freeMemory() / 1024, "kbytes", "free heap memory");
    jvm.add("totalMemory", runtime.totalMemory() / 1024, "kbytes", "total heap memory");
    jvm.add("activeThreads", ManagementFactory.getThreadMXBean().getThreadCount(), "threads",
            "live threads");
    jvm.add("upTime", ManagementFactory.getRuntimeMXBean().getUptime(), "msecs",
            "time since the JVM started");
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
    {
      Noun noun = jvm.add(new Noun(gc.getName(), "GC"));
      // The path matches the full names that walk builds with '/', so bases stored by reset under
      // /JVM/<name>/count are found here.
      String path = "/JVM/" + gc.getName() + "/";
      noun.add("count", gc.getCollectionCount() - s_base.getOrDefault(path + "count", 0L), "ops",
               "collections since the start or the last reset");
      noun.add("time", gc.getCollectionTime() - s_base.getOrDefault(path + "time", 0L), "msecs",
               "collection time since the start or the last reset");
    }
    return root;
  }

  /**
   * Resets the metric of that full name, so that a counter counts from zero again.
   */
  public static void reset(String name, Noun.Metric metric)
  {
    // Adding the reported value to the base sets the base to the raw count. Raw 12 with base 0
    // reports 12, and a reset makes the base 12; raw 20 then reports 8.
    s_base.merge(name, Long.parseLong(metric.m_value), Long::sum);
  }

  /**
   * Writes the tree as PDML to the file, indented when pretty, appended or replacing it.
   */
  public static void dump(String file, boolean pretty, boolean append) throws IOException
  {
    // With append true the tree is added to the end of the file. The writer is closed, and so
    // flushed, when done.
    try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
           new FileOutputStream(file, append), StandardCharsets.UTF_8)))
    {
      new Reporter(pretty).printPdml(out, getTree());
    }
  }
}
