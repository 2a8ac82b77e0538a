/*
 * Base for a work queue drained by worker tasks on a shared named pool; subclasses supply
 * doProcess, the pool name and the size. beginProcess queues items and submits one worker per pool
 * slot. Each worker polls the shared queue, counts results and notifies observers after every
 * item. A semaphore with one permit per worker lets a finishing worker wait until no item is in
 * flight before the finished observers fire.
 */
package org.op.tools.threading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.op.tools.observers.Delegs;
import org.op.tools.web.HttpClientPool;

public abstract class ThreadedProcessor
{

   private volatile boolean finished = false;
   private volatile int processedOk = 0;
   private volatile int processedError = 0;
   /**
    * Grows with every beginProcess and enqueue until reset, and serves as the total passed to
    * progress observers.
    */
   private int totalToProcess = 0;
   private volatile boolean aborted = false;
   private boolean endlessLoop = false;

   public ArrayList<Delegs.IntIntObserver> observersProgress = new ArrayList<Delegs.IntIntObserver>();
   public ArrayList<Delegs.StringObserver> observersStatus = new ArrayList<Delegs.StringObserver>();
   public ArrayList<Delegs.IntObserver> observersFinished = new ArrayList<Delegs.IntObserver>();
   public ArrayList<Delegs.ObjectObserver> observersError = new ArrayList<Delegs.ObjectObserver>();

   /**
    * Field initializers run before the subclass constructor, so getThreadPoolSize must not depend
    * on subclass fields.
    */
   protected HttpClientPool availableClients = new HttpClientPool(getThreadPoolSize());

   private Semaphore threadPermits;

   protected ConcurrentLinkedQueue<Object> objectsToProcess = new ConcurrentLinkedQueue<Object>();

   public ThreadedProcessor()
   {
      super();
      // Permits equal the worker count, so each worker holds at most one, and all are free only
      // when no item is in flight.
      threadPermits = new Semaphore(getThreadPoolSize());
   }

   public void abort()
   {
      aborted = true;
   }

   public void beginProcess()
   {
      beginProcess(new ArrayList<Object>());
   }

   public void beginProcess(Collection<? extends Object> collection)
   {
      aborted = false;

      objectsToProcess.addAll(collection);
      totalToProcess += collection.size();

      ExecutorService executor = NpThreadPool.getInstance().getExecutor(getThreadPoolName(), getThreadPoolSize());
      // If the named pool already exists with fewer threads, the extra workers wait in its queue.
      for (int i = 0; i < getThreadPoolSize(); i++)
         executor.execute(new Runnable()
         {

            @Override
            public final void run()
            {
               ThreadedProcessor t = ThreadedProcessor.this;
               while (!t.aborted && (t.isEndlessLoop() || (t.objectsToProcess.size() > 0)))
               {
                  SemaphoreTools.acquire(t.threadPermits);

                  Object o = null;
                  // Another worker may take the last item between the size check and this poll, so
                  // an empty poll just processes nothing.
                  if ((o = t.objectsToProcess.poll()) != null)
                  {
                     boolean procres = t.doProcess(o);
                     if (procres)
                        t.incrementProcessedOk();
                     else
                     {
                        t.incrementProcessedError();
                        for (Delegs.ObjectObserver observer : t.observersError)
                           observer.invoke(o);
                     }
                  }
                  // With 10 items queued, 3 done and 1 failed, each observer receives (4, 10).
                  for (Delegs.IntIntObserver observer : t.observersProgress)
                     observer.invoke(t.processedOk + t.processedError, t.totalToProcess);

                  t.threadPermits.release();
                  if (t.isEndlessLoop() && t.objectsToProcess.size() == 0)
                     ThreadTools.sleep(1000);
               }

               // wait until every worker has released its permit
               SemaphoreTools.acquire(t.threadPermits, t.getThreadPoolSize());
               // The permits are handed back at once, so a later run starts with all of them free.
               t.threadPermits.release(t.getThreadPoolSize());

               // Every worker reaches this, and the finished flag suppresses repeat notifications
               // until reset clears it.
               t.triggerFinished();
            }


         });
   }

   protected abstract boolean doProcess(Object o);

   public void enqueue(Object o)
   {
      objectsToProcess.add(o);
      totalToProcess++;
   }
   
   protected int getProcessedError()
   {
      return processedError;
   }

   protected int getProcessedOk()
   {
      return processedOk;
   }

   protected abstract String getThreadPoolName();

   protected abstract int getThreadPoolSize();

   protected int getTotalToProcess()
   {
      return totalToProcess;
   }

   /**
    * Synchronized because ++ on a volatile field is not atomic across workers.
    */
   private synchronized void incrementProcessedError()
   {
      processedError++;
   }

   private synchronized void incrementProcessedOk()
   {
      processedOk++;
   }

   public boolean isEndlessLoop()
   {
      return endlessLoop;
   }

   public void reset()
   {
      finished = false;
      aborted = false;
      objectsToProcess.clear();
      processedOk = 0;
      processedError = 0;
      totalToProcess = 0;
   }

   public void setEndlessLoop(boolean endlessLoop)
   {
      this.endlessLoop = endlessLoop;
   }

   protected void triggerFinished()
   {
      if (!finished)
      {
         finished = true;
         for (Delegs.IntObserver observer : observersFinished)
            observer.invoke(processedOk);
      }
   }

   synchronized protected void triggerStatus(String status)
   {
      try
      {
      // Observer exceptions, including a list changed during iteration, are swallowed so reporting
      // status never fails the caller.
      for (Delegs.StringObserver observer : observersStatus)
         observer.invoke(status);
      }
      catch (ConcurrentModificationException e)
      {
         
      }
      catch (Exception e)
      {

      }
   }

}
