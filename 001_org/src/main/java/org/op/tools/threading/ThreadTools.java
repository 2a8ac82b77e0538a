/*
 * Small thread helpers: run a Runnable on a new thread, and sleep behind a global switch that
 * makes every sleep after terminate return false at once.
 */
package org.op.tools.threading;

public class ThreadTools
{
   
   private static boolean terminated = false;

   public static final int DEFAULTWAIT = 10;
   
   public static Thread getThread(Runnable r)
   {
      return new Thread(r);
   }
   
   public static void runInThread(Runnable r)
   {
      Thread t = getThread(r);
      t.start();
   }

   public static boolean sleep()
   {
      return sleep(DEFAULTWAIT);
   }
   
   public static boolean sleep(int min)
   {
      if (terminated)
         return false;
      try
      {
         // The argument goes straight to Thread.sleep, so it is in milliseconds; DEFAULTWAIT is 10
         // ms.
         Thread.sleep(min);
         return true;
      }
      catch (InterruptedException e)
      {
         return false;
      }
   }
   
   public static void terminate()
   {
      terminated = true;
   }
   
}
