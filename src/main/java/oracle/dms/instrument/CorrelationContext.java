/*
 * Keeps a stack of entered context names for each thread; enter pushes and exit pops.
 */
package oracle.dms.instrument;

import java.util.ArrayDeque;

import oracle.core.ojdl.LogMessage;

/**
 * A per-thread stack of the contexts that the thread has entered.
 */
public class CorrelationContext
{
  private static final ThreadLocal<ArrayDeque<String>> s_stack =
    ThreadLocal.withInitial(ArrayDeque::new);

  public static void enter(String name)
  {
    s_stack.get().push(name);
  }

  public static void enter(String component, String name,
                           LogMessage.InstanceId instanceId)
  {
    // A null instance id is written as null in the joined name.
    s_stack.get().push(component + ":" + name + ":" + instanceId);
  }

  /**
   * Leaves the context entered last.
   */
  public static void exit()
  {
    // poll, unlike pop, returns null on an empty stack, so an extra exit does nothing.
    s_stack.get().poll();
  }
}
