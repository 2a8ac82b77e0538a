/*
 * A process-wide singleton that hands out fixed-size executors by name, creating each on first
 * request and reusing it afterward, so callers that ask for the same name share one pool.
 */
package org.op.tools.threading;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NpThreadPool
{
 
   public static NpThreadPool getInstance()
   {
      return instance;
   }

   private static NpThreadPool instance = new NpThreadPool();

   private HashMap<String, ExecutorService> executors = new HashMap<String, ExecutorService>();

   private NpThreadPool()
   {
      super();
   }

   @Override
   protected void finalize() throws Throwable
   {
      for (ExecutorService exSrv : executors.values())
      {
         try
         {
            exSrv.shutdown();
         }
         catch (Exception e)
         {
         }
      }
   }

   public ExecutorService getExecutor(String threadPoolName, int threadCount)
   {
      return getExecutor(threadPoolName, threadCount, false);
   }

   /**
    * The count only matters when the pool is created: on an 8-core machine getExecutor("a", 0)
    * makes 8 threads, and a later getExecutor("a", 2) returns that same 8-thread pool.
    */
   synchronized public ExecutorService getExecutor(String threadPoolName, int threadCount, boolean forceNew)
   {
      if (forceNew && executors.containsKey(threadPoolName))
      {
         // forceNew stops the old pool at once, interrupting its running tasks, before a new one
         // replaces it.
         executors.get(threadPoolName).shutdownNow();
         executors.remove(threadPoolName);
      }
      if (!executors.containsKey(threadPoolName))
      {
         if (threadCount <= 0)
            threadCount = Runtime.getRuntime().availableProcessors();
         ExecutorService eS = Executors.newFixedThreadPool(threadCount);
         executors.put(threadPoolName, eS);
      }
      return executors.get(threadPoolName);
   }

   public void shutdownNow()
   {
      for (ExecutorService executor : executors.values())
      {
         executor.shutdownNow();
      }
   }

}
